/*
 * Shows a list of plans in a RecyclerView, inflating each row from plan_item and filling it from a
 * PlanItemPojo. The isInAppPurchase flag is fixed at construction and chooses the price text for
 * every row: either priceInApp as given, or a rupee sign plus price.toInt(). Row clicks go to the
 * OnTextureIndexChangeListener with the holder's current position and its item. The list is stored
 * by reference and the adapter has no update method, so whoever changes the list must call the
 * notify methods themselves.
 */
package com.kotlin.ethereum.adpter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.kotlin.ethereum.R
import com.kotlin.ethereum.pojo.PlanItemPojo

import java.util.ArrayList

class PlanDetailAdapter(
    var context: Context,
    list: ArrayList<PlanItemPojo>,
    private val listener: OnTextureIndexChangeListener,
    private val isInAppPurchase: Boolean
) : RecyclerView.Adapter<PlanDetailAdapter.PlanViewHolder>() {

    /**
     * Replaced in init by the constructor list itself, not a copy. Mutations made by the caller
     * therefore show up here on the next bind.
     */
    private var ETHPlanItemList: ArrayList<PlanItemPojo> = ArrayList()

    init {
        this.ETHPlanItemList = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.plan_item, parent, false)
        return PlanViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: PlanViewHolder, position: Int) {
        Log.i(TAG, "onBindViewHolder: position $position")
        val planItemPojo = ETHPlanItemList[position]
        viewHolder.txtPlanName.text = planItemPojo.planName
        // The in-app branch shows priceInApp text as-is. The other branch builds its own rupee
        // label.
        if (isInAppPurchase)
            viewHolder.txtPrice.text = planItemPojo.priceInApp
        else {
            viewHolder.txtPrice.text = "₹" + planItemPojo.price.toInt()
        }

        viewHolder.txtInStock.text = planItemPojo.availability;
        // Unit suffixes are added here, so a speed of 3 shows as "3x" and a contract of 30 shows
        // as "30 Days". Withdrawal is shown without a unit.
        viewHolder.txtSpeed.text = planItemPojo.speed.toString() +"x";
        viewHolder.txtContract.text = planItemPojo.contract.toString() +" Days";
        viewHolder.txtWithdrawal.text = planItemPojo.withdrawal.toString();
        // A fresh click listener is attached on every bind, replacing the one left on a recycled
        // row.
        viewHolder.itemView.setOnClickListener(View.OnClickListener {
            Log.i(TAG, "onClick: selectedListItem IF")
            // The position is read at click time rather than taken from the bind argument, because
            // items may have moved since binding. adapterPosition is -1 while the holder is
            // detached or pending layout, which the >= 0 check skips.
            val adapterPosition = viewHolder.adapterPosition
            if (listener != null && adapterPosition >= 0) {
                val item = ETHPlanItemList[adapterPosition]
                listener.OnPlanSelect(adapterPosition, item)
            }
        })
    }

    override fun getItemCount(): Int {
        return ETHPlanItemList.size
    }

    override fun onViewRecycled(holder: PlanViewHolder) {
        super.onViewRecycled(holder)
    }

    interface OnTextureIndexChangeListener {
        fun OnPlanSelect(position: Int, planItem: PlanItemPojo)
    }

    companion object {
        private val TAG = PlanDetailAdapter::class.java.simpleName
    }

    /**
     * The six TextViews are looked up once per holder. Binding then only sets their text.
     */
    inner class PlanViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {

        val txtPrice: TextView
        val txtPlanName: TextView
        val txtSpeed: TextView
        val txtWithdrawal: TextView
        val txtInStock: TextView
        val txtContract: TextView
        var viewHolderListener: OnTextureIndexChangeListener? = null

        init {
            txtPrice = itemLayoutView.findViewById(R.id.txtPrice)
            txtPlanName = itemLayoutView.findViewById(R.id.txtPlanName)
            txtSpeed = itemLayoutView.findViewById(R.id.txtSpeed)
            txtWithdrawal = itemLayoutView.findViewById(R.id.txtWithdrawal)
            txtInStock = itemLayoutView.findViewById(R.id.txtInStock)
            txtContract = itemLayoutView.findViewById(R.id.txtContract)
        }

    }
}
