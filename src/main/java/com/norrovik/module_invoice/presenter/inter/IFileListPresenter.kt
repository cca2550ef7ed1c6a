/*
 * Presenter contract that loads the file list for a numeric file type.
 */
package com.norrovik.module_invoice.presenter.inter

interface IFileListPresenter {
    fun getFileList(type: Int)
}
