/*
 * Lists the printers stored through PrinterSharedPrefsUtils and lets the user open, add or delete
 * them. The adapter is built once over printerList, and every reload and delete changes that same
 * list in place before notifying the adapter, which keeps the two bound. onStart reloads from
 * storage each time the screen becomes visible, so printers added on BleListActivity appear on
 * return. Deletion removes by position from both storage and the list, so the list order must
 * match the stored order that initData copies in.
 */
package com.mivilor.module_printer.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.mivilor.module_printer.R
import com.mivilor.module_printer.model.entity.Printer
import com.mivilor.module_printer.ui.adapter.PrinterListAdapter
import com.mivilor.module_printer.utils.PrinterSharedPrefsUtils
import com.norrovik.module_base.base.BaseActivity

class PrinterManagementActivity : BaseActivity() {

    /**
     * Change this list only in place: the adapter keeps the instance it got at construction, so
     * assigning a new list here would leave the adapter showing the old one.
     */
    var printerList: MutableList<Printer> = mutableListOf()

    private val adapter: PrinterListAdapter = PrinterListAdapter(printerList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These lookups need the layout that initView sets with setContentView, since this
        // onCreate sets no content view of its own.
        findViewById<RecyclerView>(R.id.rv_printerList).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        findViewById<TextView>(R.id.tv_addPrinter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@PrinterManagementActivity, BleListActivity::class.java).apply {
                    putExtra("jumpType", 1)
                })
            }
        })

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // The item is read from the adapter at the tapped position, and its Bluetooth
                // address, name and serial number are passed on as extras.
                var printer: Printer = adapter.getItem(position) as Printer
                startActivity(Intent(this@PrinterManagementActivity, PrinterInfoActivity::class.java).apply {
                    putExtra("bleAddress", printer.bleAddress)
                    putExtra("bleName", printer.bleName)
                    putExtra("printerSn", printer.sn)
                })

            }
        })

        adapter.setOnItemLongClickListener(object : OnItemLongClickListener {
            override fun onItemLongClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ): Boolean {
                AlertDialog.Builder(this@PrinterManagementActivity).let {
                    it.setMessage("是否删除该打印机")
                    it.setPositiveButton("确定",object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Storage and the in-memory list are trimmed with the same index, e.g.
                            // long-pressing the third row removes entry 2 from both, which is
                            // correct only while the list mirrors storage order.
                            PrinterSharedPrefsUtils.removePrinter(this@PrinterManagementActivity,position)
                            printerList.removeAt(position)
                            adapter.notifyDataSetChanged()
                        }
                    })
                    it.setNegativeButton("取消",object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                        }
                    })
                    it.show()
                }
                // Returning true consumes the long press, so it is not also handled as a plain
                // item click.
                return true
            }
        })
    }

    override fun onStart() {
        super.onStart()
        initData()
    }

    override fun startLoading(isBg: Boolean) {

    }

    override fun stopLoading() {

    }

    override fun initView() {
        setContentView(R.layout.activity_printer_management)

        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Refills the shared list without replacing it, then sets a freshly inflated empty view that
     * the adapter shows when storage returns no printers.
     */
    override fun initData() {
        printerList.clear()
        printerList.addAll(
            PrinterSharedPrefsUtils.getPrinterList(this)
        )
        val emptyView = LayoutInflater.from(this).inflate(R.layout.view_no_printer,null)
        adapter.setEmptyView(emptyView)
        adapter.notifyDataSetChanged()
    }
}
