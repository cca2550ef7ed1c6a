/*
 * Lets a view display a list of FileInfo entries handed over together.
 */
package com.norrovik.module_invoice.ui.view

import com.norrovik.module_base.base.IBaseView
import com.norrovik.module_base.model.entity.FileInfo

interface IFileListView:IBaseView {
    fun showData(dataList: MutableList<FileInfo>)
}
