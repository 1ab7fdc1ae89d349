/*
 * Lets the user withdraw the whole mined balance to a wallet address, and lists every entry under
 * the "withdrawData" node of the Firebase Realtime Database. The balance is read from the
 * session's saved mining-data JSON, less the points already pending withdrawal, and is shown
 * divided by 10^8. withdraw() checks the address and the plan minimum, takes the points off,
 * writes a PaymentPojo to the same node and opens a success dialog. The node's value listener then
 * rebuilds the list with the new entry. A banner is loaded only for users without the ad-free
 * purchase, and only when remote config shows ads.
 */
package com.kotlin.ethereum.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.adpter.WithdrawalListAdapter
import com.kotlin.ethereum.dialog.WithdrawSuccessFullDialog
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.pojo.ItemWinList
import com.kotlin.ethereum.pojo.MiningDataJsonPojo
import com.kotlin.ethereum.pojo.PaymentPojo
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Withdraws the mined balance to a wallet address once it reaches the current plan's minimum.
 * A running session takes the points off on the dashboard's next tick
 * (ConstantApp.MINUS_WITHDRAWAL_POINT); a stopped one has them taken off the saved mining data.
 */
class WithdrawalActi : AppCompatActivity() {
    companion object {
        private const val TAG = "WithdrawalActi"
    }

