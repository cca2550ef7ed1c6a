/*
 * Scans for Bluetooth LE devices whose names match a filter, lists them, and opens a follow-up
 * screen with the chosen device's address. The list, the adapter and the scan callback share one
 * mutable list: startScan clears it and starts a low-latency scan, the callback adds matching
 * devices, and stopScan redraws the list once the 5 s timer ends. A receiver registered between
 * onStart and onStop restarts scanning when Bluetooth turns on. The "jumpType" extra picks which
 * screen a tapped device opens.
 */
package com.mivilor.module_printer.ui.activity

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.mivilor.module_printer.R
import com.mivilor.module_printer.broadCase.BlueToothBroadCastReceiver
import com.mivilor.module_printer.inter.IBlueTooth
import com.mivilor.module_printer.ui.adapter.BlueToothAdapter

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_blelist.*

import timber.log.Timber

class BleListActivity : AppCompatActivity(), IBlueTooth {

    /**
     * Registered in onStart and unregistered in onStop, so Bluetooth state changes are only
     * handled while the screen is visible.
     */
    private val blueToothBroadCastReceiver = BlueToothBroadCastReceiver()

    private var blueList: MutableList<BluetoothDevice> = mutableListOf()
    /**
     * The adapter is built over this same list instance, so additions show up only after
     * notifyDataSetChanged.
     */
    private val adapter = BlueToothAdapter(blueList)
    private lateinit var emptyView: View
    private lateinit var tv_content:TextView
    private lateinit var scanner:BluetoothLeScanner

    private var extra_jumpType:Int = 0

    /**
     * Runs for 5000 ms with 1000 ms ticks, so each scan lasts about 5 s before onFinish stops it.
     */
    private val countDownTimer = object : CountDownTimer(5000, 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            stopScan()
        }
    }

    private lateinit var bluetoothAdapter: BluetoothAdapter

    /**
     * Nullable so onDestroy can drop it; startScan asserts non-null, so it must not run after
     * onDestroy.
     */
    private var myScanCallback:MyScanCallback? = MyScanCallback(this)

    companion object {
        // Holds the activity weakly, so a scan result arriving late does not keep a destroyed
        // activity alive; such results are ignored.
        class MyScanCallback(activity: BleListActivity): ScanCallback() {
            private val mWeakReference: WeakReference<BleListActivity>
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val activity = mWeakReference.get()
                if (activity != null) {
                    activity.apply {
                        val device = result.device
                        Timber.d("deviceName:${device.name}-----------address：${device.address}---${device.uuids}")
                        // Unnamed devices are skipped; a device is kept only if its name contains
                        // one of two fixed substrings.
                        device.name?.let {
                            if (device.name.contains("中盈") || device.name.contains("printer")){
                                // Devices advertise repeatedly, and BluetoothDevice equality is by
                                // address, so each device is added once per scan.
                                if (!blueList.contains(device)){
                                    blueList.add(device)
                                }
                            }
                        }
                    }
                }
            }

            init {
                mWeakReference = WeakReference(activity)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blelist)

        // Defaults to 0, the mode-selection branch below.
        extra_jumpType = intent.getIntExtra("jumpType",0)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Shown while the list is empty; tv_content carries the scanning and not-found messages.
        emptyView = LayoutInflater.from(this).inflate(R.layout.view_empty, null)
        tv_content = emptyView.findViewById(R.id.view_tv_content)
        rv_bleList.layoutManager = LinearLayoutManager(this)
        rv_bleList.adapter = adapter
        adapter.setEmptyView(emptyView)

        // Pull-to-refresh clears the list and scans again.
        swipeRefreshLayout.setOnRefreshListener {
            startScan()

        }

        val bluetoothManager = this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        // If Bluetooth is off, a non-cancelable dialog asks to enable it: confirming calls
        // enable(), and the receiver then starts the scan; declining closes the screen.
        if (bluetoothAdapter.isEnabled) startScan() else {
            AlertDialog.Builder(this).apply {
                setMessage("搜索打印机需要打开蓝牙")
                setCancelable(false)
                setPositiveButton("确定"){ _, _ ->
                    bluetoothAdapter.enable()
                }
                setNegativeButton("取消"){ _, _ ->
                    Toast.makeText(this@BleListActivity,"蓝牙未打开",Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
                show()
            }
        }

        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position).let {
                // 0 opens mode selection with the address; 1 opens printer info with address and
                // name; any other value does nothing.
                when(extra_jumpType) {
                    0 -> {
                        Intent(this, ModeSelectActivity::class.java).let { i ->
                            i.putExtra("address", it.address)
                            startActivity(i)
                        }
                    }
                    1 -> {
                        Intent(this, PrinterInfoActivity::class.java).let { i ->
                            i.putExtra("bleAddress", it.address)
                            i.putExtra("bleName", it.name)
                            startActivity(i)
                        }
                    }
                }
            }
        }

        tv_issue.setOnClickListener {
            Intent(this,IssueActivity::class.java).let {
                startActivity(it)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only adapter on/off changes are listened for; turning Bluetooth off is not acted on.
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        blueToothBroadCastReceiver.setBlueToothListener(object : BlueToothBroadCastReceiver.OnBlueToothListener{
            override fun openBlueTooth() {
                startScan()
            }

            override fun closeBlueTooth() {

            }
        })
        registerReceiver(blueToothBroadCastReceiver,filter)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(blueToothBroadCastReceiver)
    }

    @SuppressLint("MissingPermission")
    override fun startScan() {
        if (!swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = true

        // With Bluetooth off there is no scanner; the state-change receiver starts the scan once
        // it is on.
        scanner = bluetoothAdapter.bluetoothLeScanner ?: run {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        // Cleared before the new scan so results from an earlier scan don't linger.
        blueList.clear()
        tv_content.text = "正在搜索附近的打印机"
        adapter.notifyDataSetChanged()

        val setting = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()


        // No filters are passed, so every advertisement reaches the callback, which does the name
        // filtering.
        scanner.startScan(null,setting,myScanCallback!!)

        // The scan ends when this countdown finishes and calls stopScan.
        countDownTimer.start()
    }

    @SuppressLint("MissingPermission")
    override fun stopScan() {
        // No match after the scan switches the empty view's text to the not-found prompt.
        if (blueList.size==0){
            tv_content.text = "附近未找到打印机\n请下拉刷新列表"
        }
        // The list is redrawn here, not per result, so devices found during the scan appear only
        // once it stops.
        adapter.notifyDataSetChanged()
        // With Bluetooth off the scan has already ended, and stopScan would throw.
        if (bluetoothAdapter.isEnabled) scanner.stopScan(myScanCallback)
        swipeRefreshLayout.isRefreshing = false
        // Also covers calls not made from onFinish, so the timer cannot stop a later scan early.
        countDownTimer.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a scan still running, then drops the callback so it no longer references this
        // activity.
        countDownTimer.cancel()
        // scanner is set only after startScan obtained one, hence the initialization check.
        if (::scanner.isInitialized && bluetoothAdapter.isEnabled) scanner.stopScan(myScanCallback)
        myScanCallback =null
    }

}
