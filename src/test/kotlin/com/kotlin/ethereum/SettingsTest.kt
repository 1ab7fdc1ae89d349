/*
 * Drives the settings screen and the screens it opens, on top of ScreenTest's signed-out,
 * free-plan reset. Before each test, three remote config keys get empty values and the
 * RemoteConManager is initialised, so every screen reads the same config. Each test starts
 * activities with launch, advances the main looper with idle so delayed steps run, and reads what
 * a screen started through next. next hands back one started intent per call, so a null right
 * after a match proves that nothing else was started. Toasts, dialogs, mail intents and the web
 * view are checked through Robolectric shadows.
 */
package com.kotlin.ethereum

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.kotlin.ethereum.activity.ContactUsActi
import com.kotlin.ethereum.activity.HowWorkActi
import com.kotlin.ethereum.activity.LoginActi
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.PrivacyActi
import com.kotlin.ethereum.activity.SettingActi
import com.kotlin.ethereum.activity.SplashScreenActi
import com.kotlin.ethereum.activity.UserProfileActi
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.SessionManagerApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings, contact us, profile, how it works and privacy, on the bundled ad model. */
class SettingsTest : ScreenTest() {

    @Before
    fun bundledAdModel() {
        val remote = FirebaseRemoteConfig.getInstance()
        // The values are put before initRemoteConfigManager runs, so the manager reads them when
        // it starts.
        listOf("ad_model", "purchase_plan_details", "purchase_plan_details_in_app").forEach { remote.putRemoteValue(it, "") }
        RemoteConManager.getInstance()!!.initRemoteConfigManager(RuntimeEnvironment.getApplication())
        // Drains the main looper so that work posted during init has finished before the test body
        // runs.
        idle()
    }

    /**
     * The two non-null assertions make a test fail at once if nothing was started or if the intent
     * has no explicit component, so this is used only where an explicit screen is expected.
     */
    private fun className(intent: Intent?) = intent!!.component!!.className

