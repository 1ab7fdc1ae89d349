/*
 * Receives ConfirmDialog button clicks: the dialog, which button, and the fragment.
 */
package com.kotlin.ethereum.dialog

import android.content.DialogInterface

interface OnDialogClickListener {
    fun onDialogClick(di: DialogInterface, which: Int, o: Any)
}
