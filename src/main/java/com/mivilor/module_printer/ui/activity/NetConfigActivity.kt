/*
 * Lets the user send the current Wi-Fi name and a typed password to a Bluetooth LE device whose
 * address comes from the launching intent. onStart fills in the connected SSID and registers a
 * listener with BLESingleton. The Next button either starts a reconnect when the link is down or
 * shows the loader and sends the frame built by settingNet. Listener callbacks turn each BLE event
 * into a Message carrying a String and post it to ResultHandler. ResultHandler hides the loader
 * and reports the outcome, opening SettingSuccessActivity on NETWORK_CONFIG_OK.
 */
package com.mivilor.module_printer.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.mivilor.module_printer.R
import com.mivilor.module_printer.utils.BLESingleton
import com.mivilor.module_printer.utils.WifiUtils
import com.norrovik.module_base.base.BaseActivity
import com.norrovik.module_base.ui.customize.MyProgressBar
import java.lang.ref.WeakReference

class NetConfigActivity : BaseActivity() {

    /**
     * Required: onCreate reads it from the "address" extra with !!, so a launch without that extra
     * throws. It is reused for reconnecting and passed on to the success screen.
     */
    lateinit var extra_address : String
    var content: String = ""
    /**
     * Created with the no-argument Handler constructor while the activity is being built, so
     * messages are handled on that thread's looper and handleMessage may touch views.
     */
    private var resultHandler: ResultHandler = ResultHandler(this)
    var version: String = ""
    var ip: String = ""

    companion object {

        /**
         * Holds the activity only weakly, so the listener registered with BLESingleton does not
         * keep the screen alive; once the activity is gone, each callback posts nothing.
         */
        class MyOnBleListener(activity: NetConfigActivity): BLESingleton.OnBleListener {

            private val weakReference = WeakReference<NetConfigActivity>(activity)

            override fun connectSuccess() {
                val mBaseActivity = weakReference.get()
                val message = Message()
                message.obj = "ble_connect"
                mBaseActivity?.resultHandler?.sendMessage(message)
            }

            override fun connectDisconnect() {
                val mBaseActivity = weakReference.get()
                val message = Message()
                message.obj = "ble_lost"
                mBaseActivity?.resultHandler?.sendMessage(message)
            }

            /**
             * Stores the raw reply in content, then checks the tags in order, so a reply holding
             * both "sta:" and "b1:" is posted as "sta:". A reply with none of the tags is posted
             * whole, which is how status words such as NETWORK_CONFIG_OK reach the handler's
             * exact-match branches.
             */
            override fun returnData(content: String) {
                val mBaseActivity = weakReference.get()
                if (null != mBaseActivity) {
                    mBaseActivity.content = content
                    when {
                        content.contains("sta:") -> {
                            val message = Message()
                            message.obj = "sta:"
                            mBaseActivity.resultHandler.sendMessage(message)
                        }
                        content.contains("b1:") -> {
                            val message = Message()
                            message.obj = "b1:"
                            mBaseActivity.resultHandler.sendMessage(message)
                        }
                        content.contains("b2:") -> {
                            val message = Message()
                            message.obj = "b2:"
                            mBaseActivity.resultHandler.sendMessage(message)
                        }
                        content.contains("b3:") -> {
                            val message = Message()
                            message.obj = "b3:"
                            mBaseActivity.resultHandler.sendMessage(message)
                        }
                        else -> {
                            val message = Message()
                            message.obj = content
                            mBaseActivity.resultHandler.sendMessage(message)
                        }
                    }
                }
            }
        }
    }


