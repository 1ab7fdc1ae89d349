// Stand-in for the Tovuti network monitor (com.androidstudy.networkmanager): reports ConnectivityManager's state now and on each change.
package com.androidstudy.networkmanager

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager

class Tovuti private constructor(private val context: Context) {
    private val monitors = ArrayList<(connectionType: Int, isConnected: Boolean, isFast: Boolean) -> Unit>()
    private var receiver: BroadcastReceiver? = null

    fun monitor(listener: (connectionType: Int, isConnected: Boolean, isFast: Boolean) -> Unit): Tovuti {
        monitors.add(listener)
        return start()
    }

    fun start(): Tovuti {
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = report()
            }
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            Handler(Looper.getMainLooper()).post { report() }
        }
        return this
    }

    fun stop(): Tovuti {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
        if ((context as? Activity)?.isFinishing == true) instances.remove(context)
        return this
    }

    private fun report() {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        val connected = info != null && info.isConnected
        val type = info?.type ?: -1
        val fast = connected && (type != ConnectivityManager.TYPE_MOBILE || info!!.subtype !in SLOW_MOBILE)
        for (listener in ArrayList(monitors)) listener(type, connected, fast)
    }

    companion object {
        private val SLOW_MOBILE = setOf(
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN
        )
        private val instances = HashMap<Context, Tovuti>()

        // One monitor per context, so start()/stop() in an activity's lifecycle act on what it asked to monitor.
        @JvmStatic
        fun from(context: Context) = instances.getOrPut(context) { Tovuti(context) }
    }
}
