package com.norrovik.module_invoice.ui.view

import android.graphics.Bitmap

import com.norrovik.module_base.base.IBaseView

import java.io.InputStream

/**
 * Shows a PDF from a stream and a payment QR code.
 */
interface IPrintView: IBaseView {
    /**
     * 将pdf显示出来
     */
    fun setPDF(stream: InputStream)

    /**
     * 显示支付二维码
     */
    fun setQrCodeImg(bitmap: Bitmap)
}
