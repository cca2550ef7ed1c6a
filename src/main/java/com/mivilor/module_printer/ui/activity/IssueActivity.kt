/*
 * Shows the issue layout as a static screen whose toolbar navigation icon just finishes the
 * activity; the data and loading hooks that BaseActivity requires are left empty.
 */
package com.mivilor.module_printer.ui.activity

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.mivilor.module_printer.R
import com.norrovik.module_base.base.BaseActivity

class IssueActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        setContentView(R.layout.activity_issue)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    override fun initData() {

    }

    override fun startLoading(isBg: Boolean) {
        
    }

    override fun stopLoading() {
        
    }
    
}
