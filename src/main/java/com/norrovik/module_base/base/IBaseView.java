package com.norrovik.module_base.base;

import android.app.Activity;
import android.content.Context;

/**
 * MVP 中 View 层的公共接口，由 BaseActivity 实现。
 */
public interface IBaseView {
    Context getContext();

    Activity getActivity();

    /**
     * 显示加载框，isBg 为 true 时带遮罩背景
     */
    void startLoading(boolean isBg);

    void stopLoading();

    void showToastShortCommon(String msg);
}
