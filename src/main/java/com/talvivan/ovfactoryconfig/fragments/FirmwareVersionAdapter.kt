/*
 * Feeds a list of AvailableFirmware to a list or spinner widget, showing each item's version in
 * the platform's single-line layout. getItem, getCount and both view methods read the adapter's
 * own firmwares list, so setFirmwares can replace the whole list and notifyDataSetChanged redraws
 * from it. The list first passed to the ArrayAdapter superclass is not changed by setFirmwares.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.talvivan.ovfactoryconfig.model.AvailableFirmware

class FirmwareVersionAdapter(context: Context, availableFirmwares: List<AvailableFirmware>) : ArrayAdapter<AvailableFirmware>(context, android.R.layout.simple_list_item_1, availableFirmwares) {
    private var firmwares: List<AvailableFirmware> = availableFirmwares
    private val layoutResId: Int = android.R.layout.simple_list_item_1

    override fun getItem(position: Int): AvailableFirmware? {
        // Out-of-range positions return null, for example position 3 with three items. The view
        // methods then show empty text.
        return if (position >= 0 && position < firmwares.count()) {
            firmwares[position]
        } else {
            null
        }
    }

    fun setFirmwares(firmwares: List<AvailableFirmware>) {
        this.firmwares = firmwares
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return firmwares.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // Reuses a recycled row when one is given and inflates a new one only otherwise.
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutResId, parent, false)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        textView.text = item?.version
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutResId, parent, false)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        textView.text = item?.version
        return view
    }

    /**
     * The id is only the position, so an id points to a different firmware after setFirmwares
     * reorders or replaces the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
