/*
 * Shows rows of ItemWinList with three text fields each, inflated from item_withdraw. The adapter
 * starts with an empty list. setData swaps in a new list and calls notifyDataSetChanged, so every
 * visible row is rebound; there is no per-item diffing. The click listener passed to
 * setItemClickListener is only stored.
 */
package com.kotlin.ethereum.adpter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.kotlin.ethereum.R
import com.kotlin.ethereum.pojo.ItemWinList

import java.util.ArrayList

class WithdrawalListAdapter : RecyclerView.Adapter<WithdrawalListAdapter.ButtonsViewHolder>() {
    var mList: ArrayList<ItemWinList> = ArrayList()
    private var onItemClickListener: ItemClickListener? = null
/**
 * Keeps the passed list by reference. Later changes to it need another setData or notify call
 * before they are displayed.
 */
fun setData(mList: ArrayList<ItemWinList>) {
        this@WithdrawalListAdapter.mList = mList
        notifyDataSetChanged()
    }
    fun setItemClickListener(clickListener: ItemClickListener?) {
        onItemClickListener = clickListener
    }

    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonsViewHolder
    {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_withdraw, parent, false)
        return ButtonsViewHolder(view)
    }

    /**
     * The position is assumed valid for mList, which holds as long as the list only changes
     * through setData.
     */
    override fun onBindViewHolder(holder: ButtonsViewHolder, position: Int) {
        val item = mList[position]
        holder.txtWinnerName.setText(item.winner_name)
        holder.txtWinnerAmount.setText(item.winner_amount)
        holder.txtWinnerTitle.setText(item.winner_title)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    inner class ButtonsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Layout ids map as txt1 to name, txt2 to amount and txt3 to title. Keep this mapping in
         * step with item_withdraw.
         */
        var txtWinnerName : TextView = itemView.findViewById(R.id.txt1)
        var txtWinnerAmount : TextView = itemView.findViewById(R.id.txt2)
        var txtWinnerTitle : TextView = itemView.findViewById(R.id.txt3)

    }
}
