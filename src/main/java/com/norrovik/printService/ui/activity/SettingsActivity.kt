/*
 * Settings screen: super.onCreate runs initView to set the layout, then a navigation menu listener
 * opens the store page, a protocol text or the about screen.
 */
package com.norrovik.printService.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.google.android.material.navigation.NavigationView
import com.norrovik.module_base.base.BaseActivity
import com.norrovik.printService.R
import com.norrovik.printService.activity.AboutActivity
import com.norrovik.printService.activity.ProtocolActivity

/**
 * 设置：检查更新（应用市场）、隐私政策、用户协议、关于
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener needs the layout that initView set inside super.onCreate, so it must stay
        // after that call.
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.update -> {
                    // Opens this package's listing through the market: scheme in a new task.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                // Each protocol item passes its string resource's text, with type 1 or 2, and
                // ProtocolActivity chooses its title from that type.
                R.id.yszc -> openProtocol(R.string.string_yszc, 1)
                R.id.yhxy -> openProtocol(R.string.string_yhxy, 2)
                R.id.guanyu -> startActivity(Intent(this, AboutActivity::class.java))
            }
            // Returning true marks every tapped item, known or not, as handled and selected.
            true
        }
    }

    private fun openProtocol(content: Int, type: Int) {
        val intent = Intent(this, ProtocolActivity::class.java)
        intent.putExtra("content", resources.getString(content))
        intent.putExtra("type", type)
        startActivity(intent)
    }

    override fun initView() {
        setContentView(R.layout.activity_setting)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    override fun initData() {
    }

    override fun startLoading(isBg: Boolean) {
    }

    override fun stopLoading() {
    }
}
