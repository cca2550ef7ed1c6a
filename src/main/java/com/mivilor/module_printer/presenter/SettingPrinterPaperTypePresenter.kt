/*
 * Sends the chosen paper type for the printer identified by sn to the server and reports the
 * outcome on the view. The view's radio id is mapped to a PaperTypeEnum code, and a loading
 * indicator shows while the model's request runs. The callback then stops the indicator, shows a
 * toast and, on success, closes the activity.
 */
package com.mivilor.module_printer.presenter

import android.widget.Toast

import com.mivilor.module_printer.R
import com.mivilor.module_printer.model.enums.PaperTypeEnum
import com.mivilor.module_printer.model.service.PrinterInfoModel
import com.mivilor.module_printer.presenter.inter.ISettingPrinterPaperTypePresenter
import com.mivilor.module_printer.ui.view.ISettingPrinterPaperTypeView
import com.norrovik.module_base.base.BasePresenter
import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.base.execute

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

class SettingPrinterPaperTypePresenter: BasePresenter<ISettingPrinterPaperTypeView>(), ISettingPrinterPaperTypePresenter {

    var printerInfoModel: PrinterInfoModel? = PrinterInfoModel()

    override fun settingPaperType(sn: String, paperTypeId: Int) {
        // With no model, nothing is sent and no loading indicator is shown.
        if(printerInfoModel != null){
            mView.startLoading(false)
            // Defaults to horizontal A4, so an unmatched radio id sends the same code as rb_A4_h.
            var paperType = PaperTypeEnum.HORIZONTAL_A4.value
            when(paperTypeId){
                R.id.rb_A4_h -> paperType = PaperTypeEnum.HORIZONTAL_A4.value
                R.id.rb_A4_v -> paperType = PaperTypeEnum.VERTICAL_A4.value
                R.id.rb_invoice -> paperType = PaperTypeEnum.INVOICE.value
                R.id.rb_A5_v -> paperType = PaperTypeEnum.VERTICAL_A5.value
            }
            printerInfoModel!!.settingPaperType(sn, paperType).execute(object: Observer<BaseResp<Any>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: BaseResp<Any>) {
                    mView.stopLoading()
                    // Only code 1000 counts as success; any other code toasts the server's message
                    // and leaves the screen open.
                    if(t.code == 1000) {
                        Toast.makeText(mView.activity, "纸型设置成功", Toast.LENGTH_SHORT).show()
                        mView.activity.finish()
                    }else{
                        Toast.makeText(mView.activity, t.message, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(e: Throwable) {
                    mView.stopLoading()
                    // Transport or parsing failures show a generic string instead of any server
                    // message.
                    mView.showToastShortCommon(mView.context.getString(R.string.string_15))
                }

                override fun onComplete() {

                }

            })
        }

    }

    /**
     * Empty, so the model is kept after detach and a reply that arrives later still reaches mView.
     */
    override fun detachView() {

    }
}
