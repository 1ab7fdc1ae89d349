/*
 * Shows a purchase confirmation as a DialogFragment whose card zooms in while confetti streams
 * from just above the top edge. onCreateView caches four views, onViewCreated wires both buttons
 * to onClick and starts the effects, and onActivityCreated styles the window. OK restarts the
 * dashboard as a fresh task and the close icon only dismisses. onDestroyView drops the cached
 * views, and onDestroy and onDetach clear the shared TAG.
 */
package com.kotlin.ethereum.dialog

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.kotlin.ethereum.R
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.session.AppUtils
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.emitters.StreamEmitter
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class PurchaseSuccessFullDialog : DialogFragment(), View.OnClickListener {

    private var btnOk: CardView? = null
    var layContainer: CardView? = null
    private var btnClose: ImageView? = null
    var konfettiView: KonfettiView? = null

    companion object {
        /**
         * Lives in the companion, so every instance shares it; clearAllMemory sets it to null for
         * all of them.
         */
        var TAG: String? = "PurchaseSuccessFullDialogFragment"

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A lookup returns null when its id is absent, and onViewCreated uses btnOk and btnClose
        // with !!, so the layout must hold both ids.
        val view = inflater.inflate(R.layout.purchase_successfull_dialog_df, container, false)
        btnOk = view.findViewById(R.id.btnOk)
        layContainer = view.findViewById(R.id.layContainer)
        btnClose = view.findViewById(R.id.btnClose)
        konfettiView = view.findViewById(R.id.viewKonfetti)

        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnOk!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        // The listener is never removed, so the zoom-in replays on every later global layout pass,
        // not only the first.
        layContainer?.viewTreeObserver?.addOnGlobalLayoutListener {
            YoYo.with(Techniques.ZoomIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).duration(500).delay(0).repeat(0)
                .playOn(layContainer)
        }

        if (konfettiView != null) {

            // The 100 ms delay lets a layout pass give konfettiView its width; at 0 width the
            // emitter line would shrink to x from -50 to 50.
            Handler().postDelayed({
                // A dialog closed within the delay has no view left to fill.
                if (konfettiView == null) return@postDelayed
                konfettiView!!.reset()
                val party = konfettiView!!.build()
                    .addColors(resources.getColor(R.color.color_1), resources.getColor(R.color.color_2), resources.getColor(R.color.color_3), resources.getColor(R.color.color_4))
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 5f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(1500L)
                    .addShapes(Shape.Square, Shape.Circle)
                    .addSizes(Size(10, 5f))

                party.setPosition(-50f, konfettiView!!.width + 50f, -50f, -50f)
                    .streamFor(150, StreamEmitter.INDEFINITE)
            }, 100)

        }
    }

    /**
     * commitAllowingStateLoss lets this run even after the host saved its state; any exception is
     * swallowed and the dialog then simply does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        Log.i(TAG, "show: ")
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Throwable) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try {
            // Only when the dialog and its window exist and AppUtils.isValidContext accepts the
            // activity; the window gets the PurchaseDialogAnimation style and a black_70_per
            // background.
            if (dialog != null && dialog!!.window != null && AppUtils.isValidContext(activity)) {
                val params = dialog!!.window!!.attributes
                params.windowAnimations = R.style.PurchaseDialogAnimation
                dialog!!.window!!.setBackgroundDrawable(
                    ColorDrawable(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.black_70_per
                        )
                    )
                ) //=>Backgroundcolor

                dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {

        when (view.id) {
            R.id.btnOk -> {
                try {
                    // A tap that arrives after dismissal does nothing.
                    if (dialog != null && dialog!!.isShowing) {
                        // CLEAR_TASK together with NEW_TASK empties the current task so the
                        // dashboard is its only activity; the showDialog extra of 1 is for
                        // MainDashboardActi to read.
                        val intent = Intent(activity, MainDashboardActi::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("showDialog", 1)
                        startActivity(intent)
                        dialog!!.dismiss()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            R.id.btnClose -> {
                try {
                    if (dialog != null && dialog!!.isShowing) {
                        dialog!!.dismiss()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.e(TAG, "onDestroyView: ")
        releaseViewMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy: ")
        clearAllMemory()
    }

    override fun onDetach() {
        super.onDetach()
        Log.e(TAG, "onDetach: ")
        clearAllMemory()
    }

    /**
     * Unhooking the listeners drops each button's reference back to this fragment; nulling
     * konfettiView makes a pending confetti callback return early.
     */
    private fun releaseViewMemory() {
        /**
         * releases reference
         * to the main views
         */
        btnClose?.let {
            it.setOnClickListener(null)
            btnClose = null
        }

        btnOk?.let {
            it.setOnClickListener(null)
            btnOk = null
        }

        konfettiView?.let {
            konfettiView = null
        }
        layContainer?.let {
            layContainer = null
        }
    }

    private fun clearAllMemory()
    {
        TAG?.let {
            TAG = null
        }
    }

    private fun showRateusDialog() {
    }
}
