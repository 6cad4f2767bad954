/*
 * Backs a RecyclerView with a replaceable list of BluetoothDevice values. setDevices stores the
 * list and asks for a full redraw. Each bind fills the platform's two-line row and attaches a
 * click listener for that row's device.
 */
package app.devicelist

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the scanned devices by name and address; a tap hands the device to the callback.
 */
class DeviceListAdapter(private val callback: DeviceListCallback) :
    RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {

    private var devices: List<BluetoothDevice> = emptyList()

    interface DeviceListCallback {
        fun onDeviceConnecting(device: BluetoothDevice)
    }

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val address: TextView = view.findViewById(android.R.id.text2)
    }

    /**
     * The list is kept by reference, not copied. Every row is rebound because no detail of what
     * changed is passed on.
     */
    fun setDevices(devices: List<BluetoothDevice>) {
        this.devices = devices
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]
        // A device with no name shows its address on both lines.
        holder.name.text = device.name ?: device.address
        holder.address.text = device.address
        // The listener captures the device at this position, so a recycled row reports the device
        // it was last bound to.
        holder.itemView.setOnClickListener { callback.onDeviceConnecting(device) }
    }

    override fun getItemCount(): Int = devices.size
}
