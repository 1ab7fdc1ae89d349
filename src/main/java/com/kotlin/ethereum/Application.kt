package com.kotlin.ethereum

import android.content.Context
import com.kotlin.ethereum.In_App_Purchase.PurchaseBillingClient_INP
import com.kotlin.ethereum.session.SessionManagerApp

/**
 * The application class the manifest names. It starts the session store and the billing helper
 * once per process.
 */
class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        SessionManagerApp.getInstance()!!.initSessionManager(this)
        PurchaseBillingClient_INP.getInstance()!!.initBillingManager(this)
    }

    companion object {
        fun getInstance(context: Context): Application {
            return context.applicationContext as Application
        }
    }
}
