/*
 * Checks a tax id's length and sends it for the printer identified by sn to the server. A loading
 * indicator covers the request, and the reply is reported with a toast. On success the activity is
 * closed.
 */
package com.mivilor.module_printer.presenter

import android.widget.Toast

import com.mivilor.module_printer.R
import com.mivilor.module_printer.model.service.PrinterInfoModel
import com.mivilor.module_printer.presenter.inter.ISettingPrinterTaxIdPresenter
import com.mivilor.module_printer.ui.view.ISettingPrinterTaxIdView
import com.norrovik.module_base.base.BasePresenter
import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.base.execute

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

class SettingPrinterTaxIdPresenter: BasePresenter<ISettingPrinterTaxIdView>(), ISettingPrinterTaxIdPresenter {

    var printerInfoModel: PrinterInfoModel? = PrinterInfoModel()
    override fun settingTaxId(sn: String, taxId: String) {
        // An empty id passes; otherwise only lengths 10 to 32 inclusive are accepted, so 9 or 33
        // characters stop here with a toast and no request.
        if(taxId.isNotEmpty() && (taxId.length < 10 || taxId.length > 32) ){
            Toast.makeText(mView.activity, "请正确输入税号", Toast.LENGTH_SHORT).show()
            return
        }
        mView.startLoading(false)
        if(printerInfoModel != null) {
            printerInfoModel!!.settingTaxId(sn, taxId).execute(object : Observer<BaseResp<Any>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: BaseResp<Any>) {
                    mView.stopLoading()
                    // Only code 1000 counts as success; other codes toast the server's message and
                    // keep the screen open.
                    if (t.code == 1000) {
                        Toast.makeText(mView.activity, "税号设置成功", Toast.LENGTH_SHORT).show()
                        mView.activity.finish()
                    } else {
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

    override fun detachView() {
        // With the model null, later settingTaxId calls send no request.
        printerInfoModel = null
    }
}
