package com.mivilor.module_printer.model.response

/**
 * 获取打印机更新进度
 * @property status 更新状态
 * @property progress 进度百分比
 */
data class GetUpdateStatusResp (
    val status: Int,
    val progress: Int
)
