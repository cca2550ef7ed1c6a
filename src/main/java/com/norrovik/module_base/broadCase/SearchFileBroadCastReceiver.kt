/*
 * Dispatches file-search result broadcasts: the action selects which of the four listener
 * callbacks receives the count extra.
 */
package com.norrovik.module_base.broadCase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 本地文件搜索结果广播，由 SearchFileService 发出，按文件类型回调找到的数量
 */
class SearchFileBroadCastReceiver : BroadcastReceiver() {
    var onSearchFileListener: OnSearchFileListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        // A missing count reads as 0; an action other than the four listed, or a null listener,
        // calls nothing.
        val count = intent.getIntExtra("com.norrovik.searchFile.count", 0)
        when (intent.action) {
            "com.norrovik.searchFile.word" -> onSearchFileListener?.findWord(count)
            "com.norrovik.searchFile.excel" -> onSearchFileListener?.findExcel(count)
            "com.norrovik.searchFile.ppt" -> onSearchFileListener?.findPPT(count)
            "com.norrovik.searchFile.pdf" -> onSearchFileListener?.findPDF(count)
        }
    }

    interface OnSearchFileListener {
        fun findWord(count: Int)
        fun findExcel(count: Int)
        fun findPPT(count: Int)
        fun findPDF(count: Int)
    }
}
