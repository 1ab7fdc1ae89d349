/*
 * Signs a user in either with email and password or with a Google account, both through Firebase
 * Auth, and opens MainDashboardActi on success. onCreate binds the views, builds the Google
 * sign-in client and wires the buttons. The email path runs login, then checkEmailVerified. The
 * Google path runs signIn, then onActivityResult, handleSignInResult and firebaseAuthWithGoogle.
 * While a request runs, each path hides its button and shows its own Lottie loader, and the
 * failure branches in login, checkEmailVerified and handleSignInResult restore them. The views,
 * the FirebaseAuth instance and the Google client are nullable fields set in onCreate and read
 * with !! afterwards, so none may be used before onCreate runs.
 */
package com.kotlin.ethereum.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.kotlin.ethereum.R
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.SessionManagerApp

class LoginActi : AppCompatActivity() {

    private var loginBtn : TextView? = null
    private var textForgotPassword : TextView? = null
    private var textCreateAccount : TextView? = null
    private var btnVisiblePass : ImageView? = null
    private var passwordInput : EditText? = null
    private var emailInput : EditText? = null
    private var rootLay : RelativeLayout? = null
    private var loader : LottieAnimationView? = null
    private var loaderGoogle : LottieAnimationView? = null
    private var firebaseAuth : FirebaseAuth? = null
    private var googleSignInClient : GoogleSignInClient? = null
    private var googleLoginBtn : LinearLayout? = null


    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
     * pick out the Google sign-in result.
     */
    private var RC_SIGN_IN = 0

