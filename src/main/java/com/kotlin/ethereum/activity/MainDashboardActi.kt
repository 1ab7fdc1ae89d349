/*
 * Runs the main dashboard: a mining counter that grows by ConstantApp.HASH_RATE_SPEED points each
 * second of a one-day session, plus a side menu, ads and Google Play Billing state. getMiningData
 * restores the last snapshot from SessionManagerApp, credits the seconds that passed while the
 * screen was gone and starts a CountDownTimer. Each tick adds points, refreshes the labels and
 * saves a new snapshot. Buttons store an action in selectionType, go through an interstitial when
 * ads apply, and the action runs in goToNext. Billing is set up from onResume and again on
 * reconnect; its callbacks store price details, set the ad-free flag and may renew the plan held
 * in the ConstantApp statics.
 */
package com.kotlin.ethereum.activity

import android.animation.Animator
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.androidstudy.networkmanager.Tovuti
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.facebook.ads.AbstractAdListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.In_App_Purchase.PurchaseBillingClient_INP
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.admob.AdMobsInterstitialAdCon
import com.kotlin.ethereum.dialog.NoInternetDialog
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.pojo.MiningDataJsonPojo
import com.kotlin.ethereum.pojo.PlanDetailsJsonPojo
import com.kotlin.ethereum.pojo.PlanItemPojo
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * The activity is its own click listener, interstitial callback target and billing listener, so
 * every button, ad result and billing response ends up in methods of this class. Shared state
 * lives in mutable fields that are created in onCreate and then read from timer ticks, handler
 * posts and billing callbacks.
 */
