/*
 * Base activity that calls initView right after super.onCreate and serves IBaseView's context,
 * activity and short toast from itself; subclasses provide the loading methods and call initData
 * themselves.
 */
package com.norrovik.module_base.base

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.norrovik.module_base.utils.ToastUtil

/**
 * onCreate 中调用 initView()，子类在其中设置布局；initData() 由子类自己调用。
 */
abstract class BaseActivity : AppCompatActivity(), IBaseView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    abstract fun initView()

    abstract fun initData()

    override fun getContext(): Context = this

    override fun getActivity(): Activity = this

    override fun showToastShortCommon(msg: String?) {
        ToastUtil.shortToast(this, msg)
    }
}
