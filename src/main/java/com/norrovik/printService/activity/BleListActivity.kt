/*
 * Scans for Bluetooth LE devices for five seconds at a time, lists those whose name contains a
 * fixed substring, and passes the address of a tapped device to ModeSelectActivity. startScan
 * clears the list and starts both the scanner and scanTimer. DeviceScanCallback appends matching
 * devices, and when the timer finishes it calls stopScan, which refreshes the list and hides the
 * spinner. A scan starts from onCreate when Bluetooth is on, from pull-to-refresh, or from the
 * state-change receiver registered between onStart and onStop.
 */
package com.norrovik.printService.activity

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.navigation.NavigationView
import com.norrovik.printService.R
import com.mivilor.module_printer.broadCase.BlueToothBroadCastReceiver
import com.mivilor.module_printer.ui.activity.ModeSelectActivity
import com.mivilor.module_printer.ui.adapter.BlueToothAdapter
import kotlinx.android.synthetic.main.activity_blelist.*

import java.lang.ref.WeakReference

class BleListActivity : AppCompatActivity() {
    private val stateReceiver = BlueToothBroadCastReceiver()
    private lateinit var scanner: BluetoothLeScanner
    private var devices = mutableListOf<BluetoothDevice>()

    // 列表的适配器
    private val adapter = BlueToothAdapter(devices)
    private lateinit var bluetoothAdapter: BluetoothAdapter

    /**
     * Nullable so that onDestroy can drop it; startScan and stopScan pass this same instance,
     * because the scanner uses the callback to identify which scan to stop.
     */
    private var scanCallback: DeviceScanCallback? = DeviceScanCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blelist)

        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.open_draw,
            R.string.close_draw
        )
        toggle.syncState()
        toolbar.setNavigationIcon(R.drawable.ic_navigation)
        rv_bleList.layoutManager = LinearLayoutManager(this)
        rv_bleList.adapter = adapter
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                startScan()
            }
        })

        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With Bluetooth off, a dialog that cannot be dismissed makes the user choose: enable
        // Bluetooth, or leave with a toast and finish.
        if (bluetoothAdapter.isEnabled) {
            startScan()
        } else {
            val dialog = AlertDialog.Builder(this)
            dialog.setMessage("搜索打印机需要打开蓝牙")
            dialog.setCancelable(false)
            dialog.setPositiveButton("确定", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    bluetoothAdapter.enable()
                }
            })
            dialog.setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    Toast.makeText(this@BleListActivity, "蓝牙未打开", Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
            dialog.show()
        }

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The item is cast to BluetoothDevice, and only its hardware address is passed on,
                // under the extra key address.
                val device = adapter.getItem(position) as BluetoothDevice
                val intent = Intent(this@BleListActivity, ModeSelectActivity::class.java)
                intent.putExtra("address", device.address)
                startActivity(intent)
            }
        })

        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {

            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                //获取itemId
                val itemId = item.itemId
                when (itemId) {
                    R.id.update -> {
                        val uri = Uri.parse("market://details?id=${packageName}")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    // yszc and yhxy both open ProtocolActivity with a string resource as content;
                    // type 1 or 2 tells them apart.
                    R.id.yszc -> {
                        val intent = Intent(this@BleListActivity, ProtocolActivity::class.java)
                        intent.putExtra("content", resources.getString(R.string.string_yszc))
                        intent.putExtra("type", 1)
                        startActivity(intent)
                    }
                    R.id.yhxy -> {
                        val intent = Intent(this@BleListActivity, ProtocolActivity::class.java)
                        intent.putExtra("content", resources.getString(R.string.string_yhxy))
                        intent.putExtra("type", 2)
                        startActivity(intent)
                    }
                    R.id.guanyu -> {
                        startActivity(Intent(this@BleListActivity, AboutActivity::class.java))
                    }

                }
                // Returns true for every item, including ids not matched above, so every selection
                // counts as handled.
                return true
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a scan still running before the callback is dropped.
        scanTimer.cancel()
        // isInitialized covers the case where no scan ever started because Bluetooth stayed off;
        // the isEnabled check matches the one in stopScan.
        if (::scanner.isInitialized && bluetoothAdapter.isEnabled) scanner.stopScan(scanCallback)
        scanCallback = null
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The listener is set again on each start; closeBlueTooth does nothing, so a scan cut
        // short by Bluetooth turning off ends only when the timer calls stopScan.
        stateReceiver.setBlueToothListener(object : BlueToothBroadCastReceiver.OnBlueToothListener {
            override fun openBlueTooth() {
                startScan()
            }

            override fun closeBlueTooth() {
            }

        })
        // Registered here and unregistered in onStop, so state changes are handled only while the
        // screen is started; the calls must stay paired, because unregistering a receiver that is
        // not registered throws.
        registerReceiver(stateReceiver, intentFilter)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(stateReceiver)
    }

    /**
     * 开始扫描
     */
    fun startScan() {
        // Pull-to-refresh has already set refreshing before calling this, so the spinner is turned
        // on here only for calls from onCreate and the receiver.
        if (!swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.setRefreshing(true)
        }
        // Fetched on each scan because bluetoothLeScanner is only available while Bluetooth is on;
        // while it is off, the state-change receiver starts the scan once it is on.
        scanner = bluetoothAdapter.bluetoothLeScanner ?: run {
            swipeRefreshLayout.setRefreshing(false)
            return
        }
        // Clearing before the new scan means each five-second round shows only the devices seen in
        // that round.
        devices.clear()
        adapter.notifyDataSetChanged()
        val settings =
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // No filters are passed, so every advertisement reaches the callback, which does the name
        // filtering; low-latency mode scans at the highest duty cycle for the short window.
        scanner.startScan(null, settings, scanCallback)
        scanTimer.start()
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        // onScanResult adds to devices without notifying the adapter, so this call is what shows
        // the devices found during the scan.
        adapter.notifyDataSetChanged()
        // With Bluetooth off the scan has already ended, and stopScan would throw.
        if (bluetoothAdapter.isEnabled) scanner.stopScan(scanCallback)
        swipeRefreshLayout.setRefreshing(false)
        scanTimer.cancel()
    }

    /**
     * Runs 5000 ms with an empty onTick, so only onFinish matters: a startScan at t=0 leads to
     * stopScan at t=5 s unless onDestroy cancels the timer first.
     */
    private val scanTimer = object : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            stopScan()
        }

        override fun onTick(millisUntilFinished: Long) {
        }

    }

    companion object {
        /**
         * Declared inside the companion rather than as an inner class, so it has no implicit
         * reference to the activity; the WeakReference lets the activity be collected while the
         * system still holds the callback.
         */
        class DeviceScanCallback(activity: BleListActivity) : ScanCallback() {
            private val activityRef: WeakReference<BleListActivity> = WeakReference(activity)
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val activity = activityRef.get()
                activity?.let {
                    val device = result.device
                    Log.i(
                        "scanDevices",
                        "deviceName::" + device.name + "-----------address：" + device.address + "---" + device.uuids
                    )
                    // Keeps a device only if it has a name containing the fixed substring and is
                    // not already listed, so unnamed devices are skipped and a device reported
                    // many times is added once.
                    if (device.name != null && device.name.contains("中盈") && !it.devices.contains(
                            device
                        )
                    ) {
                        it.devices.add(device)
                    }
                }
            }

        }
    }
}
