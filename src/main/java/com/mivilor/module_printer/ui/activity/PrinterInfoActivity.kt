/*
 * Shows one printer's details and lets the user change its settings. The printer comes either from
 * a serial number passed in the intent, or, when none is passed, from a Bluetooth connection that
 * asks the printer for its serial. Bluetooth callbacks become String messages that a weakly
 * referenced Handler delivers on the main thread, and replies containing "b4:" go to the
 * presenter. The presenter then fills the view through the setters below and can store the serial
 * with setPrinterSn, which unlocks the update, tax ID and paper type actions.
 */
package com.mivilor.module_printer.ui.activity

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.snackbar.Snackbar
import com.mivilor.module_printer.R
import com.mivilor.module_printer.broadCase.ACTION_PRINTER_UPDATE
import com.mivilor.module_printer.broadCase.PrinterUpdateProgressBroadCastReceiver
import com.mivilor.module_printer.presenter.PrinterInfoPresenter
import com.mivilor.module_printer.ui.view.IPrinterInfoView
import com.mivilor.module_printer.utils.BLESingleton
import com.mivilor.module_printer.utils.PrinterSharedPrefsUtils
import com.norrovik.module_base.base.BaseMVPActivity
import com.norrovik.module_base.base.COMMAND_x1000SN

import kotlinx.android.synthetic.main.activity_printer_info.*

import java.lang.ref.WeakReference

import timber.log.Timber

class PrinterInfoActivity : BaseMVPActivity<IPrinterInfoView, PrinterInfoPresenter>(), IPrinterInfoView {

    /**
     * Both fields are lateinit and filled from the intent in onCreate; the !! there throws if the
     * caller left out either extra.
     */
    private lateinit var extra_ble_address: String
    private lateinit var extra_ble_name: String
    // 打印机sn
    private var extra_printerSn: String? = null
    // 是否是新增打印机
    private var isAdd: Boolean = false

    /**
     * Stays null until the presenter calls updateProgressReceiver, so onDestroy unregisters only a
     * receiver that was actually registered.
     */
    private var printerUpdateProgressBroadCastReceiver: PrinterUpdateProgressBroadCastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extra_ble_address = intent.getStringExtra("bleAddress")!!
        extra_ble_name = intent.getStringExtra("bleName")!!
        extra_printerSn = intent.getStringExtra("printerSn")

        // A non-empty serial extra sets isAdd and skips Bluetooth; a null or empty one starts the
        // connection instead.
        if (!extra_printerSn.isNullOrEmpty()) {
            isAdd = true
        } else {
            connectBLE()
        }

