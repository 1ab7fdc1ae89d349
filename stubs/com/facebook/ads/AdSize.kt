// Stand-in for Facebook Audience Network's AdSize (banner sizes in dp; width -1 fills the parent).
package com.facebook.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_HEIGHT_50 = AdSize(-1, 50)
        @JvmField val RECTANGLE_HEIGHT_250 = AdSize(-1, 250)
    }
}
