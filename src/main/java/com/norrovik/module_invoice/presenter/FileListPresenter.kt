/*
 * Reads a saved list of files of one type from shared preferences and hands it to the view. The
 * type is matched against the WORD, EXCEL, PPT and PDF enum values, and each of these maps to its
 * own preference key holding a JSON array, while any other type yields null. The JSON is parsed
 * with Gson into FileInfo objects.
 */
package com.norrovik.module_invoice.presenter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norrovik.module_base.base.BasePresenter
import com.norrovik.module_base.emums.FileTypeEnum
import com.norrovik.module_base.model.entity.FileInfo
import com.norrovik.module_base.utils.SharedPrefsUtil
import com.norrovik.module_invoice.presenter.inter.IFileListPresenter
import com.norrovik.module_invoice.ui.view.IFileListView

class FileListPresenter: BasePresenter<IFileListView>(), IFileListPresenter {
    override fun getFileList(type: Int) {
        val fileJson:String?
        if (type == FileTypeEnum.WORD.value) {
            fileJson = SharedPrefsUtil.getValue(mView.getContext(), "wordList", "")
        } else if (type == FileTypeEnum.EXCEL.value) {
            fileJson = SharedPrefsUtil.getValue(mView.getContext(), "excelList", "")
        } else if (type == FileTypeEnum.PPT.value) {
            fileJson = SharedPrefsUtil.getValue(mView.getContext(), "pptList", "")
        } else if (type == FileTypeEnum.PDF.value) {
            fileJson = SharedPrefsUtil.getValue(mView.getContext(), "pdfList", "")
        } else {
            fileJson = null
        }
        // When the stored list is missing or empty, showData is not called, so the view keeps
        // whatever it showed before.
        if(!fileJson.isNullOrEmpty()) {
            // Malformed JSON makes Gson throw here, and nothing in this method catches it.
            val data:MutableList<FileInfo> = Gson().fromJson(fileJson, object : TypeToken<List<FileInfo>>() {}.type)
            mView.showData(data)
        }
    }

    /**
     * There is nothing to release, since getFileList reads synchronously.
     */
    override fun detachView() {

    }
}
