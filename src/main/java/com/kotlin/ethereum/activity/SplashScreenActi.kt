/*
 * Splash screen that starts the AdMob, Application and remote-config singletons, waits five
 * seconds, then opens MainDashboardActi if a Firebase user is signed in, or LoginActi if not.
 * Navigation needs two flags at once: isTimeOut, set when the timer finishes, and isForeground,
 * set in onResume and cleared in onPause. startBusinessLogic runs from both the timer's onFinish
 * and onResume, so whichever happens last triggers the move. If the timer ends while the screen is
 * paused, navigation waits for the next onResume.
 */
package com.kotlin.ethereum.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.content.Intent
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.kotlin.ethereum.Application
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.remote_config.RemoteConManager

class SplashScreenActi : AppCompatActivity() {

    /**
     * Becomes true only in the timer's onFinish.
     */
    var isTimeOut = false
    /**
     * Starts true so that a timer finishing before the first pause can navigate.
     */
    var isForeground = true
    private var countDownTimer: CountDownTimer? = null
    private var timer: CountDownTimer? = null

    companion object{
        var TAG: String? = SplashScreenActi::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen_activity_sdf)

        /// Remote Config And Admob Config Init
        AdMobsConManager.getInstance().initObAdMobConfigManager(applicationContext);
        Application.getInstance(this);
        RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)

        // Runs for 5000 ms with a tick every 1000 ms; the ticks only keep isTimeOut false.
        countDownTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                isTimeOut = false
            }

            override fun onFinish() {
                isTimeOut = true
                startBusinessLogic()
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
        startBusinessLogic()
    }

    override fun onPause() {
        super.onPause()
        isForeground = false
    }

    private fun startBusinessLogic() {
        // In the first onResume, isTimeOut is still false, so nothing happens; the later onFinish
        // call then passes this check while the screen is in the foreground.
        if (isTimeOut && isForeground) {
            // Posting runs the navigation as a separate main-thread message, after the current
            // lifecycle or timer callback returns.
            Handler(Looper.getMainLooper()).post {
                if (FirebaseAuth.getInstance().currentUser != null) {
                    startActivity(Intent(this, MainDashboardActi::class.java))
                } else {
                    startActivity(Intent(this, LoginActi::class.java))
                }
                // Finishing removes the splash screen, so Back from the next screen does not
                // return here.
                finish()
            }
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy()")
        releaseViewMemory()
        clearAllMemory()
    }

    /**
     * Cancelling the timer in onDestroy keeps onFinish from firing for a destroyed activity.
     */
    private fun releaseViewMemory() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    private fun clearAllMemory() {
        if (TAG != null) {
            TAG = null
        }
        // With both flags false, any later startBusinessLogic call does nothing.
        isTimeOut = false
        isForeground = false
    }

}
