/*
 * Drives the sign-up, login, Google sign-in and forgot-password screens from the splash onward,
 * against Firebase Auth and the Google sign-in result. Each test checks toasts, view visibility,
 * whether a screen is finishing and which intent it started. loginScreen and opened chain screens
 * together: each screen is launched with the intent the previous one actually started, after its
 * target class is checked. Form tests feed rows of field values in a fixed order and expect the
 * toast of the first check each row fails, so the rows also pin the order of the validations.
 * Accounts come from freshEmail or signedInUser and are signed out before the login screen starts.
 */
package com.kotlin.ethereum

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.kotlin.ethereum.activity.ForgotPasswordActi
import com.kotlin.ethereum.activity.LoginActi
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.SignUpActi
import com.kotlin.ethereum.activity.SplashScreenActi
import com.kotlin.ethereum.session.SessionManagerApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Sign up, log in with email, Google sign-in and forgot password, from the app's start. */
class AuthTest : ScreenTest() {

    /** The app's start when signed out: the splash, then the login screen it opens. */
    private fun loginScreen(): LoginActi {
        val splash = launch(SplashScreenActi::class.java)
        // The splash starts its next screen only after this idle period; next(splash) then returns
        // that intent, which is launched as the login screen.
        idle(6)
        return launch(LoginActi::class.java, next(splash))
    }

    /** The screen [from] opened last, checked to be [cls], launched with the app's own intent. */
    private fun <T : Activity> opened(from: Activity, cls: Class<T>): T {
        // Either check fails the test instead of launching the wrong screen: a null next intent
        // throws at !!, and a different component class fails the assertion.
        val intent = next(from)!!
        assertEquals(cls.name, intent.component!!.className)
        return launch(cls, intent)
    }

    /**
     * Uses the first eight characters of a random UUID, so each test registers an address that no
     * earlier test has used.
     */
    private fun freshEmail() = "user" + UUID.randomUUID().toString().take(8) + "@example.com"

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Idles after the click, so anything the click schedules on the main looper has run before the
     * caller asserts.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Only the most recent toast is read, so each check sees the message of the action just taken,
     * provided that action showed one.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun signUpCreatesAccountSendsVerificationMailAndReturnsToLogin() {
        val login = loginScreen()
        login.tap(R.id.textCreateAccount)
        val signUp = opened(login, SignUpActi::class.java)
        val email = freshEmail()
        signUp.type(R.id.firstNameInput, "Ada")
        signUp.type(R.id.lastNameInput, "Miner")
        signUp.type(R.id.emailInput, email)
        signUp.type(R.id.passwordInput, "secret12")
        signUp.type(R.id.passwordConfirmInput, "secret12")
        signUp.tap(R.id.createAccountBtn)
        // The return to login is delayed: one idle step after the tap nothing has been started
        // yet, and the login intent appears only after a second step.
        idle(1)
        assertNull(next(signUp))
        idle(1)
        val back = opened(signUp, LoginActi::class.java)
        // The sign-up screen finishes itself as it hands back to login.
        assertTrue(signUp.isFinishing)
        assertEquals("Verify your email to login", toast())
        // The account exists and its verification mail went out: the link click is accepted.
        assertTrue(FirebaseAuth.getInstance().verifyEmail(email))
        back.type(R.id.emailInput, email)
        back.type(R.id.passwordInput, "secret12")
        back.tap(R.id.loginBtn)
        // With the email verified, the same credentials now pass login's checks and the dashboard
        // is started.
        assertEquals(MainDashboardActi::class.java.name, next(back)!!.component!!.className)
    }

