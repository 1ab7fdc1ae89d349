/*
 * Holds app-wide constants and mutable flags: store and Gmail identifiers, switches for ads and
 * purchases, ordered plan codes, and plan-related numbers. The @JvmField vars appear to Java as
 * plain static fields.
 */
package com.kotlin.ethereum.session

object ConstantApp {

    /**
     * Ends in "id=" so that a package name can be appended.
     */
    const val APP_PLAYSTORE_LINK = "http://play.google.com/store/apps/details?id="
    const val CONST_PRIVACY_POLICY = ""
    const val GMAIL_GOOGLE_PACKAGE_NAME = "com.google.android.gm"
    const val GMAIL_MESSAGE_TYPE = "message/rfc822"
     var CONST_ABOUT_EMAIL = ""

    //===== app specific constant start =====
    
    @JvmField
    var CONST_FORCE_DISABLE_ADS = false
    @JvmField
    var CONST_FORCE_PURCHASE_CONSUME = false
    var CONST_FORCE_ENABLE_ADMOB_MEDITATION = false
    var CONST_ENABLE_ADMOB = false
    var CONST_ENABLE_TEST_ADS = false // by this we can set id to test or live


    // === for manage plan's ===
    const val FREE_PLAN = 0
    /**
     * Plan codes rise from 0 (free) to 5 (diamond).
     */
    const val BASIC_PLAN = 1
    const val STANDARD_PLAN = 2
    const val SILVER_PLAN = 3
    const val GOLD_PLAN = 4
    const val DIAMOND_PLAN = 5



    /**
     * Mutable; holds one of the plan codes above and starts at FREE_PLAN.
     */
    @JvmField
    var CURRENT_PLAN = FREE_PLAN
    const val googlePlayStorePendingPurchaseLink = "https://play.google.com/store/account/orderhistory"



    @JvmField
    var HASH_RATE_SPEED = 1L
    @JvmField
    var MINUS_WITHDRAWAL_POINT = 0L
    @JvmField
    var PLAN_EXPIRE_TIME = 0L

    var CONST_SHOW_IAP_INDIA = false







}
