/*
 * Turns Bluetooth adapter state broadcasts into listener calls. onReceive reads EXTRA_STATE and
 * calls openBlueTooth for STATE_ON or closeBlueTooth for STATE_OFF on the listener most recently
 * set.
 */
package com.mivilor.module_printer.broadCase

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 蓝牙开关状态广播
 */
class BlueToothBroadCastReceiver : BroadcastReceiver() {

    private var onBlueToothListener: OnBlueToothListener? = null

    fun setBlueToothListener(listener: OnBlueToothListener?) {
        onBlueToothListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as ERROR, and it and the transitional states match no branch, so
        // nothing is called; with no listener set, the event is dropped.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> onBlueToothListener?.openBlueTooth()
            BluetoothAdapter.STATE_OFF -> onBlueToothListener?.closeBlueTooth()
        }
    }

    interface OnBlueToothListener {
        fun openBlueTooth()

        fun closeBlueTooth()
    }
}