    @Test
    fun signUpFormChecksInOrder() {
        val login = loginScreen()
        login.tap(R.id.textCreateAccount)
        val signUp = opened(login, SignUpActi::class.java)
        // signedInUser leaves an account registered and signed in; signing out keeps the address
        // taken while no user is current, which the last row and the final null check rely on.
        val taken = signedInUser()
        FirebaseAuth.getInstance().signOut()
        val email = freshEmail()
        // first name, last name, email, password, confirm password -> message
        val checks = listOf(
            listOf("", "", "", "", "") to "Please Enter details to create account",
            listOf("", "", "", "secret12", "") to "Please Enter First Name",
            listOf("Ada", "", "", "secret12", "") to "Please Enter Last Name",
            listOf("Ada", "Miner", "", "secret12", "") to "Please Enter email to create account",
            listOf("Ada", "Miner", email, "", "secret12") to "Please Create your password",
            listOf("Ada", "Miner", email, "secret12", "") to "Please Create your confirm password",
            listOf("Ada", "Miner", email, "secret12", "secret13") to "Please Both Password are not equal.",
            listOf("Ada", "Miner", taken, "secret12", "secret12") to "The email address is already in use by another account.",
        )
        // The ids follow the order of each row's values; zip pairs field i with value i, so every
        // round overwrites all five fields.
        val fields = listOf(R.id.firstNameInput, R.id.lastNameInput, R.id.emailInput, R.id.passwordInput, R.id.passwordConfirmInput)
        // Rows go from emptiest to fullest. For example, the second row has only a password and
        // expects the first-name toast, so the all-empty check must come before the per-field
        // ones.
        for ((values, message) in checks) {
            fields.zip(values).forEach { (id, value) -> signUp.type(id, value) }
            signUp.tap(R.id.createAccountBtn)
            assertEquals(message, toast())
            // After each rejection the button is back and the loader hidden, so the form can be
            // submitted again in the next round.
            assertTrue(signUp.shown(R.id.createAccountBtn))
            assertFalse(signUp.shown(R.id.loader))
        }
        // Even after more idle time, no screen was opened and nobody is signed in, including after
        // Firebase rejected the taken address.
        idle(3)
        assertNull(next(signUp))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun verifiedEmailLogsInToDashboard() {
        val email = signedInUser()
        FirebaseAuth.getInstance().signOut()
        val login = loginScreen()
        login.type(R.id.emailInput, email)
        login.type(R.id.passwordInput, "secret12")
        login.tap(R.id.loginBtn)
        opened(login, MainDashboardActi::class.java)
        assertTrue(login.isFinishing)
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun loginFormChecksAndFailuresInOrder() {
        // Builds an account whose verification mail is sent but never confirmed: creation leaves
        // it as the current user, the mail is sent, then it is signed out.
        val auth = FirebaseAuth.getInstance()
        val unverified = freshEmail()
        auth.createUserWithEmailAndPassword(unverified, "secret12")
        idle()
        auth.currentUser!!.sendEmailVerification()
        idle()
        auth.signOut()
        val verified = signedInUser()
        auth.signOut()
        val login = loginScreen()
        // email, password -> message
        val checks = listOf(
            listOf("", "") to "Enter details to login",
            listOf("", "secret12") to "Enter email to login",
            listOf(verified, "") to "Enter your password",
            listOf(verified, "wrong-one") to "The password is invalid.",
            listOf(unverified, "secret12") to "Verify your email to login",
        )
        // Each row fills both fields. The expected toast is the first check the row fails, from
        // the local blank checks through Firebase's wrong-password answer to the verification
        // check.
        for ((values, message) in checks) {
            login.type(R.id.emailInput, values[0])
            login.type(R.id.passwordInput, values[1])
            login.tap(R.id.loginBtn)
            assertEquals(message, toast())
            assertTrue(login.shown(R.id.loginBtn))
            assertFalse(login.shown(R.id.loader))
            // No row leaves a user signed in, not even the unverified account whose password is
            // right.
            assertNull(auth.currentUser)
        }
        assertNull(next(login))
    }

    @Test
    fun googleSignInStoresNamesAndOpensDashboard() {
        val login = loginScreen()
        login.tap(R.id.googleLoginBtn)
        // Tapping the Google button starts an activity for a result; the result below answers this
        // request intent.
        val request = next(login)!!
        val email = freshEmail()
        // Feeds the login screen an OK result carrying a new address and names, as the Google
        // account picker would return them.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, GoogleSignIn.resultIntent(email, "Grace", "Hopper"))
        idle()
        opened(login, MainDashboardActi::class.java)
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
        // The names from the Google result are kept in the session for later screens.
        assertEquals("Grace", SessionManagerApp.getInstance()!!.getKeyUserFirstName())
        assertEquals("Hopper", SessionManagerApp.getInstance()!!.getKeyUserLastName())
    }

    @Test
    fun cancelledGoogleSignInBringsTheButtonBack() {
        val login = loginScreen()
        login.tap(R.id.googleLoginBtn)
        val request = next(login)!!
        // A cancelled result with no data intent takes the error path.
        shadowOf(login).receiveResult(request, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("Some error occurred", toast())
        assertTrue(login.shown(R.id.googleLoginBtn))
        assertFalse(login.shown(R.id.loaderGoogle))
        assertNull(next(login))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun forgotPasswordSendsResetLinkAndBackOpensLogin() {
        val email = signedInUser()
        FirebaseAuth.getInstance().signOut()
        val login = loginScreen()
        login.tap(R.id.textForgotPassword)
        val forgot = opened(login, ForgotPasswordActi::class.java)
        forgot.type(R.id.emailInput, email)
        forgot.tap(R.id.sendPasswordResetLinkBtn)
        // The toast is matched on this phrase only, not on its full text.
        assertTrue(toast().contains("Password Reset Link sent"))
        // A sent link clears the email field; the refused address in the next test stays in place.
        assertEquals("", forgot.findViewById<EditText>(R.id.emailInput).text.toString())
        assertTrue(forgot.shown(R.id.sendPasswordResetLinkBtn))
        forgot.tap(R.id.backBtn)
        opened(forgot, LoginActi::class.java)
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun forgotPasswordRejectsBlankAndUnknownEmail() {
        val login = loginScreen()
        login.tap(R.id.textForgotPassword)
        val forgot = opened(login, ForgotPasswordActi::class.java)
        // With the field blank, the blank-email check answers before any lookup.
        forgot.tap(R.id.sendPasswordResetLinkBtn)
        assertEquals("Enter email to reset password", toast())
        val unknown = freshEmail()
        forgot.type(R.id.emailInput, unknown)
        forgot.tap(R.id.sendPasswordResetLinkBtn)
        // An address with no account gets this toast, and the typed text is kept so the form can
        // be used again.
        assertEquals("Email Not registered", toast())
        assertEquals(unknown, forgot.findViewById<EditText>(R.id.emailInput).text.toString())
        assertTrue(forgot.shown(R.id.sendPasswordResetLinkBtn))
        assertFalse(forgot.shown(R.id.loader))
    }
}
