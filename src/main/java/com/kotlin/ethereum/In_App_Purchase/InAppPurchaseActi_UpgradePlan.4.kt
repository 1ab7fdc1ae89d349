package com.kotlin.ethereum.In_App_Purchase

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.billingclient.api.Purchase
import com.kotlin.ethereum.R
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp

/**
 * Upgrade screen offering one one-time purchase and five subscription tiers. It also receives
 * billing callbacks as PurchaseBillingClient_INP.BillingUpdatesListener.
 */
class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener, PurchaseBillingClient_INP.BillingUpdatesListener {
    /**
     * Starts at 0, which matches no tile, so the first tap on any tier counts as a change of
     * selection.
     */
    private var SUBSCRIPTION_TYPE:Int = 0
    /*
     SUBSCRIPTION_TYPE = 1 // Basic
     SUBSCRIPTION_TYPE = 2 // Standard
     SUBSCRIPTION_TYPE = 3 // Silver
     SUBSCRIPTION_TYPE = 4 // Gold
     SUBSCRIPTION_TYPE = 5 // Diamond
     SUBSCRIPTION_TYPE = 6 // One time (IN-App)
    */


    private var delayInMillis = 0
    private var runnableLaunchPurchaseFlow: Runnable? = null
    private var handlerLaunchPurchaseFlow: Handler? = null
    private var CURRANT_PURCHASE_TYPE:String = ""
    /**
     * Click gate for every purchase tile and button. onClick only clears it and never sets it back
     * to true. While it stays false, taps skip the launch and only post the runnable.
     */
    private var isPurchaseFlowLaunch = true;




    companion object{
        var TAG:String = InAppPurchaseActi_UpgradePlan::class.java.simpleName
    }

    private var containerOneTimePurchase: LinearLayout? = null
    private var containerSubPurchase: LinearLayout? = null
    private var laySuccessOneTimePurchased: LinearLayout? = null

    private var laybtnInAppPurchase: RelativeLayout? = null
    private var laybtnSubsPurchase: RelativeLayout? = null
    private var laybtnConsume: RelativeLayout? = null

    private var txtOneTimeOfferLable: TextView? = null
    private var txtOneTimePurchaseHeaderText: TextView? = null
    private var layOneTime: LinearLayout? = null
    private var layBasic: LinearLayout? = null
    private var layStandard: LinearLayout? = null
    private var laySilver: LinearLayout? = null
    private var layGold: LinearLayout? = null
    private var layDiamond: LinearLayout? = null


    /**
     * Read only by the consume click. When null, that click shows a snackbar instead of consuming.
     */
    private var purchaseToConsume: Purchase? = null

    private var relativeWhiteSimmerBg: RelativeLayout? = null
    private var viewAllPurchase: RelativeLayout? = null
    private var PURCHASE_TYPE_INAPP:String = ""
    private var PURCHASE_TYPE_SUB:String = ""

