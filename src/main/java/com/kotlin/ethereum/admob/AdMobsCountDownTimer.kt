package com.kotlin.ethereum.admob

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A countdown on the main looper that can be paused and resumed: onTick every countDownInterval
 * ms, onFinish once millisInFuture ms have run. create() starts it when runAtStart is true, and
 * otherwise leaves it paused until resume(). A timer not yet created, or cancelled, does not resume.
 */
abstract class AdMobsCountDownTimer(
    private val millisInFuture: Long,
    private val countDownInterval: Long,
    private val runAtStart: Boolean
) {
    private val handler = Handler(Looper.getMainLooper())
    // While paused: the time still to run. While running: stopAt is when the countdown ends.
    private var millisLeft = 0L
    private var stopAt = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val left = stopAt - SystemClock.uptimeMillis()
            if (left <= 0) {
                running = false
                millisLeft = 0
                onFinish()
                return
            }
            onTick(left)
            handler.postDelayed(this, Math.min(countDownInterval, left))
        }
    }

    abstract fun onTick(millisUntilFinished: Long)

    abstract fun onFinish()

    fun create() {
        millisLeft = millisInFuture
        if (runAtStart) resume()
    }

    fun pause() {
        if (running) millisLeft = Math.max(0, stopAt - SystemClock.uptimeMillis())
        running = false
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (running || millisLeft <= 0) return
        running = true
        stopAt = SystemClock.uptimeMillis() + millisLeft
        handler.post(tick)
    }

    fun cancel() {
        pause()
        millisLeft = 0
    }
}
