/*
 * Robolectric tests check three things: the app keeps working when ads cannot load; remote config
 * values override, or fall back to, the bundled ad model and plan details; and push messages
 * become notifications. Each test publishes remote values through remoteValues(), which has the
 * manager fetch them and then runs the looper. The values are reset to none before and after every
 * test. Screens are launched with the ScreenTest helpers, and ad outcomes are read from recorded
 * callbacks or from view visibility.
 */
package com.kotlin.ethereum

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.kotlin.ethereum.activity.ContactUsActi
import com.kotlin.ethereum.activity.HowWorkActi
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.SettingActi
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.admob.AdMobsInterstitialAdCon
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.fcm.FirebaseMessNotification
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ads on the stand-ins, the remote/bundled ad model and plans, push messages. */
class AdsConfigPushTest : ScreenTest() {

    private val remote = FirebaseRemoteConfig.getInstance()
    /**
     * Kept in the same order as remoteValues()' parameters, which the zip pairs with these keys.
     */
    private val keys = listOf("ad_model", "purchase_plan_details", "purchase_plan_details_in_app")
    private val rc get() = RemoteConManager.getInstance()!!
    private val app get() = RuntimeEnvironment.getApplication()

    /** Publishes the remote values (empty = none) and lets the app fetch them, as its screens do. */
    private fun remoteValues(adModel: String = "", plans: String = "", plansInApp: String = "") {
        keys.zip(listOf(adModel, plans, plansInApp)).forEach { (k, v) -> remote.putRemoteValue(k, v) }
        // The manager rereads the values here, as a screen does when it starts.
        rc.initRemoteConfigManager(app)
        idle()
    }

    /**
     * Resetting both before and after keeps one test's remote values from reaching the next.
     */
    @Before
    fun bundled() = remoteValues()

    @After
    fun backToBundled() = remoteValues()

    /**
     * Records listener calls in order, so a test can check both which calls came and their
     * sequence.
     */
    private class Calls : AdMobsInterstitialAdCon.InterstitialAdHandlerListener {
        val seen = ArrayList<String>()
        override fun hideProgressDialog() { seen += "hideProgress" }
        override fun showProgressDialog() { seen += "showProgress" }
        override fun notLoadedYetGoAhead() { seen += "goAhead" }
        override fun onAdFailedToLoad(loadAdError: LoadAdError) { seen += "failedToLoad" }
        override fun onAdClosed() { seen += "closed" }
    }

