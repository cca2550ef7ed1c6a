/*
 * Shows the printer's Bluetooth name and MAC address, then fills in three more fields by querying
 * the device through BLESingleton in a fixed chain: COMMAND_x1000VERSION first, COMMAND_x1000IP
 * after the b1: reply, and COMMAND_x1000UD after the b2: reply. SettingBleListener receives the
 * BLESingleton callbacks, stores each raw reply in content and posts a tag to SettingHandler,
 * which does all the view work and sends the next command. Both helpers reach the activity only
 * through weak references, so callbacks that arrive after the activity is gone do nothing. The
 * listener is registered in onStart, and a lost connection triggers a reconnect whose
 * connectSuccess callback restarts the chain.
 */
package com.mivilor.module_printer.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.mivilor.module_printer.R
import com.mivilor.module_printer.utils.BLESingleton
import com.mivilor.module_printer.utils.TestPageUtils
import com.norrovik.module_base.base.COMMAND_x1000IP
import com.norrovik.module_base.base.COMMAND_x1000UD
import com.norrovik.module_base.base.COMMAND_x1000VERSION
import com.norrovik.module_base.ui.customize.MyProgressBar
import java.lang.ref.WeakReference

class SettingSuccessActivity : AppCompatActivity() {

    /**
     * Created during construction with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that builds the activity; listener callbacks post here so that view
     * updates run on that thread.
     */
    private val handler = SettingHandler(this)
    private var bleListener: SettingBleListener? = SettingBleListener(this)
    private lateinit var deviceAddress: String
    private lateinit var deviceName: String

    /**
     * Holds the last reply passed to returnData; it is written before the tag message is posted
     * and read only when the handler processes that message, so the handler sees whichever reply
     * arrived most recently by then.
     */
    var content: String = ""

    private class SettingHandler(activity: SettingSuccessActivity) : Handler() {
        private val activityRef = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Messages that arrive after the activity has been collected are dropped.
            val activity = activityRef.get() ?: return
            val progressBar: MyProgressBar? = activity.findViewById(R.id.progressBar)
            // Every message, including unknown ones, first hides the progress bar.
            progressBar!!.visibility = View.GONE
            when (msg.obj as String) {
                "ble_connect" -> {
                    Snackbar.make(activity.findViewById<RelativeLayout>(R.id.rootLayout), "蓝牙已连接", Snackbar.LENGTH_SHORT).show()
                    // Starts the query chain; each reply triggers the next request, so the three
                    // commands go out one at a time.
                    BLESingleton.get().sendMessage(COMMAND_x1000VERSION)
                }

                "ble_lost" -> {
                    Snackbar.make(activity.findViewById<RelativeLayout>(R.id.rootLayout), "蓝牙未连接", Snackbar.LENGTH_SHORT).show()
                    // Reconnects at once; a later connectSuccess posts ble_connect, which restarts
                    // the chain from COMMAND_x1000VERSION.
                    activity.connectToDevice()
                }

                "b1:" -> {
                    val versionStr: TextView = activity.findViewById(R.id.tv_version)
                    // content holds the raw reply; substring(3) drops the three-character tag, so
                    // "b1:abc" shows "abc".
                    val version = activity.content.substring(3)
                    versionStr.text = """打印机版本号：$version"""
                    BLESingleton.get().sendMessage(COMMAND_x1000IP)
                }

                "b2:" -> {
                    val ipStr: TextView = activity.findViewById(R.id.tv_ip)
                    val ip = activity.content.substring(3)
                    ipStr.text = """ip地址：$ip"""
                    BLESingleton.get().sendMessage(COMMAND_x1000UD)
                }

                "b3:" -> {
                    val udStr: TextView = activity.findViewById(R.id.tv_ud)
                    // drop(3), unlike substring(3), returns an empty string for replies shorter
                    // than three characters; this matters because returnData tags every reply
                    // without b1: or b2: as b3:, so content here need not contain b3: at all, e.g.
                    // a reply "ok" shows an empty UD.
                    val ud = activity.content.drop(3)
                    udStr.text = """UD：$ud"""
                }

                else -> {
                    Snackbar.make(activity.findViewById<RelativeLayout>(R.id.rootLayout), "失败", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_net_success)
        // Both extras are required: if name or address is missing, !! throws NullPointerException
        // here; StationConfigActivity supplies both when it opens this screen.
        this.deviceName = intent.getStringExtra("name")!!
        this.deviceAddress = intent.getStringExtra("address")!!
        val nameStr: TextView = findViewById(R.id.tv_ble_name)
        nameStr.text = """蓝牙名称:$deviceName"""
        val macStr: TextView = findViewById(R.id.tv_mac)
        macStr.text = """MAC地址:$deviceAddress"""

        // When the link is down, the chain starts only after the reconnect succeeds, through
        // ble_connect; otherwise it starts immediately.
        if (!BLESingleton.get().isConnect()) {
            Snackbar.make(findViewById<RelativeLayout>(R.id.rootLayout), "蓝牙断开，正在重连...", Snackbar.LENGTH_SHORT).show()
            connectToDevice()
        } else {
            BLESingleton.get().sendMessage(COMMAND_x1000VERSION)
        }

        //打印测试
        val printTest: TextView = findViewById(R.id.tv_printTest)
        printTest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the text the TextViews currently display, label prefixes included, not
                // the bare values held in content.
                TestPageUtils.printTestPage(
                    this@SettingSuccessActivity,
                    findViewById<TextView>(R.id.tv_version).text.toString(),
                    deviceAddress,
                    findViewById<TextView>(R.id.tv_ip).text.toString(),
                    findViewById<TextView>(R.id.tv_ud).text.toString()
                )
            }
        })

