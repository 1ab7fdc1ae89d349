// Stand-in for Google Mobile Ads LoadAdError; loads here always end in "no fill".
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

/** No ad network is here: every load reports "no fill", later on the main looper, as a real load would. */
internal fun postNoFill(deliver: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        deliver(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"))
    }
}
