/*
 * Loads the first Alipay invoice for a token and shows it as an image plus a QR code, and closes
 * the screen on failure. getInvoiceInfo starts loading, runs the AliModel call through execute and
 * keeps the Disposable so detachView can cancel it. A code of 1000 with a non-empty list and image
 * URL builds a small JSON from the image URL and payee tax number, Base64-encodes it and renders a
 * 220 by 220 QR bitmap. Every other case shows a toast and finishes the activity. openAliCard
 * separately starts the Alipay invoice selection flow through OpenAuthTask.
 */
package com.norrovik.module_invoice.presenter

import android.util.Base64
import android.widget.Toast

import com.alipay.sdk.app.OpenAuthTask
import com.norrovik.module_base.base.BasePresenter
import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.base.execute
import com.norrovik.module_base.model.response.AliInvoiceResp
import com.norrovik.module_base.utils.QRCodeUtil
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.model.service.AliModel
import com.norrovik.module_invoice.presenter.inter.IAliPrintPresenter
import com.norrovik.module_invoice.ui.view.IAliPrintView

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import java.util.HashMap

import timber.log.Timber

class AliPrintPresenter:BasePresenter<IAliPrintView>(), IAliPrintPresenter {
    var aliModel:AliModel = AliModel()
    var invoiceInfoDisposable:Disposable? = null
    override fun getInvoiceInfo(invoiceToken: String) {
        mView.startLoading(true)
        execute(aliModel.getInvoiceInfo(invoiceToken), object : Observer<BaseResp<MutableList<AliInvoiceResp>>> {
            override fun onSubscribe(d: Disposable) {
                // Kept so detachView can cancel the request if the view goes away first.
                invoiceInfoDisposable = d
            }

            override fun onNext(resp: BaseResp<MutableList<AliInvoiceResp>>) {
                mView.stopLoading()
                // Any code other than 1000 goes through onError, like an empty list.
                if (resp.code == 1000) {
                    if (resp.data.size > 0) {
                        if (resp.data[0].invoiceImgUrl.isNotEmpty()) {
                            // For url A and tax number B this gives {"u":"A","t":"B"}, and only
                            // the first list entry is used.
                            val string = "{\"u\":\"" + resp.data[0].invoiceImgUrl + "\",\"t\":\"" + resp.data[0].payeeTaxNo + "\"}"
                            // NO_WRAP keeps the Base64 text on one line, so no newline ends up in
                            // the QR payload.
                            val finalString = Base64.encodeToString(string.toByteArray(), Base64.NO_WRAP)
                            val bitmap = QRCodeUtil.createQRCodeBitmap(mView.getContext(), finalString, 220, 220)
                            // A null bitmap is skipped, but the invoice image is still set.
                            bitmap?.let { mView.setQrCodeImg(it) }
                            mView.setImage(resp.data[0].invoiceImgUrl)
                        } else {
                            Toast.makeText(mView.getActivity(), "发票链接不存在，请尝试其他发票打印", Toast.LENGTH_SHORT).show()
                            mView.getActivity().finish()
                        }
                    } else {
                        // Calling onError directly means stopLoading runs a second time and the
                        // activity is finished.
                        onError(Throwable(resp.message))
                    }

                } else {
                    onError(Throwable(resp.message))
                }
            }

            override fun onError(e: Throwable) {
                mView.stopLoading()
                Timber.e(e, e.message)
                mView.showToastShortCommon(mView.getContext().getString(R.string.string_15))
                mView.getActivity().finish()
            }

            override fun onComplete() {

            }

        })
    }

    override fun detachView() {
        invoiceInfoDisposable?.dispose()
    }

    fun openAliCard(callback: OpenAuthTask.Callback) {
        val bizParamsMap= HashMap<String,String>()
        bizParamsMap["bizKey"] = "bizParams"
        bizParamsMap["startMultApp"]="YES"
        bizParamsMap["url"] = "/www/invoiceSelect.htm?scene=INVOICE_EXPENSE&einvMerchantId=YOUR_EINV_MERCHANT_ID&serverRedirectUrl=http%3A%2F%2Fbill.example%2FbillZFB.html"
        val task = OpenAuthTask(mView.getActivity())
        task.execute("exampleapp", OpenAuthTask.BizType.Invoice, bizParamsMap,callback, true)
    }

}
