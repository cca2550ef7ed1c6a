/*
 * Presenter for the printer info screen: it loads a printer's record by serial, fills the view and
 * drives a firmware update. Every server call goes through request, which shows loading, passes
 * code 1000 to a callback and otherwise shows a toast. It also adds the subscription to
 * disposables, so detachView can cancel them all at once. getPrinterInfo caches the record in
 * printer, which the getters read, and they give null or a default until a load succeeds.
 * checkForUpdates chains two requests and then starts PrinterUpdateStatusService, and
 * setUpdateInfo maps a status code and progress to the text shown.
 */
package com.mivilor.module_printer.presenter

import android.content.Intent
import android.view.View

import com.mivilor.module_printer.R
import com.mivilor.module_printer.model.entity.Printer
import com.mivilor.module_printer.model.enums.PaperTypeEnum
import com.mivilor.module_printer.model.service.PrinterInfoModel
import com.mivilor.module_printer.service.PrinterUpdateStatusService
import com.mivilor.module_printer.ui.view.IPrinterInfoView
import com.norrovik.module_base.base.BasePresenter
import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.base.execute

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

import java.net.URLEncoder

class PrinterInfoPresenter : BasePresenter<IPrinterInfoView>() {

    private val printerInfoModel = PrinterInfoModel()
    /**
     * Holds each request's subscription; once detachView disposes it, requests still in flight
     * deliver nothing to the view.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set only after a successful getPrinterInfo; null before that.
     */
    private var printer: Printer? = null

    /**
     * 服务器返回的通用处理：code 1000 交给 onSuccess，其余提示服务器信息，网络错误提示 string_15
     */
    private fun <T : Any> request(observable: Observable<BaseResp<T>>, onSuccess: (BaseResp<T>) -> Unit) {
        // Loading starts before subscribing, and both onNext and onError stop it.
        mView.startLoading(true)
        observable.execute(object : Observer<BaseResp<T>> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: BaseResp<T>) {
                mView.stopLoading()
                // Any other code, for example 1001, shows the server's message and skips
                // onSuccess.
                if (t.code == 1000) onSuccess(t) else mView.showToastShortCommon(t.message)
            }

            override fun onError(e: Throwable) {
                mView.stopLoading()
                mView.showToastShortCommon(mView.context.getString(R.string.string_15))
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * 获取打印机信息：sn 为序列号，或蓝牙返回的 "b4:<序列号>"
     */
    fun getPrinterInfo(sn: String) {
        // Accepts a bare serial or a Bluetooth reply: "b4:SN123 " becomes "SN123", and a string
        // without the prefix is kept whole (substringAfter returns the input when the delimiter is
        // absent) and only trimmed.
        val printerSn = sn.substringAfter("b4:").trim()
        mView.setPrinterSn(printerSn)
        request(printerInfoModel.getPrinterInfo(printerSn)) { resp ->
            val data = resp.data
            // The cached record gets the Bluetooth name and address the view holds, so it pairs
            // the server data with the device in use.
            data.bleName = mView.getBLEName()
            data.bleAddress = mView.getBLEAddress()
            printer = data
            mView.setIp(data.ip)
            mView.setSn(data.sn)
            mView.setUd(data.ud)
            mView.setVersion(data.printerVersion)
            // Only statusOnline 10 counts as online; any other value shows offline.
            mView.setStatus(if (data.statusOnline == 10) "在线" else "离线")
            // The add-printer control is hidden when isAddPrinter() is true and shown otherwise.
            mView.isShowAddPrinter(if (mView.isAddPrinter()) View.GONE else View.VISIBLE)
            mView.isShowUpdateView(View.VISIBLE)
            mView.isShowTaxIDView(View.VISIBLE)
            mView.isShowPaperTypeView(View.VISIBLE)
        }
    }

    fun getPrinter(): Printer? = printer

    fun getSellerNumber(): String? = printer?.sellerNumber

    /**
     * Falls back to HORIZONTAL_A4's value while no printer has been loaded.
     */
    fun getOperation(): Int = printer?.operation ?: PaperTypeEnum.HORIZONTAL_A4.value

    /**
     * 检查固件更新：从服务器取升级包地址，通知打印机升级，再启动升级状态服务
     */
    fun checkForUpdates(sn: String) {
        request(printerInfoModel.checkForUpdates(sn)) { resp ->
            val ip = mView.getIp()
            // resp.data.sn is URL-encoded as UTF-8 before it becomes the url query value, so
            // characters such as & or / in it cannot split the printer's query.
            val url = "http://$ip/cgi-bin/update?url=" + URLEncoder.encode(resp.data.sn, "UTF-8")
            // Nested request: the status service starts only after the printer answers with code
            // 1000, and a failure at either step shows a toast and ends the chain.
            request(printerInfoModel.printerUpdate(url)) {
                val intent = Intent(mView.context, PrinterUpdateStatusService::class.java)
                intent.putExtra("printerIp", ip)
                // After the service starts, the view's progress receiver is set up and the text is
                // set to the same message setUpdateInfo uses for status 10.
                mView.context.startService(intent)
                mView.updateProgressReceiver()
                mView.setUpdateInfo(mView.context.getString(R.string.string_21))
            }
        }
    }

    /**
     * 显示升级进度，status：10-未升级，20-正在升级，30-升级完成，90-升级失败，0-查询失败
     */
    fun setUpdateInfo(status: Int, progress: Int) {
        val context = mView.context
        mView.setUpdateInfo(
            when (status) {
                // The percent sign is passed as an argument rather than written in the pattern;
                // for example, progress 45 fills in 45 followed by %.
                20 -> String.format(context.getString(R.string.string_17), progress, "%")
                30 -> context.getString(R.string.string_18)
                90 -> context.getString(R.string.string_19)
                10 -> context.getString(R.string.string_21)
                0 -> context.getString(R.string.string_16)
                else -> context.getString(R.string.string_20)
            }
        )
    }

    override fun detachView() {
        // A disposed CompositeDisposable also disposes anything added to it later, so requests
        // started after this never reach the view.
        disposables.dispose()
    }
}