    companion object{
        const val TAG = "LOGIN_ACTIVITY"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Called before setContentView, and again in both sign-in click handlers, so every attempt
        // triggers it.
        RemoteConManager.getInstance()!!.initRemoteConfigManager(this.applicationContext)
        setContentView(R.layout.activity_logintyr)

        loginBtn = findViewById(R.id.loginBtn)
        textForgotPassword = findViewById(R.id.textForgotPassword)
        textCreateAccount = findViewById(R.id.textCreateAccount)
        btnVisiblePass = findViewById(R.id.btnVisiblePass)
        passwordInput = findViewById(R.id.passwordInput)
        emailInput = findViewById(R.id.emailInput)
        loader = findViewById(R.id.loader)
        loaderGoogle = findViewById(R.id.loaderGoogle)
        rootLay = findViewById(R.id.rootLay)
        googleLoginBtn = findViewById(R.id.googleLoginBtn)


        firebaseAuth = FirebaseAuth.getInstance()


        // Asks for an ID token for the given web client ID plus the email; firebaseAuthWithGoogle
        // exchanges that ID token for a Firebase credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)




        loginBtn!!.setOnClickListener {
            RemoteConManager.getInstance()!!.initRemoteConfigManager(this.applicationContext)
            login()
        }


        googleLoginBtn!!.setOnClickListener {
            RemoteConManager.getInstance()!!.initRemoteConfigManager(this.applicationContext)
            signIn()
        }


        textForgotPassword!!.setOnClickListener {
            startActivity(Intent (this ,ForgotPasswordActi ::class.java))
        }

        textCreateAccount!!.setOnClickListener {
            startActivity(Intent (this ,SignUpActi ::class.java))
        }

        // Show the password while pressed, hide it again on release
        btnVisiblePass!!.setOnTouchListener { _, event ->
            when (event.action) {
                // A plain text input type shows the characters; on ACTION_UP the password
                // variation masks them again.
                MotionEvent.ACTION_DOWN -> {
                    passwordInput!!.inputType = InputType.TYPE_CLASS_TEXT
                }
                MotionEvent.ACTION_UP -> {
                    passwordInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
            // Returning true consumes every touch event on the icon, so it gets no separate click
            // handling.
            true
        }
    }


    private fun login() {
        //getting inputs from users
        val emailInputText = emailInput!!.text.toString()
        val passwordInputText = passwordInput!!.text.toString()

        Log.i(TAG, "login: email : $emailInputText")

        //validations
        if (emailInputText == "" && passwordInputText == ""){
            showErrorSnackBar("Enter details to login")
            return
        }
        if (emailInputText == ""){
            showErrorSnackBar("Enter email to login")
            return
        }
        if (passwordInputText == ""){
            showErrorSnackBar("Enter your password")
            return
        }

        // The button is swapped for the loader so no second request can start while the first is
        // pending.
        loginBtn!!.visibility = View.GONE
        loader!!.visibility = View.VISIBLE




        firebaseAuth!!.signInWithEmailAndPassword(emailInputText, passwordInputText)
            .addOnCompleteListener { task ->

                if (task.isSuccessful) {
                    Log.d(TAG, "Login Successful")


                    // Only logged here; checkEmailVerified reads the flag again and makes the
                    // decision.
                    val isEmailVerified = firebaseAuth!!.currentUser!!.isEmailVerified

                    Log.i(TAG, "onComplete: isEmailVerified : $isEmailVerified")

                    checkEmailVerified()

                } else {
                    showErrorSnackBar(task.exception!!.localizedMessage)
                    loginBtn!!.visibility = View.VISIBLE
                    loader!!.visibility = View.GONE
                    Log.d(TAG, "FirebaseAuthError = " + task.exception)
                    Log.d(TAG, "firebaseLoginError = " + task.exception)
                }
            }

    }




    private fun signIn() {

        //Logging Out already signed in account
        googleSignInClient!!.signOut()

        //getting intent for signing in
        val signInIntent = googleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //validating google request
        if (requestCode == RC_SIGN_IN) {
            googleLoginBtn!!.visibility = View.GONE
            loaderGoogle!!.visibility = View.VISIBLE

            // resultCode is not checked; a cancelled or failed sign-in surfaces as an ApiException
            // from the task in handleSignInResult.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }


    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        try {


            //login successful
            val acc = task.getResult(
                ApiException::class.java
            )
            Log.d(TAG, "firebaseAuthWithGoogle:" + acc.id)
            firebaseAuthWithGoogle(acc)
        } catch (e: ApiException) {
            // Google Sign In failed
            Log.w(TAG, "Google sign in failed", e)
            Log.w(TAG, "Google sign in failed", e)
            showErrorSnackBar("Some error occurred")
            googleLoginBtn!!.visibility = View.VISIBLE
            loaderGoogle!!.visibility = View.GONE
        }
    }




    private fun firebaseAuthWithGoogle(acc: GoogleSignInAccount) {
        // The second argument is the access token, left null because only the ID token is
        // exchanged.
        val credential = GoogleAuthProvider.getCredential(acc.idToken, null)
        firebaseAuth!!.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    showSuccessSnackBar("Login Successful")
                    val uId = firebaseAuth!!.uid

                    val userName = acc.displayName
                    val userEmail = acc.email
                    // The refer code is the first six characters of the Firebase uid, for example
                    // "Xy12abQ9k" gives "Xy12ab"; it is only logged here.
                    val referCode = uId!!.substring(0, 6)

                    Log.d(TAG, "User Account details" +
                            "Uid =" + uId +
                            "  name =" + userName +
                            "  email =" + userEmail +
                            "  referCode =" + referCode
                    )

                    // The given and family names from the Google account are stored in
                    // SessionManagerApp before the dashboard opens.
                    SessionManagerApp.getInstance()!!.setKeyUserFirstName(acc.givenName!!)
                    SessionManagerApp.getInstance()!!.setKeyUserLastName(acc.familyName!!)

                    showSuccessSnackBar("Login successful")
                    startActivity(Intent(this, MainDashboardActi::class.java))
                    // finish removes this screen from the back stack, so Back from the dashboard
                    // does not return to login.
                    finish()


                } else {
                    showErrorSnackBar("Some error occurred")
                    Log.d(TAG, "Error Occurred in Google sign in = " + task.exception!!.localizedMessage)
                    Log.d(TAG, "googleLoginError = " + task.exception!!.message)
                }
            }
    }




    override fun onStart() {
        super.onStart()

        // The default is true, so the toast appears only when the caller passes Verify as false;
        // onStart runs whenever the activity becomes visible, so it repeats on return.
        val verifyEmail = intent.getBooleanExtra("Verify", true)


        // prompt the user to verify their email
        if (!verifyEmail){
            showSuccessSnackBar("Verify your email to login")
        }

    }


    /**
     * Called from the success branch of login once Firebase accepts the email and password.
     */
    fun checkEmailVerified() {
        val user = firebaseAuth!!.currentUser
        if (user != null && user.isEmailVerified) {
            startActivity(Intent(this, MainDashboardActi::class.java))
            finish()
        } else {
            // Signing out the unverified user clears currentUser, so the user must log in again
            // after verifying.
            firebaseAuth!!.signOut()
            showErrorSnackBar("Verify your email to login")
            loginBtn!!.visibility = View.VISIBLE
            loader!!.visibility = View.GONE
        }

    }

    /**
     * Shows a short Toast; any exception is caught and printed so a failed Toast does not crash
     * the calling listener.
     */
    private fun showErrorSnackBar(message :String) {
        try {
            Toast.makeText(this,message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same as showErrorSnackBar, a short Toast with its exceptions caught and printed, used for
     * the success and verification messages.
     */
    private fun showSuccessSnackBar(message :String) {
        try {
            Toast.makeText(this,message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
