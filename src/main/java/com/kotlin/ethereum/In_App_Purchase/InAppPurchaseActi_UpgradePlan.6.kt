package com.kotlin.ethereum.In_App_Purchase

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

/**
 * Activity that receives billing callbacks. For each subscription plan it keeps the last seen
 * SkuDetails in SessionManagerApp as JSON, and it compares that stored price with the new one only
 * for the plan the user bought.
 */
class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener, PurchaseBillingClient_INP.BillingUpdatesListener {
    public companion object {
      public var TAG = InAppPurchaseActi_UpgradePlan::class.java.simpleName
    }

    private var PURCHASE_ID_AD_FREE = ""

    /*
     * Stores the price details of every plan returned by billing. If the price of the plan the
     * user bought has risen, the price-changed dialog is shown; otherwise purchases are queried.
     */
    override fun onSkuDetailsResponse(skuDetailsList: List<SkuDetails>) {
        Log.i(
            TAG,
            " >>> onSkuDetailsResponse <<< :  -> skuDetailsList : " + skuDetailsList.size
        )


        // Set only when the bought plan now costs more than its stored details. If it stays null,
        // purchases are queried instead of showing the price-changed dialog.
        var adsSkuDetail: SkuDetails? = null
        // Stays empty unless a stored, non-auto-renewing purchase has a non-empty SKU. While it is
        // empty, every plan's details are overwritten with no price comparison.
        var getPurchasedItemId = ""
        var purchase: Purchase? = null
        // Any failure, including a null from getGsonInstance() or instance, is caught here and
        // leaves purchase null. The method then carries on with no purchased SKU.
        try {
            purchase =
                getGsonInstance()!!.fromJson(SessionManagerApp.instance!!.getKeyPurchasedDetail(), Purchase::class.java)
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
        } catch (th: Throwable) {
            th.printStackTrace()
        }


        // Takes the first non-empty SKU of a stored purchase that is not auto-renewing.
        loop@ for (once in 0..0) {
            if (purchase != null) {
                Log.i(TAG, " >>> onSkuDetailsResponse <<< : purchase != null -> ")
                // An auto-renewing purchase is skipped here, so its plan is never checked for a
                // price rise.
                if (purchase.skus == null || purchase.skus.size <= 0 || purchase.isAutoRenewing) {
                    continue@loop
                }
                val sku = purchase.skus.iterator()
                while (true) {
                    if (!sku.hasNext()) {
                        break@loop
                    }
                    val str2 = sku.next()
                    if (str2 != null && str2.isNotEmpty()) {
                        Log.i(
                            TAG,
                            " >>> onSkuDetailsResponse <<< : SKU id matched -> "
                        )
                        getPurchasedItemId = str2
                        // Leaves the block at the first match. Any later SKUs of the same purchase
                        // are ignored.
                        continue@loop
                    }
                }
            } else {
                Log.i(
                    TAG,
                    " >>> onSkuDetailsResponse <<< : Purchase getting NULL -> "
                )
                continue@loop
            }
        }


        if (skuDetailsList.isNotEmpty()) {
            for (skuDetails in skuDetailsList) {
                if (skuDetails != null) {
                    val sku = skuDetails.sku
                    val price = skuDetails.price
                    val priceCurrencyCode = skuDetails.priceCurrencyCode
                    val priceAmountMicros = skuDetails.priceAmountMicros
                    val originalPrice_ = skuDetails.originalPrice

                    // This loop also runs once. break@loop3 skips saving the new details but does
                    // not stop the outer loop, so the rest of the list is still handled.
                    loop3@ for (once in 0..0) {
                        // A match here only stores the details. That SKU is never compared for a
                        // price rise.
                        if (PURCHASE_ID_AD_FREE == sku) {
                            Log.e(TAG, "Currant Price : " + price)
                            Log.e(TAG, "Currant Currency : " + priceCurrencyCode)
                            SessionManagerApp.instance!!
                                .setRemoveAdsPurchaseDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                        } else {

                            loop2@ for (block in 0..0) {
                                if (getSubsUnit_ID(1) == sku) {
                                    // Long division drops the fraction before the float
                                    // conversion. For example, 4_990_000 micros / 1_000_000 = 4,
                                    // which logs as 4.0. The value is used only in the log below.
                                    val perMonth = priceAmountMicros / 1000000
                                    val result = perMonth.toFloat()

                                    Log.e(TAG, "BASIC_PLAN Currant Price : " + price)
                                    Log.e(
                                        TAG,
                                        "BASIC_PLAN Currant price_amount_micros : " + priceAmountMicros
                                    )
                                    Log.e(
                                        TAG,
                                        "BASIC_PLAN Currant price_per_month : $result"
                                    )
                                    Log.e(TAG, "BASIC_PLAN Currant Currency : " + priceCurrencyCode)
                                    Log.e(
                                        TAG,
                                        "BASIC_PLAN Currant original_price : " + originalPrice_
                                    )

                                    // This plan is not the bought one, or nothing was bought. The
                                    // current details become the stored baseline with no check.
                                    if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(1) != getPurchasedItemId) {
                                        try {
                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveBasicPriceSkuDetails  -> ")
                                            SessionManagerApp.instance!!
                                                .setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                        } catch (th2: Throwable) {
                                            // A failure here is reported with the plan number and
                                            // skipped, so the remaining plans are still processed.
                                            throwQuerySkuDetailsNonFatal(1, th2)
                                        }
                                    } else {
                                        try {
                                            // Reads the baseline saved by an earlier call. If
                                            // nothing parses (null), the comparison is skipped and
                                            // the new details become the baseline.
                                            val storedDetails: SkuDetails? = getGsonInstance()!!.fromJson(SessionManagerApp.instance!!
                                                    .getBasicPriceDetails(), SkuDetails::class.java)

                                            // The check is strict. An equal or lower price
                                            // overwrites the baseline, but a rise keeps it.
                                            // Example: stored 4_990_000 and new 5_990_000 means
                                            // the dialog is chosen and 4_990_000 stays stored. The
                                            // rise is seen again on every call until the price is
                                            // no longer higher.
                                            if (storedDetails != null && storedDetails.priceAmountMicros < priceAmountMicros) {
                                                adsSkuDetail = skuDetails
                                                Log.i(
                                                    TAG,
                                                    "querySubs :onSkuDetailsResponse: user has purchased 1 monthly subscription and price changed"
                                                )
                                                // Skips the save below so the older, lower price
                                                // stays as the baseline.
                                                break@loop3
                                            }
                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveBasicPriceSkuDetails  -> ")
                                            SessionManagerApp.instance!!
                                                .setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                        } catch (e: Throwable) {
                                            throwQuerySkuDetailsNonFatal(1, e)
                                        }
                                    }
                                } else {
                                    if (getSubsUnit_ID(2) == sku) {
                                        Log.e(
                                            TAG,
                                            "STANDARD_PLAN Currant Price : " + price
                                        )
                                        Log.e(
                                            TAG,
                                            "STANDARD_PLAN Currant price_amount_micros : " + priceAmountMicros
                                        )
                                        Log.e(
                                            TAG,
                                            "STANDARD_PLAN Currant Currency : " + priceCurrencyCode
                                        )
                                        // Same rule as the first plan: with no bought SKU, or a
                                        // different one, the details are saved without comparison.
                                        if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(2) != getPurchasedItemId) {
                                            try {
                                                Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> ")
                                                SessionManagerApp.instance!!
                                                    .setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                            } catch (th4: Throwable) {
                                                throwQuerySkuDetailsNonFatal(2, th4)
                                            }
                                        } else {
                                            try {
                                                // Baseline for plan 2. An exception here is reported
                                                // and nothing is saved.
                                                val skuDetails2: SkuDetails? = getGsonInstance()!!.fromJson(
                                                    SessionManagerApp.instance!!.getStandardPriceDetails(),
                                                    SkuDetails::class.java
                                                )
                                                // Strictly higher new price only. Example: stored
                                                // 9_990_000 and new 9_990_000 means no dialog, and
                                                // the details are re-saved.
                                                if (skuDetails2 != null && skuDetails2.priceAmountMicros < priceAmountMicros) {
                                                    adsSkuDetail = skuDetails
                                                    Log.i(
                                                        TAG,
                                                        "querySubs :onSkuDetailsResponse: user has purchased 6 monthly subscription and price changed"
                                                    )
                                                    // Keeps the stored lower price for the next
                                                    // comparison.
                                                    break@loop3
                                                }
                                                Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> ")
                                                SessionManagerApp.instance!!
                                                    .setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                            } catch (e2: Throwable) {
                                                throwQuerySkuDetailsNonFatal(2, e2)
                                            }
                                        }
                                    } else {
                                        if (getSubsUnit_ID(3) == sku) {
                                            Log.e(
                                                TAG,
                                                "SILVER_PLAN Currant Price : " + price
                                            )
                                            Log.e(
                                                TAG,
                                                "SILVER_PLAN Currant price_amount_micros : " + priceAmountMicros
                                            )
                                            Log.e(
                                                TAG,
                                                "SILVER_PLAN Currant Currency : " + priceCurrencyCode
                                            )
                                            // With no bought SKU, or a different one, the details
                                            // overwrite the stored ones without comparison.
                                            if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(3) != getPurchasedItemId) {
                                                try {
                                                    Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> ")
                                                    SessionManagerApp.instance!!
                                                        .setSilverPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                } catch (th4: Throwable) {
                                                    throwQuerySkuDetailsNonFatal(3, th4)
                                                }
                                            } else {
                                                try {
                                                    // Baseline for plan 3, read from its own stored
                                                    // slot.
                                                    val skuDetails3: SkuDetails? = getGsonInstance()!!.fromJson(
                                                        SessionManagerApp.instance!!.getSilverPriceDetails(),
                                                        SkuDetails::class.java
                                                    )
                                                    // Only a strict rise over the stored micros picks
                                                    // this plan for the dialog.
                                                    if (skuDetails3 != null && skuDetails3.priceAmountMicros < priceAmountMicros) {
                                                        adsSkuDetail = skuDetails
                                                        Log.i(
                                                            TAG,
                                                            "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                                        )
                                                        // The baseline is left unchanged when the price
                                                        // rose.
                                                        break@loop3
                                                    }
                                                    Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> ")
                                                    SessionManagerApp.instance!!
                                                        .setSilverPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                } catch (e3: Throwable) {
                                                    throwQuerySkuDetailsNonFatal(3, e3)
                                                }
                                            }
                                        } else {
                                            if (getSubsUnit_ID(4) == sku) {
                                                Log.e(
                                                    TAG,
                                                    "GOLD_PLAN Currant Price : " + price
                                                )
                                                Log.e(
                                                    TAG,
                                                    "GOLD_PLAN Currant price_amount_micros : " + priceAmountMicros
                                                )
                                                Log.e(
                                                    TAG,
                                                    "GOLD_PLAN Currant Currency : " + priceCurrencyCode
                                                )
                                                // With no bought SKU, or a different one, the
                                                // details overwrite the stored ones without
                                                // comparison.
                                                if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(4) != getPurchasedItemId) {
                                                    try {
                                                        Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> ")
                                                        SessionManagerApp.instance!!
                                                            .setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                    } catch (th4: Throwable) {
                                                        throwQuerySkuDetailsNonFatal(3, th4)
                                                    }
                                                } else {
                                                    try {
                                                        // Baseline for plan 4, read from its own stored
                                                        // slot.
                                                        val skuDetails4: SkuDetails? = getGsonInstance()!!.fromJson(
                                                            SessionManagerApp.instance!!.getGoldPriceDetails(),
                                                            SkuDetails::class.java
                                                        )
                                                        // Only a strict rise over the stored micros picks
                                                        // this plan for the dialog.
                                                        if (skuDetails4 != null && skuDetails4.priceAmountMicros < priceAmountMicros) {
                                                            adsSkuDetail = skuDetails
                                                            Log.i(
                                                                TAG,
                                                                "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                                            )
                                                            // The baseline is left unchanged when the price
                                                            // rose.
                                                            break@loop3
                                                        }
                                                        Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> ")
                                                        SessionManagerApp.instance!!
                                                            .setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                    } catch (e4: Throwable) {
                                                        throwQuerySkuDetailsNonFatal(3, e4)
                                                    }
                                                }
                                            } else {
                                                if (getSubsUnit_ID(5) == sku) {
                                                    Log.e(
                                                        TAG,
                                                        "SILVER_PLAN Currant Price : " + price
                                                    )
                                                    Log.e(
                                                        TAG,
                                                        "SILVER_PLAN Currant price_amount_micros : " + priceAmountMicros
                                                    )
                                                    Log.e(
                                                        TAG,
                                                        "SILVER_PLAN Currant Currency : " + priceCurrencyCode
                                                    )
                                                    // With no bought SKU, or a different one, the
                                                    // details overwrite the stored ones without
                                                    // comparison.
                                                    if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(5) != getPurchasedItemId
                                                    ) {
                                                        try {
                                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> ")
                                                            SessionManagerApp.instance!!
                                                                .setDiamondPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                        } catch (th5: Throwable) {
                                                            throwQuerySkuDetailsNonFatal(3, th5)
                                                        }
                                                    } else {
                                                        try {
                                                            // Baseline for plan 5, read from its own stored
                                                            // slot.
                                                            val skuDetails5: SkuDetails? = getGsonInstance()!!.fromJson(
                                                                SessionManagerApp.instance!!.getDiamondPriceDetails(),
                                                                SkuDetails::class.java
                                                            )
                                                            // Only a strict rise over the stored micros picks
                                                            // this plan for the dialog.
                                                            if (skuDetails5 != null && skuDetails5.priceAmountMicros < priceAmountMicros) {
                                                                adsSkuDetail = skuDetails
                                                                Log.i(
                                                                    TAG,
                                                                    "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                                                )
                                                                // The baseline is left unchanged when the price
                                                                // rose.
                                                                break@loop3
                                                            }
                                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> ")
                                                            SessionManagerApp.instance!!
                                                                .setDiamondPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                        } catch (e5: Throwable) {
                                                            throwQuerySkuDetailsNonFatal(3, e5)
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs after every entry has been handled. If several entries set adsSkuDetail, the
            // last one wins.
            if (adsSkuDetail != null) {
                // The dialog replaces the purchase query, so queryPurchases is not called on this
                // path.
                PurchaseBillingClient_INP.instance!!.showPriceChangedDialog(adsSkuDetail)
            } else {
                PurchaseBillingClient_INP.instance!!.queryPurchases(true)
            }
            // The UI-thread step is posted only while the context is still valid. Otherwise it is
            // dropped, but the billing calls above have already run.
            if (AppUtils.isValidContext(this)) {
                runOnUiThread { onSkuDetailsResponseLambda3(this) }
            }
            // Returning here means the log below is reached only when skuDetailsList is empty.
            return
        }
        // An empty list changes no stored details, shows no dialog and queries no purchases.
        Log.e(TAG, "skuDetailsList is null")
    }

}
