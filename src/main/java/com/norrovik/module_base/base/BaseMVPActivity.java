/*
 * Activity base that owns a presenter. onCreate calls createPresenter, which must assign
 * mPresenter, and attaches this activity as the view before super.onCreate runs initView, so
 * initView can already use mPresenter. onDestroy detaches it after the activity's own teardown.
 */
package com.norrovik.module_base.base;

import android.os.Bundle;

/**
 * 带 Presenter 的 Activity：createPresenter() 中创建 mPresenter，onCreate 时绑定 View，onDestroy 时解绑。
 */
public abstract class BaseMVPActivity<V extends IBaseView, P extends BasePresenter<V>> extends BaseActivity {
    protected P mPresenter;

    public abstract void createPresenter();

    public P getMPresenter() {
        return mPresenter;
    }

    public void setMPresenter(P presenter) {
        mPresenter = presenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createPresenter();
        mPresenter.attachView((V) this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.detachView();
    }
}
