/*
 * Fetches an Alipay invoice and shows it as an image with a QR code. onCreate hands the presenter
 * an OpenAuthTask callback through openAliCard. When that callback returns result code 9000 with a
 * token, the token goes to the presenter's getInvoiceInfo, and any other outcome ends the screen.
 * setImage, setQrCodeImg and the loading methods are the IAliPrintView side, and the activity
 * itself calls only stopLoading, from setImage.
 */
package com.norrovik.module_invoice.ui.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.alipay.sdk.app.OpenAuthTask
import com.norrovik.module_base.base.BaseMVPActivity
import com.norrovik.module_base.ui.customize.MyProgressBar
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.presenter.AliPrintPresenter
import com.norrovik.module_invoice.ui.view.IAliPrintView
import com.norrovik.module_invoice.utils.ShowImageUtils

class AliPrintActivity : BaseMVPActivity<IAliPrintView, AliPrintPresenter>(), IAliPrintView {
    override fun createPresenter() {
        mPresenter = AliPrintPresenter()
    }

    override fun initView() {
        setContentView(R.layout.activity_invoice_print_img)
    }

    override fun initData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle("支付宝发票打印")
        // callback is a property initializer, so it is already set when onCreate runs even though
        // it is declared further down.
        mPresenter.openAliCard(callback)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    override fun setQrCodeImg(bitmap: Bitmap) {
        val ivQR = findViewById<ImageView>(R.id.iv_qrCode)
        ivQR.setImageBitmap(bitmap)
    }

    override fun setImage(url: String) {
        val ivImg = findViewById<ImageView>(R.id.iv_01)
        ShowImageUtils.showImage(this,url,ivImg)
        stopLoading()
    }

    override fun startLoading(isBg: Boolean) {
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(isBg)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }

    private val callback = OpenAuthTask.Callback { resultCode, memo, result ->
        //需要判断是否关闭页面，1.resultCode不为9000，2.没有token
        if (resultCode == 9000) {
            // A missing token key yields null and closes the screen without a message, while a
            // code other than 9000 also shows a toast.
            val token = result.getString("token")
            if (token != null) {
                mPresenter.getInvoiceInfo(token)
            } else {
                finish()
            }
        } else {
            Toast.makeText(applicationContext, "获取发票失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

}
