/*
 * About screen. BaseActivity.onCreate has already run initView, which sets the layout and a back
 * arrow that finishes, so initData can find tv_version and show the package's version name. The
 * loading methods do nothing.
 */
package com.norrovik.printService.activity

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.norrovik.module_base.base.BaseActivity
import com.norrovik.printService.R

/**
 * 关于：应用名称与版本号
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun initView() {
        setContentView(R.layout.activity_about)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    override fun initData() {
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_version).text = "版本号：$versionName"
    }

    override fun startLoading(isBg: Boolean) {
    }

    override fun stopLoading() {
    }
}
