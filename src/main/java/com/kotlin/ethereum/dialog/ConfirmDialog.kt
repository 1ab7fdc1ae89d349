/*
 * Builds an AlertDialog from texts kept in the fragment arguments and forwards each button press
 * to one listener. Create it with newInstance() and show it with show(). setOnClickListener() must
 * be called for any click to be seen.
 */
package com.kotlin.ethereum.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A title, a message, a positive and an optional negative button. Each button tells the
 * listener which button it was, with this dialog as the object.
 */
class ConfirmDialog : DialogFragment() {

    /**
     * A plain field rather than an argument: after the fragment is recreated it is null, and
     * clicks reach no one.
     */
    private var listener: OnDialogClickListener? = null

    fun setOnClickListener(listener: OnDialogClickListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when the dialog was not made by newInstance() and was not given arguments some
        // other way.
        val args = requireArguments()
        // which is the AlertDialog button constant, such as DialogInterface.BUTTON_POSITIVE, so
        // one listener can tell the buttons apart.
        val onClick = DialogInterface.OnClickListener { di, which ->
            listener?.onDialogClick(di, which, this)
        }
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE), onClick)
        // newInstance stores null when no negative text is given, which leaves the dialog with a
        // single button.
        if (args.getString(NEGATIVE) != null) builder.setNegativeButton(args.getString(NEGATIVE), onClick)
        return builder.create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        fun newInstance(title: String, message: String, positive: String, negative: String? = null): ConfirmDialog {
            val dialog = ConfirmDialog()
            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(MESSAGE, message)
            args.putString(POSITIVE, positive)
            args.putString(NEGATIVE, negative)
            dialog.arguments = args
            return dialog
        }

        fun show(dialog: ConfirmDialog, activity: Activity) {
            // The activity must be a FragmentActivity, or the cast throws.
            dialog.show((activity as FragmentActivity).supportFragmentManager, ConfirmDialog::class.java.name)
        }
    }
}
