/*
 * Shows a list of TimeZone items by name, using the platform's one-line list row for both the
 * closed spinner view and its drop-down rows. The adapter keeps its own list reference, and
 * getCount and getItem read only that list. setTimeZones swaps the list and then tells attached
 * views to refresh. Both view methods reuse a supplied convertView and inflate a new row only when
 * none is given.
 */
package com.talvivan.ovfactoryconfig.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.talvivan.ovfactoryconfig.model.TimeZone

class TimeZoneAdapter (context: Context,timeZones: List<TimeZone> ):
    ArrayAdapter<TimeZone>(context,
        android.R.layout.simple_list_item_1,timeZones) {

    /**
     * Holds the list the adapter actually shows; setTimeZones replaces only this reference, not
     * the list handed to the ArrayAdapter constructor.
     */
    private var timeZones: List<TimeZone> = timeZones
    private val itemLayout = android.R.layout.simple_list_item_1

    override fun getItem(position: Int): TimeZone? {
       // Out-of-range positions give null; for example, with 3 zones, position 3 returns null.
       return if (position >= 0 && position < timeZones.size) {
            timeZones[position]
        } else null
    }

    fun setTimeZones(timezones: List<TimeZone>) {
        this.timeZones = timezones
        // Makes attached views query getCount and getView again, so the new list shows up.
        notifyDataSetChanged()

    }

    override fun getCount(): Int {
        return this.timeZones.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        val data = getItem(position)
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(itemLayout, parent, false)
        }
        val textView = convertView!!.findViewById<TextView>(android.R.id.text1)
        // Text is set only when the item and its name are non-null; otherwise the new or reused
        // row keeps its current text.
        if (data?.name != null) {
            textView.text = data.name
        }
        return convertView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        val data = getItem(position)
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(itemLayout, parent, false)
        }
        val textView = convertView!!.findViewById<TextView>(android.R.id.text1)
        // TextView.setTextSize(float) uses sp, so the closed view shows 14sp text while drop-down
        // rows keep the layout's size.
        textView.textSize = 14f
        if (data?.name  != null) {
            textView.text = data.name
        }
        return convertView
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it changes when the list order changes.
        return position.toLong()
    }
}
