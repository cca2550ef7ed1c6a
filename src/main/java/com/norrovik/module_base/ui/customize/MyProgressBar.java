package com.norrovik.module_base.ui.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.norrovik.module_base.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MyProgressBar extends LinearLayout {

    public MyProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // attachToRoot true adds the inflated views directly as children of this layout.
        LayoutInflater.from(context).inflate(R.layout.view_progress, this, true);
    }

    // Bits in mask select which arguments fall back to their defaults.
    public MyProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker defaultArgsMarker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public MyProgressBar(Context context, AttributeSet attributeSet) {
        // Mask 4 keeps the given attribute set but forces the default style of 0.
        this(context, attributeSet, 0, 4, null);
    }

    public MyProgressBar(Context context) {
        // Mask 6 sets bits 2 and 4, so the attribute set becomes null and the style becomes 0.
        this(context, null, 0, 6, null);
    }

    /**
     * 显示加载框，isBg 为 true 时加半透明遮罩并拦截点击
     */
    public void showLoading(boolean isBg) {
        setBackgroundResource(isBg ? R.color.color_80000000 : android.R.color.transparent);
        setClickable(isBg);
        setVisibility(VISIBLE);
    }

    public void hideLoading() {
        setVisibility(GONE);
    }
}
