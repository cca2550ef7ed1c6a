/*
 * Binds each scanned BluetoothDevice into an item_bluetooth row, showing its name and address
 * after fixed labels; BaseQuickAdapter calls convert once per row with that row's device.
 */
package com.mivilor.module_printer.ui.adapter

import android.bluetooth.BluetoothDevice
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivilor.module_printer.R

class BlueToothAdapter(data: MutableList<BluetoothDevice>): BaseQuickAdapter<BluetoothDevice, BaseViewHolder>(R.layout.item_bluetooth, data) {
    override fun convert(helper: BaseViewHolder, item: BluetoothDevice) {
        helper.setText(R.id.tv_name,"蓝牙名称："+item.name)
        helper.setText(R.id.tv_address,"蓝牙地址："+item.address)
    }

}
