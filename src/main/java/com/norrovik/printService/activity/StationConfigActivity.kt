/*
 * Collects four text fields (et_ip, et_zwym, et_wg, et_dns) and sends them to the printer through
 * BLESingleton as one framed byte array. Tapping tv_connect either reconnects, using the address
 * from the intent, or, when already connected, validates the fields and calls buildAndSendConfig.
 * StationBleListener turns BLESingleton callbacks into Messages for StationHandler, which hides
 * the progress bar and reacts to exact reply strings, opening SettingSuccessActivity on eth_ok or
 * the system Wi-Fi settings on ap_ok. The listener is registered in onStart, and both helpers
 * reach the activity only through weak references.
 */
package com.norrovik.printService.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.mivilor.module_printer.ui.activity.SettingSuccessActivity
import com.mivilor.module_printer.utils.BLESingleton
import com.norrovik.module_base.ui.customize.MyProgressBar
import com.norrovik.printService.R
import java.lang.ref.WeakReference

class StationConfigActivity : AppCompatActivity() {

    private val handler = StationHandler(this)
    private var bleListener: StationBleListener? = StationBleListener(this)
    private lateinit var address: String

    private class StationHandler(activity: StationConfigActivity) : Handler() {
        private val activityRef = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            val progressBar: MyProgressBar? = activity.findViewById(R.id.progressBar)
            // Every message first hides the progress bar that connectToDevice or the connect click
            // showed; a message that matches no branch, such as b1:, b2: or b3:, does nothing
            // else.
            progressBar!!.visibility = View.GONE
            val intent: Intent
            // Matching uses exact string equality: a raw reply reaches ap_ok, eth_ok or
            // eth_timeout only if it equals that string and contains none of the b1:, b2: or b3:
            // tags.
            when (msg.obj as String) {
                "ap_ok" -> {
                    intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    activity.startActivity(intent)
                }

                "eth_ok" -> {
                    Snackbar.make(activity.findViewById<RelativeLayout>(R.id.rootLayout), "配置有线网络成功", Snackbar.LENGTH_SHORT).show()
                    intent = Intent(activity, SettingSuccessActivity::class.java)
                    // Supplies the name and address extras that SettingSuccessActivity requires.
                    intent.putExtra("name", BLESingleton.get().bleName.toString())
                    intent.putExtra("address", activity.getAddress())
                    activity.startActivity(intent)
                }

                "eth_timeout" -> {
                    Snackbar.make(activity.findViewById<RelativeLayout>(R.id.rootLayout), "配置有线网络失败", Snackbar.LENGTH_SHORT).show()
                }

                "ble_connect" -> {
                    Snackbar.make(activity.findViewById<RelativeLayout>(R.id.rootLayout), "蓝牙已连接", Snackbar.LENGTH_SHORT).show()
                }

                "ble_lost" -> {
                    Snackbar.make(activity.findViewById<RelativeLayout>(R.id.rootLayout), "蓝牙未连接", Snackbar.LENGTH_SHORT).show()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_config)

        // Required extra; !! throws NullPointerException if it is missing. It is used for every
        // reconnect and passed on in the eth_ok branch.
        address = intent.getStringExtra("address")!!

        val connectBle: TextView = findViewById(R.id.tv_connect)
        connectBle.setOnClickListener(connectClickListener)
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
            bleListener = StationBleListener(this)
        }
        BLESingleton.get().setOnBleListener(bleListener)
    }

    override fun onStop() {
        super.onStop()
        bleListener = null
    }


