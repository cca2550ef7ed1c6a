/*
 * Shows a two-column grid of four tiles, and tapping a tile routes through ARouter to that tile's
 * path. The data list is filled by initData before the adapter is built, and the adapter is handed
 * that same list. As a result, changing a tile's content and then calling notifyDataSetChanged
 * updates the grid. A SearchFileBroadCastReceiver listener rewrites tile labels with file counts,
 * and onDestroy stops SearchFileService.
 */
package com.norrovik.printService.ui.activity

import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager

import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.norrovik.module_base.base.BaseActivity
import com.norrovik.module_base.broadCase.SearchFileBroadCastReceiver
import com.norrovik.module_base.service.SearchFileService
import com.norrovik.module_base.utils.CommItemDecoration
import com.norrovik.module_base.utils.DimensionUtils
import com.norrovik.printService.R
import com.norrovik.printService.model.entity.HomeItem
import com.norrovik.printService.ui.adapter.HomeAdapter

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity() {


    // lateinit: reading it before onCreate assigns it throws UninitializedPropertyAccessException,
    // and the listener callbacks below read it.
    lateinit var adapter: HomeAdapter
    var localBroadcastManager: LocalBroadcastManager? = null
    // The grid's backing list; its order sets the tile order and the positions the click listener
    // checks.
    var data: MutableList<HomeItem> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home)

        // With two columns, the four tiles lay out as a 2×2 grid.
        val gridLayoutManager = GridLayoutManager(this, 2)
        rv_01.layoutManager = gridLayoutManager
        // Adds one white decoration from createVertical at 9dp and another from createHorizontal
        // at 7dp, both converted to pixels for the screen density.
        rv_01.addItemDecoration(
            CommItemDecoration.createVertical(
                this,
                ContextCompat.getColor(this, R.color.color_FFFFFF),
                DimensionUtils.dp2px(this, 9f)
            )
        )

        rv_01.addItemDecoration(
            CommItemDecoration.createHorizontal(
                this,
                ContextCompat.getColor(this, R.color.color_FFFFFF),
                DimensionUtils.dp2px(this, 7f)
            )
        )
        // Filled before the adapter is created, so the adapter starts with all four tiles.
        initData()
        adapter = HomeAdapter(this, data)
        rv_01.adapter = adapter
        // The lambda's adapter parameter shadows the field, and position indexes data directly.
        adapter.setOnItemClickListener { adapter, view, position ->
            val postcard: Postcard = ARouter.getInstance().build(data[position].url)
            // Positions 0 and 1 are the /printer/BleList and /printer/printerManagement tiles,
            // which get jumpType 0 and 1; the other tiles navigate with no extra.
            if (position == 0) {
                postcard.withInt("jumpType", 0)
            } else if (position == 1) {
                postcard.withInt("jumpType", 1)
            }
            postcard.navigation()
        }



    }

    override fun onDestroy() {
        super.onDestroy()
        // stopService on a service that is not running has no effect, so this is fine even if the
        // search never started.
        stopService(Intent(this@HomeActivity, SearchFileService::class.java))
    }

    // Appends to data instead of replacing it, so each call adds four more tiles.
    override fun initData() {
        data.add(
            HomeItem(
                R.color.color_5E8E9A,
                resources.getString(R.string.string_01),
                R.drawable.icon_dayinji,
                "/printer/BleList"
            )
        )

        data.add(
            HomeItem(
                R.color.color_FF3600,
                resources.getString(R.string.string_13),
                R.drawable.icon_dayinjiguanli,
                "/printer/printerManagement"
            )
        )
        data.add(
            HomeItem(
                R.color.color_916A97,
                resources.getString(R.string.string_14),
                R.drawable.ic_fapiao,
                "/invoice/type"
            )
        )
        data.add(
            HomeItem(
                R.color.color_EFA82C,
                resources.getString(R.string.string_05),
                R.drawable.icon_shezhi,
                "/settings/settings"
            )
        )
    }

    // Left empty: this screen does its setup in onCreate and shows no loading indicator.
    override fun initView() {
    }

    override fun startLoading(isBg: Boolean) {
    }

    override fun stopLoading() {
    }

    /**
     * 本地文件搜索广播
     */
    private val onSearchFileListener: SearchFileBroadCastReceiver.OnSearchFileListener =
        object : SearchFileBroadCastReceiver.OnSearchFileListener {
            // Each callback overwrites one tile's label with a count and redraws every tile
            // through notifyDataSetChanged.
            override fun findWord(count: Int) {
                data[5].content = "本地DOC打印\n（$count）"
                adapter.notifyDataSetChanged()
            }

            override fun findExcel(count: Int) {
                data[6].content = "本地EXCEL打印\n（$count）"
                adapter.notifyDataSetChanged()
            }

            override fun findPPT(count: Int) {
                data[7].content = "本地PPT打印\n（$count）"
                adapter.notifyDataSetChanged()
            }

            override fun findPDF(count: Int) {
                data[4].content = "本地PDF打印\n（$count）"
                adapter.notifyDataSetChanged()
            }
        }
}