class MainDashboardActi : AppCompatActivity(), View.OnClickListener,
    AdMobsInterstitialAdCon.InterstitialAdHandlerListener,
    PurchaseBillingClient_INP.BillingUpdatesListener {

    /**
     * Side-menu panel; it starts hidden in onCreate and is slid in and out by layerView.
     */
    private var layLayers: LinearLayout? = null
    private var btnCloseLayer: ImageView? = null
    private var btnSideMenu: ImageView? = null
    private var btnSetting: LinearLayout? = null
    private var btnShare: LinearLayout? = null
    private var btnLogout: LinearLayout? = null
    private var btnProfile: LinearLayout? = null

    private var btnUpgradePlan: LinearLayout? = null
    private var btnWithdraw: LinearLayout? = null
    private var btnUpgradeSpeed: LinearLayout? = null
    private var btnStartMining: LinearLayout? = null
    private var txtPointPerHr: TextView? = null
    private var txtCurrentPlan: TextView? = null
    private var txtCounter: TextView? = null
    private var txtMiningStop: TextView? = null
    private var txtActiveMiner: TextView? = null
    /**
     * Area behind the menu; touching it closes the menu through the touch listener set in
     * onCreate.
     */
    private var layTransference: LinearLayout? = null
    /**
     * Shown only after the slide-in animation ends, and hidden again as soon as sliding out
     * starts.
     */
    private var imgTransView: ImageView? = null
    private var txtUserName: TextView? = null
    private var layActiveMiner: RelativeLayout? = null
    /**
     * Container for the banner; loadBanner does nothing when the layout lacks it.
     */
    private var frameLayout: FrameLayout? =
        null

    private var txtStartNow: TextView? = null
    private var txtExpireTime: TextView? = null

    /**
     * The single running mining countdown. startDotAnim replaces it, and logout and onDestroy
     * cancel it.
     */
    private var countDownTimerWithPause: CountDownTimer? = null

    /**
     * Created on first use by handlerInstance and kept so onDestroy can remove the pending start
     * and debounce posts.
     */
    private var commonHandler: Handler? = null
    /**
     * Whether the menu is meant to be open. closeLayer passes the opposite value, so the same call
     * both opens and closes it.
     */
    private var isLayer = false

    /**
     * True for 500 ms after each toggle, so a quick second tap cannot start the opposite animation
     * midway.
     */
    private var isDisableLayerClick = false

    /**
     * Epoch millisecond when the current session was (re)started; getMiningData resets it to now
     * on every call.
     */
    private var startTime: Long = 0
    /**
     * Epoch millisecond when the session ends. It is restored from the snapshot or set to one day
     * after the current whole second.
     */
    private var endTime: Long = 0
    /**
     * Milliseconds left in the session (endTime minus startTime). It becomes the CountDownTimer
     * length and is negative once a restored session's end has passed.
     */
    private var diff: Long = 0
    /**
     * Set by getMiningData when a paid plan's expiry lies in the past; setAutoPurchaseUser renews
     * the plan only while this is true.
     */
    private var IS_PLAN_EXPIRE = false

    /**
     * Accumulated points in units of 1e-8. Every display divides by 100000000 to eight decimals,
     * rounding down, so 150000000 shows as 1.50000000.
     */
    private var newCounter: Long = 0
    /**
     * Which action goToNext runs after the interstitial. The codes are the companion constants;
     * for example START_MINING is 2.
     */
    private var selectionType: Int = UPGRADE_PLAN

    /**
     * Email of the signed-in user. A saved snapshot is reused only when its userEmail equals this,
     * so another account on the same device starts without it.
     */
    private var emailId: String? = null

    /**
     * One spinner dialog reused for every "loading ad" state; see
     * showDefaultProgressBarWithoutHide.
     */
    private var progress: ProgressDialog? = null

    private var btnUpgradeBottom: LinearLayoutCompat? = null
    private var btnWithdrawBottom: LinearLayoutCompat? = null
    private var btnSettingBottom: LinearLayoutCompat? = null
    /**
     * True from startDotAnim until the timer finishes; while true, the Start button ignores taps.
     */
    private var isMining = false

    /**
     * Facebook interstitial created in loadInterstitial. showItemClickAd shows it when loaded and
     * otherwise starts a reload.
     */
    var fbInterstitialAd: InterstitialAd? = null
    private var gson: Gson? = null
    /**
     * The order of setup matters: remote config and purchase IDs come before anything reads them,
     * and gson is built before getMiningData parses with it. Ad loading runs only for users
     * without the ad-free purchase while remote config allows ads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mainpos)

        // Initialised before any ad, plan or India flag is read from it below.
        RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)

        // Purchase IDs and the purchase type must be set before prepareSkuList and the billing
        // callbacks compare SKUs against them.
        initPaymentVariables()

        txtCounter = findViewById(R.id.txtCounter)
        btnStartMining = findViewById(R.id.btnStartMining)
        txtPointPerHr = findViewById(R.id.txtPointPerHr)
        btnUpgradePlan = findViewById(R.id.btnUpgradePlan)
        txtCurrentPlan = findViewById(R.id.txtCurrentPlan)
        btnWithdraw = findViewById(R.id.btnWithdraw)
        txtMiningStop = findViewById(R.id.txtMiningStop)
        txtActiveMiner = findViewById(R.id.txtActiveMiner)
        layLayers = findViewById(R.id.layLayers)
        btnCloseLayer = findViewById(R.id.btnCloseLayer)
        btnSideMenu = findViewById(R.id.btnSideMenu)
        btnSetting = findViewById(R.id.btnSetting)
        btnShare = findViewById(R.id.btnShare)
        btnLogout = findViewById(R.id.btnLogout)
        btnProfile = findViewById(R.id.btnProfile)
        btnUpgradeSpeed = findViewById(R.id.btnUpgradeSpeed)
        layTransference = findViewById(R.id.layTransference)
        imgTransView = findViewById(R.id.imgTransView)
        txtUserName = findViewById(R.id.txtUserName)
        layActiveMiner = findViewById(R.id.layActiveMiner)
        frameLayout = findViewById(R.id.bannerAdView)

        txtStartNow = findViewById(R.id.txtStartNow)
        txtExpireTime = findViewById(R.id.txtExpireTime)

        btnUpgradeBottom = findViewById(R.id.btnUpgradeBottom)
        btnWithdrawBottom = findViewById(R.id.btnWithdrawBottom)
        btnSettingBottom = findViewById(R.id.btnSettingBottom)

        btnStartMining!!.setOnClickListener(this)
        btnCloseLayer!!.setOnClickListener(this)
        btnUpgradePlan!!.setOnClickListener(this)
        btnUpgradeSpeed!!.setOnClickListener(this)
        btnWithdraw!!.setOnClickListener(this)
        btnProfile!!.setOnClickListener(this)
        btnSetting!!.setOnClickListener(this)
        btnLogout!!.setOnClickListener(this)
        btnSideMenu!!.setOnClickListener(this)
        btnShare!!.setOnClickListener(this)
        btnUpgradeBottom!!.setOnClickListener(this)
        btnWithdrawBottom!!.setOnClickListener(this)
        btnSettingBottom!!.setOnClickListener(this)


        // Starts the Tovuti connectivity monitor, which sets isInternetConnect and shows or
        // dismisses the no-internet dialog.
        registerNetworkCallback()

        // The menu starts closed and isLayer is false, so the first closeLayer opens it.
        layLayers!!.visibility = View.GONE

        // The AdMob mediation setup runs only for users without the ad-free purchase, and only
        // when ads and mediation are both switched on remotely.
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            if (RemoteConManager.getInstance()!!.isAdsShow){
                if (RemoteConManager.getInstance()!!.isAdmobMeditation){

                    initAdMob()
                }
            }
        }


        // Must exist before getMiningData(false) below, which parses the saved snapshot with it.
        gson = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .serializeSpecialFloatingPointValues()
            .create()

        // Without a signed-in user, emailId stays null, so no snapshot matches and mining does not
        // resume on its own.
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        if (currentUser != null) {
            Log.i(TAG, "onCreate: currentUser : " + currentUser.email)
            Log.i(TAG, "onCreate: currentUser : " + currentUser.uid)
            emailId = currentUser.email

            var userName: String? = ""

            // With no display name, the session's first and last names go into the raw string;
            // trimIndent removes the blank edge lines and indentation and leaves the two names on
            // separate lines.
            userName = if (currentUser.displayName != null && !currentUser.displayName!!
                    .isEmpty()
            ) {
                currentUser.displayName
            } else {
                """
     ${SessionManagerApp.getInstance()!!.getKeyUserFirstName()}
     ${SessionManagerApp.getInstance()!!.getKeyUserLastName()}
     """.trimIndent()
            }
            // The trim removes spaces and line breaks, so names that are both blank fall back to
            // the email address.
            if (userName!!.trim { it <= ' ' }.isEmpty()) {
                userName = emailId
            }
            Log.i(TAG, "onCreate: userName : $userName")
            txtUserName!!.text = userName
        }

        // Passing false resumes a matching saved session but starts no new session when nothing
        // matching is stored.
        getMiningData(false)


        // Rate label, e.g. HASH_RATE_SPEED 150 shows as "+ 0.00000150"; FLOOR drops anything past
        // eight decimals.
        if (txtPointPerHr != null) {
            val value =
                BigDecimal(ConstantApp.HASH_RATE_SPEED).divide(
                    BigDecimal(
                        "100000000"
                    ), 8, RoundingMode.FLOOR
                )
                    .abs()
            txtPointPerHr!!.text = "+ " + value.toPlainString()
            Log.i(TAG, "onCreate: txtPointPerHr : " + value.toPlainString())
        }

        // Returning false leaves the touch unconsumed, so the view's own touch handling still runs
        // after the menu starts closing.
        layTransference!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                closeLayer()
            }
            false
        }

        // Interstitial and banner requests use the same ad-free and remote switch as above. The
        // Facebook interstitial object is created even when AdMob is the chosen network.
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree){
            if (RemoteConManager.getInstance()!!.isAdsShow){
                Log.i(TAG, "onCreate: isAdmob : "+RemoteConManager.getInstance()!!.isAdmob)
                requestInterstitialAd()

                loadInterstitial()
                loadBanner()

                // The remote isAdmob flag picks which network fills the layNative container.
                if (RemoteConManager.getInstance()!!.isAdmob){
                    AppUtils.loadNativeAd(this,findViewById<ViewGroup>(R.id.layNative))
                }else{
                    FacebookAdsConfig.loadNativeFBAd(this,findViewById<RelativeLayout>(R.id.layNative))
                }
            }
        }
    }


    /**
     * Configures the AdMob manager through one builder chain: test device and test-ad mode, the
     * ad-free flag, then the banner, interstitial (three), native and rewarded handlers.
     */
    private fun initAdMob() {

        // testDeviceList lives in the companion object, so it outlives this activity and every
        // call appends the entry again.
        testDeviceList.add("0F8A12C0619F2E971BE4FDC46F235E94")

        AdMobsConManager.getInstance().initObAdMobConfigManager(applicationContext)
        // The test-ad switch comes from remote config and the ad-free switch from the session,
        // both read at the moment this runs.
        AdMobsConManager.getInstance().setConsentTestID("E2A00BE1D969439A938C9B90F440AAF9").setPrivacyPolicyLink("").setTestDeviceList(testDeviceList)
            .setTestAdEnable(RemoteConManager.getInstance()!!.isTestAd).setPurchaseAdFree(SessionManagerApp.getInstance()!!.isPurchasedAdFree).setBuildConfig(false).initBannerAdHandler().initInterstitialHandler(AdMobsConManager.NoOfInterstitialAd.THREE).initNativeHandler().initRewardedHandler()
    }

    /**
     * Copies product IDs and purchase-type labels from string resources into fields, then derives
     * CURRANT_PURCHASE_TYPE. All later SKU matching compares against these strings.
     */
    private fun initPaymentVariables() {

        BASIC_PURCHASE_ID = getString(R.string.BASIC_PURCHASE_ID)
        STANDARD_PURCHASE_ID = getString(R.string.STANDARD_PURCHASE_ID)
        SILVER_PURCHASE_ID = getString(R.string.SILVER_PURCHASE_ID)
        GOLD_PURCHASE_ID = getString(R.string.GOLD_PURCHASE_ID)
        DIAMOND_PURCHASE_ID = getString(R.string.DIAMOND_PURCHASE_ID)
        PURCHASE_ID_AD_FREE = getString(R.string.PURCHASE_ID_AD_FREE)
        PURCHASE_TYPE_INAPP = getString(R.string.INAPP)
        PURCHASE_TYPE_SUB = getString(R.string.SUBS)
        PURCHASE_TYPE_BOTH = getString(R.string.BOTH)
        APPLICATION_PURCHASE_TYPE = getString(R.string.APPLICATION_PURCHASE_TYPE)
        // toInt throws NumberFormatException if the resource is not a whole number. The value is
        // compared with the plan constants and ONE_TIME.
        DEFAULT_PURCHASE_SELECTION =
            getString(R.string.DEFAULT_PURCHASE_SELECTION).toInt()

        // Must run after the labels above are read, because it compares APPLICATION_PURCHASE_TYPE
        // with them.
        setCurrentPurchaseType()
    }

    /**
     * Runs the visible session for diff milliseconds. Each one-second tick adds HASH_RATE_SPEED
     * points, refreshes the counter and countdown and saves a running snapshot. onFinish restores
     * the Start button and saves a stopped snapshot.
     */
    private fun startDotAnim() {
        // Set before the timer exists, so onClick rejects further Start taps at once.
        isMining = true
        Log.i(TAG, "startDotAnim: diff : $diff")
        txtMiningStop!!.text = getString(R.string.mining_stop)
        btnStartMining!!.setBackgroundResource(R.drawable.bg_startedd)
        txtStartNow!!.setTextColor(Color.parseColor("#583D11"))
        // A second start (Start tapped again while connecting) replaces the running countdown.
        countDownTimerWithPause?.cancel()
        // When diff is zero or less, the restored session has already ended; CountDownTimer.start
        // then calls onFinish directly, which shows the final total and saves the stopped state.
        countDownTimerWithPause = object : CountDownTimer(diff, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // this is coin mining logic
                newCounter =
                    Math.abs(newCounter - ConstantApp.MINUS_WITHDRAWAL_POINT) + ConstantApp.HASH_RATE_SPEED

                val value = BigDecimal(newCounter).divide(
                    BigDecimal("100000000"), 8, RoundingMode.FLOOR
                ).abs()

                // While offline the counter keeps growing, but its label only catches up once the
                // connection returns.
                if (isInternetConnect) {
                    txtCounter!!.text = value.toPlainString()
                }

                // this is timer logic
                val days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished)
                // Splits the remaining time into days, hours, minutes and seconds; for example,
                // 3,661,000 ms gives 01 : 01 : 01. Days are computed but not shown, and a session
                // started in getMiningData lasts at most one day.
                val remainingAfterDays = millisUntilFinished - TimeUnit.DAYS.toMillis(days)
                val hours = TimeUnit.MILLISECONDS.toHours(remainingAfterDays)
                val remainingAfterHours =
                    remainingAfterDays - TimeUnit.HOURS.toMillis(hours)
                val minutes =
                    TimeUnit.MILLISECONDS.toMinutes(remainingAfterHours)
                val remainingAfterMinutes =
                    remainingAfterHours - TimeUnit.MINUTES.toMillis(minutes)
                val seconds =
                    TimeUnit.MILLISECONDS.toSeconds(remainingAfterMinutes)
                val hh = String.format(Locale.getDefault(), "%02d", hours)
                val mm = String.format(Locale.getDefault(), "%02d", minutes)
                val ss = String.format(Locale.getDefault(), "%02d", seconds)
                val timerText = "$hh : $mm : $ss"

                // The countdown label also changes only while connected; the snapshot below is
                // written either way.
                if (isInternetConnect) {
                    txtStartNow!!.text = timerText
                }

                // save current state of mining using pojo class
                saveCurrentData(true)
            }

            // Called once when the countdown reaches zero, or straight from start when it began
            // with no time left.
            override fun onFinish() {
                Log.e(TAG, "onFinish: ")
                isMining = false
                // Puts the final total on screen and returns the button to its Start look.
                setFinishPoint()

                // save current state of mining using pojo class
                saveCurrentData(false)
            }
        }
        countDownTimerWithPause!!.start()
    }

    // this is save current point, timer and any other data
    private fun saveCurrentData(isMining: Boolean) {
        // The snapshot holds the points, session start and end, speed, plan, expiry and owner
        // email. currentEndTime is the save moment; getMiningData uses it to credit the seconds
        // that pass while the screen is gone.
        val miningDataJsonPojo =
            MiningDataJsonPojo()
        miningDataJsonPojo.isMining = isMining
        miningDataJsonPojo.miningPoint = Math.abs(newCounter)
        miningDataJsonPojo.currentEndTime = System.currentTimeMillis()
        miningDataJsonPojo.endTime = endTime
        miningDataJsonPojo.startTime = startTime
        miningDataJsonPojo.hashRateSpeed = ConstantApp.HASH_RATE_SPEED
        miningDataJsonPojo.userEmail = emailId
        miningDataJsonPojo.planType = ConstantApp.CURRENT_PLAN
        miningDataJsonPojo.planExpireTime = ConstantApp.PLAN_EXPIRE_TIME

        // this is point
        val json = gson!!.toJson(
            miningDataJsonPojo,
            MiningDataJsonPojo::class.java
        )

        // Written on every tick, so the stored state trails the screen by about one second at
        // most.
        SessionManagerApp.getInstance()!!.setKeyMiningData(json)

        // onTick has already subtracted the pending withdrawal, so clearing it here keeps it from
        // being taken twice.
        ConstantApp.MINUS_WITHDRAWAL_POINT = 0
    }

    // this is get saved mining data, while app is closed or minimized
    private fun getMiningData(startManually: Boolean) {
        // get time manually
        startTime = System.currentTimeMillis()

        // get mining data from pojo class
        val data =
            SessionManagerApp.getInstance()!!.getMiningData()
        // Stays null when nothing is stored; the no-data branch at the end then decides whether a
        // new session starts.
        var miningDataJsonPojo: MiningDataJsonPojo? =
            null
        if (data != null) {
            miningDataJsonPojo = gson!!.fromJson(data, MiningDataJsonPojo::class.java)
        }
        Log.i(TAG, "getMiningData: miningDataJson : $miningDataJsonPojo")
        // The snapshot is trusted only for the same account. A missing email on either side falls
        // through to the no-data branch.
        if (miningDataJsonPojo != null && miningDataJsonPojo.userEmail != null && emailId != null && miningDataJsonPojo.userEmail == emailId) {

            // Restores the plan state into the ConstantApp statics before any points are computed
            // from them.
            ConstantApp.HASH_RATE_SPEED = miningDataJsonPojo.hashRateSpeed
            ConstantApp.CURRENT_PLAN = miningDataJsonPojo.planType
            ConstantApp.PLAN_EXPIRE_TIME = miningDataJsonPojo.planExpireTime


            if (txtPointPerHr != null) {
                val value =
                    BigDecimal(ConstantApp.HASH_RATE_SPEED)
                        .divide(
                            BigDecimal("100000000"),
                            8,
                            RoundingMode.FLOOR
                        )
                        .abs()
                txtPointPerHr!!.text = "+ " + value.toPlainString()
            }

            // get simple data from pojo class
            endTime = miningDataJsonPojo.endTime
            // Positive while the restored session still has time left, negative once its end has
            // passed.
            diff = endTime - startTime

            // this is get difference between two times
            val diffApp =
                (startTime - miningDataJsonPojo.currentEndTime)
            // Milliseconds from the last save to the session end; credited when the session ended
            // while the screen was gone.
            val diffAppEnd =
                endTime - miningDataJsonPojo.currentEndTime
            val diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffApp)
            val diffInSecEnd = TimeUnit.MILLISECONDS.toSeconds(diffAppEnd)
            Log.i(TAG, "getMiningData: diffInSec : $diffInSec")
            Log.i(TAG, "getMiningData: diff : $diff")
            Log.i(TAG, "getMiningData: isMining : " + miningDataJsonPojo.isMining)

            // Free plan, e.g. 1000 saved at speed 2: if saved 100 s ago with an hour left, 1000 +
            // 2 × 100 = 1200. If it ended 250 s after the last save while mining, 1000 + 2 × 250 =
            // 1500. A session that had stopped keeps 1000.
            if (ConstantApp.CURRENT_PLAN == 0) {
                newCounter = if (diff < 0) {
                    if (!miningDataJsonPojo.isMining) {
                        miningDataJsonPojo.miningPoint
                    } else {
                        if (diff > 0) {
                            miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSec
                        } else {
                            miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSecEnd
                        }
                    }
                } else {
                    if (diff > 0) {
                        miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSec
                    } else {
                        miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSecEnd
                    }
                }

                Log.i(TAG, "getMiningData: newCounter : $newCounter")
            } else {

                // Paid plan: seconds from now to the plan's expiry; a negative value means it
                // expired while the screen was gone.
                val diffInSecExpireApp =
                    TimeUnit.MILLISECONDS.toSeconds(ConstantApp.PLAN_EXPIRE_TIME - startTime)
                Log.i(TAG, "getMiningData: planExpireTimeDifferent : $diffInSecExpireApp")
                // A value of exactly zero leaves this flag false but still takes the expired
                // branch below.
                IS_PLAN_EXPIRE = diffInSecExpireApp < 0
                // While the plan is still active, the gap is credited exactly as for the free
                // plan.
                newCounter = if (diffInSecExpireApp > 0) {

                    if (diff < 0) {
                        if (!miningDataJsonPojo.isMining) {
                            miningDataJsonPojo.miningPoint
                        } else {
                            if (diff > 0) {
                                miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSec
                            } else {
                                miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSecEnd
                            }
                        }
                    } else {
                        if (diff > 0) {
                            miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSec
                        } else {
                            miningDataJsonPojo.miningPoint + ConstantApp.HASH_RATE_SPEED * diffInSecEnd
                        }
                    }
                } else {

                    // Seconds from the last save to the expiry moment; these are paid at the
                    // plan's speed.
                    val diffExpireApp =
                        (ConstantApp.PLAN_EXPIRE_TIME - miningDataJsonPojo.currentEndTime)

                    // expire plan time time only seconds point
                    val diffInSecExpire = TimeUnit.MILLISECONDS.toSeconds(diffExpireApp)
                    Log.i(
                        TAG,
                        "getMiningData: expireBetweenSecond : $diffInSecExpire"
                    )


                    // Seconds since the plan expired; these are paid at the free rate set just
                    // below.
                    val diffBetween =
                        (startTime - ConstantApp.PLAN_EXPIRE_TIME)
                    val diffInSecBet1 = TimeUnit.MILLISECONDS.toSeconds(diffBetween)
                    Log.i(
                        TAG,
                        "getMiningData: expireBetweenMs1Sec : $diffInSecBet1"
                    )


                    // A session that had already stopped earns nothing for either part.
                    val planPoint: Long = if (diff < 0) {
                        if (!miningDataJsonPojo.isMining) {
                            0
                        } else {
                            diffInSecExpire * ConstantApp.HASH_RATE_SPEED
                        }
                    } else {
                        diffInSecExpire * ConstantApp.HASH_RATE_SPEED
                    }
                    Log.i(TAG, "getMiningData: newCounter 1 : $planPoint")
                    // reset to free plan
                    ConstantApp.HASH_RATE_SPEED = 1
                    ConstantApp.CURRENT_PLAN = 0
                    ConstantApp.PLAN_EXPIRE_TIME = -1

                    val afterPlanExpirePoint: Long = if (diff < 0) {
                        if (!miningDataJsonPojo.isMining) {
                            0
                        } else {
                            ConstantApp.HASH_RATE_SPEED * Math.abs(diffInSecBet1)
                        }
                    } else {
                        ConstantApp.HASH_RATE_SPEED * Math.abs(diffInSecBet1)
                    }
                    Log.i(
                        TAG,
                        "getMiningData: afterPlanExpirePoint : $afterPlanExpirePoint"
                    )
                    (miningDataJsonPojo.miningPoint + afterPlanExpirePoint + planPoint).also {
                        newCounter = it
                        Log.i(TAG, "getMiningData: newCounter 2 : $it")
                    }
                }
            }

            Log.i(TAG, "getMiningData: newCounter : $newCounter")

            // write this code for manually start (click on start)
            if (startManually && diff < 0) {
                // A manual start after the old session ended begins a new one-day session.
                // Formatting and parsing with a seconds-only pattern drops the milliseconds; at a
                // time of x.750 s, endTime is x.000 s tomorrow and diff is about 86,399,250 ms.
                val formatter =
                    SimpleDateFormat("yyyy:MM:dd:HH:mm:ss")
                val dateOnly = formatter.format(Date())
                try {
                    val strDate = formatter.parse(dateOnly)
                    Log.i(TAG, "onCreate: Time here old : " + strDate.time)
                    val calendar = Calendar.getInstance()
                    calendar.time = strDate
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                    endTime = calendar.timeInMillis
                    Log.i(TAG, "onCreate: Time here new : $endTime")
                    startTime = System.currentTimeMillis()
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                // startDotAnim runs next for every restored snapshot, manual or not. After a
                // manual start diff is about a day; if parsing failed, endTime keeps its old value
                // and the timer finishes at once.
                diff = endTime - startTime
            }

            // this is start next process
            startDotAnim()
        } else {
            // this is start normally (onCreate Without Previous Data)
            if (startManually) {
                // No usable snapshot: nothing runs at launch, and a tap on Start sets up a new
                // one-day session in the same way as above.
                val formatter =
                    SimpleDateFormat("yyyy:MM:dd:HH:mm:ss")
                val dateOnly = formatter.format(Date())
                try {
                    val strDate = formatter.parse(dateOnly)
                    Log.i(TAG, "onCreate: Time here old : " + strDate.time)
                    val calendar = Calendar.getInstance()
                    calendar.time = strDate
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                    endTime = calendar.timeInMillis
                    Log.i(TAG, "onCreate: Time here new : $endTime")
                    startTime = System.currentTimeMillis()
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                diff = endTime - startTime

                // this is start next process
                startDotAnim()
            }
        }
    }

    /**
     * Shows the final total (newCounter 123456789 shows as 1.23456789) and returns the text,
     * colour and background to the idle Start state.
     */
    private fun setFinishPoint() {

        val value = BigDecimal(newCounter)
        Log.i(TAG, "onTick: counter : $value")
        // FLOOR with eight decimals matches every other display of the counter, so the final value
        // never rounds up.
        val counter = value.divide(BigDecimal("100000000"), 8, RoundingMode.FLOOR).abs()

        txtCounter!!.text = counter.toPlainString()
        txtStartNow!!.text = getString(R.string.start_mining)
        txtStartNow!!.setTextColor(Color.parseColor("#FFFFFF"))
        txtMiningStop!!.text = getString(R.string.Earn_Ethereum)
        btnStartMining!!.setBackgroundResource(R.drawable.bg_start_nows)
    }

    /**
     * Creates one Handler on first use, bound to the calling thread's looper (the main thread
     * here), and reuses it so onDestroy can clear every post made through it.
     */
    private val handlerInstance: Handler
        get() {
            if (commonHandler == null) {
                commonHandler = Handler()
            }
            return commonHandler as Handler
        }

    /**
     * Most buttons only record selectionType and call showItemClickAd; the actual action runs in
     * goToNext after the interstitial closes or is skipped. Upgrade Plan and the menu toggles act
     * immediately.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Both buttons toggle, because closeLayer opens a closed menu and closes an open one.
            R.id.btnSideMenu, R.id.btnCloseLayer -> {
                closeLayer()
            }
            // The menu is closed later in goToNext, after the profile screen starts.
            R.id.btnProfile -> {
                selectionType = PROFILE
                showItemClickAd()
            }
            // The menu version also closes the side panel; the bottom-bar version below leaves it
            // as it is.
            R.id.btnSetting -> {
                selectionType = SETTING
                showItemClickAd()
                closeLayer()
            }
            R.id.btnSettingBottom -> {
                selectionType = SETTING
                showItemClickAd()
            }
            R.id.btnShare -> {
                selectionType = SHARE
                showItemClickAd()
            }
            R.id.btnLogout -> {
                selectionType = LOGOUT
                showItemClickAd()
            }
            // Start is ignored while a session runs. Besides the ad, a reminder is scheduled 24
            // hours ahead; its id is the current time truncated to an Int.
            R.id.btnStartMining -> {
                if (!isMining) {
                    selectionType = START_MINING
                    showItemClickAd()

                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = System.currentTimeMillis()
                    calendar.add(Calendar.HOUR, 24)

                    try {
                        AppUtils.setReminder(
                            this,
                            calendar.timeInMillis,
                            System.currentTimeMillis().toInt(),
                            "Start Bitcoin Mining Now \uD83D\uDE80"
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            R.id.btnWithdraw -> {
                selectionType = WITHDRAWAL
                showItemClickAd()
                closeLayer()
            }
            R.id.btnWithdrawBottom -> {
                selectionType = WITHDRAWAL
                showItemClickAd()
            }
            // Remote config is set up again here, before goToNext reads isShowIAPIndia to choose
            // the upgrade screen.
            R.id.btnUpgradeSpeed -> {
                RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)
                selectionType = UPGRADE_SPEED
                showItemClickAd()
                closeLayer()
            }
            R.id.btnUpgradeBottom -> {
                RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)
                selectionType = UPGRADE_SPEED
                showItemClickAd()
            }
            // This button shows no interstitial and opens a screen directly. isShowIAPIndia forces
            // the in-app screen. Otherwise IS_IN_INDIA picks the list screen; it starts true and
            // changes only when a plan's SKU price arrives.
            R.id.btnUpgradePlan -> {
                RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)
                selectionType = UPGRADE_PLAN
                startActivity(
                    if (RemoteConManager.getInstance()!!.isShowIAPIndia) {
                        Intent(this, UpgradePlanActi_INApp::class.java)
                    } else if (IS_IN_INDIA) {
                        Intent(this, UpgradePlanListActi::class.java)
                    } else {
                        Intent(this, UpgradePlanActi_INApp::class.java)
                    }
                )
            }
        }
    }

    /**
     * Runs the action stored in selectionType. It is reached from the AdMob callbacks, the
     * Facebook dismiss listener, or directly when no ad is shown.
     */
    private fun goToNext() {
        when (selectionType) {
            // Shows "Connecting..." for five seconds before getMiningData(true) builds or resumes
            // the session; the delay is posted on handlerInstance.
            START_MINING -> {
                if (!isMining) {
                    txtStartNow!!.text = "Connecting..."
                    handlerInstance.postDelayed({ getMiningData(true) }, 5000)
                }
            }
            WITHDRAWAL -> startActivity(Intent(this, WithdrawalActi::class.java))
            // Same screen choice as the Upgrade Plan button in onClick.
            UPGRADE_SPEED, UPGRADE_PLAN -> {
                startActivity(
                    if (RemoteConManager.getInstance()!!.isShowIAPIndia) {
                        Intent(this, UpgradePlanActi_INApp::class.java)
                    } else {
                        when {
                            IS_IN_INDIA -> {
                                Intent(this, UpgradePlanListActi::class.java)
                            }
                            else -> {
                                Intent(this, UpgradePlanActi_INApp::class.java)
                            }
                        }
                    }
                )
            }
            PROFILE -> {
                startActivity(Intent(this, UserProfileActi::class.java))
                closeLayer()
            }
            SETTING -> startActivity(Intent(this, SettingActi::class.java))
            // An empty message makes shareText build its default invite text.
            SHARE -> shareText(this, "", "Share Application", "Share with..", "")
            // The timer stops first, so no tick writes a snapshot after sign-out. The saved
            // snapshot keeps the old email and is restored only for that same account.
            LOGOUT -> {

                // Stopping My Mining Timer
                if (countDownTimerWithPause != null) {
                    countDownTimerWithPause!!.cancel()
                }

                SessionManagerApp.getInstance()!!.setKeyUserFirstName("")
                SessionManagerApp.getInstance()!!.setKeyUserLastName("")
                // finish removes the dashboard so the login screen is not stacked on top of it.
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this@MainDashboardActi, LoginActi::class.java))
                finish()
            }
        }
    }

    /**
     * Toggles the menu at most once per 500 ms; taps inside that window are dropped.
     */
    private fun closeLayer() {
        if (!isDisableLayerClick) {
            layerView(!isLayer)
            isDisableLayerClick = true
            handlerInstance.postDelayed({ isDisableLayerClick = false }, 500)
        }
    }

    /**
     * Plays a 700 ms slide animation on the menu panel. The visibility changes sit in the
     * animation listeners, so the panel is visible throughout slide-in and gone only once
     * slide-out ends.
     */
    private fun layerView(isLayer: Boolean) {
        if (layLayers != null) {
            try {
                // The state is recorded before the animation starts, so the next toggle reverses
                // whichever animation was requested last.
                this.isLayer = isLayer
                if (isLayer) {
                    Log.i(TAG, "isLayer : $isLayer")
                    // The panel becomes visible as the slide begins; the backdrop image waits
                    // until it ends.
                    YoYo.with(Techniques.SlideInLeft)
                        .duration(700)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animator: Animator) {
                                if (layLayers != null) {
                                    layLayers!!.visibility = View.VISIBLE
                                }
                                if (imgTransView != null) {
                                    imgTransView!!.visibility = View.GONE
                                }
                            }

                            override fun onAnimationEnd(animator: Animator) {
                                if (imgTransView != null) {
                                    imgTransView!!.visibility = View.VISIBLE
                                }
                            }

                            override fun onAnimationCancel(animator: Animator) {}
                            override fun onAnimationRepeat(animator: Animator) {}
                        })
                        .playOn(layLayers)
                } else {
                    // The backdrop disappears first; the panel is hidden only after it has slid
                    // fully out.
                    YoYo.with(Techniques.SlideOutLeft)
                        .duration(700)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animator: Animator) {
                                if (imgTransView != null) {
                                    imgTransView!!.visibility = View.GONE
                                }
                            }

                            override fun onAnimationEnd(animator: Animator) {
                                if (layLayers != null) {
                                    layLayers!!.visibility = View.GONE
                                }
                                if (imgTransView != null) {
                                    imgTransView!!.visibility = View.GONE
                                }
                            }

                            override fun onAnimationCancel(animator: Animator) {}
                            override fun onAnimationRepeat(animator: Animator) {}
                        })
                        .playOn(layLayers)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only the AdMob interval timer is paused; the mining countdown keeps ticking while the
     * activity exists.
     */
    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause: ")
        pauseTimer()
        RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)
    }

    /**
     * Runs each time the screen returns. Billing is set up on the first visit and connectivity
     * monitoring restarts. The speed, active-miner and plan labels are recomputed, since
     * getMiningData and setAutoPurchaseUser can change the ConstantApp values.
     */
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume: ")

        // init payment
        if (!isInitPayment) initInAppPayment()

        // Paired with the stop call in onStop.
        Tovuti.from(this).start()

        resumeTimer()

        if (txtPointPerHr != null) {
            val value =
                BigDecimal(ConstantApp.HASH_RATE_SPEED)
                    .divide(
                        BigDecimal("100000000"),
                        8,
                        RoundingMode.FLOOR
                    )
                    .abs()
            txtPointPerHr!!.text = "+ " + value.toPlainString()
        }

        try {
            // Picks a random active-miner count in the remote range; min 200 and max 500 gives
            // nextInt(301) + 200, i.e. 200 to 500 inclusive. A max below min makes nextInt throw,
            // and the catch shows the default range and reports it.
            if (txtActiveMiner != null && RemoteConManager.getInstance() != null) {
                if (RemoteConManager.getInstance()!!.planDetailJson != null) {
                    val randomNum = Random()
                    val number =
                        randomNum.nextInt(
                            RemoteConManager.getInstance()!!.planDetailJson!!.activeMinerMax -
                                    RemoteConManager.getInstance()!!.planDetailJson!!.activeMinerMin + 1
                        ) + RemoteConManager.getInstance()!!.planDetailJson!!.activeMinerMin

                    txtActiveMiner!!.text = number.toString()
                } else {
                    if (txtActiveMiner != null) {
                        // Default range: nextInt(901) + 100 gives 100 to 1000 inclusive.
                        txtActiveMiner!!.text = (Random().nextInt(901) + 100).toString()
                    }
                }
            } else {
                if (txtActiveMiner != null) {
                    txtActiveMiner!!.text = (Random().nextInt(901) + 100).toString()
                }
            }
        } catch (e: Exception) {
            if (txtActiveMiner != null) {
                txtActiveMiner!!.text = (Random().nextInt(901) + 100).toString()
            }
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

        // Refreshes the plan name and the expiry date.
        setPlan()
    }

    /**
     * Cancels everything this screen scheduled: the mining countdown, the handler posts and the
     * AdMob interval timers.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy: ")

        countDownTimerWithPause?.let {
            it.cancel()
            countDownTimerWithPause = null
        }
        // A start still waiting out its delay is dropped with the screen.
        commonHandler?.removeCallbacksAndMessages(null)

        cancelTimer()
    }

    /**
     * Maps ConstantApp.CURRENT_PLAN to a plan label and, for paid plans, shows the expiry as
     * dd/MM/yyyy. A value outside the six constants leaves the texts unchanged but makes the
     * expiry view visible.
     */
    private fun setPlan() {
        val simpleDateFormat: DateFormat =
            SimpleDateFormat("dd/MM/yyyy")
        val calendar = Calendar.getInstance()
        // Shown by default and hidden again only for the free plan.
        if (txtExpireTime != null) {
            txtExpireTime!!.visibility = View.VISIBLE
        }
        when (ConstantApp.CURRENT_PLAN) {
            ConstantApp.FREE_PLAN -> {
                if (txtCurrentPlan != null) {
                    txtCurrentPlan!!.text = "Free Plan"
                }
                if (txtExpireTime != null) {
                    txtExpireTime!!.visibility = View.GONE
                }
            }
            ConstantApp.BASIC_PLAN -> {
                if (txtCurrentPlan != null) {
                    txtCurrentPlan!!.text = "Basic Plan"
                }
                // PLAN_EXPIRE_TIME is in epoch milliseconds, restored from the snapshot or set by
                // setAutoPurchaseUser.
                calendar.timeInMillis = ConstantApp.PLAN_EXPIRE_TIME
                if (txtExpireTime != null) {
                    txtExpireTime!!.text =
                        "Plan Expiry date " + simpleDateFormat.format(calendar.time)
                }
            }
            ConstantApp.STANDARD_PLAN -> {
                if (txtCurrentPlan != null) {
                    txtCurrentPlan!!.text = "Standard Plan"
                }
                calendar.timeInMillis = ConstantApp.PLAN_EXPIRE_TIME
                if (txtExpireTime != null) {
                    txtExpireTime!!.text =
                        "Plan Expiry date " + simpleDateFormat.format(calendar.time)
                }
            }
            ConstantApp.SILVER_PLAN -> {
                if (txtCurrentPlan != null) {
                    txtCurrentPlan!!.text = "Silver Plan"
                }
                calendar.timeInMillis = ConstantApp.PLAN_EXPIRE_TIME
                if (txtExpireTime != null) {
                    txtExpireTime!!.text =
                        "Plan Expiry date " + simpleDateFormat.format(calendar.time)
                }
            }
            ConstantApp.GOLD_PLAN -> {
                if (txtCurrentPlan != null) {
                    txtCurrentPlan!!.text = "Gold Plan"
                }
                calendar.timeInMillis = ConstantApp.PLAN_EXPIRE_TIME
                if (txtExpireTime != null) {
                    txtExpireTime!!.text =
                        "Plan Expiry date " + simpleDateFormat.format(calendar.time)
                }
            }
            ConstantApp.DIAMOND_PLAN -> {
                if (txtCurrentPlan != null) {
                    txtCurrentPlan!!.text = "Diamond Plan"
                }
                calendar.timeInMillis = ConstantApp.PLAN_EXPIRE_TIME
                if (txtExpireTime != null) {
                    txtExpireTime!!.text =
                        "Plan Expiry date " + simpleDateFormat.format(calendar.time)
                }
            }
        }
    }


    /**
     * Preloads an AdMob card-click interstitial, only when mediation is switched on remotely.
     */
    private fun requestInterstitialAd() {
        if (RemoteConManager.getInstance()!!.isAdmobMeditation) {
            if (AdMobsConManager.getInstance() != null) {
                AdMobsConManager.getInstance()
                    .requestNewInterstitialAd(
                        this,
                        AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK
                    )
            }
        }
    }

    /**
     * Once an AdMob interstitial closes, the pending action runs.
     */
    override fun onAdClosed() {
        Log.i(TAG, "mInterstitialAd - onAdClosed()")
        goToNext()
    }

    /**
     * Only logs the failure.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.i(TAG, "mInterstitialAd - onAdFailedToLoad()")
    }

    /**
     * Called when no interstitial is ready, so the action runs without an ad.
     */
    override fun notLoadedYetGoAhead() {
        Log.i(TAG, " notLoadedYetGoAhead : ")
        goToNext()
    }

    /**
     * The spinner is shown only while AppUtils.isValidContext accepts this activity.
     */
    override fun showProgressDialog() {
        Log.i(TAG, " showProgressDialog : ")
        if (AppUtils.isValidContext(this)) {
            showDefaultProgressBarWithoutHide(R.string.loading_ad)
        }
    }

    override fun hideProgressDialog() {
        Log.i(TAG, " hideProgressDialog : ")
        hideDefaultProgressBar()
    }

    /**
     * Chooses how goToNext is reached: directly for ad-free users, through the AdMob manager when
     * isAdmob is set, and otherwise through the Facebook interstitial, whose dismiss listener
     * calls goToNext.
     */
    fun showItemClickAd() {
        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            goToNext()
        } else if (RemoteConManager.getInstance()!!.isAdmob) {
            if (AppUtils.isValidContext(this)) {
                AdMobsConManager.getInstance()
                    .showInterstitialAd(
                        this,
                        this,
                        AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK,
                        true
                    )
            }
        } else {
            // The spinner is shown over the Facebook ad and hidden by the displayed or dismissed
            // listener.
            if (fbInterstitialAd != null && fbInterstitialAd!!.isAdLoaded) {
                showDefaultProgressBarWithoutHide(R.string.loading_ad)
                fbInterstitialAd!!.show()
            } else {
                // When the ad is not ready, a new load starts for next time, and this tap falls
                // back to AdMob mediation or runs the action directly.
                if (fbInterstitialAd != null) {
                    fbInterstitialAd!!.loadAd()
                }

                if (RemoteConManager.getInstance()!!.isAdmobMeditation) {
                    if (AppUtils.isValidContext(this)) {
                        AdMobsConManager.getInstance()
                            .showInterstitialAd(
                                this,
                                this,
                                AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK,
                                true
                            )
                    }
                } else {
                    goToNext()
                }
            }
        }
    }

    /**
     *
     * This method is used to set Ads
     */

    private fun loadBanner() {
        // The banner's network follows the remote isAdmob flag. The AdMob path asks for an
        // adaptive banner with a fixed height.
        if (frameLayout != null && AppUtils.isValidContext(this)) {
            if (RemoteConManager.getInstance()!!.isAdmob) {
                AdMobsConManager.getInstance()
                    .loadAdaptiveBannerWithFixHeight(frameLayout, this, true, AdMobsConManager.BannerAdDivider.BOTH, null)
            } else {
                FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
            }
        }
    }

    /**
     * Creates the Facebook interstitial with the placement from remote config and starts loading
     * it. The listener keeps an ad ready by reloading after each display or dismissal.
     */
    private fun loadInterstitial()  {
        fbInterstitialAd = InterstitialAd(this, RemoteConManager.getInstance()!!.interstitialAd1CardClick_Fb)

        val interstitialAdListener: InterstitialAdListener = object : AbstractAdListener(){
            // Hides any spinner so a failed ad does not leave the dialog on screen.
            override fun onError(ad: Ad, adError: AdError) {
                hideDefaultProgressBar()
                super.onError(ad, adError)
                Log.i(TAG, "onError: error : " + adError.errorMessage)
            }

            override fun onAdLoaded(ad: Ad) {
                super.onAdLoaded(ad)
            }

            override fun onAdClicked(ad: Ad) {
                super.onAdClicked(ad)
            }

            // The spinner came from showItemClickAd; it is removed once the ad itself is visible.
            override fun onInterstitialDisplayed(ad: Ad) {
                super.onInterstitialDisplayed(ad)
                hideDefaultProgressBar()
                if (fbInterstitialAd != null && !fbInterstitialAd!!.isAdLoaded) {
                    fbInterstitialAd!!.loadAd()
                }
            }

            // Runs the pending action, then asks for the next ad.
            override fun onInterstitialDismissed(ad: Ad) {
                super.onInterstitialDismissed(ad)
                hideDefaultProgressBar()
                goToNext()
                if (fbInterstitialAd != null && !fbInterstitialAd!!.isAdLoaded) {
                    fbInterstitialAd!!.loadAd()
                }
            }
        }
        // Load a new interstitialAd asynchronously.
        val loadAdConfig: InterstitialAd.InterstitialLoadAdConfig = fbInterstitialAd!!.buildLoadAdConfig().withAdListener(interstitialAdListener).build()
        fbInterstitialAd!!.loadAd(loadAdConfig)
    }


    /**
     * Ad timers exist only when mediation is on, so these calls check the same flag.
     */
    private fun pauseTimer() {

        if (RemoteConManager.getInstance()!!.isAdmobMeditation){
            if (AdMobsConManager.getInstance() != null) AdMobsConManager.getInstance().pauseTimer()
        }
    }

    /**
     *
     *This method is used to resume Timer.
     */
    private fun resumeTimer() {
        if (RemoteConManager.getInstance()!!.isAdmobMeditation){
            if (AdMobsConManager.getInstance() != null) AdMobsConManager.getInstance().resumeTimer()
        }
    }

    /**
     *
     * This method is used to handle Timer.
     * As soon as activity is finish, we want to cancel().
     */
    private fun cancelTimer() {
        if (RemoteConManager.getInstance()!!.isAdmobMeditation){
            if (AdMobsConManager.getInstance() != null) {
                AdMobsConManager.getInstance().cancelTimer()
                AdMobsConManager.getInstance().removeCallbacks()
            }
        }
    }

    /**
     * Reuses one non-cancellable spinner: created and shown the first time, only relabelled while
     * showing, and relabelled and shown again after a dismiss.
     */
    fun showDefaultProgressBarWithoutHide(msg: Int) {
        try {
            if (AppUtils.isValidContext(this)) {
                if (progress == null) {
                    progress = ProgressDialog(this, R.style.RoundedProgressDialog)
                    progress!!.setMessage(getString(msg))
                    progress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progress!!.isIndeterminate = true
                    progress!!.setCancelable(false)
                    progress!!.show()
                } else if (progress!!.isShowing) {
                    progress!!.setMessage(getString(msg))
                } else if (!progress!!.isShowing) {
                    progress!!.setMessage(getString(msg))
                    progress!!.show()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * dismiss keeps the instance, so the next call can show it again.
     */
    private fun hideDefaultProgressBar() {
        if (progress != null) {
            progress!!.dismiss()
        }
    }

    private var doubleBackToExitPressedOnce = false
    /**
     * Back exits only on a second press within 2 seconds; the first press shows a toast and sets
     * the flag.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        // Posted on a new main-looper Handler rather than handlerInstance, so onDestroy does not
        // remove it.
        Handler(Looper.getMainLooper()).postDelayed(
            { doubleBackToExitPressedOnce = false }, 2000
        )
    }

    /**
     * Most recent no-internet dialog; a new one is created for every disconnect report.
     */
    private var noInternetDialogFragment: NoInternetDialog? = null

    /**
     * Set by the Tovuti callback. While it is false, onTick stops updating the counter and
     * countdown labels.
     */
    private var isInternetConnect = false
    /**
     * Tovuti reports each connectivity change. A loss shows the blocking dialog. A return
     * dismisses it and runs initInAppPayment again, so the SKU and inventory queries are sent once
     * more.
     */
    fun registerNetworkCallback() {
        Tovuti.from(this).monitor { connectionType, isConnected, isFast ->
            Log.i(TAG, "onConnectivityChanged: connectionType : $connectionType")
            Log.i(TAG, "onConnectivityChanged: isConnected : $isConnected")
            Log.i(TAG, "onConnectivityChanged: isFast : $isFast")
            isInternetConnect = isConnected
            if (!isConnected) {
                noInterNetDialog()
            } else {
                try {
                    // Only a dialog that is still added and visible is dismissed; in every other
                    // case billing setup is not repeated here.
                    if (noInternetDialogFragment != null && noInternetDialogFragment!!.isAdded && noInternetDialogFragment!!.isVisible) {
                        noInternetDialogFragment!!.dismiss()
                        initInAppPayment()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun noInterNetDialog() {
        try {
            if (AppUtils.isValidContext(this)) {
                val fm = supportFragmentManager
                // Non-cancellable and full screen, so Back does not close it; in this class, only
                // a reconnect dismisses it.
                noInternetDialogFragment = NoInternetDialog()
                noInternetDialogFragment!!.isCancelable = false
                noInternetDialogFragment!!.setContext(this)
                noInternetDialogFragment!!.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    android.R.style.Theme_Light_NoTitleBar_Fullscreen
                )
                noInternetDialogFragment!!.show(fm, NoInternetDialog::class.java.name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the monitor while the screen is in the background; onResume starts it again.
     */
    override fun onStop() {
        Tovuti.from(this).stop()
        super.onStop()
    }


    // region inAPP Billing

    private var IS_IN_INDIA = true

    private val errNoUnableToConnect = ""

    /**
     * Filled from resources in initPaymentVariables. getSubsUnit_ID maps the plan constants to
     * these, and every SKU match compares against them.
     */
    private var BASIC_PURCHASE_ID = ""
    private var SILVER_PURCHASE_ID = ""
    private var STANDARD_PURCHASE_ID = ""
    private var GOLD_PURCHASE_ID = ""
    private var DIAMOND_PURCHASE_ID = ""
    private var APPLICATION_PURCHASE_TYPE = ""
    /**
     * Holds one of the PURCHASE_TYPE_* labels chosen by setCurrentPurchaseType, and keeps its
     * initial value when no rule there matches.
     */
    private var CURRANT_PURCHASE_TYPE = ""
    private val PRICE_CURRENCY = ""

    /**
     * Stops onResume from registering billing more than once per instance; the reconnect path
     * ignores it.
     */
    private var isInitPayment = false

    /**
     * Registers this activity as the billing listener, hands over the SKU lists, then requests the
     * inventory. Results arrive in onSkuDetailsResponse or in the failure callbacks.
     */
    private fun initInAppPayment() {
        isInitPayment = true
        PurchaseBillingClient_INP.getInstance()!!.setBillingUpdatesListener(this, this)

        prepareSkuList()

        PurchaseBillingClient_INP.getInstance()!!.queryInventory(false)
    }

    // In-app (ad free) product ID
    private var PURCHASE_ID_AD_FREE = ""

    // Purchase Type InAPP (Consumable) / PURCHASE_TYPE_SUB (Subscription Base)
    private var PURCHASE_TYPE_INAPP = ""
    private var PURCHASE_TYPE_SUB = ""
    private var PURCHASE_TYPE_BOTH = ""

    /**
     * Builds the product lists from APPLICATION_PURCHASE_TYPE: the ad-free item for in-app, the
     * five plan IDs for subscriptions, or both. Blank plan IDs are skipped, and an unknown type
     * sends two empty lists.
     */
    private fun prepareSkuList() {

        // Prepare SkuList
        val inAppProductIDList = ArrayList<String>()
        val subsProductIDList = ArrayList<String>()
        if (isApplicationPurchaseTypeInApp) {
            inAppProductIDList.add(PURCHASE_ID_AD_FREE)
        } else if (isApplicationPurchaseTypeSubs) {
            val basicId = getSubsUnit_ID(BASIC_PLAN)
            if (basicId.isNotEmpty()) {
                subsProductIDList.add(basicId)
            }
            val standardId = getSubsUnit_ID(STANDARD_PLAN)
            if (standardId.isNotEmpty()) {
                subsProductIDList.add(standardId)
            }
            val silverId = getSubsUnit_ID(SILVER_PLAN)
            if (silverId.isNotEmpty()) {
                subsProductIDList.add(silverId)
            }
            val goldId = getSubsUnit_ID(GOLD_PLAN)
            if (goldId.isNotEmpty()) {
                subsProductIDList.add(goldId)
            }
            val diamondId = getSubsUnit_ID(DIAMOND_PLAN)
            if (diamondId.isNotEmpty()) {
                subsProductIDList.add(diamondId)
            }
        } else if (isApplicationPurchaseTypeBoth) {
            // The "both" case combines the two lists above: the ad-free item as in-app plus every
            // non-blank plan ID as a subscription.
            inAppProductIDList.add(PURCHASE_ID_AD_FREE)
            val basicId = getSubsUnit_ID(BASIC_PLAN)
            if (basicId.isNotEmpty()) {
                subsProductIDList.add(basicId)
            }
            val standardId = getSubsUnit_ID(STANDARD_PLAN)
            if (standardId.isNotEmpty()) {
                subsProductIDList.add(standardId)
            }
            val silverId = getSubsUnit_ID(SILVER_PLAN)
            if (silverId.isNotEmpty()) {
                subsProductIDList.add(silverId)
            }
            val goldId = getSubsUnit_ID(GOLD_PLAN)
            if (goldId.isNotEmpty()) {
                subsProductIDList.add(goldId)
            }
            val diamondId = getSubsUnit_ID(DIAMOND_PLAN)
            if (diamondId.isNotEmpty()) {
                subsProductIDList.add(diamondId)
            }
        }
        PurchaseBillingClient_INP.getInstance()!!.setSkuList(inAppProductIDList, subsProductIDList)
    }

    /**
     * BillingUpdatesListener callbacks
     */
    override fun onBillingClientSetupFinished() {
        Log.i(TAG, "onBillingClientSetupFinished()")
    }

    /**
     * Shows the snackbar while the activity is valid, then logs which request the failed retry
     * came from.
     */
    override fun onBillingClientRetryFailed(retryComeFrom: PurchaseBillingClient_INP.RetryComeFrom) {
        if (AppUtils.isValidContext(this)) {
            Log.i(TAG, " >>> onReBuildBillingClient <<< : showSnackBar -> ")
            showSnackBar(errNoUnableToConnect)
        }
        retryComeFrom(retryComeFrom)
    }

    /**
     * Builds one report from where the failure came from (0 for connection or purchase flow, 1 for
     * the purchase query; other values leave the labels empty), then reacts by response code.
     * message must be non-null, because it is force-unwrapped for the report.
     */
    override fun onQueryPurchasesFailed(
        responseCode: Int,
        message: String?,
        callBackFrom: Int
    ) {
        var errorFrom = ""
        var errorTitle = ""
        var errorMgsRetry = ""
        when (callBackFrom) {
            0 -> {
                errorFrom = "establishConnection "
                errorTitle = "onPurchasesUpdated()"
                errorMgsRetry =
                    "Error occurred while BillingClient establish OR Purchase flow lunch failed."
            }
            1 -> {
                errorFrom = "queryPurchasesAsync "
                errorTitle = "onQueryPurchasesResponse()"
                errorMgsRetry = "Error occurred while QueryPurchase failed."
            }
        }
        val exception_msg = AppUtils.throwFatalWithParams(
            "InAppBilling",
            errorFrom,
            errorTitle,
            errorMgsRetry,
            responseCode,
            appNAME,
            message!!
        )
        // Developer, timeout and generic errors go to Crashlytics. Availability and ownership
        // problems are shown to the user, and a user cancel is only logged.
        when (responseCode) {
            BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.ERROR -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(
                    TAG,
                    " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg"
                )
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
            }
            BillingResponseCode.FEATURE_NOT_SUPPORTED, BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.ITEM_UNAVAILABLE, BillingResponseCode.ITEM_NOT_OWNED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(
                    TAG,
                    " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg"
                )

                showSnackBar(message)
            }
            BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
            }
            // Billing cannot be reached, so the locally stored purchase decides whether ad-free
            // stays on.
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(
                    TAG,
                    " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg"
                )
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
                setPurchaseStateAfterBillingError()
            }
            // An already-owned item switches ad-free on without storing a purchase record.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                userHasAlreadyOwnedPremium()
            }
            else -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(
                    TAG,
                    " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg"
                )
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
            }
        }
    }

    override fun onQueryPurchasesResponse(purchaseList: List<Purchase>) {
        if (AppUtils.isValidContext(this)) {
            // runOnUiThread runs this at once when already on the main thread and posts it there
            // otherwise, so the purchase state is always updated on the main thread.
            runOnUiThread { updatePurchaseStatus(purchaseList) }
        }
    }

    /**
     * On PurchaseFlow Lunching Fail
     */
    override fun onPurchaseFlowLaunchingFailed(message: String) {
        Log.i(TAG, " >>> onPurchaseFlowLaunchingFailed <<< : msg : -> $message")
    }

    /**
     * Once a consumable is consumed, the stored purchase is cleared and ad-free is turned off
     * after the success message.
     */
    override fun onConsumeFinished(token: String, result: Int) {
        Log.i(TAG, "onConsumeFinished()$result")
        showSnackBar(getString(R.string.purchase_success))
        userHasNotPurchase()
    }

    override fun onConsumeFailed(message: String) {
        Log.i(TAG, " >>> onConsumeFailed <<< : message : -> $message")
        showSnackBar(message)
    }

    /**
     * Stores the latest price details for the ad-free item and each plan and detects a price rise
     * on the plan the user owns. It then shows the price-change dialog or queries purchases; an
     * empty list does neither.
     */
    override fun onSkuDetailsResponse(skuDetailsList: List<SkuDetails>) {
        Log.i(
            TAG,
            " >>> onSkuDetailsResponse <<< :  -> skuDetailsList : " + skuDetailsList.size
        )
        var purchasedSkuId = ""
        var priceChangedSkuDetails: SkuDetails? = null
        // The stored purchase is read only to learn which plan SKU was bought; unreadable JSON
        // counts as no purchase.
        val purchase: Purchase? = try {
            getGsonInstance()!!.fromJson(
                SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
                Purchase::class.java
            )
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            null
        }
        if (purchase != null) {
            Log.i(TAG, " >>> onSkuDetailsResponse <<< : purchase != null -> ")
            // Only a purchase that is not auto-renewing supplies purchasedSkuId, and only its
            // first non-empty SKU is used.
            if (purchase.skus != null && purchase.skus.size > 0 && !purchase.isAutoRenewing) {
                for (sku in purchase.skus) {
                    if (!sku.isNullOrEmpty()) {
                        purchasedSkuId = sku
                        Log.i(TAG, " >>> onSkuDetailsResponse <<< : SKU id matched -> ")
                        break
                    }
                }
            }
        } else {
            Log.i(TAG, " >>> onSkuDetailsResponse <<< : Purchase getting NULL -> ")
        }
        if (skuDetailsList.isNotEmpty()) {
            for (skuDetails in skuDetailsList) {
                if (skuDetails != null) {
                    val sku = skuDetails.sku
                    val price = skuDetails.price
                    val priceAmountMicros = skuDetails.priceAmountMicros
                    val priceCurrencyCode = skuDetails.priceCurrencyCode
                    val originalPrice = skuDetails.originalPrice
                    // Each branch compares this SKU with one product ID; a SKU that matches none
                    // of them is ignored.
                    if (PURCHASE_ID_AD_FREE == sku) {
                        Log.e(TAG, "Currant Price : $price")
                        Log.e(TAG, "Currant Currency : $priceCurrencyCode")
                        SessionManagerApp.getInstance()!!.setRemoveAdsPurchaseDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                    } else if (getSubsUnit_ID(BASIC_PLAN) == sku) {
                        // Whole currency units only: 149990000 micros becomes 149.0. The value is
                        // only logged.
                        val monthlyPriceConverted = (priceAmountMicros / 1000000).toFloat()
                        Log.e(TAG, "BASIC_PLAN Currant Price : $price")
                        Log.e(
                            TAG,
                            "BASIC_PLAN Currant price_amount_micros : $priceAmountMicros"
                        )
                        Log.e(
                            TAG,
                            "BASIC_PLAN Currant price_per_month : $monthlyPriceConverted"
                        )
                        Log.e(TAG, "BASIC_PLAN Currant Currency : $priceCurrencyCode")
                        Log.e(TAG, "BASIC_PLAN Currant original_price : $originalPrice")
                        try {
                            Log.i(
                                TAG,
                                "onSkuDetailsResponse: getPriceCurrencyCode :" + skuDetails.priceCurrencyCode
                            )
                            // Every plan SKU overwrites IS_IN_INDIA, so the last plan in the list
                            // decides; INR is the Indian rupee code.
                            if (skuDetails.priceCurrencyCode != null) {
                                IS_IN_INDIA = skuDetails.priceCurrencyCode == "INR"
                            }
                            // For the owned plan, a stored price lower than the new one marks a
                            // price change and leaves the stored price untouched until the user
                            // confirms. In every other case the new details replace the stored
                            // ones.
                            if (purchasedSkuId.isNotEmpty() && getSubsUnit_ID(BASIC_PLAN) == purchasedSkuId) {
                                val basicDetailSession =
                                    getGsonInstance()!!.fromJson(
                                        SessionManagerApp.getInstance()!!
                                            .getBasicPriceDetails(),
                                        SkuDetails::class.java
                                    )
                                Log.i(
                                    TAG,
                                    "onSkuDetailsResponse: monthlySkuDetails :$basicDetailSession"
                                )
                                // For example, stored 99000000 micros against new 149000000 micros
                                // counts as a change; an equal or lower new price simply
                                // overwrites.
                                if (basicDetailSession != null && basicDetailSession.priceAmountMicros < priceAmountMicros) {
                                    Log.i(
                                        TAG,
                                        "querySubs :onSkuDetailsResponse: user has purchased 1 monthly subscription and price changed"
                                    )
                                    priceChangedSkuDetails = skuDetails
                                } else {
                                    Log.i(
                                        TAG,
                                        " >>> onSkuDetailsResponse <<< : setMonthlyPriceDetails  -> $skuDetails"
                                    )
                                    SessionManagerApp.getInstance()!!.setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                }
                            } else {
                                Log.i(
                                    TAG,
                                    " >>> onSkuDetailsResponse <<< : setMonthlyPriceDetails  -> "
                                )
                                SessionManagerApp.getInstance()!!.setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                            }
                        } catch (throwable: Throwable) {
                            // A failure for one plan is reported, and the loop continues with the
                            // next SKU.
                            throwQuerySkuDetailsNonFatal(BASIC_PLAN, throwable)
                        }
                    } else if (getSubsUnit_ID(STANDARD_PLAN) == sku) {
                        Log.e(TAG, "STANDARD_PLAN Currant Price : $price")
                        Log.e(
                            TAG,
                            "STANDARD_PLAN Currant price_amount_micros : $priceAmountMicros"
                        )
                        Log.e(TAG, "STANDARD_PLAN Currant Currency : $priceCurrencyCode")
                        try {
                            if (skuDetails.priceCurrencyCode != null) {
                                IS_IN_INDIA = skuDetails.priceCurrencyCode == "INR"
                            }
                            if (purchasedSkuId.isNotEmpty() && getSubsUnit_ID(STANDARD_PLAN) == purchasedSkuId) {
                                val activeStandardDetailSession =
                                    getGsonInstance()!!.fromJson(
                                        SessionManagerApp.getInstance()!!
                                            .getStandardPriceDetails(),
                                        SkuDetails::class.java
                                    )
                                if (activeStandardDetailSession != null && activeStandardDetailSession.priceAmountMicros < priceAmountMicros) {
                                    Log.i(
                                        TAG,
                                        "querySubs :onSkuDetailsResponse: user has purchased 6 monthly subscription and price changed"
                                    )
                                    priceChangedSkuDetails = skuDetails
                                } else {
                                    Log.i(
                                        TAG,
                                        " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> "
                                    )
                                    SessionManagerApp.getInstance()!!.setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                }
                            } else {
                                Log.i(
                                    TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> "
                                )
                                SessionManagerApp.getInstance()!!.setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                            }
                        } catch (throwable: Throwable) {
                            throwQuerySkuDetailsNonFatal(STANDARD_PLAN, throwable)
                        }
                    } else if (getSubsUnit_ID(SILVER_PLAN) == sku) {
                        Log.e(TAG, "SILVER_PLAN Currant Price : $price")
                        Log.e(
                            TAG,
                            "SILVER_PLAN Currant price_amount_micros : $priceAmountMicros"
                        )
                        Log.e(TAG, "SILVER_PLAN Currant Currency : $priceCurrencyCode")
                        try {
                            if (skuDetails.priceCurrencyCode != null) {
                                IS_IN_INDIA = skuDetails.priceCurrencyCode == "INR"
                            }
                            if (purchasedSkuId.isNotEmpty() && getSubsUnit_ID(SILVER_PLAN) == purchasedSkuId) {
                                val activeSilverDetailSession =
                                    getGsonInstance()!!.fromJson(
                                        SessionManagerApp.getInstance()!!
                                            .getSilverPriceDetails(),
                                        SkuDetails::class.java
                                    )
                                if (activeSilverDetailSession != null && activeSilverDetailSession.priceAmountMicros < priceAmountMicros) {
                                    Log.i(
                                        TAG,
                                        "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                    )
                                    priceChangedSkuDetails = skuDetails
                                } else {
                                    Log.i(
                                        TAG,
                                        " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> "
                                    )
                                    SessionManagerApp.getInstance()!!
                                        .setSilverPriceDetails(
                                            getGsonInstance()!!.toJson(
                                                skuDetails,
                                                SkuDetails::class.java
                                            )
                                        )
                                }
                            } else {
                                Log.i(
                                    TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> "
                                )
                                SessionManagerApp.getInstance()!!
                                    .setSilverPriceDetails(
                                        getGsonInstance()!!.toJson(
                                            skuDetails,
                                            SkuDetails::class.java
                                        )
                                    )
                            }
                        } catch (throwable: Throwable) {
                            throwQuerySkuDetailsNonFatal(SILVER_PLAN, throwable)
                        }
                    } else if (getSubsUnit_ID(GOLD_PLAN) == sku) {
                        Log.e(TAG, "GOLD_PLAN Currant Price : $price")
                        Log.e(
                            TAG,
                            "GOLD_PLAN Currant price_amount_micros : $priceAmountMicros"
                        )
                        Log.e(TAG, "GOLD_PLAN Currant Currency : $priceCurrencyCode")
                        try {
                            if (skuDetails.priceCurrencyCode != null) {
                                IS_IN_INDIA = skuDetails.priceCurrencyCode == "INR"
                            }
                            if (purchasedSkuId.isNotEmpty() && getSubsUnit_ID(GOLD_PLAN) == purchasedSkuId) {
                                val activeGoldDetailSession =
                                    getGsonInstance()!!.fromJson(
                                        SessionManagerApp.getInstance()!!
                                            .getGoldPriceDetails(),
                                        SkuDetails::class.java
                                    )
                                if (activeGoldDetailSession != null && activeGoldDetailSession.priceAmountMicros < priceAmountMicros) {
                                    Log.i(
                                        TAG,
                                        "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                    )
                                    priceChangedSkuDetails = skuDetails
                                } else {
                                    Log.i(
                                        TAG,
                                        " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> "
                                    )
                                    SessionManagerApp.getInstance()!!.setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                }
                            } else {
                                Log.i(
                                    TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> "
                                )
                                SessionManagerApp.getInstance()!!.setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                            }
                        } catch (throwable: Throwable) {
                            throwQuerySkuDetailsNonFatal(GOLD_PLAN, throwable)
                        }
                    } else if (getSubsUnit_ID(DIAMOND_PLAN) == sku) {
                        Log.e(TAG, "SILVER_PLAN Currant Price : $price")
                        Log.e(
                            TAG,
                            "SILVER_PLAN Currant price_amount_micros : $priceAmountMicros"
                        )
                        Log.e(TAG, "SILVER_PLAN Currant Currency : $priceCurrencyCode")
                        try {
                            if (skuDetails.priceCurrencyCode != null) {
                                IS_IN_INDIA = skuDetails.priceCurrencyCode == "INR"
                            }
                            if (purchasedSkuId.isNotEmpty() && getSubsUnit_ID(DIAMOND_PLAN) == purchasedSkuId) {
                                val activeDiamondDetailSession =
                                    getGsonInstance()!!.fromJson(
                                        SessionManagerApp.getInstance()!!
                                            .getDiamondPriceDetails(),
                                        SkuDetails::class.java
                                    )
                                if (activeDiamondDetailSession != null && activeDiamondDetailSession.priceAmountMicros < priceAmountMicros) {
                                    Log.i(
                                        TAG,
                                        "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                    )
                                    priceChangedSkuDetails = skuDetails
                                } else {
                                    Log.i(
                                        TAG,
                                        " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> "
                                    )
                                    SessionManagerApp.getInstance()!!
                                        .setDiamondPriceDetails(
                                            getGsonInstance()!!.toJson(
                                                skuDetails,
                                                SkuDetails::class.java
                                            )
                                        )
                                }
                            } else {
                                Log.i(
                                    TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> "
                                )
                                SessionManagerApp.getInstance()!!
                                    .setDiamondPriceDetails(
                                        getGsonInstance()!!.toJson(
                                            skuDetails,
                                            SkuDetails::class.java
                                        )
                                    )
                            }
                        } catch (throwable: Throwable) {
                            throwQuerySkuDetailsNonFatal(DIAMOND_PLAN, throwable)
                        }
                    }
                }
            }
            // Only the last changed plan found gets the dialog. The purchase query is skipped in
            // that case, and nothing in this class sends it after the dialog.
            if (priceChangedSkuDetails != null) {
                PurchaseBillingClient_INP.getInstance()!!.showPriceChangedDialog(priceChangedSkuDetails)
            } else {
                PurchaseBillingClient_INP.getInstance()!!.queryPurchases(true)
            }
        } else {
            Log.e(TAG, "skuDetailsList is null")
        }
    }

    /**
     * Only SERVICE_UNAVAILABLE leads to a user message; other failures are only logged.
     */
    override fun onSkuDetailsFailed(billingResult: BillingResult?, message: String) {
        Log.i(TAG, " >>> onSkuDetailsFailed <<< :  -> message : $message")
        if (billingResult != null) {
            if (billingResult.responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
                if (AppUtils.isValidContext(this)) {
                    showSnackBar(errNoUnableToConnect)
                }
            }
        } else {
            Log.i(
                TAG,
                " >>> onSkuDetailsFailed <<< : billingResult Getting null  -> message : $message"
            )
        }
    }

    /**
     *  This will call when User confirm Price change i.e yes/No
     */
    override fun onPriceChangeConfirmationResult(
        billingResult: BillingResult,
        skuDetails: SkuDetails
    ) {
        // Accepting saves the new price as the stored one, so the next SKU response no longer sees
        // a change. A cancel stores nothing, and the dialog returns with the next response.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The flow has finished successfully.
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Accepted.")
            if (skuDetails.sku != null && !skuDetails.sku.isEmpty()) {
                val sku = skuDetails.sku
                if (getSubsUnit_ID(BASIC_PLAN) == sku) {
                    SessionManagerApp.getInstance()!!.setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                } else if (getSubsUnit_ID(STANDARD_PLAN) == sku) {
                    SessionManagerApp.getInstance()!!.setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                } else if (getSubsUnit_ID(SILVER_PLAN) == sku) {
                    SessionManagerApp.getInstance()!!
                        .setSilverPriceDetails(
                            getGsonInstance()!!.toJson(
                                skuDetails,
                                SkuDetails::class.java
                            )
                        )
                } else if (getSubsUnit_ID(GOLD_PLAN) == sku) {
                    SessionManagerApp.getInstance()!!.setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                } else if (getSubsUnit_ID(DIAMOND_PLAN) == sku) {
                    SessionManagerApp.getInstance()!!
                        .setDiamondPriceDetails(
                            getGsonInstance()!!.toJson(
                                skuDetails,
                                SkuDetails::class.java
                            )
                        )
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The flow has been canceled by the user.
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Canceled.")
        } else {
            // The flow finished with some other state.
            Log.i(
                TAG,
                "onPriceChangeConfirmationResult: billingResult.getDebugMessage():  " + billingResult.debugMessage
            )
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Canceled due to other reason.")
        }
    }

    override fun onPriceChangeConfirmationFailed(message: String) {
        Log.i(TAG, " >>> onPriceChangeConfirmationFailed <<< :  -> $message")
    }

    /**
     * Fallback when billing is unavailable. A stored plan purchase keeps ad-free only within its
     * seven-day window; a missing or unreadable record, or one without a SKU or time, clears it. A
     * stored ad-free in-app purchase matches no branch below and stays on.
     */
    private fun setPurchaseStateAfterBillingError() {
        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            if (SessionManagerApp.getInstance()!!
                    .getKeyPurchasedDetail() != null && !SessionManagerApp.getInstance()!!
                    .getKeyPurchasedDetail()!!.isEmpty()
            ) {
                var purchase: Purchase? = null
                try {
                    purchase = getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
                        Purchase::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
                var purchaseSkuId = ""
                var purchaseTime: Long = 0
                // Takes the first non-empty SKU and the purchase time; a zero time is treated as
                // missing.
                if (purchase != null && purchase.skus != null && purchase.skus.size > 0) {
                    for (sku in purchase.skus) {
                        if (!sku.isNullOrEmpty()) {
                            purchaseSkuId = sku
                            break
                        }
                    }
                    purchaseTime = if (purchase.purchaseTime != 0L) {
                        purchase.purchaseTime
                    } else {
                        0
                    }
                }
                // Only plan SKUs are checked against their window; any other SKU leaves the
                // current ad-free flag as it is.
                if (purchase != null && purchaseSkuId.isNotEmpty() && purchaseTime != 0L) {
                    when {
                        getSubsUnit_ID(BASIC_PLAN) == purchaseSkuId -> {
                            Log.i(
                                TAG,
                                "setPurchaseStateAfterBillingError: Purchase BASIC_PLAN "
                            )
                            if (!isValideSubscription(
                                    purchase.purchaseTime,
                                    BASIC_PURCHASE_ID
                                )
                            ) userHasNotPurchase()
                        }
                        getSubsUnit_ID(STANDARD_PLAN) == purchaseSkuId -> {
                            Log.i(
                                TAG,
                                "setPurchaseStateAfterBillingError: Purchase STANDARD_PLAN "
                            )
                            if (!isValideSubscription(
                                    purchase.purchaseTime,
                                    STANDARD_PURCHASE_ID
                                )
                            ) userHasNotPurchase()
                        }
                        getSubsUnit_ID(SILVER_PLAN) == purchaseSkuId -> {
                            Log.i(
                                TAG,
                                "setPurchaseStateAfterBillingError: Purchase SILVER_PLAN "
                            )
                            if (!isValideSubscription(
                                    purchase.purchaseTime,
                                    SILVER_PURCHASE_ID
                                )
                            ) userHasNotPurchase()
                        }
                        getSubsUnit_ID(GOLD_PLAN) == purchaseSkuId -> {
                            Log.i(
                                TAG,
                                "setPurchaseStateAfterBillingError: Purchase GOLD_PLAN "
                            )
                            if (!isValideSubscription(
                                    purchase.purchaseTime,
                                    GOLD_PURCHASE_ID
                                )
                            ) userHasNotPurchase()
                        }
                        getSubsUnit_ID(DIAMOND_PLAN) == purchaseSkuId -> {
                            Log.i(
                                TAG,
                                "setPurchaseStateAfterBillingError: Purchase DIAMOND_PLAN "
                            )
                            if (!isValideSubscription(
                                    purchase.purchaseTime,
                                    DIAMOND_PURCHASE_ID
                                )
                            ) userHasNotPurchase()
                        }
                    }
                } else {
                    userHasNotPurchase()
                    Log.i(
                        TAG,
                        "setPurchaseStateAfterBillingError :  purchase ==null || purchase_sku_id==NULL || purchaseTime=0"
                    )
                }
            } else {
                userHasNotPurchase()
                Log.i(TAG, "setPurchaseStateAfterBillingError 2 : APP IS NOT PURCHASED !!")
            }
        } else {
            Log.i(TAG, "setPurchaseStateAfterBillingError 1 : APP IS NOT PURCHASED !!")
        }
    }

    /**
     * True when timeStamp plus seven days is not before now; a plan bought at noon on day 1 stays
     * valid until noon on day 8. A null or zero time, a null or empty SKU, or an unknown SKU gives
     * false.
     */
    private fun isValideSubscription(timeStamp: Long?, sku: String?): Boolean {
        var isAppPurchased = false
        if (timeStamp != null && timeStamp != 0L && sku != null && sku != "") {
            val calendarTime: Calendar
            val CurrantTime = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            calendarTime = Calendar.getInstance()
            calendarTime.time = Date(timeStamp)
            if (sku == getSubsUnit_ID(BASIC_PLAN)) {
                // All five plans use the same seven-day window.
                calendarTime.add(Calendar.DATE, 7)
                val newDate = calendarTime.time
                Log.i(TAG, "BASIC_PLAN Expire Date :" + sdf.format(newDate))
                isAppPurchased = !newDate.before(CurrantTime)
            } else if (sku == getSubsUnit_ID(STANDARD_PLAN)) {
                calendarTime.add(Calendar.DATE, 7)
                val newDate = calendarTime.time
                Log.i(TAG, "STANDARD_PLAN Expire Date :" + sdf.format(newDate))
                isAppPurchased = !newDate.before(CurrantTime)
            } else if (sku == getSubsUnit_ID(SILVER_PLAN)) {
                calendarTime.add(Calendar.DATE, 7)
                val newDate = calendarTime.time
                Log.i(TAG, "SILVER_PLAN Expire Date :" + sdf.format(newDate))
                isAppPurchased = !newDate.before(CurrantTime)
            } else if (sku == getSubsUnit_ID(GOLD_PLAN)) {
                calendarTime.add(Calendar.DATE, 7)
                val newDate = calendarTime.time
                Log.i(TAG, "SILVER_PLAN Expire Date :" + sdf.format(newDate))
                isAppPurchased = !newDate.before(CurrantTime)
            } else if (sku == getSubsUnit_ID(DIAMOND_PLAN)) {
                calendarTime.add(Calendar.DATE, 7)
                val newDate = calendarTime.time
                Log.i(TAG, "SILVER_PLAN Expire Date :" + sdf.format(newDate))
                isAppPurchased = !newDate.before(CurrantTime)
            }
        }
        return isAppPurchased
    }

    /**
     * Reports a price-details parse failure to Crashlytics, with the stored JSON of the affected
     * plan and a response code of -1.
     */
    private fun throwQuerySkuDetailsNonFatal(purchaseType: Int, throwable: Throwable) {
        val extraMsg =
            "Query Inventory getting a crash while parsing Json from session.\n --Crash Report: " + throwable.message
        var priceDetailsReport: String = "Price Details of"
        when (purchaseType) {
            BASIC_PLAN -> priceDetailsReport =
                "Price Details of BASIC_PLAN : " + SessionManagerApp.getInstance()!!
                    .getBasicPriceDetails()

            STANDARD_PLAN -> priceDetailsReport =
                "Price Details of STANDARD_PLAN : " + SessionManagerApp.getInstance()!!
                    .getStandardPriceDetails()

            SILVER_PLAN -> priceDetailsReport =
                "Price Details of SILVER_PLAN : " + SessionManagerApp.getInstance()!!
                    .getSilverPriceDetails()

            GOLD_PLAN -> priceDetailsReport =
                "Price Details of GOLD_PLAN : " + SessionManagerApp.getInstance()!!
                    .getGoldPriceDetails()

            DIAMOND_PLAN -> priceDetailsReport =
                "Price Details of DIAMOND_PLAN : " + SessionManagerApp.getInstance()!!
                    .getDiamondPriceDetails()

        }
        // The same report builder as the query failures, so both kinds can be grouped by the
        // "InAppBilling" tag.
        val exception_msg = AppUtils.throwFatalWithParams(
            "InAppBilling",
            "Query Inventory",
            "onSkuDetailsResponse()",
            extraMsg,
            -1,
            appNAME,
            priceDetailsReport
        )
        if (FirebaseCrashlytics.getInstance() != null) {
            FirebaseCrashlytics.getInstance().recordException(
                Exception(
                    exception_msg
                )
            )
        }
    }

    /**
     * Conditional logic for handle Purchase Flow
     *
     * @param purchaseList
     */
    private fun updatePurchaseStatus(purchaseList: List<Purchase>?) {
        // Walks every purchase. Completed ones turn ad-free on and may renew the local plan, and
        // the last pending one gets the pending-payment dialog after the loop. If none is
        // completed, the stored purchase and ad-free flag are cleared.
        var isPendingTrans = false
        var ifUserHasAtLeastOnePurchase = false
        var pendingPurchase: Purchase? = null
        Log.i(TAG, " >>> updatePurchaseStatus <<< :  -> ")
        if (purchaseList != null && purchaseList.size > 0) {
            Log.i(TAG, "updatePurchaseStatus() => " + purchaseList.size)
            for (purchase in purchaseList) {
                if (purchase != null) {
                    // 1. This is a completed purchase
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        Log.i(
                            TAG,
                            " >>> updatePurchaseStatus <<< : Purchase.PurchaseState.PURCHASED -> "
                        )
                        // Set even when none of the purchase's SKUs matches a known product, so
                        // such a purchase still prevents the reset below.
                        ifUserHasAtLeastOnePurchase = true
                        if (purchase.skus != null && purchase.skus.size > 0) {
                            val purchaseSkus = purchase.skus
                            Log.i(
                                TAG,
                                " updatePurchaseStatus : purchaseSkus: $purchaseSkus"
                            )
                            for (purchaseSku in purchaseSkus) {
                                if (purchaseSku != null && !purchaseSku.isEmpty()) {
                                    Log.i(
                                        TAG,
                                        " updatePurchaseStatus : purchaseSku: $purchaseSku"
                                    )
                                    // The in-app item only turns ad-free on. Plan SKUs also call
                                    // setAutoPurchaseUser with an index one below their plan
                                    // constant; STANDARD_PLAN 2, for example, passes 1.
                                    if (PURCHASE_ID_AD_FREE == purchaseSku) {
                                        Log.i(
                                            TAG,
                                            "updatePurchaseStatus: User has purchased consumable product."
                                        )
                                        successfullyPurchase(purchase, true)
                                    } else if (getSubsUnit_ID(BASIC_PLAN) == purchaseSku) {
                                        Log.i(
                                            TAG,
                                            "updatePurchaseStatus: User has purchased BASIC_PLAN subs product."
                                        )
                                        successfullyPurchase(purchase, false)
                                        setAutoPurchaseUser(0)

                                    } else if (getSubsUnit_ID(STANDARD_PLAN) == purchaseSku) {
                                        Log.i(
                                            TAG,
                                            "updatePurchaseStatus: User has purchased STANDARD_PLAN subs product."
                                        )
                                        successfullyPurchase(purchase, false)
                                        setAutoPurchaseUser(1)
                                    } else if (getSubsUnit_ID(SILVER_PLAN) == purchaseSku) {
                                        Log.i(
                                            TAG,
                                            "updatePurchaseStatus: User has purchased SILVER_PLAN product."
                                        )
                                        successfullyPurchase(purchase, false)
                                        setAutoPurchaseUser(2)
                                    } else if (getSubsUnit_ID(GOLD_PLAN) == purchaseSku) {
                                        Log.i(
                                            TAG,
                                            "updatePurchaseStatus: User has purchased GOLD_PLAN product."
                                        )
                                        successfullyPurchase(purchase, false)
                                        setAutoPurchaseUser(3)
                                    } else if (getSubsUnit_ID(DIAMOND_PLAN) == purchaseSku) {
                                        Log.i(
                                            TAG,
                                            "updatePurchaseStatus: User has purchased DIAMOND_PLAN product."
                                        )
                                        successfullyPurchase(purchase, false)
                                        setAutoPurchaseUser(4)
                                    }
                                }
                            }
                        }
                        // 2. This is a pending transaction
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        // A later pending purchase replaces an earlier one, so only one dialog is
                        // shown.
                        isPendingTrans = true
                        pendingPurchase = purchase
                        Log.i(TAG, "onPurchasesUpdated: PENDING")

                        // 3. UNSPECIFIED_STATE transaction
                    } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        Log.i(TAG, "onPurchasesUpdated: UNSPECIFIED_STATE")
                    }
                }
            }
            if (isPendingTrans) {
                if (pendingPurchase != null) {
                    Log.i(TAG, " >>> updatePurchaseStatus <<< : showPendingPaymentDialog -> ")
                    PurchaseBillingClient_INP.getInstance()!!.showPendingPaymentDialog(pendingPurchase)
                }
            } else {
                Log.i(TAG, "onPurchasesUpdated: no pending payments")
            }

            if (!ifUserHasAtLeastOnePurchase) {
                Log.i(
                    TAG,
                    "onPurchasesUpdated > ifUserHasAtLeastOnePurchase = FALSE > userHasNotPurchase"
                )
                userHasNotPurchase()
            }
        } else {
            Log.i(TAG, "onPurchasesUpdated > userHasNotPurchase")
            // An empty or null list clears the ad-free state in the same way.
            userHasNotPurchase()
        }
    }

    /**
     * Saves the purchase as JSON, which onSkuDetailsResponse and setPurchaseStateAfterBillingError
     * read back, then turns ad-free on. In-app and subscription purchases have the same effect
     * here.
     */
    private fun successfullyPurchase(purchase: Purchase?, isInApp: Boolean) {
        Log.e(TAG, "*************** User Purchase successful  *****************")
        if (purchase != null) {
            if (purchase.originalJson != null && !purchase.originalJson.isEmpty()) {
                Log.i(TAG, "successfullyPurchase : Original JSON:" + purchase.originalJson)
            }
        }
        SessionManagerApp.getInstance()!!.setKeyPurchasedDetail(getGsonInstance()!!.toJson(purchase, Purchase::class.java))
        if (isInApp) {
            userHasPurchasedPremiumInApp()
        } else {
            userHasPurchasedPremiumSubs()
        }
    }

    /**
     * Clears the stored purchase JSON and turns ad-free off.
     */
    private fun userHasNotPurchase() {
        Log.e(TAG, "*************** User has not Purchase version *****************")
        SessionManagerApp.getInstance()!!.setKeyPurchasedDetail("")
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(false)
    }

    private fun userHasPurchasedPremiumInApp() {
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(true)
    }

    private fun userHasPurchasedPremiumSubs() {
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(true)
    }

    /**
     * Both purchase types lead to the same ad-free flag.
     */
    private fun userHasAlreadyOwnedPremium() {
        if (isCurrentPurchaseTypeInApp) {
            userHasPurchasedPremiumInApp()
        } else {
            userHasPurchasedPremiumSubs()
        }
    }

    /**
     * Renews the local plan from a plan SKU only when getMiningData found the previous plan
     * expired. Speed and plan type come from the remote plan list at the given index, expiry is
     * now plus the plan's contract days, and the snapshot is then patched.
     */
    private fun setAutoPurchaseUser(purchaseType: Int) {
        try {
            Log.i(TAG, "setAutoPurchaseUser: IS_PLAN_EXPIRE : $IS_PLAN_EXPIRE")

            if (IS_PLAN_EXPIRE) {

                val planDetails: PlanDetailsJsonPojo?  = RemoteConManager.getInstance()!!.planDetailJson_INAPP

                if (planDetails != null && planDetails.planDetails != null) {

                    val plan: ArrayList<PlanItemPojo>? = planDetails.planDetails

                    if (plan != null && plan.isNotEmpty()) {

                        // The index must fall inside the remote list; a shorter list or a null
                        // entry throws, and the outer catch reports it.
                        val item: PlanItemPojo = plan[purchaseType]!!

                        // Update MIner details
                        ConstantApp.HASH_RATE_SPEED = item.speed
                        ConstantApp.CURRENT_PLAN = item.planType


                        // Get expire time for plan
                        val formatter = SimpleDateFormat("yyyy:MM:dd:HH:mm:ss")
                        // Formatting and parsing drop the milliseconds, so a contract of 30 gives
                        // an expiry exactly 30 days after the current whole second.
                        val dateOnly = formatter.format(Date())

                        try {
                            val strDate: Date = formatter.parse(dateOnly)
                            Log.i(TAG, "onCreate: Time here old : " +strDate.time)
                            val calendar = Calendar.getInstance()
                            calendar.time = strDate
                            calendar.add(Calendar.DAY_OF_YEAR, item.contract)
                            ConstantApp.PLAN_EXPIRE_TIME = calendar.timeInMillis
                            Log.i(TAG, "onCreate: Time here new : " + ConstantApp.PLAN_EXPIRE_TIME)
                            Log.i(TAG, "onCreate: Time here new : " + item.contract)

                            if (txtPointPerHr != null) {
                                val value =
                                    BigDecimal(ConstantApp.HASH_RATE_SPEED).divide(
                                        BigDecimal("100000000"),
                                        8,
                                        RoundingMode.FLOOR
                                    ).abs()
                                txtPointPerHr!!.text = "+ " + value.toPlainString()
                                Log.i(
                                    TAG,
                                    "onCreate: txtPointPerHr : " + value.toPlainString()
                                )
                            }
                            setPlan()
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }

                // Runs even if the plan list was missing, writing the plan values as they stand
                // into the snapshot.
                saveCurrentData()

            }

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Patches only speed, plan and expiry into the stored snapshot and keeps its points and
     * session times; with no snapshot, a new one is created for the current email.
     */
    private fun saveCurrentData() {

        try {

            // get mining data from pojo class
            val data = SessionManagerApp.getInstance()!!.getMiningData()
            var miningDataJsonPojo: MiningDataJsonPojo?
            miningDataJsonPojo = if (data != null) {
                // Read with the billing Gson but written with gson below, which keeps only @Expose
                // fields.
                getGsonInstance()!!.fromJson(data, MiningDataJsonPojo::class.java)
            } else {
                null
            }
            if (miningDataJsonPojo == null) {
                miningDataJsonPojo = MiningDataJsonPojo()
                miningDataJsonPojo.userEmail = emailId
            }
            miningDataJsonPojo.hashRateSpeed = ConstantApp.HASH_RATE_SPEED
            miningDataJsonPojo.planType = ConstantApp.CURRENT_PLAN
            miningDataJsonPojo.planExpireTime = ConstantApp.PLAN_EXPIRE_TIME

            // this is point
            val json = gson!!.toJson(
                miningDataJsonPojo,
                MiningDataJsonPojo::class.java
            )

            SessionManagerApp.getInstance()!!.setKeyMiningData(json)

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Only logs which query the failed retry belonged to.
     */
    private fun retryComeFrom(retryComeFrom: PurchaseBillingClient_INP.RetryComeFrom) {
        when (retryComeFrom) {
            PurchaseBillingClient_INP.RetryComeFrom.QUERY_INVENTORY -> {
                Log.i(TAG, " >>> retryComeFrom <<< : QUERY_INVENTORY -> ")
            }
            PurchaseBillingClient_INP.RetryComeFrom.QUERY_PURCHASE -> {
                Log.i(TAG, " >>> retryComeFrom <<< : QUERY_PURCHASE -> ")
            }
            else -> {
                Log.i(TAG, "<<< retryComeFrom >>>: NONE ")
            }
        }
    }

    // Get Consumable/Sub Unit ID String
    private fun getSubsUnit_ID(plan: Int): String {
        Log.i(TAG, "getSubsUnit_ID: ")
        // Turns a plan constant into its product ID; any other value gives an empty string, which
        // prepareSkuList skips.
        when (plan) {
            BASIC_PLAN -> return BASIC_PURCHASE_ID
            STANDARD_PLAN -> return STANDARD_PURCHASE_ID
            SILVER_PLAN -> return SILVER_PURCHASE_ID
            GOLD_PLAN -> return GOLD_PURCHASE_ID
            DIAMOND_PLAN -> return DIAMOND_PURCHASE_ID
            else -> return ""
        }
    }

    /**
     * In-app and subscription apps take their own label. An app offering both uses
     * DEFAULT_PURCHASE_SELECTION, where 1 to 5 mean subscription and 6 means in-app; any other
     * value leaves the type unchanged.
     */
    private fun setCurrentPurchaseType() {
        Log.i(TAG, "setCurrentPurchaseType: ")
        if (isApplicationPurchaseTypeInApp) {
            CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
        } else if (isApplicationPurchaseTypeSubs) {
            CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
        } else if (isApplicationPurchaseTypeBoth) {
            when (DEFAULT_PURCHASE_SELECTION) {
                BASIC_PLAN, STANDARD_PLAN, SILVER_PLAN, GOLD_PLAN, DIAMOND_PLAN -> CURRANT_PURCHASE_TYPE =
                    PURCHASE_TYPE_SUB
                ONE_TIME -> CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                else -> {
                }
            }
        }
        Log.i(
            TAG,
            "setCurrentPurchaseType: Set To CURRANT_PURCHASE_TYPE = $CURRANT_PURCHASE_TYPE"
        )
    }

    /**
     * Used by userHasAlreadyOwnedPremium to decide which premium path to take.
     */
    private val isCurrentPurchaseTypeInApp: Boolean
        get() {
            Log.i(TAG, "isCurrentPurchaseTypeInApp: ")
            return CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_INAPP
        }
    private val isCurrentPurchaseTypeSubs: Boolean
        get() {
            Log.i(TAG, "isCurrentPurchaseTypeSubs: ")
            return CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_SUB
        }
    /**
     * These compare the resource-configured app type with the labels read in initPaymentVariables.
     */
    private val isApplicationPurchaseTypeInApp: Boolean
        get() {
            Log.i(TAG, "isApplicationPurchaseTypeInApp: ")
            return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_INAPP
        }
    private val isApplicationPurchaseTypeSubs: Boolean
        get() {
            Log.i(TAG, "isApplicationPurchaseTypeSubs: ")
            return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_SUB
        }
    private val isApplicationPurchaseTypeBoth: Boolean
        get() {
            Log.i(TAG, "isApplicationPurchaseTypeBoth: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_BOTH
    }

    private var billingGson: Gson? = null

    private fun getGsonInstance(): Gson? {
        if (billingGson == null) {
            billingGson = GsonBuilder().serializeSpecialFloatingPointValues().create()
        }
        return billingGson
    }

    /**
     * App name passed into every billing failure report.
     */
    private val appNAME = "ETH Mining"

    /**
     * Anchored to btnSetting. Null or empty messages show nothing, and nothing shows unless
     * AppUtils.isValidContext accepts this activity.
     */
    private fun showSnackBar(msg: String?) {
        try {
            if (btnSetting != null && AppUtils.isValidContext(this)) {
                if (msg != null && msg.isNotEmpty()) {
                    Snackbar.make(btnSetting!!, msg, Snackbar.LENGTH_LONG).show()
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    // endregion

    companion object {

        /**
         * Shared by every instance of this activity; initAdMob appends to it.
         */
        var testDeviceList = ArrayList<String>()

        private const val TAG = "MainActivity"

        /**
         * Action codes for selectionType; goToNext only needs them to be distinct.
         */
        private const val START_MINING = 2
        private const val WITHDRAWAL = 3
        private const val UPGRADE_PLAN = 1
        private const val UPGRADE_SPEED = 7
        private const val SHARE = 8
        private const val LOGOUT = 6
        private const val PROFILE = 4
        private const val SETTING = 5

        /**
         * Plan constants. DEFAULT_PURCHASE_SELECTION from resources is compared with these, and
         * the remote plan list index is one lower.
         */
        private const val BASIC_PLAN = 1
        private const val STANDARD_PLAN = 2
        private const val SILVER_PLAN = 3
        private const val GOLD_PLAN = 4
        private const val DIAMOND_PLAN = 5
        private const val ONE_TIME = 6

        // Default purchase selection, read from resources
        private var DEFAULT_PURCHASE_SELECTION = 0

        /**
         * Opens a share chooser with plain text. An empty message is replaced by an invite that
         * names the app and links to its store page, built from the package name.
         */
        @JvmStatic
        fun shareText(
            activity: Activity,
            message: String,
            subject: String,
            chooserTitle: String,
            referralCode: String
        ) {
            try {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                if (message == "") {
                    val initialBody = String.format(
                        "I'm using *%1\$s!* app. Install Now And Earn Ethereum Free.",
                        activity.getString(R.string.app_name)
                    )
                    sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        """$initialBody

 http://play.google.com/store/apps/details?id=${activity.packageName}"""
                    )
                } else {
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, message)
                }
                // When no app can receive the share, a toast says so instead of the exception
                // escaping.
                try {
                    activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        "No application found to perform this action.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
