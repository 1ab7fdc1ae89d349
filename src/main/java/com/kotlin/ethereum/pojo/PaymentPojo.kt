/*
 * Mutable holder that mixes payment gateway settings (enable flags, keys, account name) with one
 * payment record (type, amount, contact, date, responses, id). Every property is public and
 * settable after construction.
 */
package com.kotlin.ethereum.pojo

class PaymentPojo {
    /**
     * The gateway enable flags all start false, so no gateway counts as enabled until one is set
     * explicitly.
     */
    var uPIId: String? = null
    var isRazorpayEnable: Boolean = false
    var isPayuEnable: Boolean = false
    var isUpiEnable: Boolean = false
    var paymentGatWay: String? = null
    var rasorspayKey: String? = null

    var paymentType: String? = null
    var paymentAmount: String? = null
    var email: String? = null
    var date: String? = null
    var response: String? = null
    var phoneNo: String? = null
    var paymentResponse: String? = null
    var payuProductKey: String? = null
    var payuSaltKey: String? = null
    var payuAccountName: String? = null
    var id: String? = null
    /**
     * Starts as "424" whichever constructor is used, since none of them takes a status; callers
     * must assign it.
     */
    var status: String = "424"

    /**
     * Fills the PayU key fields plus the payment record. Gateway flags, the UPI id, the gateway
     * name and paymentResponse stay at their defaults.
     */
    constructor(
        payuProductKey: String?,
        payuSaltKey: String?,
        payuAccountName: String?,
        paymentType: String?,
        paymentAmount: String?,
        email: String?,
        date: String?,
        response: String?,
        phoneNo: String?,
        id: String?
    ) {
        this.payuProductKey = payuProductKey
        this.payuSaltKey = payuSaltKey
        this.payuAccountName = payuAccountName
        this.paymentType = paymentType
        this.paymentAmount = paymentAmount
        this.email = email
        this.date = date
        this.response = response
        this.phoneNo = phoneNo
        this.id = id
    }

    /**
     * Same payment record as the constructor above, with the PayU key fields left null.
     */
    constructor(
        paymentType: String?,
        paymentAmount: String?,
        email: String?,
        date: String?,
        response: String?,
        phoneNo: String?,
        id: String?
    ) {
        this.paymentType = paymentType
        this.paymentAmount = paymentAmount
        this.email = email
        this.date = date
        this.response = response
        this.phoneNo = phoneNo
        this.id = id
    }


    /**
     * Leaves every property at its default, for callers that fill the object through its setters.
     */
    constructor()
}
