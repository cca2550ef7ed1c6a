/*
 * Loading overlay that inflates its progress layout into itself; callers show it, optionally
 * dimmed and touch-blocking, or hide it.
 */
package com.norrovik.module_base.ui.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.norrovik.module_base.R;

public final class MyProgressBar extends LinearLayout {

    public MyProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // attachToRoot true adds the inflated views directly as children of this layout.
        LayoutInflater.from(context).inflate(R.layout.view_progress, this, true);
    }

    public MyProgressBar(Context context, AttributeSet attributeSet) {
        // Every constructor chains into the three-argument one, so inflation runs exactly once per
        // instance.
        this(context, attributeSet, 0);
    }

    public MyProgressBar(Context context) {
        this(context, null, 0);
    }

    /**
     * 显示加载框，isBg 为 true 时加半透明遮罩并拦截点击
     */
    public void showLoading(boolean isBg) {
        // Resetting to transparent matters because a dim set by an earlier call would otherwise
        // persist.
        setBackgroundResource(isBg ? R.color.color_80000000 : android.R.color.transparent);
        // A clickable view consumes taps, keeping them from views underneath.
        setClickable(isBg);
        setVisibility(VISIBLE);
    }

    public void hideLoading() {
        // GONE also frees the layout space.
        setVisibility(GONE);
    }
}
