/*
 * Entry screen for choosing an invoice source. Each of three text views starts ARouter navigation
 * to a fixed path. No extras are attached, so a file-list screen reading jumpType gets its
 * default.
 */
package com.norrovik.module_invoice.ui.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alibaba.android.arouter.launcher.ARouter
import com.norrovik.module_base.base.BaseActivity
import com.norrovik.module_base.ui.customize.MyProgressBar
import com.norrovik.module_invoice.R

class InvoiceTypeActivity : BaseActivity() {
    override fun initView() {
        setContentView(R.layout.activity_invoice_type)
    }

    override fun initData() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views are looked up after super.onCreate, so the layout must already be set by then,
        // or findViewById returns null and these calls throw.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_weixin).setOnClickListener {
            ARouter.getInstance().build("/invoice/print").navigation()
        }
        findViewById<TextView>(R.id.tv_zfb).setOnClickListener {
            ARouter.getInstance().build("/invoice/aliPrint").navigation()
        }
        findViewById<TextView>(R.id.tv_pdf).setOnClickListener {
            ARouter.getInstance().build("/invoice/fileList").navigation()
        }
    }

    override fun startLoading(isBg: Boolean) {
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(isBg)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }
}
