/*
 * Receives printer update broadcasts and hands the status and progress integers they carry to one
 * replaceable listener, or does nothing when none is set.
 */
package com.mivilor.module_printer.broadCase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

//define broadcast action
const val ACTION_PRINTER_UPDATE = "com.norrovik.printService.printer.update"

/**
 * printer update progress and status broadcast
 */
class PrinterUpdateProgressBroadCastReceiver : BroadcastReceiver() {


    private var onProgressListener: OnProgressListener? = null

    /**
     * Passing null clears the current listener.
     */
    fun setOnProgressListener(listener: OnProgressListener?) {
        onProgressListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        var updateProgress = 0
        var printerStatus = 0
        // Extras are read only when a listener is set, and a missing extra gives 0.
        onProgressListener?.apply {
            updateProgress = intent.getIntExtra("updateProgress", 0)
            printerStatus = intent.getIntExtra("printerSTATUS", 0)
            // Status is passed first, then progress, matching the interface's parameter order.
            onUpdateInfo(printerStatus, updateProgress)
        }
    }

    interface OnProgressListener{
        fun onUpdateInfo(printerStatus: Int, updateProgress: Int)
    }
}
