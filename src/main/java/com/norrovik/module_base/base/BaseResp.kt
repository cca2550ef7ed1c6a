package com.norrovik.module_base.base

/**
 * 服务器统一返回格式，code 为 1000 表示成功
 */
data class BaseResp<T>(val code: Int, val message: String?, val data: T)
