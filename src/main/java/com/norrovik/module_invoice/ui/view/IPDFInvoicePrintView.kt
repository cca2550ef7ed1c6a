package com.norrovik.module_invoice.ui.view

import android.graphics.Bitmap
import android.net.Uri

import com.norrovik.module_base.base.IBaseView

import java.io.InputStream

/**
 * Shows a PDF from either a Uri or a stream, plus a payment QR code.
 */
interface IPDFInvoicePrintView: IBaseView {
    /**
     * 将pdf显示出来
     */
    fun setPDF(uri: Uri)


    /**
     * 将pdf显示出来
     */
    fun setPDF(stream: InputStream)

    /**
     * 显示支付二维码
     */
    fun setQrCodeImg(bitmap: Bitmap)
}
