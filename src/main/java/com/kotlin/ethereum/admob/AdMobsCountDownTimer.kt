package com.kotlin.ethereum.admob

import android.os.Handler
import android.os.Looper

/**
 * A countdown on the main looper that can be paused and resumed: onTick every countDownInterval
 * ms, onFinish once millisInFuture ms have run. create() starts it when runAtStart is true, and
 * otherwise leaves it paused until resume(). A cancelled timer does not resume.
 */
abstract class AdMobsCountDownTimer(
    private val millisInFuture: Long,
    private val countDownInterval: Long,
    private val runAtStart: Boolean
) {
    private val handler = Handler(Looper.getMainLooper())
    private var millisLeft = millisInFuture
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (millisLeft <= 0) {
                running = false
                onFinish()
                return
            }
            onTick(millisLeft)
            val step = Math.min(countDownInterval, millisLeft)
            millisLeft -= step
            handler.postDelayed(this, step)
        }
    }

    abstract fun onTick(millisUntilFinished: Long)

    abstract fun onFinish()

    fun create() {
        millisLeft = millisInFuture
        if (runAtStart) resume()
    }

    fun pause() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (running || millisLeft <= 0) return
        running = true
        handler.post(tick)
    }

    fun cancel() {
        pause()
        millisLeft = 0
    }
}
