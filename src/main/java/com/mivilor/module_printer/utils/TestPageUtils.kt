/*
 * Renders a test page as a 500 by 800 bitmap and hands it to the Android print framework. Black 30
 * px text is drawn left-aligned, with baselines 40 px apart from y=40 to y=280. The Bluetooth name
 * comes from BLESingleton, so connectBLE must have run first, or bleName throws.
 */
package com.mivilor.module_printer.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.print.PrintHelper

class TestPageUtils {

    companion object {
        fun printTestPage(
            context: Context,
            version: String,
            mac: String,
            ip: String,
            ud: String
        ) {
            val bitmap = Bitmap.createBitmap(500, 800, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint
                .apply {
                    color = Color.BLACK
                    textSize = 30F
                    isAntiAlias = true
                }
            canvas.drawText("示例打印服务商", 0F, 40F, paint)
            canvas.drawText("配网成功", 0F, 80F, paint)
            canvas.drawText("蓝牙名称：" + BLESingleton.get().bleName, 0F, 120F, paint)

            canvas.drawText(version, 0F, 160F, paint)
            canvas.drawText("Mac：" + mac, 0F, 200F, paint)
            canvas.drawText(ip, 0F, 240F, paint)
            canvas.drawText(ud, 0F, 280F, paint)
            canvas.save()
            canvas.restore()
            val printHelper = PrintHelper(context)
            printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            // The current time in milliseconds names the print job, and SCALE_MODE_FIT scales the
            // bitmap to fit the page without cropping.
            printHelper.printBitmap(System.currentTimeMillis().toString(), bitmap)
        }
    }
}
