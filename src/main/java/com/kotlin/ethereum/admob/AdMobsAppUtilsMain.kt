package com.kotlin.ethereum.admob

import android.app.Activity
import android.content.Context
import android.os.Build

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AdMobsAppUtilsMain {

    private val TAG = "ObAdMobAppUtils"
/*----format date----*/
var DBFormatDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /*
   * Get Current Date
   * @return String
   * */
    fun getDate(): String {
        val today = Date()
        return DBFormatDate.format(today)

    }
    /*
     * check valid URL
     * @param url
     * @return url
     * */
    fun validateUrl(url: String): String {
        var url = url
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            //you can also chcek for www here
            url = "http://$url"
        }
        return url
    }

    fun validateColor(color_code: String): String {
        // "ff0000" becomes "#ff0000"; the hex digits themselves are not checked.
        if (!color_code.startsWith("#")) {
            return "#$color_code"
        }
        return color_code
    }
    /*
     * check if context is valid
     * @param context
     * @return true or false
     * */
    fun isValidContext(context: Context?): Boolean {
        // A null context is invalid and any non-Activity context is valid; an Activity must not be
        // finishing, and from API 17, where isDestroyed exists, not destroyed.
        if (context != null) {
            if (context is Activity) {//here checkinge the instance of con
                //इंस्टेंस यह जाचता है की जो object आया है वह किस class का है
                // code for Android 4.1 and older
                return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    !context.isFinishing
                } else {
                    // code for Android 4.2 and newer
                    !context.isDestroyed && !context.isFinishing
                }
            }
            return true
        }
        return false
    }

}
