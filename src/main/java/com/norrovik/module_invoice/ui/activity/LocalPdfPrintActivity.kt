/*
 * Shows a local invoice PDF and a QR code for printing. It implements IPrintView: setPDF renders
 * the stream in PDFView and setQrCodeImg shows the bitmap. Nothing in this class calls them, so
 * content appears only when another object drives the view.
 */
package com.norrovik.module_invoice.ui.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.github.barteksc.pdfviewer.PDFView
import com.norrovik.module_base.base.BaseActivity
import com.norrovik.module_base.ui.customize.MyProgressBar
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.ui.view.IPrintView
import java.io.InputStream

class LocalPdfPrintActivity : BaseActivity(), IPrintView {
    override fun initView() {
        setContentView(R.layout.activity_invoice_print)
    }

    override fun initData() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle("本地发票打印")
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    override fun setQrCodeImg(bitmap: Bitmap) {
        val ivQR = findViewById<ImageView>(R.id.iv_qrCode)
        ivQR.setImageBitmap(bitmap)
    }

    override fun setPDF(stream: InputStream) {
        val pdfView = findViewById<PDFView>(R.id.v_pdfView)
        pdfView.fromStream(stream).load()
        // The progress bar is hidden right after load() returns, not from any PDFView completion
        // listener.
        stopLoading()
    }

    override fun startLoading(isBg: Boolean) {
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(isBg)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }
}