        val bleList: TextView = findViewById(R.id.tv_success)
        bleList.setOnClickListener(bleListClickListener)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // the listener is dropped in onStop, so it is rebuilt when the screen comes back
        if (bleListener == null) {
            bleListener = SettingBleListener(this)
        }
        BLESingleton.get().setOnBleListener(bleListener)
    }

    override fun onStop() {
        super.onStop()
        // Clearing the field makes onStart build a fresh listener the next time the screen starts.
        bleListener = null
    }

    /**
     * Initialized during construction, before onCreate runs, so it is already non-null when
     * onCreate installs it on tv_success even though it is declared further down.
     */
    private val bleListClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            startActivity(
                Intent(
                    this@SettingSuccessActivity,
                    BleListActivity::class.java
                )
            )
        }
    }

    private fun connectToDevice() {
        BLESingleton.get().connectBLE(this, deviceAddress)
    }

    companion object {
        /**
         * Translates BLESingleton callbacks into tagged Messages and keeps no state of its own
         * besides the weak activity reference.
         */
        class SettingBleListener(activity: SettingSuccessActivity) : BLESingleton.OnBleListener {
            private val activityRef = WeakReference(activity)
            override fun connectSuccess() {
                activityRef.get()?.let { activity ->
                    val message = Message()
                    message.obj = "ble_connect"
                    activity.handler.sendMessage(message)
                }
            }

            override fun returnData(content: String) {
                activityRef.get()?.let { activity ->
                    activity.content = content
                    val message: Message
                    // The checks run in order and match anywhere in the reply, so a reply
                    // containing both b1: and b2: is treated as b1:, and anything with neither
                    // falls through to b3:.
                    if (content.contains("b1:")) {
                        message = Message()
                        message.obj = "b1:"
                    } else if (content.contains("b2:")) {
                        message = Message()
                        message.obj = "b2:"
                    } else {
                        message = Message()
                        message.obj = "b3:"
                    }
                    activity.handler.sendMessage(message)
                }
            }

            override fun connectDisconnect() {
                activityRef.get()?.let { activity ->
                    val message = Message()
                    message.obj = "ble_lost"
                    activity.handler.sendMessage(message)
                }
            }
        }
    }
}
