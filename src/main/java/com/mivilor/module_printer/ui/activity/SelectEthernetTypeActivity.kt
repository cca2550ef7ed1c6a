/*
 * Lets the user choose how a Bluetooth-connected printer's Ethernet port is set up: DHCP sends a
 * command through BLESingleton, while station mode opens StationConfigActivity. Bluetooth
 * callbacks reach MyOnBleListener, which turns them into Messages tagged with a String for
 * ResultHandler. The handler stops the loading indicator and then reacts to each tag on the thread
 * it was created on. Both helpers hold the activity only through a WeakReference and do nothing
 * once it has been collected. The printer address from the intent is reused for reconnecting and
 * is passed to the following screens.
 */
package com.mivilor.module_printer.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.mivilor.module_printer.R
import com.mivilor.module_printer.utils.BLESingleton
import com.norrovik.module_base.base.BaseActivity
import com.norrovik.module_base.base.COMMAND_ETH_DHCP
import com.norrovik.module_base.ui.customize.MyProgressBar

import java.lang.ref.WeakReference

class SelectEthernetTypeActivity : BaseActivity() {

    // 通过intent取蓝牙连接的参数
    lateinit var extra_address: String

    //处理接收的蓝牙返回的消息
    private var resultHandler: ResultHandler = ResultHandler(this)

    /**
     * Last raw payload received from the printer, written by returnData before its message is
     * sent.
     */
    var content: String = ""

    var version: String = ""

    var ip: String = ""

    private var myOnBleListener: MyOnBleListener? = MyOnBleListener(this)


    companion object {
        // Adapts BLESingleton callbacks into Messages whose obj is a String tag, so all UI work
        // happens inside ResultHandler.
        class MyOnBleListener(activity: SelectEthernetTypeActivity) : BLESingleton.OnBleListener {

            private val weakReference: WeakReference<SelectEthernetTypeActivity> =
                WeakReference<SelectEthernetTypeActivity>(activity)

            override fun connectSuccess() {
                weakReference.get()?.let {
                    var msg = Message()
                    msg.obj = "ble_connect"
                    it.resultHandler.sendMessage(msg)
                }
            }

            override fun connectDisconnect() {
                weakReference.get()?.let {
                    var msg = Message()
                    msg.obj = "ble_lost"
                    it.resultHandler.sendMessage(msg)
                }
            }

            override fun returnData(content: String) {
                weakReference.get()?.let {
                    it.content = content
                    // Checks run in order, so a payload holding both "b1:" and "b2:" is tagged
                    // "b1:". Any other payload is sent unchanged, so the handler matches a tag
                    // such as "eth_ok" only when the payload is exactly that string. The b tags
                    // match no case in the handler and only stop the loading indicator.
                    if (content.contains("b1:")) {
                        var msg = Message()
                        msg.obj = "b1:"
                        it.resultHandler.sendMessage(msg)
                    } else if (content.contains("b2:")) {
                        var msg = Message()
                        msg.obj = "b2:"
                        it.resultHandler.sendMessage(msg)
                    } else if (content.contains("b3:")) {
                        var msg = Message()
                        msg.obj = "b3:"
                        it.resultHandler.sendMessage(msg)
                    } else {
                        var msg = Message()
                        msg.obj = content
                        it.resultHandler.sendMessage(msg)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_ethernet_type)

        // Throws if the "address" extra is missing; the value is needed both for reconnecting and
        // for the next screens.
        extra_address = intent.getStringExtra("address")!!

        findViewById<TextView>(R.id.tv_next).setOnClickListener(onClickListener)

        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    finish()
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // the listener is dropped in onStop, so it is rebuilt when the screen comes back
        if (myOnBleListener == null) {
            myOnBleListener = MyOnBleListener(this)
        }
        // Registering on every start, not once in onCreate, hands this screen's listener to the
        // singleton again whenever the screen becomes visible.
        BLESingleton.get().setOnBleListener(myOnBleListener)
    }

    override fun onStop() {
        super.onStop()
        myOnBleListener = null
    }

    override fun initView() {

    }

    override fun initData() {

    }

    override fun startLoading(isBg: Boolean) {
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(isBg)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }

    private fun connectBLE() {
        // Passes true for the background style of indicator, unlike the DHCP command, which passes
        // false; ResultHandler hides it when the next message arrives.
        startLoading(true)
        BLESingleton.get().connectBLE(this,extra_address)
    }

    //蓝牙接收数据处理Handler
    @SuppressLint("HandlerLeak")
    private class ResultHandler(activity: SelectEthernetTypeActivity) :
        Handler() {
        private val mWeakReference: WeakReference<SelectEthernetTypeActivity> =
            WeakReference(activity)

        //处理蓝牙信息
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            mWeakReference.get()?.let {
                //停止所有蓝牙相关动画
                it.stopLoading()
                // Every message built in MyOnBleListener carries a String obj, and this cast
                // relies on that.
                when (msg.obj as String) {
                    "eth_ok" -> {
                        //切换地址成功

                        Snackbar.make(
                            it.findViewById<LinearLayout>(R.id.rootLayout),
                            "切换DHCP模式成功",
                            Snackbar.LENGTH_SHORT
                        ).show()
                        // Opens the success screen with netType 1 and the name and address it
                        // needs; this activity is not finished and stays on the back stack.
                        it.startActivity(
                            Intent(
                                it,
                                SettingSuccessActivity::class.java
                            ).apply {
                                putExtra("name", BLESingleton.get().bleName.toString())
                                putExtra("address", it.extra_address)
                                putExtra("netType", 1)
                            })
                    }
                    "ap_ok" -> {
                        //打开系统WiFi设置
                        it.startActivity(
                            Intent(Settings.ACTION_WIFI_SETTINGS)
                        )
                    }
                    "eth_timeout" -> {
                        //切换地址失败

                        Snackbar.make(
                            it.findViewById<LinearLayout>(R.id.rootLayout),
                            "切换DHCP模式失败",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    "ble_connect" -> {
                        Snackbar.make(
                            it.findViewById<LinearLayout>(R.id.rootLayout),
                            "蓝牙已连接",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    "ble_lost" -> {
                        Snackbar.make(
                            it.findViewById<LinearLayout>(R.id.rootLayout),
                            "蓝牙未连接",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Initialized during construction like the other properties, so it already exists before
     * onCreate attaches it to the next button.
     */
    private val onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // When connected, the checked radio button decides the action, and nothing happens if
            // neither is selected. When disconnected, the tap only starts a reconnect, and the
            // user must press again once it is back.
            when (BLESingleton.get().isConnect()) {
                true -> {
                    when (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId) {
                        R.id.rb_dhcp -> {
                            startLoading(false)
                            // The reply is handled asynchronously in ResultHandler, which hides
                            // the indicator and reports success or failure.
                            BLESingleton.get().sendMessage(COMMAND_ETH_DHCP)
                        }
                        R.id.rb_station -> {
                            startActivity(Intent(this@SelectEthernetTypeActivity, StationConfigActivity::class.java).apply {
                                this.putExtra("address",extra_address)
                            })
                        }
                    }
                }
                false -> {
                    Snackbar.make(
                        findViewById<LinearLayout>(R.id.rootLayout),
                        "蓝牙断开，正在重连...",
                        Snackbar.LENGTH_SHORT
                    ).show()
                    connectBLE()
                }
            }
        }
    }

}
