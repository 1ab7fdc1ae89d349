// Stand-in for Google Mobile Ads OnInitializationCompleteListener and InitializationStatus.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}

class InitializationStatus
