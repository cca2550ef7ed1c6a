/*
 * Android print service that sends each queued job directly to an IPP printer whose URL is the
 * printer id's localId. onPrintJobQueued reads the job's document and puts an IPP request header
 * in front of it. It then posts the bytes through PrinterModel and marks the job complete or
 * failed from the status in the reply. Printer discovery is handed to CupsPrinterDiscoverySession.
 */
package com.mivilor.module_printer.printservice

import android.os.ParcelFileDescriptor
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession

import ch.ethz.vppserver.ippclient.IppResponse
import com.mivilor.module_printer.model.service.PrinterModel
import com.norrovik.module_base.base.execute

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import java.net.URL
import java.nio.ByteBuffer

import okhttp3.ResponseBody

import timber.log.Timber

/**
 * 系统打印服务：发现 IPP 打印机，并把打印任务以 IPP Print-Job 发给打印机
 */
class CupsPrintService : PrintService() {

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession = CupsPrinterDiscoverySession(this)

    override fun onPrintJobQueued(printJob: PrintJob) {
        // The job is started here so that complete or fail can be called on it later.
        printJob.start()
        // localId is parsed as a URL inside the callable, so a malformed one surfaces in onError
        // and fails the job.
        val url = printJob.info.printerId!!.localId
        val data = printJob.document.data
        val printerModel = PrinterModel(false)
        // 读取文件和发送请求都在 io 线程，结果回到主线程
        Observable.fromCallable {
            // The descriptor is read fully and closed by use, on the io thread.
            val document = ParcelFileDescriptor.AutoCloseInputStream(data).use { it.readBytes() }
            val buf = printerModel.getIppHeader(URL(url), mapOf("requesting-user-name" to "android"), 0x0002)
            // A byte array of limit() size is filled from the header buffer, and the document
            // bytes are appended after it to form a single request body.
            ByteArray(buf.limit()).also { buf.get(it) } + document
        }.flatMap { printerModel.getPrinterStatus(url, it) }.execute(object : Observer<ResponseBody> {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: ResponseBody) {
                val result = IppResponse().getResponse(ByteBuffer.wrap(t.bytes()))
                Timber.d("Print-Job: ${result.ippStatusResponse}")
                // Only a status containing successful-ok completes the job; a null or any other
                // status fails it with that text.
                if (result.ippStatusResponse?.contains("successful-ok") == true) printJob.complete()
                else printJob.fail(result.ippStatusResponse)
            }

            override fun onError(e: Throwable) {
                Timber.e(e, "Print-Job 失败")
                printJob.fail(e.message)
            }

            override fun onComplete() {
            }
        })
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        printJob.cancel()
    }
}
