/*
 * A dialog whose whole view is one centred TextView saying there is no internet connection; it has
 * no buttons of its own.
 */
package com.kotlin.ethereum.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Shown by the dashboard while connectivity is down; the dashboard dismisses it when it returns.
 */
class NoInternetDialog : DialogFragment() {

    private var mContext: Context? = null

    fun setContext(context: Context) {
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Uses the context set by setContext() when there is one, and otherwise the fragment's
        // own.
        val text = TextView(mContext ?: requireContext())
        text.gravity = Gravity.CENTER
        text.textSize = 18f
        text.text = "No internet connection.\nPlease check your network settings."
        return text
    }
}