    private var myOnBleListener : MyOnBleListener? = MyOnBleListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_net_config)

        extra_address = intent.getStringExtra("address")!!

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        
        findViewById<TextView>(R.id.bt_change).setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }

        // A lost link starts a reconnect instead of sending, and that tap sends nothing, so the
        // user must tap again once connected.
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if(!BLESingleton.get().isConnect()) {
                Snackbar.make(findViewById(R.id.rootLayout), "蓝牙断开，正在重连...", Snackbar.LENGTH_SHORT).show()
                connectBLE()
                return@setOnClickListener
            }

            val wifiName = findViewById<TextView>(R.id.tv_wifiName).text.toString()
            if (wifiName.trim().isEmpty()){
                Snackbar.make(findViewById(R.id.rootLayout), "请选择无线网络", Snackbar.LENGTH_SHORT).show()
            } else {
                startLoading(false)
                settingNet()
            }
        }

    }

    override fun initData() {
        
    }

    override fun initView() {
        
    }

    override fun onStart() {
        super.onStart()
        // Refreshed on every start, so returning from the system Wi-Fi settings opened by
        // bt_change shows the newly joined network.
        val wifiName = WifiUtils.getConnectWifiSSID(this)
        findViewById<TextView>(R.id.tv_wifiName).text = wifiName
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

    override fun startLoading(isBg: Boolean) {
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(isBg)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }

    private fun connectBLE() {
        startLoading(true)
        BLESingleton.get().connectBLE(
            this, extra_address)
    }

    /**
     *网络设置
     */
    private fun settingNet() {
        // The SSID is sent untrimmed and the password trimmed. toByteArray encodes UTF-8, so both
        // lengths below count bytes, not characters.
        val wifiName = findViewById<TextView>(R.id.tv_wifiName).text.toString().toByteArray()
        val password = findViewById<EditText>(R.id.et_password).text.toString().trim().toByteArray()

        // Frame layout: 0x11 0x10, total length, 0x01, SSID length, SSID, password length,
        // password, 0x10 0x12. The 8 covers five header bytes, the password length byte and two
        // trailer bytes. For example, SSID "abc" with a 4-byte password gives size 15.
        val settingNetData = ByteArray(8 + wifiName.size + password.size)
        settingNetData[0] = 0x11
        settingNetData[1] = 0x10
        settingNetData[2] = (8 + wifiName.size + password.size).toByte()
        settingNetData[3] = 0x01
        settingNetData[4] = wifiName.size.toByte()
        //setting net name to command data
        var index = 5
        // next is the index just past the SSID, where the password length goes, e.g. 3 + 5 = 8.
        var next: Int = settingNetData[4] + 5
        var i = 0
        while (index < next) {
            settingNetData[index] = wifiName[i]
            i++
            index++
        }
        //setting password length to command data
        settingNetData[next] = password.size.toByte()
        //setting password to command data
        index = next + 1
        // Moves next past the length byte and the password, e.g. 8 + 1 + 4 = 13, the first trailer
        // index.
        next += 1 + password.size
        i = 0
        while (index < next) {
            settingNetData[index] = password[i]
            i++
            index++
        }
        settingNetData[next] = 0x10
        settingNetData[next + 1] = 0x12
        BLESingleton.get().sendMessage(settingNetData)

    }

    private class ResultHandler(activity: NetConfigActivity) : Handler() {
        private val mWeakReference: WeakReference<NetConfigActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = mWeakReference.get()
            if (null != activity) {
                activity.stopLoading()
                // Every message first hides the loader, including the one shown by connectBLE. The
                // cast expects a String obj, as MyOnBleListener posts. WRONG_KEY and
                // INVALID_PWD_LEN share the wrong-password message, and any other text, including
                // the four tags, shows the generic failure.
                when(msg.obj as String){
                    "ble_connect" -> {
                        Snackbar.make(activity.findViewById(R.id.rootLayout), "蓝牙已连接", Snackbar.LENGTH_SHORT).show()
                    }
                    "ble_lost" -> {
                        Snackbar.make(activity.findViewById(R.id.rootLayout), "蓝牙未连接", Snackbar.LENGTH_SHORT).show()
                    }
                    "NETWORK_CONFIG_OK" -> {
                        Snackbar.make(activity.findViewById(R.id.rootLayout), "联网成功", Snackbar.LENGTH_SHORT).show()
                        // Passes the device name, the address and netType 0 to the success screen;
                        // this activity stays open underneath.
                        val intent = Intent(activity, SettingSuccessActivity::class.java)
                        intent.putExtra("name", BLESingleton.get().bleName.toString())
                        intent.putExtra("address", activity.extra_address)
                        intent.putExtra("netType", 0)
                        activity.startActivity(intent)
                    }
                    "WRONG_KEY", "INVALID_PWD_LEN" -> {
                        Snackbar.make(activity.findViewById(R.id.rootLayout), "密码错误", Snackbar.LENGTH_SHORT).show()
                    }
                    else -> {
                        Snackbar.make(activity.findViewById(R.id.rootLayout), "失败", Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

}
