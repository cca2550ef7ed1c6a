/*
 * Renders FileInfo entries as item_file rows, with the list sorted once at construction using
 * CompratorByLastModified. Every row gets the same icon, chosen from the adapter-wide type and not
 * per item. Each row also shows the file name and a line that joins the modification time with a
 * readable size.
 */
package com.norrovik.module_invoice.ui.adapter

import android.content.Context
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.norrovik.module_base.emums.FileTypeEnum
import com.norrovik.module_base.model.entity.FileInfo
import com.norrovik.module_base.utils.CompratorByLastModified
import com.norrovik.module_invoice.R

import java.text.SimpleDateFormat
import java.util.Collections

class FileListAdapter(
        context: Context, val type: Int,
        data: MutableList<FileInfo>
) :
        BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.item_file, data) {
    init {
        // Collections.sort reorders the list passed in, so the caller's own reference also sees
        // the new order.
        Collections.sort(data, CompratorByLastModified())
    }

    /**
     * 数据绑定
     */
    override fun convert(helper: BaseViewHolder, item: FileInfo) {
        val iv = helper.getView<ImageView>(R.id.iv_fileLogo)
        // If type matches none of the four values, no image is set here.
        if (type == FileTypeEnum.WORD.value) {
            iv.setImageResource(R.drawable.ic_word)
        } else if (type == FileTypeEnum.EXCEL.value) {
            iv.setImageResource(R.drawable.ic_excel)
        } else if (type == FileTypeEnum.PPT.value) {
            iv.setImageResource(R.drawable.ic_ppt)
        } else if (type == FileTypeEnum.PDF.value) {
            iv.setImageResource(R.drawable.ic_pdf)
        }

        helper.setText(R.id.tv_fileName, item.n)

        val simpleFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // item.t is multiplied by 1000, so it is taken as seconds since the epoch.
        val date = simpleFormat.format(item.t * 1000)
        var size = ""
        // Up to 1024 shows raw bytes; 1025 to 1048576 shows KB rounded to two decimals (1536 →
        // 1.5KB); anything larger shows MB the same way (3145728 → 3.0MB).
        if (0 <= item.s && 1024 >= item.s) {
            size = item.s.toString() + "B"
        } else if (1025 <= item.s && 1048576 >= item.s) {
            size = (Math.round(item.s.toFloat() / 1024 * 100) / 100f).toString() + "KB"
        } else {
            size = (Math.round(item.s.toFloat() / 1024 / 1024 * 100) / 100f).toString() + "MB"
        }
        helper.setText(R.id.tv_fileTime, "修改日期：" + date + " - " + size)
    }
}
