/*
 * Describes one plan entry inside PlanDetailsJsonPojo.planDetails, filled by Gson from the keys
 * named in @SerializedName. These fields carry no @Expose, so a Gson configured to require that
 * annotation would skip them and leave their defaults.
 */
package com.kotlin.ethereum.pojo

import com.google.gson.annotations.SerializedName

class PlanItemPojo { 
    
    @SerializedName("price_in_app")
    var priceInApp: String? = null
    
    /**
     * The numeric price is a Float, while priceInApp is kept as a separate String.
     */
    @SerializedName("price")
    var price = 0f
    
    @SerializedName("contract")
    var contract = 0
    
    @SerializedName("withdrawal")
    var withdrawal = 0.0
    
    @SerializedName("availability")
    var availability: String? = null
    
    @SerializedName("plan_name")
    var planName: String? = null
    
    @SerializedName("speed")
    var speed = 0L
    
    @SerializedName("plan_type")
    var planType = 0

    /**
     * Labels the output ETH_PlanItem and wraps the string fields in single quotes, so a null
     * string shows as 'null'.
     */
    override fun toString(): String {
        return "ETH_PlanItem{" +
                "price=" + price +
                ", priceInApp='" + priceInApp + '\'' +
                ", contract=" + contract +
                ", withdrawal=" + withdrawal +
                ", availability='" + availability + '\'' +
                ", planName='" + planName + '\'' +
                ", speed=" + speed +
                ", planType=" + planType +
                '}'
    }
}
