/*
 * Groups stateless Android helpers for the app: opening a browser or Gmail, checking whether a
 * context or the network is usable, reading asset text, scheduling reminder alarms, loading and
 * binding a native ad, and building labeled error strings. The only state is NATIVE_AD_ID, which
 * loadNativeAd overwrites on each call before it builds its loader. loadNativeAd hands each loaded
 * ad to populateNativeAdView, which must finish binding before the view is added to the container.
 * Every other method works only on its own arguments.
 */
package com.kotlin.ethereum.session

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsAppUtilsMain
import com.kotlin.ethereum.reminder.Reciever
import com.kotlin.ethereum.remote_config.RemoteConManager
import java.util.Calendar
import java.util.Locale

object AppUtils {
    private const val TAG = "AppUtils"
    /**
     * Ad unit ID last chosen by loadNativeAd; it stays empty until a call passes the mediation
     * check.
     */
    private var NATIVE_AD_ID = ""
    
    /**
     * Moves a past time forward by exactly 24 hours and changes the given Calendar in place. For
     * example, at 20:00 a cal of 08:00 today becomes 08:00 tomorrow, while a cal of 21:00 today is
     * returned unchanged. Only one day is added, so a time more than a day old is still in the
     * past.
     */
    fun getDailyReminderTime(cal: Calendar): Long {
        val calMidNight = Calendar.getInstance()
        calMidNight.timeInMillis = System.currentTimeMillis()
        if (cal.timeInMillis < System.currentTimeMillis()) {
            cal.add(Calendar.HOUR, 24)
        }
        return cal.timeInMillis
    }
    
