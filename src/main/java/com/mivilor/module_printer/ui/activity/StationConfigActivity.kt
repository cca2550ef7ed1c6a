/*
 * Collects a static IP, subnet mask, gateway and DNS for a printer's wired network and sends them
 * as one framed byte packet over the shared BLE connection. MyOnBleListener gets callbacks from
 * BLESingleton, wraps each event or reply as a String in a Message and posts it to ResultHandler.
 * The handler then clears the loading overlay and reacts on the main thread. Both classes hold the
 * activity only through a WeakReference. A tap on connect does one of three things: it reconnects
 * when the link is down, it rejects an empty field, or it builds and sends the packet.
 */
package com.mivilor.module_printer.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.mivilor.module_printer.R
import com.mivilor.module_printer.utils.BLESingleton
import com.norrovik.module_base.base.BaseActivity
import kotlinx.android.synthetic.main.activity_station_config.*
import java.lang.ref.WeakReference

class StationConfigActivity :
    BaseActivity() {
    /**
     * This intent extra is required, and onCreate throws if it is missing. It is used as the
     * reconnect target and is passed on to the success screen.
     */
    lateinit var extra_address: String

    private var resultHandler: ResultHandler = ResultHandler(this)
    /**
     * Handler() binds to the looper of the thread that creates it. This field is set when the
     * activity is constructed on the main thread, so handleMessage runs there.
     */
    private class ResultHandler(activity: StationConfigActivity) : Handler() {
        private val mWeakReference: WeakReference<StationConfigActivity> =
            WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = mWeakReference.get()
            if (activity != null) {
                activity.stopLoading()
                // Every message stops the loading overlay first. This includes values that match
                // no branch below, such as the b1:/b2:/b3: markers and raw replies.
                when (msg.obj as String) {

                    "ble_lost" -> {
                        Snackbar.make(activity.rootLayout, "蓝牙未连接", Snackbar.LENGTH_SHORT)
                            .show()
                    }
                    "eth_ok" -> {
                        Snackbar.make(activity.rootLayout, "配置有线网络成功", Snackbar.LENGTH_SHORT)
                            .show()
                        // On eth_ok, the success screen receives the BLE device name, this
                        // screen's address and netType 1.
                        val intent = Intent(activity, SettingSuccessActivity::class.java)
                        intent.putExtra(
                            "name",
                            BLESingleton.get().bleName.toString()
                        )
                        intent.putExtra("address", activity.extra_address)
                        intent.putExtra("netType", 1)
                        activity.startActivity(intent)
                    }
                    "eth_timeout" -> {
                        Snackbar.make(activity.rootLayout, "配置有线网络失败", Snackbar.LENGTH_SHORT)
                            .show()
                    }
                    "ap_ok" -> {
                        // ap_ok opens the system Wi-Fi settings screen.
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        activity.startActivity(intent)
                    }
                    "ble_connect" -> {
                        Snackbar.make(activity.rootLayout, "蓝牙已连接", Snackbar.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * content holds the latest reply given to returnData.
     */
    var content = ""
    var version = ""
    var ip = ""

    companion object {
        class MyOnBleListener(activity: StationConfigActivity) : BLESingleton.OnBleListener {
            private val weakReference = WeakReference(activity)

            override fun connectSuccess() {
                val activity = weakReference.get()
                activity?.let {
                    val message = Message()
                    message.obj = "ble_connect"
                    it.resultHandler.sendMessage(message)
                }
            }

            override fun connectDisconnect() {
                val activity = weakReference.get()
                activity?.let {
                    val message = Message()
                    message.obj = "ble_lost"
                    it.resultHandler.sendMessage(message)
                }
            }

            /**
             * A reply containing b1:, b2: or b3: is reduced to that marker, checked in that order,
             * so a reply holding both b2: and b1: posts b1:. Any other reply is posted unchanged.
             */
            override fun returnData(content: String) {
                val activity = weakReference.get()
                if (activity != null) {
                    activity.content = content
                    if (activity.content.contains("b1:")) {
                        val message = Message()
                        message.obj = "b1:"
                        activity.resultHandler.sendMessage(message)
                    } else if (activity.content.contains("b2:")) {
                        val message = Message()
                        message.obj = "b2:"
                        activity.resultHandler.sendMessage(message)
                    } else if (activity.content.contains("b3:")) {
                        val message = Message()
                        message.obj = "b3:"
                        activity.resultHandler.sendMessage(message)

                    } else {
                        val message = Message()
                        message.obj = content
                        activity.resultHandler.sendMessage(message)
                    }
                }
            }
        }
    }

    /**
     * This listener is built along with the activity, and onStart registers it with BLESingleton.
     */
    private var myOnBleListener:
            MyOnBleListener? = MyOnBleListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_config)
        extra_address = intent.getStringExtra("address")!!
        tv_connect.setOnClickListener(onClickListener)
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered when the screen becomes visible.
        // the listener is dropped in onStop, so it is rebuilt when the screen comes back
        if (myOnBleListener == null) {
            myOnBleListener = MyOnBleListener(this)
        }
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
        progressBar.showLoading(isBg)
    }

    override fun stopLoading() {
        progressBar.hideLoading()
    }


    /**
     * The checks run in order: connection, then IP, mask and gateway. DNS may be left empty. Only
     * when every check passes is the overlay shown and the packet sent.
     */
    private val onClickListener = View.OnClickListener {
        if (!BLESingleton.get().isConnect()) {
            Snackbar.make(rootLayout, "蓝牙断开，正在重连...", Snackbar.LENGTH_SHORT)
                .show()
            connectBLE()
        } else if (et_ip.text.toString().trim().isEmpty()) {
            Snackbar.make(
                rootLayout,
                "请输入IP地址",
                Snackbar.LENGTH_SHORT
            )
                .show()
            return@OnClickListener
        } else if (et_zwym.text.toString().trim().isEmpty()) {
            Snackbar.make(
                rootLayout,
                "请输入子网掩码",
                Snackbar.LENGTH_SHORT
            )
                .show()
            return@OnClickListener
        } else if (et_wg.text.toString().trim().isEmpty()) {
            Snackbar.make(
                rootLayout,
                "请输入网关",
                Snackbar.LENGTH_SHORT
            )
                .show()
            return@OnClickListener
        } else {
            startLoading(false)
            settingEth0()
        }
    }

    private fun connectBLE() {
        // The overlay is shown with isBg true while connecting. The handler clears it on the next
        // message it receives, such as ble_connect or ble_lost.
        startLoading(true)
        BLESingleton.get().connectBLE(this, extra_address)
    }

    private fun settingEth0() {
        // The packet layout is: two header bytes, total length, command 0x07, the four field
        // lengths, the IP, mask, gateway and DNS text bytes, then two trailer bytes.
        val byte_ip = et_ip.text.toString().trim().toByteArray()
        val byte_zwym = et_zwym.text.toString().trim().toByteArray()
        val byte_wg = et_wg.text.toString().trim().toByteArray()
        val byte_dns = et_dns.text.toString().trim().toByteArray()
        val ipLength = byte_ip.size
        val maskLength = byte_zwym.size
        val gateWayLength = byte_wg.size
        val dnsLength = byte_dns.size
        val bufLength = ipLength + maskLength + gateWayLength + dnsLength + 10
        val bleBytes = ByteArray(bufLength)
//报文头
        bleBytes[0] = 0x11
        bleBytes[1] = 0x10
//报文长度
        bleBytes[2] = bufLength.toByte()
//设置网络（以太网）
        bleBytes[3] = 0x07
//声明长度
        bleBytes[4] = ipLength.toByte()
        // Each length, like the total at index 2, is stored with toByte, which keeps only the low
        // eight bits. A value of 256 would therefore be written as 0.
        bleBytes[5] = maskLength.toByte()
        bleBytes[6] = gateWayLength.toByte()
        bleBytes[7] = dnsLength.toByte()
        // k is the next write position. Each loop's range is fixed when the loop starts, so
        // raising k inside does not extend that loop but leaves k at the first index of the next
        // field. In the example, the IP fills 8–19, the mask 20–32 and the gateway 33–43.
        var k = 8
        var j = 0
        for (i in k until 8 + ipLength) {
            bleBytes[i] = byte_ip[j]
            j++
            k++
        }
        j = 0
        for (i in k until k + maskLength) {
            bleBytes[i] = byte_zwym[j]
            j++
            k++
        }
        j = 0
        for (i in k until k + gateWayLength) {
            bleBytes[i] = byte_wg[j]
            j++
            k++
        }
        j = 0
        for (i in k until k + dnsLength) {
            bleBytes[i] = byte_dns[j]
            j++
            k++
        }
        // The trailer takes the last two slots, 44 and 45 in the example. These follow the DNS
        // bytes directly because the field sizes plus 10 equal bufLength.
        bleBytes[bleBytes.size - 2] = 0x10
        bleBytes[bleBytes.size - 1] = 0x12
        BLESingleton.get().sendMessage(bleBytes)
    }
}
