/*
 * Wraps a native directory search from the mobile_file library, which reports found files in typed
 * batches and then signals completion through a listener.
 */
package com.norrovik.module_base.jni

import com.norrovik.module_base.model.entity.FileInfo

class FileJNI {
    companion object {
        init {
            //加载动态库
            System.loadLibrary("mobile_file")
        }
    }
    external fun searchPdfList(directory: String,onSearchListener: OnSearchListener)
        interface OnSearchListener{
        fun onFindFile(fileList:List<FileInfo>,type:Int)
        fun onSearchComplete()
    }

}
