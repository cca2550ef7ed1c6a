/*
 * Shows the current paper type for one printer as a radio selection and saves a new choice through
 * SettingPrinterPaperTypePresenter. The starting choice comes from the "paperType" extra, and
 * setPaperType maps each PaperTypeEnum value to its radio button. The save button passes the
 * printer serial and the checked button id to the presenter.
 */
package com.mivilor.module_printer.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.mivilor.module_printer.R
import com.mivilor.module_printer.model.enums.PaperTypeEnum
import com.mivilor.module_printer.presenter.SettingPrinterPaperTypePresenter
import com.mivilor.module_printer.ui.view.ISettingPrinterPaperTypeView
import com.norrovik.module_base.base.BaseMVPActivity
import com.norrovik.module_base.ui.customize.MyProgressBar

class SettingPrinterPaperTypeActivity: BaseMVPActivity<ISettingPrinterPaperTypeView, SettingPrinterPaperTypePresenter>(),
    ISettingPrinterPaperTypeView {

    /**
     * Stays null when the intent has no "printerSn" extra, and in that case the save button does
     * nothing.
     */
    private var extraSn: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extraSn = intent.getStringExtra("printerSn")
        // Falls back to horizontal A4 when the extra is absent. A value matching no enum case
        // leaves the group as the layout set it.
        setPaperType(intent.getIntExtra("paperType", PaperTypeEnum.HORIZONTAL_A4.value))
        findViewById<TextView>(R.id.tv_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                extraSn?.let {
                    // Passes the view id of the checked button, e.g. R.id.rb_A4_v, not a
                    // PaperTypeEnum value; RadioGroup reports -1 when nothing is checked.
                    mPresenter.settingPaperType(it, findViewById<RadioGroup>(R.id.radioGroup_paperType).checkedRadioButtonId)
                }
            }
        })
    }

    override fun initView() {
        setContentView(R.layout.activity_setting_paper_type)

        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Each button checks itself through the group explicitly, so the checkedRadioButtonId read
        // on save matches the last tapped button.
        findViewById<RadioButton>(R.id.rb_A4_h).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_A4_h)
            }
        })

        findViewById<RadioButton>(R.id.rb_A4_v).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_A4_v)
            }
        })

        findViewById<RadioButton>(R.id.rb_invoice).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_invoice)
            }
        })
        
        findViewById<RadioButton>(R.id.rb_A5_v).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_A5_v)
            }
        })
    }

    override fun initData() {

    }

    override fun startLoading(isBg: Boolean) {
        // Ignores isBg and always shows the non-background style of indicator.
        findViewById<MyProgressBar>(R.id.progressBar).showLoading(false)
    }

    override fun stopLoading() {
        findViewById<MyProgressBar>(R.id.progressBar).hideLoading()
    }

    override fun createPresenter() {
        mPresenter = SettingPrinterPaperTypePresenter()
    }

    /**
     * Declared by ISettingPrinterPaperTypeView, so it can also be called through that interface;
     * each of the four enum values selects exactly one button.
     */
    override fun setPaperType(type: Int) {
        when(type) {
            PaperTypeEnum.HORIZONTAL_A4.value -> {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_A4_h)
            }

            PaperTypeEnum.VERTICAL_A4.value -> {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_A4_v)
            }

            PaperTypeEnum.INVOICE.value -> {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_invoice)
            }

            PaperTypeEnum.VERTICAL_A5.value -> {
                findViewById<RadioGroup>(R.id.radioGroup_paperType).check(R.id.rb_A5_v)
            }
        }
    }
}
