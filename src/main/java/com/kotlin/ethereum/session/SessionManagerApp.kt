/*
 * Keeps purchase flags, price and purchase detail strings, mining data and the user's first and
 * last names in one SharedPreferences file, behind a single lazily created instance. A caller gets
 * the instance from getInstance and must call initSessionManager with a Context before anything
 * else. After that, reads go through the stored preferences object and writes go through the one
 * editor created with it. Each setter puts one value and commits at once, so every write is
 * persisted before it returns and nothing is left pending on the shared editor. String getters
 * fall back to an empty string when a key was never written, and the two boolean flags fall back
 * to a shared constant.
 */
package com.kotlin.ethereum.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlin.jvm.JvmStatic

class SessionManagerApp {


    // Shared pref mode
    private var PRIVATE_MODE = Context.MODE_PRIVATE
    /**
     * Null until initSessionManager runs; every getter dereferences it with !!, so a read before
     * initialization throws a NullPointerException.
     */
    private var pref: SharedPreferences? = null

    private var _context: Context? = null

    /**
     * Created once from pref and reused by every setter; since each setter commits right after its
     * put, edits from different setters never pile up here.
     */
    private var editor: SharedPreferences.Editor? = null


    fun initSessionManager(context: Context) {
        this._context = context;
        // The file is named after the package. Calling this again replaces the context, prefs and
        // editor.
        this.pref = this._context!!.getSharedPreferences(context.applicationInfo.packageName, PRIVATE_MODE)
        // The editor is taken from the new pref, so after a repeated call, writes go to the file
        // of the latest context.
        this.editor = this.pref!!.edit()


    }


    fun setIsPurchaseAdFree(isPurchaseAdFree: Boolean) {

        Log.i(TAG, "Purchase status changed to: " + isPurchaseAdFree)
        editor!!.putBoolean(KEY_IS_PURCHASED_AD_FREE, isPurchaseAdFree)
        // commit writes to storage synchronously on the calling thread before returning; the same
        // put-then-commit pair ends every setter below.
        editor!!.commit()
    }

    /**
     * Getter and setter share one key; when the key is absent the getter returns
     * ConstantApp.CONST_FORCE_DISABLE_ADS, the same default isPurchasedAdFree uses.
     */
    var isPurchasedRestore: Boolean
        get() = pref!!.getBoolean(KEY_IS_PURCHASED_RESTORE, ConstantApp.CONST_FORCE_DISABLE_ADS)
        set(isPurchase) {
            Log.i(TAG, "Purchase Restore status changed to: " + isPurchase)
            editor!!.putBoolean(KEY_IS_PURCHASED_RESTORE, isPurchase)
            editor!!.commit()
        }

    fun getKeyPurchasedDetail(): String? {
        // Returns an empty string, not null, when this key has never been written; the other
        // string getters behave the same way.
        return pref!!.getString(KEY_PURCHASED_DETAIL, "")
    }

    fun setKeyPurchasedDetail(newPurchasedDetail: String?) {
        Log.i(TAG, "newPurchasedDetail changed to: " + newPurchasedDetail)
        editor!!.putString(KEY_PURCHASED_DETAIL, newPurchasedDetail)
        editor!!.commit()
    }

    fun getBasicPriceDetails(): String? {
        return pref!!.getString(KEY_BASIC_PRICE_DETAILS, "")
    }

    fun setBasicPriceDetails(newPriceDetails: String?) {
        Log.i(TAG, "newMonthlyPriceDetails changed to: " + newPriceDetails)
        editor!!.putString(KEY_BASIC_PRICE_DETAILS, newPriceDetails)
        editor!!.commit()
    }

    fun getStandardPriceDetails(): String? {
        return pref!!.getString(KEY_STANDARD_PRICE_DETAILS, "")
    }

    fun setStandardPriceDetails(newPriceDetails: String?) {
        Log.i(TAG, "newSixMonthlyPriceDetails changed to: " + newPriceDetails)
        editor!!.putString(KEY_STANDARD_PRICE_DETAILS, newPriceDetails)
        editor!!.commit()
    }

    fun getSilverPriceDetails(): String? {
        return pref!!.getString(KEY_SILVER_PRICE_DETAILS, "")
    }

    fun setSilverPriceDetails(newPriceDetails: String?) {
        Log.i(TAG, "newTwelveMonthlyPriceDetails changed to: " + newPriceDetails)
        editor!!.putString(KEY_SILVER_PRICE_DETAILS, newPriceDetails)
        editor!!.commit()
    }

    fun getGoldPriceDetails(): String? {
        return pref!!.getString(KEY_GOLD_PRICE_DETAILS, "")
    }