    /** From the dashboard, each settings item reaches its target after the interstitial step. */
    @Test
    fun settingsItemsReachTheirTargets() {
        // The user signs in before the splash starts, so after its delay the splash goes to the
        // dashboard rather than the login screen.
        signedInUser()
        val splash = launch(SplashScreenActi::class.java)
        idle(6)
        val dashboard = launch(MainDashboardActi::class.java, next(splash))
        dashboard.findViewById<View>(R.id.btnSettingBottom).performClick()
        // A second of looper time lets the interstitial step finish and start the settings screen.
        idle(1)
        val toSettings = next(dashboard)
        assertEquals(SettingActi::class.java.name, className(toSettings))
        // The interstitial step opened it once: no timer went ahead a second time.
        assertNull(next(dashboard))

        // The settings screen is launched with the intent the dashboard actually sent, so it
        // receives any extras that intent carries.
        val settings = launch(SettingActi::class.java, toSettings)
        // One idle second gives the ad loads time to fail and hide their slots before the
        // visibility checks.
        idle(1)
        // AdMob banner and native both fail to load: the slots end hidden.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.bannerAdView).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layNative).visibility)

        val targets = listOf(
            R.id.btnHowToWork to HowWorkActi::class.java.name,
            R.id.btnContactUs to ContactUsActi::class.java.name,
            R.id.btnAccount to UserProfileActi::class.java.name,
            R.id.btnPrivacy to PrivacyActi::class.java.name,
        )
        // Each item must start exactly its own target. The null check that follows shows no second
        // start came from a delayed step, as was checked for the settings item.
        for ((button, target) in targets) {
            settings.findViewById<View>(button).performClick()
            idle(1)
            assertEquals(target, className(next(settings)))
            assertNull(next(settings))
        }

        settings.findViewById<View>(R.id.btnShare).performClick()
        idle(1)
        // Share goes through a system chooser, so the intent the user would send sits inside it
        // under EXTRA_INTENT.
        val chooser = next(settings)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text must name this app's store listing by package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com/store/apps/details?id=com.kotlin.ethereum"))

        // Logout must do four things: open login, finish settings, sign the user out of
        // FirebaseAuth, and clear the stored first name, which then reads back empty.
        settings.findViewById<View>(R.id.btnLogout).performClick()
        idle(1)
        assertEquals(LoginActi::class.java.name, className(next(settings)))
        assertTrue(settings.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("", SessionManagerApp.getInstance()!!.getKeyUserFirstName())
    }

    /**
     * Robolectric's package manager starts with no mail app. This registers one activity whose
     * filter takes SEND with the message/rfc822 type in the DEFAULT category, so a mail intent can
     * resolve. contactUsFormChecks does not call this, and that is how it reaches the no-app
     * toast.
     */
    private fun registerGmail() {
        val gmail = ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(gmail)
        pm.addIntentFilterForActivity(gmail, IntentFilter(Intent.ACTION_SEND, "message/rfc822").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Name and email prefilled; a full form opens Gmail to the plan's support address with the footer. */
    @Test
    fun contactUsOpensTheMailApp() {
        val email = signedInUser("Ada", "Miner")
        registerGmail()
        val contact = launch(ContactUsActi::class.java)
        // Only the first name is prefilled, not the full name.
        assertEquals("Ada", contact.findViewById<EditText>(R.id.editName).text.toString())
        assertEquals(email, contact.findViewById<EditText>(R.id.editEmail).text.toString())
        contact.findViewById<EditText>(R.id.editSubject).setText("Payout")
        contact.findViewById<EditText>(R.id.editMessage).setText("Where is my payout?")
        contact.findViewById<View>(R.id.btnSubmit).performClick()
        idle(1)

        val mail = next(contact)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The mail intent is aimed at the registered package, not at a chooser.
        assertEquals("com.google.android.gm", mail.`package`)
        assertEquals("message/rfc822", mail.type)
        // The recipients array must hold exactly one entry, the support address.
        assertArrayEquals(arrayOf("support@mining.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Payout", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Where is my payout?"))
        // Passing text as the message prints the whole body when a footer check fails.
        assertTrue(text, text.contains("App Name: Ethereum Mining"))
        assertTrue(text, text.contains("Name : Ada"))
        assertTrue(text, text.contains("Email : $email"))
    }

    /** Contact form checks: each empty field stops the send with its error; with no mail app, a toast. */
    @Test
    fun contactUsFormChecks() {
        signedInUser("Ada", "Miner")
        val contact = launch(ContactUsActi::class.java)
        val fields = listOf(R.id.editName, R.id.editEmail, R.id.editSubject, R.id.editMessage)
            .map { contact.findViewById<EditText>(it) }
        fields[2].setText("Payout")
        fields[3].setText("Where is my payout?")
        // The filled values are captured after launch prefilled name and email and after the test
        // set subject and message, so all four are non-blank.
        val filled = fields.map { it.text.toString() }
        for (i in fields.indices) {
            // Each round blanks only field i, restores the others and clears every error, so an
            // error left from an earlier round cannot pass. For example, with i = 1 the email is
            // blank while name, subject and message are filled, and only editEmail may then carry
            // an error.
            fields.forEachIndexed { j, field -> field.setText(if (i == j) "" else filled[j]); field.error = null }
            contact.findViewById<View>(R.id.btnSubmit).performClick()
            idle(1)
            assertNotNull("field $i", fields[i].error)
            fields.forEachIndexed { j, field -> if (j != i) assertNull(field.error) }
            // A failed check must start nothing.
            assertNull(next(contact))
        }
        // With every field filled but no mail app registered, submit starts nothing and shows the
        // no-app toast instead.
        fields.forEachIndexed { j, field -> field.setText(filled[j]) }
        contact.findViewById<View>(R.id.btnSubmit).performClick()
        idle(1)
        assertNull(next(contact))
        assertEquals(contact.getString(R.string.err_no_app_found), ShadowToast.getTextOfLatestToast())
    }

    /** Names (each hidden when empty) and email; Change password sends the reset mail. */
    @Test
    fun profileShowsTheUserAndSendsTheResetMail() {
        val email = signedInUser("Ada", "Miner")
        val profile = launch(UserProfileActi::class.java)
        assertEquals("Ada", profile.findViewById<TextView>(R.id.txtFirstName).text.toString())
        assertEquals("Miner", profile.findViewById<TextView>(R.id.txtLastName).text.toString())
        assertEquals(email, profile.findViewById<TextView>(R.id.txtEmail).text.toString())
        profile.findViewById<View>(R.id.btnChangePassword).performClick()
        idle(1)
        // The toast text is compared exactly, including the line break and trailing spaces.
        assertEquals("Check Email In Spam List. \nPassword Reset Link sent. ", ShadowToast.getTextOfLatestToast())

        // Clearing the last name and launching a fresh profile shows that the label and the value
        // both hide, while the first name stays visible.
        SessionManagerApp.getInstance()!!.setKeyUserLastName("")
        val noLast = launch(UserProfileActi::class.java)
        assertEquals(View.VISIBLE, noLast.findViewById<View>(R.id.txtFirstName).visibility)
        assertEquals(View.GONE, noLast.findViewById<View>(R.id.txtLast).visibility)
        assertEquals(View.GONE, noLast.findViewById<View>(R.id.txtLastName).visibility)
    }

    /** How it works opens and goes back; Privacy loads its link under a progress dialog. */
    @Test
    fun howItWorksAndPrivacy() {
        val how = launch(HowWorkActi::class.java)
        // The text is searched across every visible TextView, since the check only needs one that
        // starts with this phrase.
        assertTrue(texts(how).any { it.startsWith("Tap Start Mining") })
        how.findViewById<View>(R.id.btnBack).performClick()
        // Back finishes the activity synchronously, so no idle is needed before the check.
        assertTrue(how.isFinishing)

        val privacy = launch(PrivacyActi::class.java)
        val webView = privacy.findViewById<WebView>(R.id.webview)
        val web = shadowOf(webView)
        assertEquals(privacy.getString(R.string.privacy_policy_link), web.lastLoadedUrl)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Robolectric's WebView does not fetch pages, so the test calls the client's
        // onPageFinished itself. That call must dismiss the progress dialog.
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        assertFalse(dialog.isShowing)
        privacy.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(privacy.isFinishing)
    }
}
