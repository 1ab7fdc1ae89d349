/*
 * Runs MainDashboardActi through the app's start with a signed-in user and checks what it shows
 * and saves. This covers labels, the mining counter and countdown, the reminder's alarm and
 * notification, menu and bottom-button navigation, share and logout, and the no-internet dialog.
 * Time advances in idle steps: after Start, the dashboard shows Connecting for four steps, then
 * each step adds one point at the free speed and takes one second off the countdown. The eth
 * helper formats a point count the way the counter shows it. The saved-session tests write a
 * record with leftSaved before opening the dashboard, then compare saved() with points worked out
 * from the time away, the session's end and the plan's expiry.
 */
package com.kotlin.ethereum

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.google.firebase.auth.FirebaseAuth
import com.kotlin.ethereum.activity.LoginActi
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.SettingActi
import com.kotlin.ethereum.activity.UpgradePlanActi_INApp
import com.kotlin.ethereum.activity.WithdrawalActi
import com.kotlin.ethereum.dialog.NoInternetDialog
import com.kotlin.ethereum.reminder.Reciever
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The dashboard, its reminder, share/logout, the no-internet dialog. */
class DashboardTest : ScreenTest() {

    /**
     * This is 3 600 000 ms; saved times and alarm triggers are compared in milliseconds.
     */
    private val hour = TimeUnit.HOURS.toMillis(1)

    /** The app's start: the splash opens the dashboard for the signed-in user (kept as a controller, to end it later). */
    private fun openDashboard() = startApp().get()

