/*
 * Shows an invoice PDF and a QR code image supplied by PDFInvoicePrintPresenter, but only after
 * the storage permissions are granted. onCreate starts the generated permission check, and once it
 * passes, getStoragePermissions hands the launching intent to the presenter, which calls back
 * setPDF and setQrCodeImg. A refusal either finishes the screen with a toast or, when the system
 * will no longer ask, opens the app's settings page. Returning from settings repeats the check.
 */
package com.norrovik.module_invoice.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.github.barteksc.pdfviewer.PDFView
import com.norrovik.module_base.base.BaseMVPActivity
import com.norrovik.module_base.ui.customize.MyProgressBar
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.presenter.PDFInvoicePrintPresenter
import com.norrovik.module_invoice.ui.view.IPDFInvoicePrintView

import java.io.InputStream

import permissions.dispatcher.PermissionRequest

/**
 * 发票打印
 */
class PDFInvoicePrintActivity : BaseMVPActivity<IPDFInvoicePrintView,PDFInvoicePrintPresenter>(), IPDFInvoicePrintView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter is only reached through this check, so invoice loading waits until both
        // storage permissions are held.
        getStoragePermissionsWithPermissionCheck()

    }
    override fun initView() {
        setContentView(R.layout.activity_invoice_print)

        findViewById<Toolbar>(R.id.toolbar).title = "示例发票打印"

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }



    override fun initData() {
    }

    override fun createPresenter() {
        setMPresenter(PDFInvoicePrintPresenter())
    }

    override fun setQrCodeImg(bitmap: Bitmap) {

        //显示二维码
        findViewById<ImageView>(R.id.iv_qrCode).setImageBitmap(bitmap)
    }


    override fun setPDF(uri: Uri) {
        //显示pdf
        findViewById<PDFView>(R.id.v_pdfView).fromUri(uri)
            .load()
        // The indicator is hidden as soon as load() returns, since no load callback is registered
        // here.
        stopLoading()
    }

    override fun setPDF(inputStream: InputStream) {
        //显示pdf
        findViewById<PDFView>(R.id.v_pdfView).fromStream(inputStream)
            .load()
        stopLoading()
    }

    override fun startLoading(isBg: Boolean) {
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(isBg)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }

    /**
     * Reached when the rationale dialog is cancelled and when a request is refused while a
     * rationale is still allowed, and it closes the screen.
     */
    fun showDenide(){
        Toast.makeText(this,"无法获取权限",Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The dispatcher calls this when Android says a rationale is due. Its proceed button asks for
     * the permissions again, and its cancel button ends in showDenide.
     */
    fun showRationaleForStorage(request: PermissionRequest) {
        var builder = AlertDialog.Builder(this)
        builder.setMessage("获取文件需要使用存储权限")
        builder.setPositiveButton("确定"){
                _, _ ->
            request.proceed()            //重新申请
        }
        builder.setNegativeButton("取消"){
            _, _ ->
            request.cancel()
        }
        builder.show()                              //显示对话框
    }

    /**
     * Request code that lets onActivityResult recognise the return from the settings screen.
     */
    private val Permission_Storage: Int = 898

    fun onStorageNeverAskAgain() {

        var builder = AlertDialog.Builder(this)
        builder.setMessage("无法获取存储权限，请到设置中设置")
        builder.setPositiveButton("确定"){
                _, _ ->
            val uri: Uri = Uri.parse("package:com.norrovik.module_invoice")
            // Starting for a result with Permission_Storage lets onActivityResult run the
            // permission check again once the user comes back.
            startActivityForResult(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri),
                Permission_Storage)
        }
        builder.show()

    }

    /**
     * Runs only once the permissions are held, and starts the presenter's invoice and QR code work
     * with the launching intent.
     */
    fun getStoragePermissions() {
        mPresenter.showInvoiceAndQRCode(intent)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards to the dispatcher's two-argument extension, which reacts only to its own
        // request code.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The check runs again whatever resultCode the settings screen returns, so if the
        // permissions are still missing, the request or rationale flow repeats.
        if(requestCode == Permission_Storage){
            getStoragePermissionsWithPermissionCheck()
        }
    }


}
