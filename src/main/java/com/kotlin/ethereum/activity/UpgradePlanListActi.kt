/*
 * Shows the plan list read from RemoteConManager's planDetailJson in a vertical RecyclerView built
 * with PlanDetailAdapter. Remote config is initialised in onCreate before the list is read. A
 * banner ad is loaded once in onCreate, and only when the session has no ad-free purchase and
 * remote config enables ads. onResume hides the banner container once an ad-free purchase is
 * recorded, for example after the user returns from a purchase screen. This activity is not
 * finished when a plan is opened, so Back returns to the list.
 */
package com.kotlin.ethereum.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.kotlin.ethereum.In_App_Purchase.InAppPurchaseActi_UpgradePlan
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.adpter.PlanDetailAdapter
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.pojo.PlanDetailsJsonPojo
import com.kotlin.ethereum.pojo.PlanItemPojo
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

/**
 * Lists plans from remote config. Tapping one opens InAppPurchaseActi_UpgradePlan with that plan.
 */
class UpgradePlanListActi : AppCompatActivity()  {
    private lateinit var btnBack: ImageView
    /**
     * Created in onCreate and used only to serialise the selected plan.
     */
    private var gson: Gson?=null
    private var recyclerViewPlan: RecyclerView?=null
    private var frameLayout: FrameLayout?=null
    private var ETHPlanDetailsAdapter: PlanDetailAdapter? = null
    /**
     * Holds the last plan chosen through the adapter callback.
     */
    private var selectedPlanItem: PlanItemPojo? = null
    private var progress: ProgressDialog? = null

    companion object{
        private val TAG = "PlanDetailsActivity"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upgrade_plan_activity_dfgd)
        RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)
        gson = Gson()
        btnBack = findViewById(R.id.btnBack)
        recyclerViewPlan = findViewById(R.id.recyclerViewPlan)
        frameLayout = findViewById(R.id.bannerAdView)

        btnBack.setOnClickListener {

            finish()
        }

        // Both conditions must hold. For example, when ads are enabled but the session is ad-free,
        // no banner is requested.
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            if (RemoteConManager.getInstance()!!.isAdsShow) {
                loadBanner()
            }
        }

        initPlanDetails()

    }

    /**
     * The list stays empty with no message when the JSON is null, its planDetails is null or
     * empty, or the RecyclerView was not found.
     */
    private fun initPlanDetails() {
        val detailsJson: PlanDetailsJsonPojo? =
            RemoteConManager.getInstance()!!.planDetailJson
        Log.i(TAG, "initPlanDetails: detailsJson : $detailsJson")
        if (detailsJson != null && detailsJson.planDetails != null) {
            val planDetailList = detailsJson.planDetails!!
            if (!planDetailList.isEmpty() && recyclerViewPlan != null) {
                ETHPlanDetailsAdapter = PlanDetailAdapter(this, detailsJson.planDetails!!, object :
                    PlanDetailAdapter.OnTextureIndexChangeListener {
                    // Stores the tapped item first, because goToNext reads it from the field.
                    override fun OnPlanSelect(position: Int, planItem: PlanItemPojo) {
                        selectedPlanItem = planItem
                        goToNext();
                    }
                } , false)
                val layoutManager = LinearLayoutManager(this)
                layoutManager.orientation = LinearLayoutManager.VERTICAL
                recyclerViewPlan!!.layoutManager = layoutManager
                recyclerViewPlan!!.setAdapter(ETHPlanDetailsAdapter)
            }
        }
    }

    private fun goToNext() {
        // selectedPlanItem is set only in OnPlanSelect, right before this call.
        if(selectedPlanItem != null)
        {
            Log.i(TAG, "OnPlanSelect: planItem : $selectedPlanItem")
            val intent = Intent(this, InAppPurchaseActi_UpgradePlan::class.java)
            // The plan travels as a JSON string under the key "planItem", so the receiving
            // activity must parse it back as PlanItemPojo.
            intent.putExtra("planItem", gson!!.toJson(selectedPlanItem, PlanItemPojo::class.java))
            startActivity(intent)


        }
    }
    /**
     * Loads a banner ad into the banner container, from AdMob or Facebook per remote config.
     */
    private fun loadBanner() {
        // Does nothing when the container is missing or AppUtils rejects this context.
        if (frameLayout != null && AppUtils.isValidContext(this))
        {
            // When remote config selects AdMob, an adaptive banner with dividers on both sides is
            // loaded; otherwise a Facebook native banner is loaded into the same container.
            if(RemoteConManager.getInstance()!!.isAdmob)
            {
                AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(frameLayout, this, true, AdMobsConManager.BannerAdDivider.BOTH, null)
            }
            else
            {
                FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
            }
        }
    }


    /**
     * Only hides the container; it does not remove or destroy an ad already loaded into it.
     */
    private fun hideBanner() {
        frameLayout?.visibility = View.GONE
    }

    override  fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume Call.")
        try {
            // Any Throwable from the session lookup, including the one thrown by the non-null
            // assertion, is printed and ignored, and the banner keeps its current visibility.
            if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
                hideBanner()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause Call.")
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}
