package com.kotlin.ethereum

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.google.firebase.auth.FirebaseAuth
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.SplashScreenActi
import com.kotlin.ethereum.pojo.MiningDataJsonPojo
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.util.UUID

/**
 * Base of the screen tests: the app as Robolectric runs it, signed out, with nothing held by the
 * billing stand-in, on the free plan.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {

    @Before
    fun resetProcessState() {
        FirebaseAuth.getInstance().signOut()
        BillingClient.clearHeld()
        ConstantApp.CURRENT_PLAN = ConstantApp.FREE_PLAN
        ConstantApp.HASH_RATE_SPEED = 1
        ConstantApp.PLAN_EXPIRE_TIME = 0
        ConstantApp.MINUS_WITHDRAWAL_POINT = 0
    }

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** The activity the app started last from [activity], or null. */
    fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The texts of the visible TextViews (buttons and fields included) under [view]. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val list = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) list.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) list.addAll(texts(view.getChildAt(i)))
        return list
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** The app's start: the splash, then the dashboard it opens, as a controller that can end it. */
    fun startApp(): ActivityController<MainDashboardActi> {
        val splash = launch(SplashScreenActi::class.java)
        idle(6)
        val dashboard = Robolectric.buildActivity(MainDashboardActi::class.java, next(splash)).setup()
        idle()
        return dashboard
    }

    /** Points as the dashboard shows them. */
    fun eth(points: Long) = BigDecimal(points).divide(BigDecimal(100000000), 8, RoundingMode.FLOOR).toPlainString()

    /** The mining state the dashboard saved last. */
    fun saved(): MiningDataJsonPojo =
        Gson().fromJson(SessionManagerApp.getInstance()!!.getMiningData(), MiningDataJsonPojo::class.java)

    /** What an earlier session of [email] left saved when the app went away. */
    fun leftSaved(email: String, block: MiningDataJsonPojo.() -> Unit) {
        val data = MiningDataJsonPojo().apply { userEmail = email; block() }
        SessionManagerApp.getInstance()!!.setKeyMiningData(Gson().toJson(data))
    }

    /** A new account, verified and signed in, as after sign-up and the link click. */
    fun signedInUser(first: String = "Ada", last: String = "Miner"): String {
        val email = "user" + UUID.randomUUID().toString().take(8) + "@example.com"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret12")
        idle()
        auth.currentUser!!.sendEmailVerification()
        idle()
        auth.verifyEmail(email)
        SessionManagerApp.getInstance()!!.setKeyUserFirstName(first)
        SessionManagerApp.getInstance()!!.setKeyUserLastName(last)
        return email
    }
}
