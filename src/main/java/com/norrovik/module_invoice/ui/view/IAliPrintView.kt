/*
 * Lets a view show an image from a URL and a QR bitmap.
 */
package com.norrovik.module_invoice.ui.view

import android.graphics.Bitmap

import com.norrovik.module_base.base.IBaseView

interface IAliPrintView: IBaseView {

    fun setImage(url:String)
    fun setQrCodeImg(bitmap: Bitmap)
}
