/*
 * Sorts FileInfo by t in descending order; swapping the operands puts the larger t first.
 */
package com.norrovik.module_base.utils

import com.norrovik.module_base.model.entity.FileInfo

/**
 * 按修改时间排序，最新的在前
 */
class CompratorByLastModified : Comparator<FileInfo> {
    override fun compare(f1: FileInfo, f2: FileInfo): Int = f2.t.compareTo(f1.t)
}
