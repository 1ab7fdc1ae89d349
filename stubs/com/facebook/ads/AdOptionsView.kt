// Stand-in for Facebook Audience Network's AdOptionsView (the AdChoices view of a native ad): a plain FrameLayout.
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdOptionsView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, nativeAd: NativeAdBase, nativeAdLayout: NativeAdLayout) : super(context)
}
