package com.kotlin.ethereum.session

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads device, locale and app details on demand; every getter queries the system again at call
 * time and nothing is cached.
 */
class DeviceUtilsApp(private val context: Context){


    companion object {

        private val  TAG = "DeviceUtils"

        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Integer.MAX_VALUE puts no cap on how many running services are returned; a match is
            // by fully qualified class name and stops at the first hit.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    Log.i(TAG, serviceClass.name + " VehicleService is running")
                    return true
                }
            }
            Log.i(TAG, serviceClass.name + " VehicleService is not running")
            return false
        }


        /**
         * A new SimpleDateFormat per call, since instances are not thread-safe to share; local
         * time without a zone, always 19 characters.
         */
        fun getDateTime() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    }

    /**
     * Get model name of the device.
     *
     * @return model name of the device.
     */
    val deviceModelName: String
        get() = Build.MODEL

    /**
     * Get vendor name of the device.
     *
     * @return vendor name of the device.
     */
    private val deviceVendorName: String
        get() = Build.MANUFACTURER

    /**
     * Get OS version of the device.
     *
     * @return OS version of the device.
     */
    val osVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Get Android ID of the device.
     *
     * @return Android ID of the device, or an empty string if not available.
     */
    val udid: String
        get() {
            val value: String?
            value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            // Settings.Secure.getString can return null, which is reported as an empty string.
            return value ?: ""
        }

    /**
     * Get resolution for the device.
     *
     * @return resolution for the device.
     */
    private val resolution: String
        get() {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            // Width comes first, e.g. a 1080 by 2400 display gives "1080x2400".
            return metrics.widthPixels.toString() + "x" + metrics.heightPixels
        }


    /**
     * Get carrier for the device.
     *
     * @return carrier for the device.
     */
    private val carrier: String
        get() {
            val telephonyManager = context
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.networkOperatorName
        }

    /**
     * Get country code of the device
     *
     * @return country code of the network, else of the configured locale.
     * Return "Other" if country code is not found.
     */
    private val country: String
        get() {
            var country: String?

            val telephonyManager = context
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            country = telephonyManager.networkCountryIso
            // Trimming every char up to ' ' strips spaces and control characters, so a
            // whitespace-only ISO code counts as missing.
            if (country != null && country.trim { it <= ' ' }.isNotEmpty()) {
                return country
            }

            // Falls back to the configured locale's country before settling on "Other".
            country = context.resources.configuration.locale.country

            return if (country != null && country.trim { it <= ' ' }.isNotEmpty()) {
                country
            } else "Other"
        }

    /**
     * Get language code of the device
     *
     * @return language code of the device
     */
    private val language: String
        get() = Locale.getDefault().language

    /**
     * Get locale code of the device
     *
     * @return always "NA"
     */
    private val localeCode: String
        get() = "NA"


    /**
     * Get time zone for the device.
     *
     * @return time zone for the device.
     */
    private val timeZone: String
        get() = TimeZone.getDefault().id

    /**
     * Returns the version code for this application.
     *
     * @return the version code of this application, as specified by the
     * versionCode manifest attribute
     */
    fun appVersionCode(): Int {
        try {
            val manager = context.packageManager
            val info = manager.getPackageInfo(
                    context.packageName, 0)
            Log.i(TAG, "AppVersionCode: " + info.versionCode)
            return info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Looking up this app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked.
            throw RuntimeException(
                    "Could not get package name: " + e)
        }

    }

    /**
     * Returns the version name for this application.
     *
     * @return the version name of this application, as specified by the
     * versionName manifest attribute
     */
    fun appVersionName(): String {
        try {
            val manager = context.packageManager
            val info = manager.getPackageInfo(
                    context.packageName, 0)
            Log.i(TAG, "AppVersionName: " + info.versionName)
            return info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(
                    "Could not get package name: " + e)
        }

    }

    /**
     * Get type of device
     *
     * @return "phone" or "tablet".
     */
    private val deviceType: String
        get() = if (isTablet) {
            "tablet"
        } else {
            "phone"
        }


    /**
     * Get deviceDateTime
     *
     * @return deviceDateTime
     */
    private val deviceDateTime: String
        get() {

            // Unlike getDateTime, this adds a 'T' separator and an RFC 822 offset after a space,
            // e.g. "+0530".
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z",
                    Locale.getDefault())
            return df.format(Calendar.getInstance().time)
        }

    /**
     * Check if running on a tablet device
     *
     * @return whether running on a tablet
     */
    private val isTablet: Boolean
        get() = context.resources
                .configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

    val applicationPackageName: String
        get() = context.applicationContext.packageName

    val applicationVersion: String
        get() = "${appVersionName()}.${appVersionCode()}"

    /**
     * Returns the default locale's country, which is empty for a language-only locale.
     */
    fun other(): String {
        return Locale.getDefault().country
    }


   /**
    * Builds a report where each entry starts with a newline, so the result begins with "\n". It
    * calls appVersionCode, so it throws if that lookup throws.
    */
   fun getAllInfo(): String {
        var final = ""

        final += "\n1) Platform:" + devicePlatform

        final += "\n2) getDeviceModelName:" + deviceModelName
        final += "\n3) getDeviceVendorName:" + deviceVendorName
        final += "\n4) getOSVersion:" + osVersion
        final += "\n5) getUDID:" + udid

        final += "\n6) getResolution:" + resolution
        final += "\n7) getCarrier:" + carrier
        final += "\n8) getCountry:" + country
        final += "\n9) getLanguage:" + language
        final += "\n10) getLocaleCode:" + localeCode
        final += "\n11) getTimeZone:" + timeZone

        // trimIndent drops the blank first and last lines and the common 8-space indent, leaving
        // "\n12) setDeviceLibraryVersion:<code>", the same shape as the other entries.
        final += """
        
        12) setDeviceLibraryVersion:${appVersionCode()}
        """.trimIndent()
        final += "\n12) setDeviceAppVersion:" + applicationVersion

        final += "\n13) getDeviceType:" + deviceType
        final += "\n14) getDeviceDateTime:" + deviceDateTime
        final += "\n15) getLatitude:" + latitude
        final += "\n16) getLongitude:" + longitude

        return final
    }


    private val devicePlatform: String
        get() = "Android"


    private val longitude: String
        get() = ""


    private val latitude: String
        get() = ""

}
