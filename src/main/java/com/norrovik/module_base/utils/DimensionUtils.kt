/*
 * Converts dp to pixels by display density, adding 0.5 before truncating: 10dp at density 1.5
 * gives 15.5, which becomes 15.
 */
package com.norrovik.module_base.utils

import android.content.Context

object DimensionUtils {
    fun dp2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun dp2px(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())
}
