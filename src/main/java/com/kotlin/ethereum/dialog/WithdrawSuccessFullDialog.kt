/*
 * Shows a withdrawal confirmation as a DialogFragment: the card zooms in, confetti streams from
 * above the top edge, and either button leaves for the dashboard. onCreateView caches the views
 * that onViewCreated and onClick use, onActivityCreated styles the window, and onDestroyView
 * releases the views, which also stops a confetti callback still waiting in the Handler. Unlike
 * the purchase dialog, the close icon does not just dismiss.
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

class WithdrawSuccessFullDialog : DialogFragment(),  View.OnClickListener {

    private var btnOk: CardView? = null
    var layContainer: CardView? = null
    private var btnClose: ImageView? = null
    var konfettiView: KonfettiView? = null

    companion object {
        /**
         * Same text as the purchase dialog's TAG, so log lines from both dialogs carry one tag;
         * clearAllMemory nulls it for every instance.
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
        val view = inflater.inflate(R.layout.withdraw_successfull_dialogsdfs, container, false)
        // btnOk and btnClose are later dereferenced with !!, so the inflated layout must contain
        // both ids.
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

        // Stays registered, so the animation restarts on each global layout of the tree.
        layContainer?.viewTreeObserver?.addOnGlobalLayoutListener {
            YoYo.with(Techniques.ZoomIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).duration(500).delay(0).repeat(0)
                .playOn(layContainer)
        }

        if (konfettiView != null) {

            // Waiting 100 ms lets layout measure konfettiView before its width sets the emitter
            // span; with width 0 the span would be only -50 to 50.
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

                // With a 720 px wide view the emitter spans x from -50 to 770 at y -50, releasing
                // 150 particles per second until the view is reset or gone.
                party.setPosition(-50f, konfettiView!!.width + 50f, -50f, -50f)
                    .streamFor(150, StreamEmitter.INDEFINITE)
            }, 100)

        }
    }

    /**
     * Adding through a transaction with commitAllowingStateLoss avoids the state-saved check; a
     * thrown error is ignored and nothing is shown.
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
            // Skipped when there is no dialog or window or AppUtils.isValidContext rejects the
            // activity; any error inside is printed and the default window look stays.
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

                // Clearing FLAG_FULLSCREEN lets the status bar show behind the dialog.
                dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {

        when (view.id) {
            // Both ids share one branch, so closing still opens the dashboard.
            R.id.btnClose,R.id.btnOk -> {
                try {
                    if (dialog != null && dialog!!.isShowing) {
                        // The three flags clear the existing task and start MainDashboardActi as
                        // its only activity, with showDialog set to 1.
                        val intent = Intent(activity, MainDashboardActi::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("showDialog", 1)
                        startActivity(intent)
                        // Dismissed after startActivity; if that call throws, the dialog stays
                        // open and the error is printed.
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
     * Runs on each view teardown; listeners are cleared before the fields are nulled so the
     * buttons keep no link to this fragment.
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

    /**
     * Called from both onDestroy and onDetach; the null check makes the second call a no-op.
     */
    private fun clearAllMemory()
    {
        TAG?.let {
            TAG = null
        }
    }

    private fun showRateusDialog() {
    }
}
