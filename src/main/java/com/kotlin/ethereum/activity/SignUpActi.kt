/*
 * Collects a first name, last name, email and a password typed twice, checks them in a fixed
 * order, then creates a Firebase email/password account. While the Firebase request is pending,
 * the create button is hidden and a Lottie loader is shown in its place; a failure swaps them back
 * so the user can retry. On success, sendDataToDatabase asks Firebase for a verification email
 * and, two seconds later, opens LoginActi and closes this screen. Two eye icons show their
 * password field as plain text only while pressed, and every error reaches the user as a short
 * Toast.
 */
package com.kotlin.ethereum.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.auth.FirebaseAuth
import com.kotlin.ethereum.R

/**
 * Sign-up screen; all view fields are bound in onCreate before any listener can read them.
 */
class SignUpActi : AppCompatActivity() {

    private lateinit var createAccountBtn: TextView
    private lateinit var textLogin: TextView
    private lateinit var backBtn: ImageView
    private lateinit var emailInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var txtPrivacyPolicy: TextView
    private lateinit var txtTermOfCondition: TextView
    private lateinit var passwordInput: EditText
    private lateinit var passwordConfirmInput: EditText
    /**
     * Lottie animation that takes the create button's place while account creation is in progress.
     */
    private lateinit var loader: LottieAnimationView
    private lateinit var rootView: RelativeLayout
    private lateinit var btnVisiblePass: ImageView
    private lateinit var btnCheck: CheckBox
    private lateinit var btnVisiblePassConfirm: ImageView
    private lateinit var lastNameInput: EditText

    companion object {
        const val TAG = "CREATE_ACCOUNT_ACTIVITY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_accountdsfd)

        createAccountBtn = findViewById(R.id.createAccountBtn)
        textLogin = findViewById(R.id.textLogin)
        backBtn = findViewById(R.id.backBtn)

        emailInput = findViewById(R.id.emailInput)
        nameInput = findViewById(R.id.firstNameInput)
        passwordInput = findViewById(R.id.passwordInput)
        passwordConfirmInput = findViewById(R.id.passwordConfirmInput)
        loader = findViewById(R.id.loader)
        rootView = findViewById(R.id.rootView)
        btnVisiblePass = findViewById(R.id.btnVisiblePass)
        btnVisiblePassConfirm = findViewById(R.id.btnVisiblePassConfirm)
        txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy)
        txtTermOfCondition = findViewById(R.id.txtTermOfCondition)
        btnCheck = findViewById(R.id.btnCheck)
        lastNameInput = findViewById(R.id.lastNameInput)

        // The only path into validation and account creation.
        createAccountBtn.setOnClickListener {
            authenticateUser()
        }

        textLogin.setOnClickListener {
            finish()
        }

        backBtn.setOnClickListener {
            finish()
        }

        txtPrivacyPolicy.setOnClickListener {


        }

        txtTermOfCondition.setOnClickListener {


        }

        // Show the password in plain text while the icon is held down
        btnVisiblePass.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Setting the plain text class without the password variation makes the typed
                    // characters visible while the finger is down.
                    passwordInput.inputType = InputType.TYPE_CLASS_TEXT
                }
                MotionEvent.ACTION_UP -> {
                    // Adding the password variation back masks the text again when the finger
                    // lifts.
                    passwordInput.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
            // Returning true consumes the gesture, so this listener keeps receiving the ACTION_UP
            // that re-masks the field.
            true
        }

        // Same press-to-reveal behaviour, applied to the confirm field.
        btnVisiblePassConfirm.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    passwordConfirmInput.inputType = InputType.TYPE_CLASS_TEXT
                }
                MotionEvent.ACTION_UP -> {
                    passwordConfirmInput.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
            true
        }
    }

    /**
     * Reads all five fields without trimming and tests them top to bottom; only the first failing
     * check shows its message. For example, with a name filled in, an empty last name and an empty
     * email, only the last-name message appears.
     */
    private fun authenticateUser() {
        var name = nameInput.text.toString()
        var lastName = lastNameInput.text.toString()
        var email = emailInput.text.toString()
        var password = passwordInput.text.toString()
        var confirmPassword = passwordConfirmInput.text.toString()
        // This combined message appears only when email and both password fields are all empty.
        // The name fields are not checked here, so it wins even over the first-name message.
        if ((email == "") && (password == "") && (confirmPassword == "")) {
            showErrorSnackBar("Please Enter details to create account")
        } else if (name == "") {
            showErrorSnackBar("Please Enter First Name")
        } else if (lastName == "") {
            showErrorSnackBar("Please Enter Last Name")
        } else if (email == "") {
            showErrorSnackBar("Please Enter email to create account")
        } else if (password == "") {
            showErrorSnackBar("Please Create your password")
        } else if (confirmPassword == "") {
            showErrorSnackBar("Please Create your confirm password")
        } else if (confirmPassword != password) {
            showErrorSnackBar("Please Both Password are not equal.")
        } else {
            // Hiding the button stops a second tap while the request runs; only the failure branch
            // shows it again.
            createAccountBtn.visibility = View.GONE
            loader.visibility = View.VISIBLE
            val auth = FirebaseAuth.getInstance()
            // Firebase delivers this completion callback on the main thread, so the views can be
            // changed directly inside it.
            auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener {
                if (it.isSuccessful) {
                    Log.d(TAG, "Firebase auth successful")
                    val referCode: String = auth.uid!!.substring(0, 6)

                    // On success the loader stays visible and the button stays hidden, because
                    // this screen is left shortly afterwards.
                    sendDataToDatabase()
                } else {
                    Log.d(TAG, "Firebase auth failed ${it.exception}")
                    Log.d(TAG, "Firebase auth failed ${it.exception}")
                    // Shows Firebase's own error text, then restores the button and hides the
                    // loader for another attempt.
                    showErrorSnackBar(it.exception!!.message)
                    createAccountBtn.visibility = View.VISIBLE
                    loader.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sends a verification email to the account just created and schedules the move to the login
     * screen. The two steps are independent, so navigation happens after 2000 ms whether the email
     * request has finished, failed or is still pending.
     */
    private fun sendDataToDatabase() {
        // A successful createUserWithEmailAndPassword signs the new user in, so currentUser here
        // is the account just created.
        val user = FirebaseAuth.getInstance().currentUser!!

        // Email verification
        user.sendEmailVerification()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Verification Email send")
                } else {
                    Log.d(TAG, task.exception.toString())
                    // A failed verification request only shows a Toast; it does not cancel the
                    // scheduled navigation.
                    showErrorSnackBar(task.exception?.message)
                }
            }

        // Return to the login screen after a short delay
        Handler(Looper.getMainLooper()).postDelayed({

            // Passes Verify as false to LoginActi, then finishes this activity so it leaves the
            // back stack.
            val intent = Intent(this, LoginActi::class.java)
            intent.putExtra("Verify", false)
            startActivity(intent)
            finish()
        }, 2000)
    }

    /**
     * Shows the message as a short Toast; any exception thrown while building or showing it is
     * printed and swallowed.
     */
    private fun showErrorSnackBar(message: String?) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the message exactly as showErrorSnackBar does.
     */
    private fun showSuccessSnackBar(message: String?) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