    fun setGoldPriceDetails(newPriceDetails: String?) {
        Log.i(TAG, "newTwelveMonthlyPriceDetails changed to: " + newPriceDetails)
        editor!!.putString(KEY_GOLD_PRICE_DETAILS, newPriceDetails)
        editor!!.commit()
    }

    fun getDiamondPriceDetails(): String? {
        return pref!!.getString(KEY_DIAMOND_PRICE_DETAILS, "")
    }

    fun setDiamondPriceDetails(newPriceDetails: String?) {
        Log.i(TAG, "newTwelveMonthlyPriceDetails changed to: " + newPriceDetails)
        editor!!.putString(KEY_DIAMOND_PRICE_DETAILS, newPriceDetails)
        editor!!.commit()
    }

    fun getRemoveAdsPurchaseDetails(): String? {
        return pref!!.getString(KEY_REMOVE_ADS_PURCHASE_DETAILS, "")
    }

    fun setRemoveAdsPurchaseDetails(newOneTimePurchaseDetails: String?) {
        Log.i(TAG, "removeAdsPriceDetails changed to: " + newOneTimePurchaseDetails)
        editor!!.putString(KEY_REMOVE_ADS_PURCHASE_DETAILS, newOneTimePurchaseDetails)
        editor!!.commit()
    }

    fun getMiningData(): String? {
        return pref!!.getString(KEY_MINING_DATA, "")
    }

    /**
     * Stores the value as one opaque string; unlike the other setters, this one does not log what
     * it writes.
     */
    fun setKeyMiningData(miningData: String?) {
        editor!!.putString(KEY_MINING_DATA, miningData)
        editor!!.commit()
    }


    fun setKeyUserFirstName(userName: String?) {
        Log.i(TAG, "KeyAppUseDate changed to: " + userName)
        editor!!.putString(KEY_USER_FIRST_NAME, userName)
        editor!!.commit()
    }


    fun getKeyUserFirstName(): String? {
        return pref!!.getString(KEY_USER_FIRST_NAME, "")
    }

    fun setKeyUserLastName(userName: String?) {
        Log.i(TAG, "KeyAppUseDate changed to: " + userName)
        editor!!.putString(KEY_USER_LAST_NAME, userName)
        editor!!.commit()
    }


    fun getKeyUserLastName(): String? {
        return pref!!.getString(KEY_USER_LAST_NAME, "")
    }

    /**
     * Read-only here; its value changes only through setIsPurchaseAdFree, which writes the same
     * key.
     */
    val isPurchasedAdFree: Boolean
        get() = pref!!.getBoolean(KEY_IS_PURCHASED_AD_FREE, ConstantApp.CONST_FORCE_DISABLE_ADS)


    companion object {

        // Holds the one shared instance; it is set on the first getInstance call and never
        // cleared.
        private var ETHSessionManager: SessionManagerApp? = null

        private val TAG = SessionManagerApp::class.java.simpleName


        const val KEY_IS_PURCHASED_AD_FREE = "is_purchased_ad_free"

        const val KEY_IS_PURCHASED_RESTORE = "is_purchased_restore"

        private const val KEY_APP_USE_DATE = "app_use_date"

        private const val KEY_DAYS_REMINDER_TIME = "days_reminder_time"

        private const val KEY_3DAY = "3_day"

        const val KEY_OPEN_NOTIFICATION = "open_notification"


        // Each of these keys has a matching get and set pair above that stores its detail as a
        // plain string.
        const val KEY_PURCHASED_DETAIL = "purchased_detail"
        const val KEY_BASIC_PRICE_DETAILS = "basic_price_details"
        const val KEY_STANDARD_PRICE_DETAILS = "standard_price_details"
        const val KEY_SILVER_PRICE_DETAILS = "silver_price_details"
        const val KEY_GOLD_PRICE_DETAILS = "gold_price_details"
        const val KEY_DIAMOND_PRICE_DETAILS = "diamond_price_details"
        const val KEY_REMOVE_ADS_PURCHASE_DETAILS = "remove_ads_purchase_details"

        const val KEY_MINING_DATA = "mining_data"


        const val KEY_USER_FIRST_NAME = "user_first_name"
        const val KEY_USER_LAST_NAME = "user_last_name"


        // Creates the instance on the first call and returns that same object afterwards, so it is
        // non-null despite the nullable return type. The instance still needs initSessionManager
        // before any read or write.
        @JvmStatic
        fun getInstance(): SessionManagerApp? {
            if (ETHSessionManager == null) {
                ETHSessionManager = SessionManagerApp()
            }
            return ETHSessionManager
        }
    }

}