    /**
     * Highlights only the tile whose id equals the already purchased sku. Other tiles are not
     * reset here, so an earlier highlight stays.
     */
    private fun setRadioBtnForSubs() {
        val context:Context = this
        val alreadyPurchasedSub:String? = getAlreadyPurchasedSku()
        if (AppUtils.isValidContext(context)) {
            // A null or empty sku leaves every tile unchanged. A sku matching none of the five ids
            // does the same.
            if ((null != alreadyPurchasedSub) && !alreadyPurchasedSub.isEmpty()) {
                if (alreadyPurchasedSub == getSubsUnit_ID(1)) {
                    if (null != layBasic) {
                        layBasic!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(2)) {
                    if (null != layStandard) {
                        layStandard!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(3)) {
                    if (null != laySilver) {
                        laySilver!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(4)) {
                    if (null != layGold) {
                        layGold!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(5)) {
                    if (null != layDiamond) {
                        layDiamond!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                }
            }
        }
    }

    /**
     * Shows the purchase container and the white shimmer background together.
     */
    private fun showPurchaseFlow() {
        Log.i(TAG, "showPurchaseFlow: ")
        if (null != viewAllPurchase) {
            viewAllPurchase!!.setVisibility(View.VISIBLE)
        }
        if (null != relativeWhiteSimmerBg) {
            relativeWhiteSimmerBg!!.setVisibility(View.VISIBLE)
        }
    }


    private fun disableSubs() {
        Log.i(TAG, "disableSubs: ")
        if (null != containerSubPurchase) {
            containerSubPurchase!!.setVisibility(View.GONE)
        }
    }

    private fun disableBtnSubs() {
        Log.i(TAG, "disableBtnSubs: ")
        if (null != laybtnSubsPurchase) {
            laybtnSubsPurchase!!.setVisibility(View.GONE)
        }
    }

    private fun enableInApp() {
        Log.i(TAG, "enableInApp: ")
        if (null != containerOneTimePurchase) {
            containerOneTimePurchase!!.setVisibility(View.VISIBLE)
        }
    }

    private fun enableBtnInApp() {
        Log.i(TAG, "enableBtnInApp: ")
        if (null != laybtnInAppPurchase) {
            laybtnInAppPurchase!!.setVisibility(View.VISIBLE)
        }
        if (null != laybtnConsume) {
            laybtnConsume!!.setVisibility(View.GONE)
        }
    }

    private fun disableSuccessInAppPurchase() {
        Log.i(TAG, "disableSuccessInAppPurchase: ")
        if (null != laySuccessOneTimePurchased) {
            laySuccessOneTimePurchased!!.setVisibility(View.GONE)
        }
    }

    /**
     * disableBtnInApp hides both the buy and the consume buttons before the tile is restyled.
     */
    private fun unSelectInAppUI() {
        Log.i(TAG,"unSelectInAppUI: ")
        disableBtnInApp()
        if (null != layOneTime) {
            if (AppUtils.isValidContext(this)) layOneTime!!.background = ContextCompat.getDrawable(this, R.drawable.purchase_bkgded)
        }
        if (null != txtOneTimePurchaseHeaderText) {
            txtOneTimePurchaseHeaderText!!.setTextColor(resources.getColor(R.color.black))
        }
    }

    /**
     * Runs after unSelectInAppUI on the one-time tile, so it ends with the buy button shown and
     * the consume button hidden.
     */
    private fun selectInAppUI() {
        Log.i(TAG,"selectInAppUI: One time purchase UI updated")
        enableBtnInApp()
        if (AppUtils.isValidContext(this)) {
            // If any of the three views is null, none of them is restyled. The button state set
            // just above still applies.
            if (null != txtOneTimeOfferLable && null != txtOneTimePurchaseHeaderText && null != layOneTime) {
                txtOneTimeOfferLable!!.visibility = View.VISIBLE
                txtOneTimeOfferLable!!.setBackgroundResource(R.drawable.bg_offer_lable_round)
                layOneTime!!.background = ContextCompat.getDrawable(
                    this,
                    R.drawable.border_radius_yell
                )
                txtOneTimePurchaseHeaderText!!.setTextColor(resources.getColor(R.color.black))
            }
        }
    }

    private fun disableBtnInApp() {
        Log.i(TAG,"disableBtnInApp: ")
        if (null != laybtnInAppPurchase) {
            laybtnInAppPurchase!!.setVisibility(View.GONE)
        }
        if (null != laybtnConsume) {
            laybtnConsume!!.setVisibility(View.GONE)
        }
    }

    override fun onResume() {
        super.onResume()

        // Refresh purchases only when no billing process is currently running
        if (!PurchaseBillingClient_INP.getInstance()!!.isProcessRunning) {
            Log.i(TAG, " >>> onResume <<< :  isProcessRunning -> FALSE")
            PurchaseBillingClient_INP.getInstance()!!.queryPurchases()
        } else {
            Log.i(TAG, " >>> onResume <<< : isProcessRunning -> TRUE")
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> {
                Log.i(TAG,"onClick: btnClose")
                // finish() runs only when AppUtils.isValidContext accepts this activity.
                if (AppUtils.isValidContext(this)) finish()
                return
            }
            R.id.btnSubsPurchase, R.id.btnBuyNow -> {
                Log.i(TAG,"onClick: btnSubsPurchase")

                // The flag is cleared before launching, so a second tap while the flow starts does
                // not launch again.
                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    launchSubsPurchaseFlow()
                }
                // Runs whether or not this tap launched. Rapid taps therefore queue one runnable
                // each, every one 800 ms after its tap.
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, 800)
                }
                return
            }
            R.id.btnInAppPurchase -> {
                Log.i(TAG,"onClick: btnInAppPurchase")

                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                    launchInAppPurchaseFlow()
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, 800)
                }
                return
            }
            R.id.layOneTime -> {
                Log.i(TAG,"onClick: layOneTime")

                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;

                    // If isCurrentPurchaseTypeInApp() is already true, the tap only clears the
                    // flag and posts the runnable. It does not restyle or relaunch.
                    if (!isCurrentPurchaseTypeInApp()) {
                        CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                        // 6 marks the one-time purchase in SUBSCRIPTION_TYPE.
                        SUBSCRIPTION_TYPE = 6
                        unSelectSubscriptionUI()
                        // Order matters. Unselect first resets the tile and hides both buttons,
                        // then selectInAppUI re-shows the buy button with the highlighted style.
                        unSelectInAppUI()
                        selectInAppUI()
                        launchInAppPurchaseFlow()
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, 800)
                }
                return
            }
            R.id.laySilver -> {
                Log.i(TAG,"onClick: laySilver")
                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    // Tapping the tier that is already selected skips the UI update and the
                    // launch. The runnable is still posted.
                    if (SUBSCRIPTION_TYPE != 3) {
                        SUBSCRIPTION_TYPE = 3
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            // The runnable is delayed 1000 ms when a purchase flow was launched
                            // and posted at once otherwise.
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    // On a repeat tap of the selected tier, or while the flag is false,
                    // delayInMillis keeps whatever the last tier tap set (0 or 1000).
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            R.id.layStandard -> {
                Log.i(TAG,"onClick: layStandard")

                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    if (SUBSCRIPTION_TYPE != 2) {
                        SUBSCRIPTION_TYPE = 2
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            R.id.layBasic -> {
                Log.i(TAG,"onClick: layOneMonths : $isPurchaseFlowLaunch")

                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    // Same pattern as the other tiers. Only the tier number (1 here) differs.
                    if (SUBSCRIPTION_TYPE != 1) { // 1 mean basic
                        SUBSCRIPTION_TYPE = 1
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            R.id.layGold -> {
                Log.i(TAG,"onClick: layGold")
                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    if (SUBSCRIPTION_TYPE != 4) {
                        SUBSCRIPTION_TYPE = 4 // 4 mean gold
                        unSelectInAppUI()
                        updateSubscriptionUI()

                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            R.id.layDiamond -> {
                Log.i(TAG,"onClick: layDiamond")
                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    if (SUBSCRIPTION_TYPE != 5) {
                        SUBSCRIPTION_TYPE = 5 // 5 mean diamond
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }

                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }

                return
            }
            R.id.laybtnConsume -> {
                Log.i(TAG,"onClick: laybtnConsume")
                // Consuming needs both CONST_FORCE_PURCHASE_CONSUME and an in-app purchase type.
                // Otherwise the tap does nothing. This branch ignores the isPurchaseFlowLaunch
                // gate.
                if (ConstantApp.CONST_FORCE_PURCHASE_CONSUME) {
                    Log.i(TAG, "onClick > laybtnConsume > ETH_Constants.CONST_FORCE_PURCHASE_CONSUME=TRUE")
                    if (!isCurrentPurchaseTypeInApp()) {
                        return
                    }
                    if (null != purchaseToConsume) {
                        // The token of the held purchase is what consumeAsync acts on.
                        val purchaseToken = purchaseToConsume!!.purchaseToken
                        PurchaseBillingClient_INP.getInstance()!!.consumeAsync(true, purchaseToken)
                    } else {
                        showSnackBar(getString(R.string.purchase_consume))
                    }
                }
                return
            }
            R.id.txtViewRestorePurchase -> {
                Log.i(TAG,"onClick: txtViewRestorePurchase")
                launchBtnRestorePurchaseFlow()
            }
            else -> {}
        }
    }


    }
