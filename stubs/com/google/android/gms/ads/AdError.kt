// Stand-in for Google Mobile Ads AdError: an error code, its message and domain.
package com.google.android.gms.ads

open class AdError(private val errorCode: Int, val message: String, val domain: String) {

    fun getCode(): Int = errorCode

    override fun toString(): String = "AdError(code=$errorCode, message=$message, domain=$domain)"
}
