/*
 * Grid adapter that binds each HomeItem's background color, icon and text. Inside convert, context
 * is BaseQuickAdapter's own property, because the constructor parameter is not stored as a field.
 */
package com.norrovik.printService.ui.adapter

import android.content.Context
import android.view.View

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.norrovik.printService.R
import com.norrovik.printService.model.entity.HomeItem

/**
 * 首页宫格：背景色、图标、文字
 */
class HomeAdapter(context: Context, data: MutableList<HomeItem>) :
    BaseQuickAdapter<HomeItem, BaseViewHolder>(R.layout.item_home, data) {

    override fun convert(holder: BaseViewHolder, item: HomeItem) {
        // item.color is a color resource id and is resolved to a color int here.
        holder.getView<View>(R.id.ll_item).setBackgroundColor(ContextCompat.getColor(context, item.color))
        holder.setImageResource(R.id.iv_icon, item.icon)
        holder.setText(R.id.tv_content, item.content)
    }
}
