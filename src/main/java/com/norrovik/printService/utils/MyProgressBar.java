package com.norrovik.printService.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.norrovik.printService.R;

import e.s.c.ParameterChecks;
import e.s.c.DefaultArgsMarker;

public final class MyProgressBar extends LinearLayout {

    public MyProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        ParameterChecks.checkParameterNotNull(context, "context");
        // attachToRoot true adds the inflated views directly as children of this layout.
        LayoutInflater.from(context).inflate(R.layout.view_progress, this, true);
    }

    // Bits in mask select which arguments fall back to their defaults.
    public MyProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultArgsMarker defaultArgsMarker) {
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
}
