/*
 * Feeds printers found by mDNS into the Android print framework. Starting discovery creates a
 * PrinterModel, which searches the network. A loop on a new thread reads its printers once a
 * second and passes them to the main thread, where new ones are added with fixed default
 * capabilities. When the framework tracks one printer, an IPP request to that printer's URL
 * fetches its real attributes, and the printer is added again with capabilities built from them.
 * Stopping discovery ends the loop, stops the search and completes the stream.
 */
package com.mivilor.module_printer.printservice

import android.print.PrintAttributes
import android.print.PrintAttributes.Resolution
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.text.TextUtils
import android.widget.Toast

import com.mivilor.module_printer.detect.PrinterRec
import com.mivilor.module_printer.model.service.PrinterModel
import com.norrovik.module_base.base.execute

import ch.ethz.vppserver.ippclient.IppResponse

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

import java.net.URL
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap

import okhttp3.ResponseBody

import timber.log.Timber

/**
 * printerModel and observableEmitter are set in onStartPrinterDiscovery and used by the stop and
 * tracking callbacks; tracking does nothing before discovery has started.
 */
internal class CupsPrinterDiscoverySession(private val printService: PrintService) : PrinterDiscoverySession() {
    private var printerModel: PrinterModel? = null
    /**
     * Cleared on the main thread in onStopPrinterDiscovery and read by the polling thread.
     */
    @Volatile
    private var runningPrinterDiscovery = false
    private var observableEmitter: ObservableEmitter<List<PrinterRec>>? = null

    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
        Toast.makeText(printService, "请选择打印机", Toast.LENGTH_SHORT).show()
        printerModel = PrinterModel()
        runningPrinterDiscovery = true
        val subscribe = ObservableOnSubscribe { emitter: ObservableEmitter<List<PrinterRec>> ->
            observableEmitter = emitter
            while (runningPrinterDiscovery) {
                printerModel?.let {
                    emitter.onNext(it.printers)
                    // Each emission is the model's whole current list, so the receiver has to drop
                    // printers already reported.
                    Thread.sleep(1000)
                }
            }
        }
        val consumer = Consumer { t: List<PrinterRec> -> onPrintersDiscovered(t) }
        // Polling runs off the main thread, while results arrive on it, where the session's add
        // calls are made.
        Observable.create(subscribe).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(consumer)
    }

    private fun onPrintersDiscovered(printers: List<PrinterRec>) {
        Timber.d("找到打印机：(${printers.size}台)")
        // getPrinters returns the printers this session has already reported to the framework.
        val existPrinters = getPrinters()
        //过滤已经存在的打印机，仅上报新增打印机
        addPrinters(existPrinters, printers)
    }

    private fun removeErrorPrinters(
        oldPrinters: List<PrinterInfo>, newPrinters: List<PrinterRec>
    ) {
        val oldNames: MutableList<String> = ArrayList()
        oldPrinters.forEach { printerInfo ->
            oldNames.add(printerInfo.name)
        }
        val removePrinters: MutableList<PrinterId> = ArrayList()
        val newNames: MutableList<String?> = ArrayList()
        newPrinters?.forEach { printerInfo ->
            newNames.add(printerInfo.nickname)
        }
        for ((index, name) in oldNames.withIndex()) {
            if (!newNames.contains(name)) {
                val oldId = oldPrinters[index].id
                removePrinters.add(oldId)
            }
        }
        Timber.d("即将移除打印机：(${removePrinters.size}台)")
        removePrinters(removePrinters)
    }

    private fun addPrinters(
        oldPrinters: List<PrinterInfo>?, newPrinters: List<PrinterRec>?
    ) {
        val oldNames: MutableList<String> = ArrayList()
        val printerInfos: MutableList<PrinterInfo> = ArrayList()
        oldPrinters?.forEach { printerInfo ->
            oldNames.add(printerInfo.name)
        }
        newPrinters?.forEach { printerInfo ->
            if(!oldNames.contains(printerInfo.nickname) && printerInfo.nickname?.contains("printer") == false){
                val uri = "${printerInfo.protocol}://${printerInfo.host}:${printerInfo.port}/printers/${printerInfo.queue}"
                val printerId = printService.generatePrinterId(uri)

                // Placeholder capabilities (A4 by default, A5, 300 dpi, monochrome only) let the
                // printer be listed before its real attributes are fetched.
                val cap = PrinterCapabilitiesInfo.Builder(printerId).apply {
                    addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                    addMediaSize(PrintAttributes.MediaSize.ISO_A5, false)
                    addResolution(
                        Resolution("0", "300x300 dpi", 300, 300),
                        true
                    )
                    setColorModes(
                        PrintAttributes.COLOR_MODE_MONOCHROME,
                        PrintAttributes.COLOR_MODE_MONOCHROME
                    )
                }.build()

                val printerInfo = PrinterInfo.Builder(printerId, printerInfo.nickname,
                    PrinterInfo.STATUS_IDLE
                )
                    .setCapabilities(
                        cap
                    )
                    .setDescription(printerInfo.host)
                    .build()
                printerInfos.add(printerInfo)
            }
        }
        if (printerInfos.size > 0) {
            Timber.d("即将新增打印机：(${printerInfos.size}台)")
            // Resolves by argument type to the framework's addPrinters(List<PrinterInfo>), not to
            // this private overload.
            addPrinters(printerInfos)
        }
        Timber.d("-----------------------------------------")
    }

    override fun onStopPrinterDiscovery() {
        Timber.d("onStopPrinterDiscovery")
        // The polling loop sees the flag after its current sleep, and stop() ends the mDNS thread
        // at its next check.
        runningPrinterDiscovery = false
        printerModel?.stop()
        observableEmitter?.onComplete()
    }

    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        printerModel?.let {
            val printerUrl = URL(printerId.localId)
            val printerStatusAttributes: MutableMap<String, String> = HashMap()
            // Joined with spaces because getIppHeader splits requested-attributes on spaces.
            val attributes = TextUtils.join(" ", REQUIRED_ATTRIBUTES)
            printerStatusAttributes["requested-attributes"] = attributes
            val buf = it.getIppHeader(printerUrl, printerStatusAttributes, 11)
            // After getIppHeader flips the buffer, limit() is the length of the encoded request.
            val request = ByteArray(buf.limit())
            buf.get(request)
            // Set the low byte of the IPP request-id
            request[7] = 0x01
            it.getPrinterStatus(printerId.localId, request).execute(object : Observer<ResponseBody>{
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: ResponseBody) {
                    val responseBuffer: ByteArray = t.byteStream().readBytes()
                    val response = IppResponse().getResponse(ByteBuffer.wrap(responseBuffer))
                    // If the request fails, the printer keeps its placeholder capabilities, since
                    // onError does nothing.
                    val printerCap = it.getPrinterCapabilitiesInfo(printerId, response.attributeGroupList!!)
                    val printers: MutableList<PrinterInfo> = ArrayList()
                    // Rebuilds the whole list, replacing only this printer's entry with a copy
                    // that carries the fetched capabilities; the framework updates printers whose
                    // ids it already knows.
                    for (pri in getPrinters()) {
						if (pri.id == printerId) {
							val printer: PrinterInfo.Builder =
								PrinterInfo.Builder(printerId, pri.name, PrinterInfo.STATUS_IDLE)
							val newPrinter: PrinterInfo = printer.setDescription(
								pri.description!!
							).setCapabilities(printerCap).build()
							Timber.d("onPrinterChecked: adding printer: $newPrinter")
							printers.add(newPrinter)
						} else {
                            printers.add(pri)
                        }
                    }
                    addPrinters(printers)
                }

                override fun onError(e: Throwable) {

                }

                override fun onComplete() {

                }
            })

        }

    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) {
    }

    override fun onDestroy() {
    }

    companion object {
        /**
         * The attributes getPrinterCapabilitiesInfo reads to fill media sizes, resolutions, color
         * modes and minimum margins.
         */
        private val REQUIRED_ATTRIBUTES = arrayOf(
            "media-default",
            "media-supported",
            "printer-resolution-default",
            "printer-resolution-supported",
            "print-color-mode-default",
            "print-color-mode-supported",
            "media-left-margin-supported",
            "media-right-margin-supported",
            "media-top-margin-supported",
            "media-bottom-margin-supported"
        )
    }
}
