/*
 * Loads a PDF passed in through an Intent, either as a byte array extra or as a URI taken from
 * clip data, the data field or a file path extra. It stops and finishes the activity if no stream
 * can be opened or the stream reports more than 1024 KB. Otherwise it uploads the stream on a
 * background thread with ObsUtils.synAddObs. It then Base64-encodes the returned value inside a
 * small JSON object and draws that as a 220x220 QR code. Once the QR code is shown, the PDF is
 * shown from a fresh source.
 */
package com.norrovik.module_invoice.presenter

import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.widget.Toast

import com.norrovik.module_base.base.BasePresenter
import com.norrovik.module_base.utils.ObsUtils
import com.norrovik.module_base.utils.QRCodeUtil
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.presenter.inter.IPDFInvoicePrintPresenter
import com.norrovik.module_invoice.ui.view.IPDFInvoicePrintView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

/**
 * 只用于处理PDF打印流程
 */
class PDFInvoicePrintPresenter : BasePresenter<IPDFInvoicePrintView>(), IPDFInvoicePrintPresenter {

    override fun detachView() {

    }

    /**
     * The byte array branch is taken only when the extra is present and non-empty, because
     * `?.isEmpty() != false` is true for both a null extra (null != false) and an empty array.
     */
    override fun showInvoiceAndQRCode(intent: Intent) {
        mView.startLoading(true)
        var pdfURI: Uri? = null
        val inputStream = if (intent.getByteArrayExtra("file_byteArray")
                ?.isEmpty() != false
        ) {
            //第一步获取PDF
            pdfURI = getPdfURI(intent)
            // Yields null when getPdfURI found no source, which sends control to the failure
            // branch below.
            pdfURI?.let { getPDFInputStream(it) }
        } else {
            ByteArrayInputStream(intent.getByteArrayExtra("file_byteArray"))
        }
        // Returning here means the upload never starts, so nothing touches the view asynchronously
        // after finish().
        if (inputStream == null) {
            Toast.makeText(mView.context.applicationContext, "获取文件失败", Toast.LENGTH_SHORT)
                .show()
            mView.activity.finish()
            return
        }
        //检验大小是否大于1M
        if (!checkPDFSize(inputStream)) {
            // The stream is closed here because no upload will read it on this path.
            Toast.makeText(mView.context.applicationContext, "文件不能超过1MB", Toast.LENGTH_SHORT)
                .show()
            inputStream.close()
            mView.activity.finish()
            return
        }
        // synAddObs is called synchronously, so it runs on a new thread, and its result is
        // delivered on the main thread, where the view methods are called.
        Observable.create(ObservableOnSubscribe<String> {
            it.onNext(ObsUtils.synAddObs(inputStream))
        })
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                //生成二维码
                val content = "{\"u\":\"${it}\"}"
                // For an upload result X, content is {"u":"X"}, and NO_WRAP keeps the Base64 text
                // on one line with no line breaks.
                val qrCodeStr =
                    Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP)
                val qrCode = QRCodeUtil.createQRCodeBitmap(this.mView.context, qrCodeStr, 220, 220)
                // If the bitmap comes back null, neither the QR code nor the PDF is shown and the
                // loading indicator stays up.
                qrCode?.let { bit ->
                    //创建二维码成功
                    //展示二维码
                    mView.setQrCodeImg(bit)
                    //展示PDF
                    //上传已读完inputStream，按字节重新读取
                    pdfURI?.let { uri -> mView.setPDF(uri) } ?: run { mView.setPDF(ByteArrayInputStream(intent.getByteArrayExtra("file_byteArray"))) }
                    //关闭加载框
                    mView.stopLoading()
                }
            }, {
                //上传失败
                mView.stopLoading()
                // Upload errors only stop loading and show a toast; the activity stays open.
                mView.showToastShortCommon(mView.context.getString(R.string.string_15))
            })
    }

    /**
     * The sources are checked in a fixed order: the first clip data item, then intent.data, then
     * the file_url extra turned into a file URI. An intent carrying both clip data and data
     * therefore uses the clip data.
     */
    private fun getPdfURI(intent: Intent): Uri? {
        val clipDataUri = intent.clipData
        val dataUri = intent.data
        return when {
            clipDataUri != null -> {
                clipDataUri.getItemAt(0).uri
            }
            dataUri != null -> {
                dataUri
            }
            intent.getStringExtra("file_url") != null -> {
                //转成的URI
                Uri.fromFile(File(intent.getStringExtra("file_url")))
            }
            else -> {
                null
            }
        }
    }

    /**
     * 获取PDF二进制流
     */
    private fun getPDFInputStream(pdfURI: Uri): InputStream? {
        // The descriptor is opened read-only, and AutoCloseInputStream closes it when the returned
        // stream is closed.
        val desc = mView.context.contentResolver.openFileDescriptor(pdfURI, "r")
        return ParcelFileDescriptor.AutoCloseInputStream(desc)
    }

    /**
     * 检验PDF大小
     */
    private fun checkPDFSize(inputStream: InputStream): Boolean {
        //判断是否大于1MB
        return (inputStream.available() / 1024) <= 1024
    }

}