    @JvmStatic
    fun openBrowser(activity: Activity, link: String?) {
        // The !! throws on a null link, and this throw happens outside the try below.
        val uri = Uri.parse(AdMobsAppUtilsMain.validateUrl(link!!))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // If no installed app can view the URI, startActivity throws, and the user sees a toast
        // instead of a crash.
        try {
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.err_no_app_found, Toast.LENGTH_LONG).show()
        }
    }

    @JvmStatic
    fun isValidContext(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (context.isDestroyed || context.isFinishing) {
                    return false
                }
            } else if (context.isFinishing) {
                return false
            }
            return true
        }
        return true
    }

    @JvmStatic
    fun openFeedMailer(activity: Activity, email: String, subject: String?, email_body: String, name: String, userEmail: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = ConstantApp.GMAIL_MESSAGE_TYPE
        // EXTRA_EMAIL expects an array of addresses, even for a single recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.setPackage(ConstantApp.GMAIL_GOOGLE_PACKAGE_NAME)
        intent.putExtra(Intent.EXTRA_TEXT, email_body + attachFooter(activity, name, userEmail))
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, R.string.err_no_app_found, Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Builds the device and user block for feedback mails. The country is the network ISO code
     * upper-cased inside brackets, such as "[ US ]", or a blank when it is null. trimIndent drops
     * the blank first and last lines. Because the App Name line has no indent, the lines after it
     * keep their leading spaces.
     */
    fun attachFooter(context: Context, name: String, email: String): String {
        val deviceUtilsApp = DeviceUtilsApp(context)
        val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val countryText = "[ " + (tManager.networkCountryIso?.uppercase(Locale.getDefault()) ?: " ") + " ]"
        return """
               

App Name: ${context.getString(R.string.app_name)}
               App Package Name: ${deviceUtilsApp.applicationPackageName}
               App Version: ${deviceUtilsApp.applicationVersion}
               Country: $countryText
               Name : $name
               Email : $email
               """.trimIndent()
    }
    
    /**
     * Reads the whole asset into a String with the default charset, sizing the buffer from
     * available() and reading once. Any failure, including a null path hitting the !!, prints the
     * stack trace and returns an empty string.
     */
    fun loadJSONFromAsset(context: Context, jsonFilePath: String?): String {
        return try {
            val inputStream = context.assets.open(jsonFilePath!!)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            ""
        }
    }
    
    @JvmStatic
    fun loadNativeAd(c: Activity, rl: ViewGroup) {
        if (RemoteConManager.getInstance()!!.isAdmobMeditation) {
            if (RemoteConManager.getInstance()!!.isTestAd) {
                NATIVE_AD_ID = c.getString(R.string.test_native_ad1)
            } else {
                NATIVE_AD_ID = RemoteConManager.getInstance()!!.nativeAdID
            }
            Log.i(TAG, "loadNativeAd: NATIVE_AD_ID : $NATIVE_AD_ID")
            val builder = AdLoader.Builder(c, NATIVE_AD_ID)
            builder.forNativeAd { nativeAd ->

                val adView =
                    c.layoutInflater.inflate(R.layout.ad_large_native, null) as NativeAdView


                populateNativeAdView(nativeAd, adView)
                // Clearing first keeps repeated loads from stacking several ads in the container.
                rl.removeAllViews()
                rl.addView(adView)
                rl.visibility = View.VISIBLE
            }
            val adLoader = builder.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                }
            }).build()
            adLoader.loadAd(AdRequest.Builder().build())
        }
    }
    
    /**
     * Wires the layout's views into the ad's asset slots and always fills the headline, body and
     * call to action. It hides each optional asset that is null and calls setNativeAd last, so the
     * ad is registered with the views assigned above. The casts assume the layout's view types,
     * and a mismatch throws ClassCastException.
     */
    fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        Log.i(TAG, " populateCommonUnifiedNativeAdView : ")
        val mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
        // Media content is set only for video ads; otherwise the MediaView is still registered
        // below with nothing assigned here.
        if (nativeAd.mediaContent != null && nativeAd.mediaContent!!.hasVideoContent()) {
            Log.i(TAG, " populateCommonUnifiedNativeAdView : nativeAd hasVideoContent !!")
            mediaView.mediaContent = nativeAd.mediaContent
        } else {
            Log.i(TAG, " populateCommonUnifiedNativeAdView : nativeAd has not VideoContent !!")
        }
        // The logo container is shown or hidden together with the icon.
        val logoLayout = adView.findViewById<View>(R.id.layNativeLogo) as RelativeLayout
        adView.mediaView = mediaView
        // Set other ad assets.
        adView.headlineView = adView.findViewById(R.id.ad_text_headline)
        adView.bodyView = adView.findViewById(R.id.ad_text_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_text_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)

        /**notes:This headline is must only view*/
        (adView.headlineView as TextView).text = nativeAd.headline
        /**notes:Body text is must only view*/(adView.bodyView as TextView).text = nativeAd.body
        /**notes:CallToAction text is must only view*/(adView.callToActionView as Button).text = nativeAd.callToAction

        val mNativeBar = adView.findViewById<ProgressBar>(R.id.progressBar)
        // The loading indicator in the ad layout is hidden once the ad is bound.
        mNativeBar.visibility = View.GONE
        /**notes:it is hide if response are null*/if (nativeAd.icon == null) {
            adView.iconView!!.visibility = View.GONE
            logoLayout.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon!!.drawable)
            adView.iconView!!.visibility = View.VISIBLE
            logoLayout.visibility = View.VISIBLE
        }
        /**notes:it is hide if response are null*/if (nativeAd.price == null) {
            adView.priceView!!.visibility = View.GONE
        } else {
            adView.priceView!!.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }
        /**notes:it is hide if response are null*/if (nativeAd.store == null) {
            Log.i(TAG, "populateCommonUnifiedNativeAdView : nativeAd.getStore()= NULL")
            adView.storeView!!.visibility = View.GONE
        } else {
            Log.i(TAG, " populateCommonUnifiedNativeAdView : nativeAd.getStore()")
            (adView.storeView as ImageView).setImageResource(R.drawable.ad_google_playfrd)
            adView.storeView!!.visibility = View.VISIBLE
        }
        /**notes:it is hide if response are null*/if (nativeAd.starRating == null) {
            Log.i(TAG, " populateCommonUnifiedNativeAdView : nativeAd.getStarRating()= NULL")
            adView.starRatingView!!.visibility = View.GONE
        } else {
            Log.i(TAG, " populateCommonUnifiedNativeAdView : nativeAd.getStarRating()")
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView!!.visibility = View.VISIBLE
        }
        adView.setNativeAd(nativeAd)
    }
    
    @JvmStatic
    fun isInternetConnected(context: Context): Boolean {
        try {
            val connec = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A network type the device lacks (null) counts as not connected.
            if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED || connec.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI
                )?.state == NetworkInfo.State.CONNECTED
            ) {
                return true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }
    
    @JvmStatic
    fun throwFatalWithParams(title: String, function: String, error: String, error_code: Int, app_name: String, message: String): String {
        val exception_message = """Title : $title
Function : $function
Error : $error
Error_code : $error_code
App_name : $app_name
Message : $message"""
        Log.i(TAG, "throwFatalExceptionWithParams: exception_message :- $exception_message")
        return exception_message
    }

    @JvmStatic
    fun throwFatalWithParams(title: String, function: String, callback: String, error: String, error_code: Int, app_name: String, message: String): String {
        val exception_message = """
               Title : $title
               Function : $function
               Callback : $callback
               Error : $error
               Error_code : $error_code
               App_name : $app_name
               Message : $message
               """.trimIndent()
        Log.i(TAG, "throwFatalExceptionWithParams: exception_message :- $exception_message")
        return exception_message
    }

    /**
     * Omits the error text and keeps only the code.
     */
    fun throwFatalWithParams(title: String, function: String, error_code: Int, app_name: String, message: String): String {
        val exception_message = """
               Title : $title
               Function : $function
               Error_code : $error_code
               App_name : $app_name
               Message : $message
               """.trimIndent()
        Log.i(TAG, "throwFatalExceptionWithParams: exception_message :- $exception_message")
        return exception_message
    }

    /**
     * Has no error code and uses a lower-case error label.
     */
    fun throwFatalWithParams(title: String, function: String, error: String, app_name: String): String {
        val exception_message = """
               Title : $title
               Function : $function
               error : $error
               App_name : $app_name
               """.trimIndent()
        Log.i(TAG, "throwFatalExceptionWithParams: exception_message :- $exception_message")
        return exception_message
    }

    /**
     * Records a JSON id in place of the app name.
     */
    fun throwFatalWithParams(title: String, function: String, error: String, jsonID: Int): String {
        val exception_message = """
               Title : $title
               Function : $function
               error : $error
               Json_ID : $jsonID
               """.trimIndent()
        Log.i(TAG, "throwFatalExceptionWithParams: exception_message :- $exception_message")
        return exception_message
    }

    /**
     * Used for API failures, with upper-case labels for the request, the prefix flags and the raw
     * response.
     */
    fun throwFatalWithParams(title: String, api_name: String, api_request: String, IS_PREFIX_TAG_FOUND: String, IS_PREFIX_URL_EMPTY: String, error: String, api_response: String): String {
        val exception_message = """
               TITLE : $title
               API_NAME : $api_name
               API_REQUEST : $api_request
               IS_PREFIX_TAG_FOUND : $IS_PREFIX_TAG_FOUND
               IS_PREFIX_URL_EMPTY : $IS_PREFIX_URL_EMPTY
               ERROR : $error
               API_RESPONSE : $api_response
               """.trimIndent()
        Log.i(TAG, "throwFatalExceptionWithParams: exception_message :- $exception_message")
        return exception_message
    }
    
    @JvmStatic
    fun setReminder(context: Context, timeInMillis: Long, noti_id: Int, msg: String?) {
        try {
            Log.e("Reminder", "Daily Reminder")
            val intent = Intent(context, Reciever::class.java)
            intent.putExtra("msg", msg)
            intent.putExtra("time", timeInMillis)

            val pendingIntent: PendingIntent
            pendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API 31 and later require a mutability flag on every PendingIntent.
                    PendingIntent.getBroadcast(context, noti_id, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                } else {
                    PendingIntent.getBroadcast(context, noti_id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later, setAndAllowWhileIdle lets the alarm fire during Doze,
                // though its timing is not exact. A null manager throws here and is caught below.
                alarmManager!!.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
            } else {
                alarmManager!!.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
