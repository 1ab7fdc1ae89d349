/*
 * Gson model of one user's mining record; it implements java.io.Serializable so the object can
 * also go through Java serialization. Each @SerializedName maps a snake_case JSON key onto a
 * property. @Expose only matters when Gson is built to exclude fields without that annotation.
 * Gson uses the no-argument constructor, so keys missing from the JSON keep these defaults: hash
 * rate 10, speed 1, mining true, and zero or null for the rest.
 */
package com.kotlin.ethereum.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class MiningDataJsonPojo : Serializable {
    @SerializedName("user_email")
     @Expose
     var userEmail: String? = null

    @SerializedName("mining_point")
    @Expose
    var miningPoint: Long = 0

    @SerializedName("start_time")
    @Expose
    var startTime: Long = 0

    @SerializedName("end_time")
    @Expose
    var endTime: Long = 0

    @SerializedName("current_end_time")
    @Expose
    var currentEndTime: Long = 0

    @SerializedName("hash_rate")
    @Expose
    var hashRate = 10

    @SerializedName("hash_rate_speed")
    @Expose
    var hashRateSpeed: Long = 1

    @SerializedName("is_mining")
    @Expose
    var isMining = true

    @SerializedName("plan_type")
    @Expose
    var planType = 0

    @SerializedName("plan_expire_time")
    @Expose
    var planExpireTime: Long = 0

    /**
     * Builds a log-friendly string listing every field under the label MiningDataJson.
     */
    override fun toString(): String {
        return "MiningDataJson{" +
                "userEmail='" + userEmail + '\'' +
                ", miningPoint=" + miningPoint +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", currentEndTime=" + currentEndTime +
                ", hashRate=" + hashRate +
                ", hashRateSpeed=" + hashRateSpeed +
                ", isMining=" + isMining +
                ", planType=" + planType +
                ", planExpireTime=" + planExpireTime +
                '}'
    }

}
