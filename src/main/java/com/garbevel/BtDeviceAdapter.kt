package com.garbevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

class BtDeviceAdapter(
    private val deviceList: List<BtDeviceInfo>,
    private val service: TimerService,
    private val tvStatus: TextView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_bt_device, parent, false))

    override fun getItemCount() = deviceList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val d = deviceList[position]
        holder.itemView.findViewById<TextView>(R.id.tvBtName).text = d.name
        holder.itemView.findViewById<TextView>(R.id.tvBtAddress).text = d.address
        holder.itemView.findViewById<TextView>(R.id.tvBtPaired).visibility =
            if (d.isPaired) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            PisoBluetoothManager.connect(d.device) { ok, msg ->
                service.handler.post {
                    Toast.makeText(service, msg, Toast.LENGTH_SHORT).show()
                    if (ok) {
                        tvStatus.text = "Bluetooth: ON • ${d.name}"
                    }
                }
            }
        }
    }
}
