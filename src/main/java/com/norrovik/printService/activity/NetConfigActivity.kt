/*
 * Sends the phone's current Wi-Fi name and a typed password to a printer over Bluetooth LE, and
 * shows the printer's answer. A tv_next click checks the link, builds a framed packet in
 * buildWifiPacket and gives it to BLESingleton. Replies come back through BleListener, which turns
 * each one into a String tag and posts it to ActivityHandler, so views change on the handler's
 * looper. Both helpers hold the activity weakly and do nothing once it has been collected. The
 * listener is handed to BLESingleton only in onStart.
 */
package com.norrovik.printService.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.mivilor.module_printer.ui.activity.SettingSuccessActivity
import com.mivilor.module_printer.utils.BLESingleton
import com.mivilor.module_printer.utils.WifiUtils
import com.norrovik.printService.R

import kotlinx.android.synthetic.main.activity_net_config.*

import java.lang.ref.WeakReference

class NetConfigActivity : AppCompatActivity() {

    /**
     * Uses the looper of the thread that constructs the activity, normally the main thread.
     */
    private val handler = ActivityHandler(this)
    /**
     * onStop sets this to null, and onStart rebuilds it before registering it.
     */
    private var bleListener: BleListener? = BleListener(this)
    /**
     * Printer address from the launching intent, used for reconnects and passed on to
     * SettingSuccessActivity; it is lateinit, so reading it before onCreate throws.
     */
    lateinit var extra_address: String

    companion object {
        class BleListener(activity: NetConfigActivity) : BLESingleton.OnBleListener {

            private val activityRef = WeakReference<NetConfigActivity>(activity)

            override fun connectDisconnect() {
                activityRef.get()?.run {
                    val message = Message()
                    message.obj = "ble_lost"
                    handler.sendMessage(message)
                }
            }

            /**
             * The checks run in order, so a reply containing both "sta:" and "b1:" becomes "sta:".
             * A reply that matches none is posted whole, which is how codes such as
             * NETWORK_CONFIG_OK reach the handler.
             */
            override fun returnData(content: String) {
                activityRef.get()?.run {
                    setContent(content)
                    when {
                        "sta:" in content -> {
                            val message = Message()
                            message.obj = "sta:"
                            handler.sendMessage(message)
                        }
                        "b1:" in content -> {
                            val message = Message()
                            message.obj = "b1:"
                            handler.sendMessage(message)
                        }
                        "b2:" in content -> {
                            val message = Message()
                            message.obj = "b2:"
                            handler.sendMessage(message)
                        }
                        "b3:" in content -> {
                            val message = Message()
                            message.obj = "b3:"
                            handler.sendMessage(message)
                        }
                        else -> {
                            val message = Message()
                            message.obj = content
                            handler.sendMessage(message)
                        }
                    }
                }
            }

            override fun connectSuccess() {
                activityRef.get()?.run {
                    val message = Message()
                    message.obj = "ble_connect"
                    handler.sendMessage(message)
                }
            }
        }
    }

    private class ActivityHandler(activity: NetConfigActivity) : Handler() {

        private val activityRef = WeakReference<NetConfigActivity>(activity)

        /**
         * Any message hides the progress bar. The cast holds because every sender posts a String.
         * The "sta:" tag, the "b1:" to "b3:" tags and unknown replies all fall to the generic
         * failure snackbar.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            activityRef.get()?.run {
                progressBar.visibility = View.GONE
                when (msg.obj as String) {
                    ("ble_connect") -> Snackbar.make(rootLayout, "蓝牙已连接", Snackbar.LENGTH_SHORT).show()
                    ("ble_lost") -> Snackbar.make(rootLayout, "蓝牙未连接", Snackbar.LENGTH_SHORT).show()
                    ("NETWORK_CONFIG_OK") -> {
                        Snackbar.make(rootLayout, "联网成功", Snackbar.LENGTH_SHORT).show()
                        val intent = Intent(this, SettingSuccessActivity::class.java)
                        intent.putExtra("name", BLESingleton.get().bleName.toString())
                        intent.putExtra("address", extra_address)
                        startActivity(intent)
                    }
                    ("INVALID_PWD_LEN"), ("WRONG_KEY") -> Snackbar.make(rootLayout, "密码错误", Snackbar.LENGTH_SHORT).show()
                    else -> Snackbar.make(rootLayout, "失败", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun setContent(content: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_net_config)
        extra_address = intent.getStringExtra("address")!!

        toolbar.setNavigationOnClickListener { finish() }

        bt_change.setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }

        tv_next.setOnClickListener {
            // Without a link, the click only starts a reconnect; the user has to tap again after
            // ble_connect.
            if (!BLESingleton.get().isConnect()) {
                Snackbar.make(rootLayout, "蓝牙断开，正在重连...", Snackbar.LENGTH_SHORT).show()
                connectDevice()
                return@setOnClickListener
            }

            val wifiName = tv_wifiName.text.toString().trim()
            if (wifiName.isEmpty()) {
                Snackbar.make(rootLayout, "请选择无线网络", Snackbar.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            progressBar.visibility = View.VISIBLE
            buildWifiPacket()
        }

        toolbar.setNavigationOnClickListener { finish() }

    }

    override fun onStart() {
        super.onStart()
        // Read on every start, so coming back from the Wi-Fi settings opened by bt_change shows
        // the new network.
        val ssid = WifiUtils.getConnectWifiSSID(this)
        tv_wifiName.text = ssid
        // the listener is dropped in onStop, so it is rebuilt when the screen comes back
        if (bleListener == null) {
            bleListener = BleListener(this)
        }
        BLESingleton.get().setOnBleListener(this.bleListener)
    }

    override fun onStop() {
        super.onStop()
        this.bleListener = null
    }

    /**
     * Layout is two header bytes, the total length, a constant byte, the SSID length and bytes,
     * the password length and bytes, then two trailer bytes. The 8 counts the five leading bytes,
     * the password length byte and the two trailers. For SSID "ab" and password "123" the array
     * has 13 bytes: the SSID at 5 to 6, the password length at 7, the password at 8 to 10 and the
     * trailers at 11 and 12. Lengths are UTF-8 byte counts, and toByte keeps only the low 8 bits.
     */
    private fun buildWifiPacket() {
        val wifiName = tv_wifiName.text.toString()
        val b1 = wifiName.toByteArray()
        val password = et_password.text.toString().trim()
        val b2 = password.toByteArray()
        val bytes =
            ByteArray(8 + b1.size + b2.size){
                0
            }
        bytes[0] = 17
        bytes[1] = 16
        // 总长度
        bytes[2] = (8 + b1.size + b2.size).toByte()
        bytes[3] = 1
        // wifi名长度
        bytes[4] = b1.size.toByte()
        // wifi名
        var i = 5
        var j = 0
        while (i < 5 + bytes[4]) {
            bytes[i] = b1[j]
            i++
            j++
        }

        var length = i + 0
        // wifi密码长度
        bytes[length] = b2.size.toByte()
        length++
        // wifi密码
        j = 0
        while (length < i + b2.size + 1) {
            bytes[length] = b2[j]
            length++
            j++
        }

        // i plus 1 plus the password size is the index that length reached after the password
        // loop.
        bytes[i + 0 + 1 + b2.size] = 16
        bytes[i + 0 + 1 + b2.size + 1] = 18
        BLESingleton.get().sendMessage(bytes)


    }

    /**
     * The spinner is hidden by the next message the handler gets, such as ble_connect or ble_lost.
     */
    private fun connectDevice() {
        progressBar.visibility = View.VISIBLE
        BLESingleton.get().connectBLE(this, extra_address)
    }
}
