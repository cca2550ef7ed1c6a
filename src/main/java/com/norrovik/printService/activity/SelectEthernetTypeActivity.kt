/*
 * Lets the user pick how a printer's Ethernet port gets its address, and applies the choice over
 * Bluetooth LE. With DHCP checked, tv_next sends COMMAND_ETH_DHCP through BLESingleton and waits.
 * The reply arrives in BleListener, which posts it as a String to ActivityHandler, and the handler
 * shows the outcome on its looper. With station mode checked, setup continues in
 * StationConfigActivity, which gets the same address. onStart registers the listener, so replies
 * reach this screen only after it has started.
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
import com.norrovik.module_base.base.COMMAND_ETH_DHCP
import com.norrovik.printService.R

import kotlinx.android.synthetic.main.activity_select_ethernet_type.*

import java.lang.ref.WeakReference

class SelectEthernetTypeActivity : AppCompatActivity() {

    /**
     * Bound to the looper of the thread that constructs the activity, so replies are handled there
     * rather than inside the BLE callback.
     */
    private val handler = ActivityHandler(this)
    private var bleListener: BleListener? = BleListener(this)
    lateinit var extra_address: String

    companion object {
        class BleListener(activity: SelectEthernetTypeActivity) : BLESingleton.OnBleListener {

            private val activityRef = WeakReference<SelectEthernetTypeActivity>(activity)

            override fun connectDisconnect() {
                activityRef.get()?.run {
                    val message = Message()
                    message.obj = "ble_lost"
                    handler.sendMessage(message)
                }
            }

            /**
             * The checks run in order, so the first of "b1:", "b2:" and "b3:" found wins. Any
             * other reply, such as eth_ok or eth_timeout, is posted unchanged.
             */
            override fun returnData(content: String) {
                activityRef.get()?.run {
                    setContent(content)
                    when {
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

    private class ActivityHandler(activity: SelectEthernetTypeActivity) : Handler() {

        private val activityRef = WeakReference<SelectEthernetTypeActivity>(activity)

        /**
         * Any message hides the spinner first. Tags with no branch here, including the "b1:" to
         * "b3:" tags, do nothing else. "ap_ok" sends the user to the system Wi-Fi settings.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            activityRef.get()?.run {
                progressBar.visibility = View.GONE
                when (msg.obj as String) {
                    "eth_ok" -> {
                        Snackbar.make(rootLayout, "切换DHCP模式成功", Snackbar.LENGTH_SHORT).show()
                        val intent = Intent(this, SettingSuccessActivity::class.java)
                        intent.putExtra("name", BLESingleton.get().bleName.toString())
                        intent.putExtra("address", extra_address)
                        startActivity(intent)
                    }
                    "eth_timeout" -> Snackbar.make(rootLayout, "切换DHCP模式失败", Snackbar.LENGTH_SHORT).show()
                    "ap_ok" -> startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    "ble_connect" -> Snackbar.make(rootLayout, "蓝牙已连接", Snackbar.LENGTH_SHORT).show()
                    "ble_lost" -> Snackbar.make(rootLayout, "蓝牙未连接", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun setContent(content: String) {

    }

    /**
     * Built at construction, but it reads views only when clicked, which is after onCreate has set
     * the layout and extra_address.
     */
    private val ethernetClickListener = View.OnClickListener {

        // Without a link, the click only starts a reconnect; the user taps again after
        // ble_connect.
        if (!BLESingleton.get().isConnect()) {
            Snackbar.make(rootLayout, "蓝牙断开，正在重连...", Snackbar.LENGTH_SHORT).show()
            connectDevice()
            return@OnClickListener
        }

        // With no button checked the id is -1, so neither branch runs and nothing is sent.
        when(radioGroup.checkedRadioButtonId) {
            R.id.rb_dhcp -> {
                // Stays visible until the eth_ok or eth_timeout reply, or any other message,
                // reaches the handler.
                progressBar.visibility = View.VISIBLE
                BLESingleton.get()
                    .sendMessage(COMMAND_ETH_DHCP)
            }
            R.id.rb_station -> {
                val intent = Intent(this, StationConfigActivity::class.java)
                intent.putExtra("address", extra_address)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_ethernet_type)
        // A missing address extra makes !! throw, so whatever launches this screen must supply it.
        extra_address = intent.getStringExtra("address")!!

        tv_next.setOnClickListener(ethernetClickListener)

        toolbar.setNavigationOnClickListener { finish() }

    }

    override fun onStart() {
        super.onStart()
        // the listener is dropped in onStop, so it is rebuilt when the screen comes back
        if (bleListener == null) {
            bleListener = BleListener(this)
        }
        BLESingleton.get().setOnBleListener(this.bleListener)
    }

    /**
     * Only sets the field to null, so the next onStart registers a new listener instance.
     */
    override fun onStop() {
        super.onStop()
        this.bleListener = null
    }

    private fun connectDevice() {
        progressBar.visibility = View.VISIBLE
        BLESingleton.get().connectBLE(this, extra_address)
    }
}
