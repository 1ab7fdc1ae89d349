// Stand-in for Firebase Auth (com.google.firebase.auth): accounts live in memory for the process.
package com.google.firebase.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.mainLooperTask
import org.json.JSONObject
import java.util.UUID

class FirebaseAuth private constructor() {
    // Accounts by email.
    private val accounts = HashMap<String, FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = mainLooperTask {
        // Throws a plain Exception and checks neither email format nor password strength, unlike
        // Firebase, which throws typed FirebaseAuthException subclasses.
        if (accounts.containsKey(email)) throw Exception("The email address is already in use by another account.")
        val user = FirebaseUser(newUid(), email, password, null)
        accounts[email] = user
        currentUser = user
        AuthResult()
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = mainLooperTask {
        val user = accounts[email] ?: throw Exception("There is no user record for this email.")
        if (user.password != password) throw Exception("The password is invalid.")
        currentUser = user
        AuthResult()
    }

    // The ID token is the one GoogleSignInAccount gives: JSON with the Google account's "email" and "name".
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = mainLooperTask {
        val token = JSONObject(credential.idToken ?: throw Exception("The credential has no ID token."))
        val email = token.getString("email")
        val user = accounts.getOrPut(email) { FirebaseUser(newUid(), email, null, null) }
        if (token.has("name")) user.displayName = token.getString("name")
        // Google has checked the address already.
        user.isEmailVerified = true
        currentUser = user
        AuthResult()
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = mainLooperTask<Void> {
        if (!accounts.containsKey(email)) throw Exception("There is no user record for this email.")
        // Only logs; no mail leaves the device, unlike Firebase, which sends the reset mail.
        Log.i(TAG, "password reset mail sent to $email")
        null
    }

    fun signOut() {
        currentUser = null
    }

    /** Test hook, the click on the verification link: true if a verification mail had been sent to email. */
    fun verifyEmail(email: String): Boolean {
        val user = accounts[email]
        if (user == null || !user.verificationMailSent) return false
        // The flag changes at once on the shared user object; in Firebase a signed-in user sees it
        // only after reload().
        user.isEmailVerified = true
        return true
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "")

    companion object {
        private const val TAG = "FirebaseAuth"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, internal val password: String?, displayName: String?) {
    var displayName: String? = displayName
        internal set
    var isEmailVerified = false
        internal set
    internal var verificationMailSent = false

    fun sendEmailVerification(): Task<Void> = mainLooperTask<Void> {
        verificationMailSent = true
        Log.i("FirebaseAuth", "verification mail sent to $email")
        null
    }
}

class AuthResult internal constructor()

class AuthCredential internal constructor(internal val idToken: String?)

class GoogleAuthProvider private constructor() {
    companion object {
        @JvmStatic
        fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
    }
}
