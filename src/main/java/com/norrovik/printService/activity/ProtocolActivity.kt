/*
 * Shows a text passed in the intent: initView sets the layout and back navigation, then initData
 * titles the toolbar from type and puts the content extra into tv_content.
 */
package com.norrovik.printService.activity

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.norrovik.module_base.base.BaseActivity
import com.norrovik.printService.R

/**
 * 协议文本：extras content 为正文，type 1 隐私政策，2 用户协议
 */
class ProtocolActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun initView() {
        setContentView(R.layout.activity_protocol)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    override fun initData() {
        // Only type 1 gives the privacy-policy title, and a missing type defaults to 1; any other
        // value shows the user-agreement title.
        findViewById<Toolbar>(R.id.toolbar).title = if (intent.getIntExtra("type", 1) == 1) "隐私政策" else "用户协议"
        findViewById<TextView>(R.id.tv_content).text = intent.getStringExtra("content")
    }

    override fun startLoading(isBg: Boolean) {
    }

    override fun stopLoading() {
    }
}
