package com.norrovik.module_base.base

/**
 * MVP 中 Presenter 的基类，持有 View。
 */
open class BasePresenter<V : IBaseView> {
    lateinit var mView: V

    fun attachView(view: V) {
        mView = view
    }

    /**
     * 页面销毁时调用，子类在此释放订阅
     */
    open fun detachView() {
    }
}
