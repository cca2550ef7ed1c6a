/*
 * Shows an image shared in through Intent.EXTRA_STREAM and prints it with the AndroidX PrintHelper
 * when the next button is tapped. Without a stream extra, nothing is shown and the button does
 * nothing.
 */
package com.norrovik.module_invoice.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.print.PrintHelper

import com.norrovik.module_invoice.R

/**
 * 分享图片打印
 */
class SharePrintActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share_print)

        val share_imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

        if(share_imageUri!=null){
            findViewById<ImageView>(R.id.iv_01).setImageURI(share_imageUri)
        }

        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if(share_imageUri!=null){
                val printHelper = PrintHelper(this)
                // Fit mode scales the whole image into the printable area without cropping it.
                printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
                // Using the current time in milliseconds as the job name gives each print a
                // distinct name.
                printHelper.printBitmap(System.currentTimeMillis().toString(), share_imageUri)
            }
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }
}