        // 检测更新信息
        ll_update.setOnClickListener {
            // Each of these three actions needs a serial, from the intent or from setPrinterSn,
            // and shows the string_22 toast while it is still null.
            extra_printerSn?.let {
                mPresenter.checkForUpdates(it)
            } ?: run { showToastShortCommon(this.resources.getString(R.string.string_22))  }
        }
        //  设置税号
        ll_taxID.setOnClickListener {
            extra_printerSn?.let {
                val intent = Intent(this@PrinterInfoActivity, SettingPrinterTaxIdActivity::class.java)
                intent.putExtra("printerSn", it)
                // The current tax ID comes from the presenter, so the settings screen opens with
                // the existing value.
                intent.putExtra("taxId", mPresenter.getSellerNumber())
                startActivity(intent)
            } ?: run { showToastShortCommon(this.resources.getString(R.string.string_22))  }

        }
        //  设置打印类型
        ll_paperType.setOnClickListener {

            extra_printerSn?.let {
                val intent = Intent(this@PrinterInfoActivity, SettingPrinterPaperTypeActivity::class.java)
                intent.putExtra("printerSn", it)
                intent.putExtra("paperType", mPresenter.getOperation())
                startActivity(intent)
            } ?: run { showToastShortCommon(this.resources.getString(R.string.string_22))  }
        }
        // 添加打印机
        tv_addPrinter.setOnClickListener {
            // getPrinter returning null shows the string_22 toast instead of saving, so nothing is
            // added before the presenter has built a printer.
            mPresenter.getPrinter()?.also {
                PrinterSharedPrefsUtils.addPrinter(this@PrinterInfoActivity, it)
                Toast.makeText(this@PrinterInfoActivity, "添加成功", Toast.LENGTH_SHORT).show()
                // After saving, ARouter goes to the "/main/Home" route.
                ARouter.getInstance().build("/main/Home").navigation()
            } ?: run { showToastShortCommon(this.resources.getString(R.string.string_22)) }
        }
    }

    override fun onStart() {
        super.onStart()

        // This runs on every onStart, so coming back from the tax ID or paper type screen reloads
        // the info with the stored serial.
        extra_printerSn?.let {
            mPresenter.getPrinterInfo(it)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        printerUpdateProgressBroadCastReceiver?.let {
            unregisterReceiver(it)
        }

    }

    /**
     * The listener keeps only a weak reference, so the BLESingleton holding it does not keep a
     * finished activity in memory.
     */
    private val myOnBleListener: MyOnBleListener = MyOnBleListener(this)

    companion object {

        /**
         * 蓝牙连接回调接口
         */
        class MyOnBleListener : BLESingleton.OnBleListener {
            private val weakReference: WeakReference<PrinterInfoActivity>

            constructor(activity: PrinterInfoActivity) {
                weakReference = WeakReference(activity)
            }

            /**
             * The three callbacks turn Bluetooth events into String messages for resultHandler, so
             * the UI work happens in handleMessage and not in the Bluetooth callback.
             */
            override fun connectSuccess() {
                val activity = weakReference.get()
                if (activity != null) {
                    val message = Message()
                    message.obj = "ble_connect"
                    activity.resultHandler.sendMessage(message)
                }
            }

            override fun connectDisconnect() {
                val activity = weakReference.get()
                if (activity != null) {
                    val message = Message()
                    message.obj = "ble_lost"
                    activity.resultHandler.sendMessage(message)
                }
            }

            override fun returnData(content: String) {
                val activity = weakReference.get()
                // Only data containing "b4:" is forwarded; every other returned content is dropped
                // here.
                if (activity != null && content.contains("b4:")) {
                    val message = Message()
                    message.obj = content
                    activity.resultHandler.sendMessage(message)
                }
            }
        }
    }

    /**
     * Handler() with no arguments binds to the Looper of the thread that builds the activity,
     * which is the main thread, so handleMessage may touch views.
     */
    private var resultHandler = ResultHandler(this)

    private class ResultHandler(activity: PrinterInfoActivity) : Handler() {

        private val mWeakReference: WeakReference<PrinterInfoActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = mWeakReference.get()
            // The cast holds because MyOnBleListener puts only Strings in msg.obj.
            val obj = msg.obj as String
            activity?.let {
                // The two fixed tokens do not contain "b4:", so each message takes either a branch
                // of the when or the contains check below, never both.
                when (obj) {
                    "ble_lost" -> {
                        // Ends the loading indicator that connectBLE started.
                        activity.stopLoading()
                        Snackbar.make(activity.rootLayout, "蓝牙未连接", Snackbar.LENGTH_SHORT).show()
                    }
                    "ble_connect" -> {
                        // Once connected, the handler sends COMMAND_x1000SN; its reply comes back
                        // through returnData.
                        Snackbar.make(activity.rootLayout, "蓝牙已连接", Snackbar.LENGTH_SHORT).show()
                        // 查询打印机信息
                        BLESingleton.get().sendMessage(COMMAND_x1000SN)
                    }
                }
                if (obj.contains("b4:")) {
                    // The raw reply goes to the same presenter method that onStart calls with a
                    // bare serial.
                    activity.mPresenter.getPrinterInfo(obj)
                }
            }
        }
    }

    override fun initView() {

        setContentView(R.layout.activity_printer_info)

        toolbar.title = "打印机详情"
        toolbar.setNavigationOnClickListener {
            finish()
        }

    }

    override fun initData() {
    }

    override fun startLoading(isBg: Boolean) {
        progressBar.showLoading(isBg)
    }

    override fun stopLoading() {
        progressBar.hideLoading()

    }

    override fun createPresenter() {
        mPresenter = PrinterInfoPresenter()
    }

    override fun setIp(ip: String) {
        tv_ip.text = "IP:$ip"
    }

    override fun getIp(): String {
        // 去掉 "IP:" 前缀
        val text = tv_ip.text.trim().toString()
        return text.substring(3, text.length)

    }

    override fun setSn(sn: String) {
        tv_sn.text = "SN:$sn"
    }

    override fun setUd(ud: String) {
        tv_ud.text = "UD:$ud"
    }

    override fun setVersion(version: String) {
        tv_version.text = "Version:$version"
    }

    override fun setStatus(status: String) {
        tv_status.text = "状态:$status"
    }
    override fun getPrinterSn(): String {
        // Turns both null and empty into "", so callers always get a non-null String.
        if(!extra_printerSn.isNullOrEmpty()){
            return extra_printerSn!!
        }
        return ""
    }

    /**
     * Storing the serial here makes the update, tax ID and paper type clicks work and is used
     * again by the next onStart.
     */
    override fun setPrinterSn(sn: String) {
        extra_printerSn = sn
    }

    /**
     * 连接打印机的蓝牙
     */
    private fun connectBLE() {

        // A full loading view (isBg true) is shown while the connection is being made.
        startLoading(true)
        BLESingleton.get().connectBLE(this, extra_ble_address)
        BLESingleton.get().setOnBleListener(myOnBleListener)
    }

    override fun isShowAddPrinter(visibility: Int) {
        tv_addPrinter.visibility = visibility
    }

    override fun getBLEAddress(): String {
        return extra_ble_address
    }

    override fun getBLEName(): String {
        return extra_ble_name
    }

    override fun setUpdateInfo(info: String) {
        tv_updateInfo.text = info
    }

    /**
     * 注册更新状态的广播
     */
    override fun updateProgressReceiver() {
        // Each broadcast for ACTION_PRINTER_UPDATE delivers a status and a progress value, which
        // go straight to the presenter for display.
        val filter = IntentFilter(ACTION_PRINTER_UPDATE)
        printerUpdateProgressBroadCastReceiver = PrinterUpdateProgressBroadCastReceiver()
        printerUpdateProgressBroadCastReceiver!!.setOnProgressListener(object : PrinterUpdateProgressBroadCastReceiver.OnProgressListener {
            override fun onUpdateInfo(status: Int, progress: Int) {
                mPresenter.setUpdateInfo(status, progress)
                Timber.d("收到更新状态广播，当前更新进度$progress")
            }
        })

        registerReceiver(printerUpdateProgressBroadCastReceiver, filter)
    }

    /**
     * True only when the intent carried a non-empty serial, meaning the screen did not use the
     * Bluetooth path.
     */
    override fun isAddPrinter(): Boolean {
        return isAdd
    }

    override fun isShowUpdateView(visibility: Int) {
        ll_update.visibility = visibility
    }

    override fun isShowTaxIDView(visibility: Int) {
        ll_taxID.visibility = visibility
    }

    override fun isShowPaperTypeView(visibility: Int) {
        ll_paperType.visibility = visibility
    }
}
