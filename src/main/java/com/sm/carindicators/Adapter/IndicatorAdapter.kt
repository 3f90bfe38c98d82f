/*
 * Shows ListItem entries as a RecyclerView grid, inflating each cell from indicator_item_grid and
 * filling it in ViewHolder.bind. A tap either shows the no-purchase toast or opens
 * TextContentActivity with the item's index, title, content, image and color as extras. The
 * purchase flag is read from SharedPreferences on every bind. updateAdapter swaps the held list's
 * contents in place and redraws all rows.
 */
package com.sm.carindicators.Adapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.sm.carindicators.R
import com.sm.carindicators.TextContentActivity

/**
 * The ArrayList passed in is kept by reference, so updateAdapter also changes the caller's list.
 */
class IndicatorAdapter(listArray: ArrayList<ListItem>, context: Context) :
    RecyclerView.Adapter<IndicatorAdapter.ViewHolder>() {

    var listArray = listArray
    var context = context

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.textIndicator)
        val tvTitle2: TextView = view.findViewById(R.id.textIndicator2)
        val im: ImageView = view.findViewById(R.id.imageIndicator)
        val zamok: ImageView = view.findViewById(R.id.ic_zamok)


        fun bind(listItem: ListItem, context: Context, position: Int) {
            tvTitle.text = listItem.title
            // Only the first 40 characters show in the cell; the full text goes to the detail
            // screen as "content".
            tvTitle2.text = listItem.title2.substring(0, 40)
            tvTitle.setTextColor(listItem.color)

            im.setImageResource(listItem.imageId)
            zamok.setImageResource(listItem.zamok)

            // Mode 0 is MODE_PRIVATE; "carindicator" defaults to false, so the lock applies until
            // a purchase is stored.
            val prefs: SharedPreferences = context.getSharedPreferences("MyPref", 0)
            val ja = prefs.getBoolean("carindicator", false)
            val nepl = context.getString(R.string.no_purchase)
            // ja is captured at bind time, so a later purchase affects a row only once it is
            // rebound.
            itemView.setOnClickListener {
                // Items from position 101 on are only available after the purchase
                if    ((!ja)  &&  position >= 101 ) {
                    val toast = Toast.makeText(context, nepl , Toast.LENGTH_LONG)
                    toast.show()
                } else {

                    val intent = Intent(context, TextContentActivity::class.java)
                    // The bound adapter position, e.g. the third cell sends index 2.
                    intent.putExtra("index", position)
                    intent.putExtra("title", listItem.title)
                    intent.putExtra("content", listItem.title2)
                    intent.putExtra("image", listItem.imageId)
                    intent.putExtra("color", listItem.color)
                    context.startActivity(intent)
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.indicator_item_grid, parent, false))

    }

    override fun getItemCount(): Int {
        return listArray.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listArray[position], context, position)

    }

    fun updateAdapter(listArray: List<ListItem>) {
        this.listArray.clear()
        this.listArray.addAll(listArray)
        // A full-change notice rebinds every visible row, which also rereads the purchase flag.
        notifyDataSetChanged()
    }
}
