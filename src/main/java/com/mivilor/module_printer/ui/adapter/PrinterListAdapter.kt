/*
 * Fills the same item_bluetooth row layout as the scan list, but from stored Printer entries,
 * putting bleName and bleAddress after the same labels in convert.
 */
package com.mivilor.module_printer.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivilor.module_printer.R
import com.mivilor.module_printer.model.entity.Printer

class PrinterListAdapter(data: MutableList<Printer>): BaseQuickAdapter<Printer, BaseViewHolder>(R.layout.item_bluetooth, data) {
    override fun convert(helper: BaseViewHolder, item: Printer) {
        helper.setText(R.id.tv_name,"蓝牙名称："+item.bleName)
        helper.setText(R.id.tv_address,"蓝牙地址："+item.bleAddress)
    }

}