    /** After the dashboard's AdMob init, every AdMob handler fails to load and the app goes on. */
    @Test
    fun adMobHandlersFailAndTheAppGoesOn() {
        signedInUser()
        // Launching the dashboard first runs its AdMob setup, which the handlers below rely on.
        launch(MainDashboardActi::class.java)
        val ads = AdMobsConManager.getInstance()
        val host = launch(HowWorkActi::class.java)
        val calls = Calls()

        val adaptive = FrameLayout(host)
        val fixed = FrameLayout(host)
        val native = FrameLayout(host)
        var bannerError: LoadAdError? = null
        ads.loadAdaptiveBannerAd(adaptive, host, true, AdMobsConManager.BannerAdDivider.BOTH,
            object : AdListener() { override fun onAdFailedToLoad(loadAdError: LoadAdError) { bannerError = loadAdError } })
        ads.loadAdaptiveBannerWithFixHeight(fixed, host, true, AdMobsConManager.BannerAdDivider.BOTH, null)
        ads.loadNativeAd(host, native, 0, true, true)
        // Starts hidden, so the assertion shows that the failed load left it hidden rather than
        // showing an empty slot.
        val appUtilsNative = RelativeLayout(host).apply { visibility = View.GONE }
        AppUtils.loadNativeAd(host, appUtilsNative)
        idle(1)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE),
            listOf(adaptive, fixed, native, appUtilsNative).map { it.visibility })
        // The banner listener is handed the failure; its code is 3, AdMob's no-fill code.
        assertEquals(3, bannerError!!.getCode())
        // The failed native load, although made with isCheckWithOneNativeAdLoadTime true, leaves
        // no ad kept.
        assertNull(ads.getSingleNativeAd())

        // Interstitial: nothing loaded, so the caller goes ahead at once; the reload then fails.
        ads.showInterstitialAd(host, calls, AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK, true)
        // With nothing loaded, the caller is told to go ahead synchronously, before any looper
        // run.
        assertEquals(listOf("goAhead"), calls.seen)
        idle(2)
        assertEquals(listOf("goAhead", "failedToLoad"), calls.seen)
        // A failed interstitial neither blocks nor closes the host screen.
        assertFalse(host.isFinishing)
    }

    /**
     * %s takes the mediation flag; isAdmob is false, so the Facebook path is used.
     */
    private val facebookModel = """{"isAdsShow":true,"isTestAd":false,"isAdmob":false,"isAdmobAndFBMeditation":%s}"""

    /** The Facebook model's loads fail and hide their slots; settings go on, via AdMob or at once. */
    @Test
    fun facebookModelFailsAndTheAppGoesOn() {
        // Runs once with mediation off and once with it on; both must hide the ad slots and still
        // open the next screen.
        for (mediation in listOf(false, true)) {
            remoteValues(adModel = facebookModel.format(mediation))
            assertFalse(rc.isAdmob)
            val settings = launch(SettingActi::class.java)
            idle(1)
            assertEquals(View.GONE, settings.findViewById<View>(R.id.bannerAdView).visibility)
            assertEquals(View.GONE, settings.findViewById<View>(R.id.layNative).visibility)
            settings.findViewById<View>(R.id.btnContactUs).performClick()
            // The click opens ContactUsActi at once, and after the looper runs no further activity
            // is started.
            assertEquals(ContactUsActi::class.java.name, next(settings)!!.component!!.className)
            idle(1)
            assertNull(next(settings))

            val banner = FrameLayout(settings)
            FacebookAdsConfig.loadFBBannerAd50(settings, banner)
            idle(1)
            assertEquals(View.GONE, banner.visibility)
        }
    }

    /** Remote values replace the bundled ad model and both plan details. */
    @Test
    fun remoteValuesReplaceTheBundledModelAndPlans() {
        remoteValues(
            adModel = """{"isAdsShow":true,"isTestAd":false,"isAdmob":false,"isAdmobAndFBMeditation":false,"banner_ad1":"remote-banner"}""",
            plans = """{"plan_details":[{"plan_name":"REMOTE","plan_type":1,"speed":3}],"support_email":"help@remote.example",
                "cash_free_client_id":"cf-id","cash_free_secret_key":"cf-key"}""",
            plansInApp = """{"plan_details":[{"plan_name":"REMOTE_IN_APP","plan_type":1}],"is_show_in_india":false}"""
        )
        assertTrue(rc.isAdsShow)
        assertFalse(rc.isAdmob)
        assertFalse(rc.isAdmobMeditation)
        assertFalse(rc.isTestAd)
        assertEquals("remote-banner", rc.bannerAdID)
        // Ads forced off: none shown, whatever the model says.
        ConstantApp.CONST_FORCE_DISABLE_ADS = true
        val forcedOff = rc.isAdsShow
        ConstantApp.CONST_FORCE_DISABLE_ADS = false
        assertFalse(forcedOff)
        assertEquals("REMOTE", rc.planDetailJson!!.planDetails!![0].planName)
        assertEquals("REMOTE_IN_APP", rc.planDetailJson_INAPP!!.planDetails!![0].planName)
        assertFalse(rc.isShowIAPIndia)
        // Plan details also set static values outside the manager, which are read here directly.
        assertEquals("help@remote.example", ConstantApp.CONST_ABOUT_EMAIL)
        assertEquals("cf-id", RemoteConManager.CASH_FREE_CLIENT_ID)
        assertEquals("cf-key", RemoteConManager.CASH_FREE_SECRETE_KEY)
    }

    /** Remote config rules: unparsable values fall back to the assets; missing fields to strings, constants and assets. */
    @Test
    fun modelAndPlanFallBackToAssetsAndStrings() {
        // Sets non-default values first, so the fallback checks below cannot pass on leftover
        // values.
        remoteValues(adModel = facebookModel.format(false), plans = """{"plan_details":[{"plan_name":"REMOTE"}]}""",
            plansInApp = """{"plan_details":[{"plan_name":"REMOTE_IN_APP","price_in_app":"R1"}]}""")
        assertFalse(rc.isAdmob)

        // Three different unparsable values, one of them a JSON array where an object is expected;
        // each falls back to the bundled assets.
        remoteValues(adModel = "not json", plans = "{{", plansInApp = "[1]")
        assertTrue(rc.isAdsShow)
        assertTrue(rc.isAdmob)
        assertTrue(rc.isAdmobMeditation)
        assertTrue(rc.isTestAd)
        assertEquals("BASIC", rc.planDetailJson!!.planDetails!![0].planName)
        assertEquals("$4.99", rc.planDetailJson_INAPP!!.planDetails!![0].priceInApp)
        assertTrue(rc.isShowIAPIndia)
        assertEquals("support@mining.example", ConstantApp.CONST_ABOUT_EMAIL)

        // A model without fields: flags from ConstantApp, ids from strings; plans without a list: the assets.
        remoteValues(adModel = "{}", plans = "{}", plansInApp = "{}")
        assertEquals(ConstantApp.CONST_FORCE_DISABLE_ADS, rc.isAdsShow)
        assertEquals(ConstantApp.CONST_ENABLE_ADMOB, rc.isAdmob)
        assertEquals(ConstantApp.CONST_FORCE_ENABLE_ADMOB_MEDITATION, rc.isAdmobMeditation)
        assertEquals(ConstantApp.CONST_ENABLE_TEST_ADS, rc.isTestAd)
        assertEquals(app.getString(R.string.native_ad1), rc.nativeAdID)
        assertEquals(app.getString(R.string.fb_interstitial_ad1), rc.interstitialAd1CardClick_Fb)
        assertEquals("BASIC", rc.planDetailJson!!.planDetails!![0].planName)
        assertEquals("$4.99", rc.planDetailJson_INAPP!!.planDetails!![0].priceInApp)
    }

    /** A notification message posts a notification that opens the dashboard; a data-only one none. */
    @Test
    fun pushMessagePostsANotification() {
        val service = Robolectric.buildService(FirebaseMessNotification::class.java).create().get()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A data-only message has no notification part, so nothing is posted.
        service.onMessageReceived(RemoteMessage(mapOf("kind" to "bonus")))
        assertEquals(0, manager.allNotifications.size)

        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Bonus", "Your bonus is ready")))
        // single() fails unless exactly one notification was posted.
        val posted = manager.allNotifications.single()
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.channelId)
        assertEquals("Bonus", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Your bonus is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tap intent is read from the PendingIntent's saved intent to check that it opens the
        // dashboard.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainDashboardActi::class.java.name, opens.component!!.className)
    }
}