    /**
     * Labels are read back as plain strings so they compare with assertEquals.
     */
    private fun MainDashboardActi.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idles after the click so the tap's effects show before the next read.
     */
    private fun MainDashboardActi.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    @Test
    fun dashboardShowsUserPlanAndMinesTheSession() {
        val email = signedInUser("Ada", "Miner")
        val dashboard = openDashboard()
        // First and last name are shown on two lines.
        assertEquals("Ada\nMiner", dashboard.text(R.id.txtUserName))
        // The free plan's rate of one point is shown at eight decimals.
        assertEquals("+ 0.00000001", dashboard.text(R.id.txtPointPerHr))
        assertEquals("Free Plan", dashboard.text(R.id.txtCurrentPlan))
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.txtExpireTime).visibility)
        // The test pins only the range of the shown miner count, not its value.
        assertTrue(dashboard.text(R.id.txtActiveMiner).toInt() in 500..1500)

        dashboard.click(R.id.btnStartMining)
        assertEquals("Connecting...", dashboard.text(R.id.txtStartNow))
        // Still connecting after four idle steps; the fifth starts the session.
        idle(4)
        assertEquals("Connecting...", dashboard.text(R.id.txtStartNow))
        idle(1)
        assertEquals("Mining in progress", dashboard.text(R.id.txtMiningStop))
        // The first tick has already run: one second off the 24 h countdown and one point. Three
        // more steps later it reads 23 : 59 : 56 and 4 points.
        assertEquals("23 : 59 : 59", dashboard.text(R.id.txtStartNow))
        assertEquals("0.00000001", dashboard.text(R.id.txtCounter))
        idle(3)
        assertEquals("23 : 59 : 56", dashboard.text(R.id.txtStartNow))
        assertEquals("0.00000004", dashboard.text(R.id.txtCounter))

        val data = saved()
        assertEquals(email, data.userEmail)
        assertEquals(4L, data.miningPoint)
        assertTrue(data.isMining)
        assertEquals(1L, data.hashRateSpeed)
        assertEquals(0, data.planType)
        // From start to end the saved session spans 24 hours, within a second.
        assertTrue(Math.abs(data.endTime - data.startTime - 24 * hour) < 1000)
    }

    @Test
    fun startTappedAgainWhileConnectingMinesAtThePlanSpeed() {
        signedInUser()
        val dashboard = openDashboard()
        dashboard.click(R.id.btnStartMining)
        idle(1)
        dashboard.click(R.id.btnStartMining)
        // The second tap comes during Connecting; five more steps put the session past connecting
        // before points are sampled.
        idle(5)
        val points = saved().miningPoint
        idle(3)
        // Three steps add exactly three points, one per step, so the repeated tap left a single
        // timer at speed one.
        assertEquals(points + 3, saved().miningPoint)
        assertEquals(eth(points + 3), dashboard.text(R.id.txtCounter))
    }

    @Test
    fun userNameFallsBackToTheEmail() {
        val email = signedInUser("", "")
        // With both names empty, the name label shows the account's email instead.
        assertEquals(email, openDashboard().text(R.id.txtUserName))
    }

    @Test
    fun startingMiningSetsTheReminderThatPostsSessionEnded() {
        signedInUser()
        val dashboard = openDashboard()
        val alarms = shadowOf(dashboard.getSystemService(AlarmManager::class.java))
        // No alarm exists before mining starts, so the one found after the tap is the session
        // reminder.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        dashboard.click(R.id.btnStartMining)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The alarm fires about 24 h from now, the session's length, within a minute.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 24 * hour) < 60_000)
        assertEquals(Reciever::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // Firing delivers the alarm's broadcast; the receiver posts exactly one notification, and
        // tapping it opens the dashboard.
        alarms.fireAlarm(alarm)
        idle()
        val notification = shadowOf(dashboard.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Your Ethereum Mining Session Ended 🤑", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Start Bitcoin Mining Now 🚀", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainDashboardActi::class.java.name,
            shadowOf(notification.contentIntent).savedIntents.last().component!!.className)

        // Set again under the same id, a reminder carries its new message.
        AppUtils.setReminder(dashboard, alarm.triggerAtTime, 7, "Old message")
        AppUtils.setReminder(dashboard, alarm.triggerAtTime, 7, "New message")
        // Request code 7 tells this reminder apart from the session's, and single() also shows
        // that the two calls left only one alarm under that code.
        alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == 7 })
        idle()
        val texts = shadowOf(dashboard.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }
        assertTrue(texts.contains("New message"))
        assertFalse(texts.contains("Old message"))
    }

    @Test
    fun sideMenuBottomButtonsAndBack() {
        signedInUser()
        val dashboard = openDashboard()
        val menu = dashboard.findViewById<View>(R.id.layLayers)
        // The side menu starts hidden; its open and close buttons each take one idle step to show
        // the change.
        assertEquals(View.GONE, menu.visibility)
        dashboard.click(R.id.btnSideMenu)
        idle(1)
        assertEquals(View.VISIBLE, menu.visibility)
        dashboard.click(R.id.btnCloseLayer)
        idle(1)
        assertEquals(View.GONE, menu.visibility)

        // Each bottom button goes where its side-menu item goes (the item also closes the open menu).
        fun opened(id: Int, fromMenu: Boolean): String {
            if (fromMenu) dashboard.click(R.id.btnSideMenu)
            dashboard.click(id)
            idle(1)
            if (fromMenu) assertEquals(View.GONE, menu.visibility)
            // Returns the class of the screen the button or item started last.
            return next(dashboard)!!.component!!.className
        }
        assertEquals(UpgradePlanActi_INApp::class.java.name, opened(R.id.btnUpgradeSpeed, true))
        assertEquals(UpgradePlanActi_INApp::class.java.name, opened(R.id.btnUpgradeBottom, false))
        assertEquals(WithdrawalActi::class.java.name, opened(R.id.btnWithdraw, true))
        assertEquals(WithdrawalActi::class.java.name, opened(R.id.btnWithdrawBottom, false))
        assertEquals(SettingActi::class.java.name, opened(R.id.btnSetting, true))
        assertEquals(SettingActi::class.java.name, opened(R.id.btnSettingBottom, false))

        // The first Back only warns; a second Back right after finishes the dashboard.
        dashboard.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(dashboard.isFinishing)
        dashboard.onBackPressed()
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun shareAndLogout() {
        signedInUser()
        val dashboard = openDashboard()
        dashboard.click(R.id.btnSideMenu)
        dashboard.click(R.id.btnShare)
        val chooser = next(dashboard)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent, whose text ends with the app's store
        // link.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("http://play.google.com/store/apps/details?id=com.kotlin.ethereum"))

        dashboard.click(R.id.btnStartMining)
        // Seven steps pass the connecting phase, so mining is running when logout is tapped.
        idle(7)
        dashboard.click(R.id.btnLogout)
        val points = saved().miningPoint
        idle(3)
        // Points sampled right after logout and three steps later are equal, so ticks no longer
        // add points.
        assertEquals("the session timer stopped", points, saved().miningPoint)
        // Logout clears the stored names, signs out of Firebase and replaces the dashboard with
        // the login screen.
        assertEquals("", SessionManagerApp.getInstance()!!.getKeyUserFirstName())
        assertEquals("", SessionManagerApp.getInstance()!!.getKeyUserLastName())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActi::class.java.name, next(dashboard)!!.component!!.className)
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun noInternetDialogWhileConnectivityIsDown() {
        signedInUser()
        val dashboard = openDashboard()
        val connectivity = shadowOf(dashboard.getSystemService(ConnectivityManager::class.java))
        fun network(state: NetworkInfo.State) {
            // Changing the shadow's network state only changes what queries return; the dashboard
            // learns of it from the CONNECTIVITY_ACTION broadcast that follows.
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                if (state == NetworkInfo.State.CONNECTED) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state))
            dashboard.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idle()
        }
        // The dialog is looked up with its class name as the fragment tag; null means it is not
        // shown.
        fun dialog() = dashboard.supportFragmentManager.findFragmentByTag(NoInternetDialog::class.java.name) as DialogFragment?
        assertNull(dialog())

        idle(10) // billing's start-up queries (and their retries) are over
        network(NetworkInfo.State.DISCONNECTED)
        assertTrue(dialog()!!.dialog!!.isShowing)

        // Billing is asked again once connectivity is back: it then reports this product's price.
        BillingClient.addSkuDetails(SkuDetails("""{"productId":"basic_plan","type":"subs","price":"$4.99","price_amount_micros":4990000,"price_currency_code":"USD"}"""))
        idle(2)
        // Two steps after the product appears, nothing is stored yet: nothing asks billing again
        // while offline.
        assertFalse(SessionManagerApp.getInstance()!!.getBasicPriceDetails()!!.contains("basic_plan"))
        network(NetworkInfo.State.CONNECTED)
        // Reconnecting dismisses the dialog, and two steps later the new price is stored.
        assertNull(dialog())
        idle(2)
        assertTrue(SessionManagerApp.getInstance()!!.getBasicPriceDetails()!!.contains("basic_plan"))
    }

    // getMiningData: coming back to a saved session

    @Test
    fun freePlanSessionAccruesTheTimeAwayAndRunsOn() {
        // awayFrom is one hour ago; the session began an hour before that and runs until about an
        // hour from now.
        val email = signedInUser()
        val awayFrom = System.currentTimeMillis() - hour
        leftSaved(email) {
            miningPoint = 1000; isMining = true; startTime = awayFrom - hour
            endTime = awayFrom + 2 * hour; currentEndTime = awayFrom
        }
        val dashboard = openDashboard()
        val data = saved()
        // Reopening saves startTime as the current time, so the gap back to awayFrom is about 3600
        // s; the 60 s margin covers the test's own run time.
        val away = (data.startTime - awayFrom) / 1000
        assertTrue(away in 3600..3660)
        // The points earned while away, then the first tick's.
        assertEquals(1000 + away + 1, data.miningPoint)
        assertEquals(eth(1000 + away + 1), dashboard.text(R.id.txtCounter))
        assertEquals("Mining in progress", dashboard.text(R.id.txtMiningStop))
        // endTime is awayFrom + 2 h, about one hour from now, so the countdown starts at 00 : 59 :
        // 5x.
        assertTrue(dashboard.text(R.id.txtStartNow).startsWith("00 : 59 : 5"))
        // Two steps add two points at speed one, making + 3 over the 1000 + away base.
        idle(2)
        assertEquals(eth(1000 + away + 3), dashboard.text(R.id.txtCounter))
    }

    @Test
    fun endedSessionShowsFinishedAndStoppedOneKeepsItsPoints() {
        val email = signedInUser()
        val now = System.currentTimeMillis()
        // Running when the app went away 2 h ago, ended 30 min ago: points until its end only.
        leftSaved(email) {
            miningPoint = 1000; isMining = true; startTime = now - 20 * hour
            endTime = now - hour / 2; currentEndTime = now - 2 * hour
        }
        val first = startApp()
        var dashboard = first.get()
        // Points accrue from currentEndTime (2 h ago) to endTime (30 min ago): 5400 s at one point
        // each, so 1000 + 5400 = 6400.
        assertEquals(eth(1000 + 5400), dashboard.text(R.id.txtCounter))
        assertEquals("Start Mining", dashboard.text(R.id.txtStartNow))
        assertEquals("Earn Ethereum", dashboard.text(R.id.txtMiningStop))
        // The ended session is saved as stopped, with those points.
        assertFalse(saved().isMining)
        assertEquals(1000L + 5400, saved().miningPoint)

        // Already stopped when the app went away: nothing more.
        first.pause().stop().destroy()
        leftSaved(email) {
            miningPoint = 2000; isMining = false; startTime = now - 30 * hour
            endTime = now - 6 * hour; currentEndTime = now - 6 * hour
        }
        dashboard = openDashboard()
        // A stopped session gains nothing even after idle steps, so it stays at 2000.
        idle(2)
        assertEquals(eth(2000), dashboard.text(R.id.txtCounter))
        assertEquals("Start Mining", dashboard.text(R.id.txtStartNow))
        assertEquals(2000L, saved().miningPoint)
    }

    @Test
    fun expiredPlanFallsBackToFree() {
        val email = signedInUser()
        val now = System.currentTimeMillis()
        // Went away 3 h ago on the Basic plan, which expired 1 h ago; the session still runs.
        val expired = now - hour
        leftSaved(email) {
            miningPoint = 1000; isMining = true; startTime = now - 4 * hour; endTime = now + 2 * hour
            currentEndTime = now - 3 * hour; hashRateSpeed = 10; planType = 1; planExpireTime = expired
        }
        val second = startApp()
        var dashboard = second.get()
        // Loading the saved session resets the global plan and speed to the free values.
        assertEquals(0, ConstantApp.CURRENT_PLAN)
        assertEquals(1L, ConstantApp.HASH_RATE_SPEED)
        assertEquals("Free Plan", dashboard.text(R.id.txtCurrentPlan))
        assertEquals("+ 0.00000001", dashboard.text(R.id.txtPointPerHr))
        val data = saved()
        // Worked case: from currentEndTime (3 h ago) to expiry (1 h ago) is 7200 s × 10 = 72 000
        // points; from expiry to the reopen is about 3600 s × 1; with one tick that makes about 76
        // 601.
        val sinceExpiry = (data.startTime - expired) / 1000
        // 2 h at the plan's speed until it expired, then the free speed, then the first tick.
        assertEquals(1000 + 7200 * 10 + sinceExpiry + 1, data.miningPoint)
        // The record is rewritten with the free plan and speed.
        assertEquals(0, data.planType)
        assertEquals(1L, data.hashRateSpeed)

        // A session that had stopped before the plan expired keeps its points, once.
        second.pause().stop().destroy()
        leftSaved(email) {
            miningPoint = 3000; isMining = false; startTime = now - 30 * hour; endTime = now - 6 * hour
            currentEndTime = now - 6 * hour; hashRateSpeed = 10; planType = 1; planExpireTime = expired
        }
        dashboard = openDashboard()
        // Stopped before expiry: 3000 is shown and saved, with neither the speed-10 nor the
        // free-speed accrual added.
        assertEquals(eth(3000), dashboard.text(R.id.txtCounter))
        assertEquals(3000L, saved().miningPoint)
    }
}
