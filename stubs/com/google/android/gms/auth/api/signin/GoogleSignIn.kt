// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): the account is the one the sign-in result intent carries.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

class GoogleSignIn private constructor() {
    companion object {
        private const val EXTRA_EMAIL = "googleSignIn.email"
        private const val EXTRA_GIVEN_NAME = "googleSignIn.givenName"
        private const val EXTRA_FAMILY_NAME = "googleSignIn.familyName"

        @JvmStatic
        fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

        // No account in the intent: the user backed out of the picker.
        @JvmStatic
        fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
            val email = data?.getStringExtra(EXTRA_EMAIL)
                ?: return Tasks.forException(ApiException(Status.RESULT_CANCELED))
            return Tasks.forResult(GoogleSignInAccount(email, data.getStringExtra(EXTRA_GIVEN_NAME), data.getStringExtra(EXTRA_FAMILY_NAME)))
        }

        /** Hook for whoever plays the user: the sign-in result intent carrying the Google account picked. */
        @JvmStatic
        fun resultIntent(email: String, givenName: String?, familyName: String?): Intent = Intent()
            .putExtra(EXTRA_EMAIL, email)
            .putExtra(EXTRA_GIVEN_NAME, givenName)
            .putExtra(EXTRA_FAMILY_NAME, familyName)
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.api.signin.SIGN_IN")

    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount internal constructor(val email: String, val givenName: String?, val familyName: String?) {
    val displayName: String?
        get() = listOfNotNull(givenName, familyName).joinToString(" ").ifEmpty { null }

    val id: String
        get() = UUID.nameUUIDFromBytes(email.toByteArray()).toString()

    // Read by the Firebase Auth stand-in through GoogleAuthProvider's credential.
    val idToken: String
        get() = JSONObject().put("email", email).put("name", displayName).toString()
}
