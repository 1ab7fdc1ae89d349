/*
 * Holds the mining-plan and payment configuration that Gson reads from a JSON object. Each
 * property is bound to its JSON key by @SerializedName and marked @Expose, so a Gson instance
 * built to require @Expose still fills it. When a key is missing from the JSON, the property keeps
 * its Kotlin initializer: null for strings and the list, 0 for numbers and false for flags. The
 * class implements Serializable so an instance can be carried in an Intent or Bundle extra.
 */
package com.kotlin.ethereum.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class PlanDetailsJsonPojo : Serializable {
    
    /**
     * Stays null when "plan_details" is absent, which differs from an empty list parsed from "[]";
     * each element is read into a PlanItemPojo.
     */
    @SerializedName("plan_details")
    @Expose
    var planDetails: ArrayList<PlanItemPojo>? = null
    
    /**
     * Declared as Long, so the JSON value is expected to be a whole number.
     */
    @SerializedName("normal_speed")
    @Expose
    var normalSpeed: Long = 0
    
    @SerializedName("normal_withdrawal")
    @Expose
    var normalWithdrawal: Long = 0
    
    @SerializedName("payu_product_key")
    @Expose
    var payuProductKey: String? = null
    
    @SerializedName("payu_salt_key")
    @Expose
    var payuSaltKey: String? = null
    
    /**
     * The pre-existing PayU key pair sits next to the current pair; this class only stores both
     * and does not pick one.
     */
    @SerializedName("old_payu_product_key")
    @Expose
    var old_payu_product_key: String? = null
    
    @SerializedName("old_payu_salt_key")
    @Expose
    var old_payu_salt_key: String? = null
    
    @SerializedName("payu_account_name")
    @Expose
    var payuAccountName: String? = null
    
    @SerializedName("razorpay_key")
    @Expose
    var razorpayKey: String? = null
    
    @SerializedName("upi_id")
    @Expose
    var upiID: String? = null
    
    @SerializedName("cash_free_client_id")
    @Expose
    var cash_free_client_id: String? = null
    
    @SerializedName("cash_free_secret_key")
    @Expose
    var cash_free_secret_key: String? = null
    
    @SerializedName("support_email")
    @Expose
    var support_email: String? = null
    
    /**
     * A flag missing from the JSON reads as false, so that option stays off unless the server
     * sends true.
     */
    @SerializedName("upi_enable")
    @Expose
    var isUpiEnable = false
    
    @SerializedName("razorpay_enable")
    @Expose
    var isRazorpayEnable = false
    
    /**
     * This key is camelCase while most keys here are snake_case, and the JSON must match it
     * exactly.
     */
    @SerializedName("isShowFailPurchase")
    @Expose
    var isShowFailPurchase = false
    
    @SerializedName("payu_enable")
    @Expose
    var isPayuEnable = false
    
    @SerializedName("is_old_payu")
    @Expose
    var isOldPayu = false
    
    @SerializedName("isShowStartMining")
    @Expose
    var isShowStartMining = false
    
    @SerializedName("isShowActiveMining")
    @Expose
    var isShowActiveMining = false
    
    @SerializedName("is_show_in_india")
    @Expose
    var is_show_in_india = false
    
    @SerializedName("cash_free_enable")
    @Expose
    var isCash_free_enable = false
    
    /**
     * Nothing here checks that activeMinerMin is no greater than activeMinerMax.
     */
    @SerializedName("active_miner_min")
    @Expose
    var activeMinerMin = 0
    
    @SerializedName("active_miner_max")
    @Expose
    var activeMinerMax = 0
    /**
     * Lists every property. planDetails prints through ArrayList.toString, which calls
     * PlanItemPojo.toString for each element, or prints null when the list is unset.
     */
    override fun toString(): String {
        return "PlanDetailsJsonPojo(planDetails=$planDetails, normalSpeed=$normalSpeed, normalWithdrawal=$normalWithdrawal, payuProductKey=$payuProductKey, payuSaltKey=$payuSaltKey, old_payu_product_key=$old_payu_product_key, old_payu_salt_key=$old_payu_salt_key, payuAccountName=$payuAccountName, razorpayKey=$razorpayKey, upiID=$upiID, cash_free_client_id=$cash_free_client_id, cash_free_secret_key=$cash_free_secret_key, support_email=$support_email, isUpiEnable=$isUpiEnable, isRazorpayEnable=$isRazorpayEnable, isShowFailPurchase=$isShowFailPurchase, isPayuEnable=$isPayuEnable, isOldPayu=$isOldPayu, isShowStartMining=$isShowStartMining, isShowActiveMining=$isShowActiveMining, is_show_in_india=$is_show_in_india, isCash_free_enable=$isCash_free_enable, activeMinerMin=$activeMinerMin, activeMinerMax=$activeMinerMax)"
    }
}
