/*
 * Screen that inflates its layout and finishes when the toolbar navigation is tapped; its data and
 * loading hooks are empty.
 */
package com.mivilor.module_printer.ui.activity

import com.mivilor.module_printer.R
import com.norrovik.module_base.base.BaseActivity
import kotlinx.android.synthetic.main.activity_add_printer.*

class AddPrinterActivity : BaseActivity() {


    override fun initData() {

    }

    override fun initView() {
        // Inflated first, since the toolbar reference below comes from this layout.
        setContentView(R.layout.activity_add_printer)

        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun startLoading(isBg: Boolean) {

    }

    override fun stopLoading() {

    }

}