    private var frameLayout: FrameLayout? = null
    private lateinit var btnBack: ImageView
    private lateinit var txtBalance: TextView
    private lateinit var txtMinWithdrawal: TextView
    private lateinit var edtWalletAddress: EditText
    private lateinit var btnWithdraw: Button
    private val adapter = WithdrawalListAdapter()
    /**
     * Set in onCreate before any click can reach withdraw(), which writes through it to the same
     * node the list listens on.
     */
    private var databaseReference: DatabaseReference? = null
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal)
        // Started before minWithdrawal() and the ad checks below read plan details and ad settings
        // from the manager.
        RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)
        btnBack = findViewById(R.id.btnBack)
        frameLayout = findViewById(R.id.bannerAdView)
        txtBalance = findViewById(R.id.txtBalance)
        txtMinWithdrawal = findViewById(R.id.txtMinWithdrawal)
        edtWalletAddress = findViewById(R.id.edtWalletAddress)
        btnWithdraw = findViewById(R.id.btnWithdraw)
        val recyclerView: RecyclerView = findViewById(R.id.recyclerViewWithdraw)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        btnBack.setOnClickListener { finish() }
        btnWithdraw.setOnClickListener { withdraw() }

        txtBalance.text = format(balancePoints())
        txtMinWithdrawal.text = "Minimum withdrawal: " + minWithdrawal().toPlainString()

        databaseReference = FirebaseDatabase.getInstance().getReference("withdrawData")
        // Each change to "withdrawData" rebuilds the whole list from every child, including the
        // entry withdraw() has just written. Children that do not map to PaymentPojo are skipped,
        // and missing fields show as empty text.
        databaseReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = ArrayList<ItemWinList>()
                for (child in snapshot.children) {
                    val pojo = child.getValue(PaymentPojo::class.java) ?: continue
                    list.add(ItemWinList(pojo.email ?: "", pojo.paymentAmount ?: "", pojo.date ?: ""))
                }
                adapter.setData(list)
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "onCancelled: $error")
            }
        })

        // The banner is loaded only when the ad-free purchase is absent and remote config has ads
        // on; onResume hides it if the purchase is made later.
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            if (RemoteConManager.getInstance()!!.isAdsShow) {
                loadBanner()
            }
        }
    }

    // The saved mining data, only when it is the signed-in user's own (the dashboard's rule)
    private fun miningData(): MiningDataJsonPojo? {
        val data = SessionManagerApp.getInstance()!!.getMiningData()
        val pojo = if (data.isNullOrEmpty()) null else gson.fromJson(data, MiningDataJsonPojo::class.java)
        val emailId = FirebaseAuth.getInstance().currentUser?.email
        // Mining data saved under another account counts as none, so its points are never shown or
        // withdrawn here.
        return if (pojo?.userEmail != null && emailId != null && pojo.userEmail == emailId) pojo else null
    }

    private fun balancePoints(): Long {
        val data = miningData() ?: return 0
        // Points already withdrawn during a running session are still in miningPoint until the
        // dashboard subtracts them, so they are taken off here. For example, 500000000 saved and
        // 100000000 pending gives 400000000.
        return data.miningPoint - ConstantApp.MINUS_WITHDRAWAL_POINT
    }

    // Points are shown as the dashboard's counter shows them: divided by 10^8, 8 decimals
    private fun format(points: Long): String {
        // For example, 150000000 points gives "1.50000000" and 1 point gives "0.00000001"; because
        // of abs() the text never carries a minus sign.
        return BigDecimal(points).divide(BigDecimal("100000000"), 8, RoundingMode.FLOOR).abs().toPlainString()
    }

    // The current plan's `withdrawal`, or the plan JSON's `normal_withdrawal` on the free plan
    private fun minWithdrawal(): BigDecimal {
        val planJson = RemoteConManager.getInstance()!!.planDetailJson ?: return BigDecimal.ZERO
        val plan = planJson.planDetails?.firstOrNull { it.planType == ConstantApp.CURRENT_PLAN }
        // With no plan entry whose type is CURRENT_PLAN, the free plan's normal_withdrawal
        // applies; with no plan JSON at all, the minimum is zero.
        return if (ConstantApp.CURRENT_PLAN == ConstantApp.FREE_PLAN || plan == null) BigDecimal(planJson.normalWithdrawal)
        else BigDecimal(plan.withdrawal.toString())
    }

    private fun withdraw() {
        val address = edtWalletAddress.text.toString().trim()
        if (address.isEmpty()) {
            edtWalletAddress.error = "Enter your wallet address"
            return
        }
        val points = balancePoints()
        // BigDecimal comparison ignores scale, so 1.50000000 against a minimum of 1.5 passes and
        // against 2 fails. format() drops the sign, so the points <= 0 test is what stops a zero
        // or negative balance.
        if (BigDecimal(format(points)) < minWithdrawal() || points <= 0) {
            Toast.makeText(this, "Minimum withdrawal is " + minWithdrawal().toPlainString(), Toast.LENGTH_SHORT).show()
            return
        }

        // A positive balance means miningData() returned data, since balancePoints() gives 0
        // otherwise.
        val data = miningData()!!
        // While a session runs, the amount is queued for the dashboard to take off on its next
        // tick; otherwise it is taken off the saved data here. Either way the whole balance goes:
        // 500000000 saved, 100000000 pending and 400000000 withdrawn leaves balancePoints() at 0.
        if (data.isMining && data.endTime > System.currentTimeMillis()) {
            ConstantApp.MINUS_WITHDRAWAL_POINT += points
        } else {
            data.miningPoint -= points
            SessionManagerApp.getInstance()!!.setKeyMiningData(gson.toJson(data, MiningDataJsonPojo::class.java))
        }

        val pojo = PaymentPojo()
        pojo.paymentType = "Withdrawal"
        // The amount is recorded in the displayed unit, the same text the balance showed.
        pojo.paymentAmount = format(points)
        pojo.email = FirebaseAuth.getInstance().currentUser?.email
        pojo.response = address
        pojo.date = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        // The entry is stored under its creation time in ms, which also serves as its id.
        pojo.id = System.currentTimeMillis().toString()
        databaseReference!!.child(pojo.id!!).setValue(pojo)

        // Reread from the updated state, so it shows 0 after a full withdrawal in either branch.
        txtBalance.text = format(balancePoints())
        edtWalletAddress.setText("")
        WithdrawSuccessFullDialog().show(supportFragmentManager, WithdrawSuccessFullDialog::class.java.name)
    }

    private fun loadBanner() {
        // Skipped when the container is missing or the activity is no longer valid. The banner
        // comes from AdMob, or from Facebook's native banner when remote config says isAdmob is
        // false.
        if (frameLayout != null && AppUtils.isValidContext(this)) {
            if (RemoteConManager.getInstance()!!.isAdmob) {
                AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(frameLayout, this, true, AdMobsConManager.BannerAdDivider.BOTH, null)
            } else {
                FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the banner once the ad-free purchase exists, even if the banner was loaded before.
        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) frameLayout?.visibility = View.GONE
    }
}