    private fun buildAndSendConfig() {
        // Each field is trimmed and encoded with Kotlin's default UTF-8 charset.
        val ip = findViewById<TextInputEditText>(R.id.et_ip).text.toString().trim().toByteArray()
        val zwym = findViewById<TextInputEditText>(R.id.et_zwym).text.toString().trim().toByteArray()
        val wg = findViewById<TextInputEditText>(R.id.et_wg).text.toString().trim().toByteArray()
        // The click listener does not check et_dns, so dns may be empty; that gives a zero size
        // byte and no dns bytes.
        val dns = findViewById<TextInputEditText>(R.id.et_dns).text.toString().trim().toByteArray()
        // The 10 covers the fixed bytes: two header, one length, one type, four sizes and two
        // trailer.
        val length = 10 + ip.size + zwym.size + wg.size + dns.size
        // toByte keeps only the low 8 bits, so the length and size bytes are exact only up to 255;
        // a 300-byte frame would carry a length byte of 44.
        val body = ByteArray(length)
        body[0] = 0x11
        body[1] = 0x10
        //长度
        body[2] = length.toByte()
        //发送类型
        body[3] = 0x07
        //IP地址后，开始存子网掩码，要计算一下长度
        //IP地址长度
        body[4] = ip.size.toByte()
        body[5] = zwym.size.toByte()
        body[6] = wg.size.toByte()
        body[7] = dns.size.toByte()
        // offset moves across the whole frame while x indexes into the field being copied; each
        // loop copies exactly that field's bytes.
        var offset = 8
        // len is the exclusive end index of the current field; it starts at the end of ip,
        // computed from the stored size byte, and each later section extends it by that field's
        // size.
        var len = body[4] + offset
        var x = 0
        //添加ip
        while (offset < len) {
            body[offset] = ip[x]
            offset++
            x++
        }
        //添加子网掩码
        len += zwym.size
        x = 0
        while (offset < len) {
            body[offset] = zwym[x]
            offset++
            x++
        }
        //添加网关
        len += wg.size
        x = 0
        while (offset < len) {
            body[offset] = wg[x]
            offset++
            x++
        }
        //添加DNS
        len += dns.size
        x = 0
        while (offset < len) {
            body[offset] = dns[x]
            offset++
            x++
        }
        // The trailer follows the dns bytes directly, because offset reaches length - 2 after the
        // four copies.
        body[length - 2] = 0x10
        body[length - 1] = 0x12

        // The frame goes out in a single sendMessage call; the reply comes back through
        // StationBleListener.returnData.
        BLESingleton.get().sendMessage(body)
    }

    private fun connectToDevice() {
        val progressBar: MyProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // The progress bar stays visible until the next handler message, for example ble_connect.
        BLESingleton.get().connectBLE(this, address)
    }

    private val connectClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // While disconnected, a tap only reconnects; the user must tap again once connected to
            // send the configuration.
            if (!BLESingleton.get().isConnect()) {
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootLayout), "蓝牙断开，正在重连...", Snackbar.LENGTH_SHORT).show()
                connectToDevice()
            } else {
                // et_ip, et_zwym and et_wg must be non-blank after trimming; et_dns may be left
                // empty.
                if (findViewById<TextInputEditText>(R.id.et_ip).text.toString().trim().isEmpty()) {
                    Snackbar.make(findViewById<RelativeLayout>(R.id.rootLayout), "请输入IP地址", Snackbar.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<TextInputEditText>(R.id.et_zwym).text.toString().trim().isEmpty()) {
                    Snackbar.make(findViewById<RelativeLayout>(R.id.rootLayout), "请输入子网掩码", Snackbar.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<TextInputEditText>(R.id.et_wg).text.toString().trim().isEmpty()) {
                    Snackbar.make(findViewById<RelativeLayout>(R.id.rootLayout), "请输入网关", Snackbar.LENGTH_SHORT).show()
                    return
                }
                // Shown before sending and hidden by the next handler message.
                val progressBar: MyProgressBar = findViewById(R.id.progressBar)
                progressBar.visibility = View.VISIBLE
                buildAndSendConfig()
            }
        }
    }

    fun setAddress(address: String) {
        // The received content is not stored; the address from the intent is kept.
    }

    /**
     * StationHandler uses this to pass the intent's address on to SettingSuccessActivity.
     */
    fun getAddress(): String {
        return this.address
    }

    companion object {
        class StationBleListener(activity: StationConfigActivity) : BLESingleton.OnBleListener {
            private val activityRef = WeakReference(activity)
            override fun connectSuccess() {
                activityRef.get()?.let { activity ->
                    val message = Message()
                    message.obj = "ble_connect"
                    activity.handler.sendMessage(message)
                }
            }

            /**
             * A tagged reply is posted as its tag; any other reply is posted as the full content,
             * so the handler can compare it with ap_ok, eth_ok and eth_timeout.
             */
            override fun returnData(content: String) {
                activityRef.get()?.let { activity ->
                    activity.setAddress(content)
                    val message: Message
                    // The order matters: a reply that contains several tags is posted as the first
                    // of b1:, b2: and b3: that it contains.
                    if (content.contains("b1:")) {
                        message = Message()
                        message.obj = "b1:"
                    } else if (content.contains("b2:")) {
                        message = Message()
                        message.obj = "b2:"
                    } else if (content.contains("b3:")) {
                        message = Message()
                        message.obj = "b3:"
                    } else {
                        message = Message()
                        message.obj = content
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
