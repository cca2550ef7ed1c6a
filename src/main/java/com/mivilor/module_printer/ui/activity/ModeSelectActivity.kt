/*
 * Connects over BLE to the printer whose address arrives in the intent, asks for its network
 * state, and lets the user choose direct-connect (AP), Wi-Fi station or wired setup. BLE events
 * reach ConnectionCallback, which turns each one into a string token in a Message and posts it to
 * MessageHandler. The handler updates the progress bar, status text, snackbars and dialogs. Both
 * classes hold the activity through weak references. The "sta:" token depends on lastMessage being
 * written before the message is posted, and the printerSsid it yields decides how station mode
 * behaves.
 */
package com.mivilor.module_printer.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.mivilor.module_printer.R
import com.mivilor.module_printer.utils.BLESingleton
import com.mivilor.module_printer.utils.WifiUtils
import com.norrovik.module_base.base.COMMAND_AP_MODE
import com.norrovik.module_base.base.COMMAND_NET_STATE
import com.norrovik.module_base.ui.customize.MyProgressBar

import java.lang.ref.WeakReference

class ModeSelectActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the required "address" extra; the !! throws if the extra is missing.
     * The value is forwarded to the network and Ethernet setup screens.
     */
    lateinit var address: String

    private val nextClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // When BLE is down, Next only starts a reconnect; the user must press it again once
            // connected.
            if (!BLESingleton.get().isConnect()) {
                connectToPrinter()
                return
            }
            when (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId) {
                R.id.rb_ap -> {
                    findViewById<MyProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    // The progress bar stays visible until the handler receives the next message,
                    // such as "ap_ok".
                    BLESingleton.get().sendMessage(COMMAND_AP_MODE)
                }
                R.id.rb_station -> {
                    // Empty means no "sta:" reply has been received, or an "ap" reply cleared it,
                    // so configuration opens without asking.
                    if (printerSsid.isEmpty()) {
                        launchNetConfigActivity()
                    } else {
                        val ssid = WifiUtils.getConnectWifiSSID(this@ModeSelectActivity)
                        AlertDialog.Builder(this@ModeSelectActivity).apply {
                            // The wording depends on whether the phone's current SSID equals the
                            // printer's, for example "Home" against "Office".
                            setMessage("当前打印机已经连接到“${printerSsid}”无线网络中${if (ssid != printerSsid) "，与手机所处网络不一致，是否需要重新配置？" else "，是否需要重新配置？"}")
                            setCancelable(false)
                            setPositiveButton("确定") { _, _ -> launchNetConfigActivity() }
                            setNegativeButton("取消") { _, _ -> }
                        }.show()
                    }
                }
                R.id.rb_lineNet -> {
                    startActivity(Intent(this@ModeSelectActivity, SelectEthernetTypeActivity::class.java).apply {
                        putExtra("address", address)
                    })
                }
            }
        }
    }

    /**
     * Created during construction, so the no-argument Handler binds to the looper of the thread
     * that builds the activity.
     */
    private val handler = MessageHandler(this)
    /**
     * Nullable because onStop clears it; onStart builds a new one.
     */
    private var connectionCallback: ConnectionCallback? = ConnectionCallback(this)
    private var printerSsid = ""
    /**
     * Raw text of the latest returnData call; the handler reads it for "sta:" replies because the
     * posted token drops the SSID.
     */
    var lastMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_select)
        address = intent.getStringExtra("address")!!
        findViewById<TextView>(R.id.tv_next).setOnClickListener(nextClickListener)
        connectToPrinter()
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // the listener is dropped in onStop, so it is rebuilt when the screen comes back
        if (connectionCallback == null) {
            connectionCallback = ConnectionCallback(this)
        }
        // connectToPrinter also registers this listener, so whichever instance is current receives
        // events.
        BLESingleton.get().setOnBleListener(connectionCallback)
    }

    override fun onStop() {
        super.onStop()
        // Only the field is cleared; onStart builds a new callback when it finds null.
        connectionCallback = null
    }

    private fun connectToPrinter() {
        findViewById<MyProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The progress bar shown above is hidden by the first message the handler receives.
        BLESingleton.get().connectBLE(this, address)
        BLESingleton.get().setOnBleListener(connectionCallback)
    }

    private fun launchNetConfigActivity() {
        startActivity(Intent(this, NetConfigActivity::class.java).apply {
            putExtra("address", address)
        })
    }

    companion object ModeSelectCompanion {

        /**
         * Runs on whatever thread BLESingleton calls it from and only posts messages, leaving UI
         * work to MessageHandler.
         */
        class ConnectionCallback(activity: ModeSelectActivity) : BLESingleton.OnBleListener {
            private val activityRef: WeakReference<ModeSelectActivity> = WeakReference(activity)
            override fun returnData(content: String) {
                val activity = activityRef.get()
                if (activity != null) {
                    activity.lastMessage = content
                    // The check matches anywhere in the text, so "sta:Home" is posted as the token
                    // "sta:". Other text is posted unchanged, for example "ap", "ap_ok" or "lost".
                    if (content.contains("sta:")) {
                        val message = Message()
                        message.obj = "sta:"
                        activity.handler.sendMessage(message)
                    } else {
                        val message = Message()
                        message.obj = content
                        activity.handler.sendMessage(message)
                    }
                }
            }

            override fun connectDisconnect() {
                val activity = activityRef.get()
                if (activity != null) {
                    val message = Message()
                    message.obj = "ble_lost"
                    activity.handler.sendMessage(message)
                }
            }

            override fun connectSuccess() {
                val activity = activityRef.get()
                if (activity != null) {
                    val message = Message()
                    message.obj = "ble_connect"
                    activity.handler.sendMessage(message)
                }
            }

        }
    }


    // Applies BLE callback results to the UI on the thread that created the activity
    private class MessageHandler(activity: ModeSelectActivity) : Handler() {
        private val activityRef: WeakReference<ModeSelectActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get()
            activity?.run {
                // Every message hides the bar, including tokens that the when block ignores.
                findViewById<MyProgressBar>(R.id.progressBar).visibility = View.GONE
                // The cast holds because ConnectionCallback only ever posts String objects.
                when (msg.obj as String) {
                    "ble_lost" -> Snackbar.make(findViewById(R.id.rootLayout), "蓝牙未连接", Snackbar.LENGTH_SHORT).show()
                    "ble_connect" -> {
                        Snackbar.make(findViewById(R.id.rootLayout), "蓝牙已连接", Snackbar.LENGTH_SHORT).show()
                        // After connecting, the bar is shown again while the network state query
                        // waits for its reply through returnData.
                        findViewById<MyProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        BLESingleton.get().sendMessage(COMMAND_NET_STATE)
                    }
                    "sta:" -> {
                        // the last message carries the network name after the "sta:" marker
                        activity.printerSsid = activity.lastMessage.substring(4)
                        // With lastMessage "sta:Office", printerSsid becomes "Office"; station
                        // mode then asks before reconfiguring.
                        findViewById<TextView>(R.id.tv_content).text = "当前打印机已经连接到“${activity.printerSsid}”无线网络中。"
                    }

                    "ap" -> {
                        // Clearing the SSID makes station mode open NetConfigActivity directly.
                        activity.printerSsid = ""
                        findViewById<TextView>(R.id.tv_content).text = "当前为直连模式"
                    }
                    "ap_ok" -> {
                        findViewById<TextView>(R.id.tv_content).text = "当前为直连模式"
                        AlertDialog.Builder(activity).apply {
                            setMessage("打印机直连模式设置成功，请到系统Wifi列表中找到该打印机（ZY-xxxx）进行连接。")
                            setCancelable(false)
                            // Opens the system Wi-Fi list so the user can join the printer's
                            // access point.
                            setPositiveButton("确定", WifiSettingsListener(activity))
                            setNegativeButton("取消", DismissListener())
                        }.show()
                    }
                    "lost" -> {
                        // "lost" updates only the text and leaves printerSsid unchanged.
                        findViewById<TextView>(R.id.tv_content).text = "打印机未连接网络"
                    }
                    else -> {}
                }
            }
        }

        class WifiSettingsListener(private val activity: ModeSelectActivity) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }

        }

        /**
         * Does nothing; the AlertDialog closes by itself when a button is pressed.
         */
        class DismissListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
            }

        }
    }
}
