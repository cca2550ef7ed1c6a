/*
 * Displays an invoice PDF and QR code from WxPrintPresenter for a card id and encrypt code
 * delivered through a new intent. onCreate asks the presenter for an access token. Each later
 * intent carrying both extras then triggers getInvoiceInfo, and the presenter answers through
 * setPDF and setQrCodeImg.
 */
package com.norrovik.module_invoice.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.github.barteksc.pdfviewer.PDFView
import com.norrovik.module_base.base.BaseMVPActivity
import com.norrovik.module_base.ui.customize.MyProgressBar
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.presenter.WxPrintPresenter
import com.norrovik.module_invoice.ui.view.IPrintView

import java.io.InputStream

class PrintActivity : BaseMVPActivity<IPrintView,WxPrintPresenter>(), IPrintView {
    //卡包id
    private var extra_card_id: String? = null
    /**
     * Both fields are overwritten on every new intent, so a missing key resets the field to null.
     */
    private var extra_encrypt_code: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        findViewById<Toolbar>(R.id.toolbar).title = "微信发票打印"

        mPresenter.getAccessToken()


        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Only intents delivered to an already running instance arrive here, so the intent that first
     * starts the activity is not read for these extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        extra_card_id = intent.getStringExtra("card_id")
        extra_encrypt_code = intent.getStringExtra("encrypt_code")
        // Both extras must be non-empty, otherwise the intent is ignored and no invoice is
        // requested.
        if(!extra_card_id.isNullOrEmpty()){
            if(!extra_encrypt_code.isNullOrEmpty()){
                mPresenter.getInvoiceInfo(extra_card_id,extra_encrypt_code)
            }
        }
    }


    override fun initView() {
        setContentView(R.layout.activity_invoice_print)
    }

    override fun initData() {
    }

    override fun createPresenter() {
        setMPresenter(WxPrintPresenter())
    }

    override fun setQrCodeImg(bitmap: Bitmap) {

        //显示二维码
        findViewById<ImageView>(R.id.iv_qrCode).setImageBitmap(bitmap)
    }

    override fun setPDF(stream: InputStream) {

        //显示pdf
        findViewById<PDFView>(R.id.v_pdfView).fromStream(stream)
            .load()
        // The indicator is hidden right after the load is started, not when rendering ends.
        stopLoading()
    }


    override fun startLoading(isBg: Boolean) {
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(isBg)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }
}
