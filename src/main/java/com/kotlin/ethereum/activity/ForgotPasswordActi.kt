/*
 * Lets a user ask Firebase Auth to email a password reset link. The send button reads the email
 * field, rejects an empty entry with a toast, and otherwise calls sendPasswordResetLink. That
 * method swaps the button for the loader while the request runs, and its completion listener swaps
 * them back on both outcomes and shows a result toast. The back button opens LoginActi and closes
 * this screen.
 */
package com.kotlin.ethereum.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.kotlin.ethereum.R

class ForgotPasswordActi : AppCompatActivity() {
    private lateinit var emailInput: EditText
    private lateinit var backBtn: ImageView
    private lateinit var loader: LottieAnimationView
    private lateinit var rootLay: RelativeLayout
    private lateinit var sendPasswordResetLinkBtn: TextView

    companion object {
        const val TAG = "PASSWORD_RESET_ACTIVITY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_passwordcvb)
        emailInput = findViewById(R.id.emailInput)
        backBtn = findViewById(R.id.backBtn)
        loader = findViewById(R.id.loader)
        rootLay = findViewById(R.id.rootLay)
        sendPasswordResetLinkBtn = findViewById(R.id.sendPasswordResetLinkBtn);
        sendPasswordResetLinkBtn.setOnClickListener {
            val userEmail = emailInput.text.toString()
            // Only an exactly empty string is caught here; input made only of spaces still goes to
            // Firebase.
            if (userEmail == "") {
                showErrorSnackBar("Enter email to reset password")
            } else {
                sendPasswordResetLink(userEmail)
            }
        }

        backBtn.setOnClickListener {
            // Calling finish after starting the login screen keeps this screen off the back stack.
            startActivity(Intent(this, LoginActi::class.java))
            finish()
        }
    }

    private fun sendPasswordResetLink(email: String) {
        // Hiding the button stops a second tap from sending another request while this one is
        // pending.
        sendPasswordResetLinkBtn.visibility = View.GONE
        loader.visibility = View.VISIBLE
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
            .addOnCompleteListener { task: Task<Void> ->
                if (task.isSuccessful) {
                    showSuccessSnackBar("Check Email In Spam List. \nPassword Reset Link sent. ")
                    // The field is cleared only on success, so after a failure the user can
                    // correct the address and retry.
                    emailInput.setText("")
                    sendPasswordResetLinkBtn.visibility = View.VISIBLE
                    loader.visibility = View.GONE
                } else {
                    // Every failed task shows this same message, whatever the actual cause of the
                    // failure.
                    showErrorSnackBar("Email Not registered")
                    sendPasswordResetLinkBtn.visibility = View.VISIBLE
                    loader.visibility = View.GONE
                }
            }
    }

    /**
     * Shows a short Toast, not a snackbar; any exception from creating or showing it is printed
     * and swallowed.
     */
    private fun showErrorSnackBar(message: String) {
        try {
            Toast.makeText(
                this@ForgotPasswordActi,
                message,
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same as showErrorSnackBar; the two differ only in name.
     */
    private fun showSuccessSnackBar(message: String) {
        try {
            Toast.makeText(
                this@ForgotPasswordActi,
                message,
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
