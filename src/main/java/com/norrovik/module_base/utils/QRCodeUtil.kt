/*
 * Draws text as a QR code Bitmap with ZXing. The Context overload passes UTF-8, error correction
 * L, margin 2 and black on white to the general overload, after scaling the sizes with
 * DimensionUtils.dp2px. The general overload turns each non-empty setting into an encode hint and
 * has QRCodeWriter build a BitMatrix. It then copies every module into an ARGB pixel array row by
 * row and wraps that array in a Bitmap. It returns null for empty content, a negative size or a
 * WriterException.
 */
package com.norrovik.module_base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Hashtable

class QRCodeUtil {

    companion object {
        public fun createQRCodeBitmap(
            context: Context,
            content: String,
            width: Int,
            height: Int
        ): Bitmap? {
            val w = DimensionUtils.dp2px(context, width)
            val h = DimensionUtils.dp2px(context, height)
            return createQRCodeBitmap(
                content,
                w,
                h,
                "UTF-8",
                ErrorCorrectionLevel.L.name,
                "2",
                Color.BLACK,
                Color.WHITE
            )
        }

        /**
         *
         * @param content 字符串内容
         * @param width 二维码宽度
         * @param height 二维码高度
         * @param character_set 字符集/字符转码格式 （支持格式:[CharacterSetECI]）
         * @param error_correction 容错级别 （支持级别:[ErrorCorrectionLevel]）
         * @param margin 空白边距 （可修改）
         * @param color_black 黑色色块
         * @param color_white 白色色块
         * @return BitMap
         */
        public fun createQRCodeBitmap(
            content: String?,
            width: Int,
            height: Int,
            character_set: String?,
            error_correction: String?,
            margin: String?,
            color_black: Int,
            color_white: Int
        ): Bitmap? {
            if (TextUtils.isEmpty(content)) {
                return null
            }
            // A size of zero passes this check, since only negative sizes are turned away here.
            if (width < 0 || height < 0) {
                return null
            }
            // Only WriterException is caught here, so any other exception from encode or
            // createBitmap reaches the caller.
            try {
                /** 1.设置二维码相关配置  */
                val hst = Hashtable<EncodeHintType, String?>()
                //字符转码格式设置
                if (!TextUtils.isEmpty(character_set)) {
                    // A setting is added only when it is non-empty, so a null or empty value
                    // leaves ZXing's own default in place.
                    hst[EncodeHintType.CHARACTER_SET] = character_set
                }
                //容错级别设置
                if (!TextUtils.isEmpty(error_correction)) {
                    hst[EncodeHintType.ERROR_CORRECTION] = error_correction
                }
                //空白边距设置
                if (!TextUtils.isEmpty(margin)) {
                    hst[EncodeHintType.MARGIN] = margin
                }
                /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
                val result = QRCodeWriter().encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    width,
                    height,
                    hst
                )

                /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
                val pixels = IntArray(width * height)
                // The matrix is read as column then row, while the array is stored row by row: for
                // a width of 100, the point x=3, y=2 goes to index 2*100+3 = 203.
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        //bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                        if (result[x, y]) {
                            pixels[y * width + x] = color_black//黑色色块像素设置
                        } else {
                            pixels[y * width + x] = color_white// 白色色块像素设置
                        }
                    }
                }

                /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,之后返回Bitmap对象  */
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // The stride equals the width because the rows in the array are packed with no
                // padding.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                return bitmap
            } catch (e: WriterException) {
                e.printStackTrace()
            }
            // Only reached after a WriterException has been printed.
            return null
        }
    }
}
