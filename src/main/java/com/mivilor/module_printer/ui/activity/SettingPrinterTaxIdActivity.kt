/*
 * Shows an editable tax ID for one printer and passes the trimmed value to the presenter when save
 * is tapped. The printer serial and any starting tax ID come from intent extras read in onCreate
 * after the base class has run. Without a serial, the save tap does nothing.
 */
package com.mivilor.module_printer.ui.activity

import android.os.Bundle
import com.mivilor.module_printer.R
import com.mivilor.module_printer.presenter.SettingPrinterTaxIdPresenter
import com.mivilor.module_printer.ui.view.ISettingPrinterTaxIdView
import com.norrovik.module_base.base.BaseMVPActivity
import kotlinx.android.synthetic.main.activity_setting_taxid.*

class SettingPrinterTaxIdActivity : BaseMVPActivity<ISettingPrinterTaxIdView, SettingPrinterTaxIdPresenter>(),
    ISettingPrinterTaxIdView {

    private var extraSn: String? = null

    // isBg is ignored here: the overlay is always shown with false.
    override fun startLoading(isBg: Boolean) {
        progressBar.showLoading(false)
    }

    override fun stopLoading() {
        progressBar.hideLoading()
    }

    override fun initView() {
        setContentView(R.layout.activity_setting_taxid)
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun initData() {
    }

    override fun createPresenter() {
        mPresenter = SettingPrinterTaxIdPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        extraSn = intent.getStringExtra("printerSn")
        intent.getStringExtra("taxId")?.let {
            setTaxId(it)
        }

        tv_save.setOnClickListener {
            extraSn?.let {
                mPresenter.settingTaxId(it, getTaxId())
            }
        }

    }

    override fun getTaxId(): String {
        // A null text gives an empty string, so the presenter always receives a non-null, trimmed
        // value, which may be empty.
        return et_taxId.text?.toString()?.trim() ?: ""
    }

    override fun setTaxId(taxId: String) {
        et_taxId.setText(taxId)
    }

}
