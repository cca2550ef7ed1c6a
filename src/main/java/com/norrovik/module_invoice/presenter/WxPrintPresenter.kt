/*
 * Runs the invoice flow for WeChat cards. getAccessToken requests a token, stores it and chains
 * into getTicket. getTicket signs a set of parameters with SHA and opens the WeChat card chooser
 * through the SDK. getInvoiceInfo must be called later, after access_token is set. It fetches the
 * invoice details, draws a QR code from the PDF URL and seller number, and then downloads the PDF
 * into the view. Each request keeps its subscription in a field so that detachView can dispose of
 * all four.
 */
package com.norrovik.module_invoice.presenter

import android.util.Base64

import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.norrovik.module_base.base.BasePresenter
import com.norrovik.module_base.base.execute
import com.norrovik.module_base.utils.QRCodeUtil
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.model.request.GetAccessTokenReq
import com.norrovik.module_invoice.model.request.GetTicketReq
import com.norrovik.module_invoice.model.request.GetinvoiceinfoReq
import com.norrovik.module_invoice.model.response.GetAccessTokenResp
import com.norrovik.module_invoice.model.response.GetInvoiceInfoResp
import com.norrovik.module_invoice.model.response.GetTicketResp
import com.norrovik.module_invoice.model.service.WxModel
import com.norrovik.module_invoice.presenter.inter.IWxPrintPresenter
import com.norrovik.module_invoice.ui.view.IPrintView
import com.norrovik.module_invoice.utils.SHA

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import okhttp3.ResponseBody

import org.apache.commons.lang3.RandomStringUtils

class WxPrintPresenter : BasePresenter<IPrintView>(), IWxPrintPresenter {
    /**
     * Each of these holds the subscription of its latest request; a new call replaces it, and
     * detachView disposes it.
     */
    var invoiceInfoDisposable: Disposable? = null
    var accessTokenDisposable: Disposable? = null
    var pdfStreamDisposable: Disposable? = null
    var ticketDisposable: Disposable? = null

    var wxModel: WxModel = WxModel()
    /**
     * Set by the getAccessToken response and read with !! in getInvoiceInfo, so calling
     * getInvoiceInfo before the token arrives throws a NullPointerException.
     */
    var access_token: String? = null
    /**
     * card_id and encrypt_code hold the arguments of the most recent getInvoiceInfo call.
     */
    var card_id: String? = null
    var encrypt_code: String? = null
    /**
     * Set from the ticket response and used as one of the signed values.
     */
    var ticket: String? = null

    /**
     * Disposing stops any pending response from reaching a view that is gone.
     */
    override fun detachView() {
        accessTokenDisposable?.dispose()
        invoiceInfoDisposable?.dispose()
        pdfStreamDisposable?.dispose()
        ticketDisposable?.dispose()
    }

    /**
     * access_token, card_id and encrypt_code must all be non-null, or the !! checks throw before
     * any request is sent.
     */
    override fun getInvoiceInfo(card_id: String?, encrypt_code: String?) {
        this.card_id = card_id
        this.encrypt_code = encrypt_code
        val getinvoiceinfo =
            GetinvoiceinfoReq(
                access_token!!,
                card_id = card_id!!,
                encrypt_code = encrypt_code!!
            )
        execute(wxModel.getInvoiceInfo(getinvoiceinfo),
            object : Observer<GetInvoiceInfoResp> {
                override fun onSubscribe(d: Disposable) {
                    invoiceInfoDisposable = d
                }

                override fun onNext(t: GetInvoiceInfoResp) {
                    // Only errcode 0 leads to the QR code and the PDF download; every other code
                    // shows the generic error toast.
                    if (t.errcode == 0) {
                        //生成二维码
                        val content =
                            "{\"u\":\"${t.user_info.pdf_url}\",\"t\":\"${t.user_info.seller_number}\"}"
                        // With pdf_url P and seller_number S, the encoded text is
                        // {"u":"P","t":"S"}, Base64-encoded without line wrapping.
                        val qrCodeStr =
                            Base64.encodeToString(
                                content.toByteArray(),
                                Base64.NO_WRAP
                            )
                        val qrCode =
                            QRCodeUtil.createQRCodeBitmap(mView.context, qrCodeStr, 220, 220)
                        qrCode?.let {
                            mView.setQrCodeImg(it)
                        }
                        // The PDF download starts even when the QR bitmap could not be created.
                        getPDFStream(pdfUrl = t.user_info.pdf_url)
                    } else {
                        mView.showToastShortCommon(mView.context.getString(R.string.string_15))
                    }
                }

                override fun onError(e: Throwable) {
                    mView.showToastShortCommon(mView.context.getString(R.string.string_15))
                }

                override fun onComplete() {
                }
            })
    }


    override fun getAccessToken() {
        // The loading indicator started here is stopped only by getTicket's success or by an error
        // in either of these two requests.
        mView.startLoading(true)
        val accessTokenReq = GetAccessTokenReq(
            "client_credential",
            "YOUR_WX_APP_ID",
            "YOUR_WX_APP_SECRET"
        )
        execute(wxModel.getAccessToken(accessTokenReq),
            object : Observer<GetAccessTokenResp> {
                override fun onSubscribe(d: Disposable) {
                    accessTokenDisposable = d
                }

                override fun onNext(t: GetAccessTokenResp) {
                    //获取得到accessToken
                    access_token = t.access_token
                    // The token response directly triggers the ticket request, so the two calls
                    // always run in this order.
                    getTicket(access_token!!)
                }

                override fun onError(e: Throwable) {
                    mView.stopLoading()
                    mView.showToastShortCommon(mView.context.getString(R.string.string_15))
                }

                override fun onComplete() {
                }
            })
    }

    private fun getPDFStream(pdfUrl: String) {
        execute(wxModel.getPDFStream(pdfUrl),
            object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    pdfStreamDisposable = d
                }

                override fun onNext(t: ResponseBody) {
                    // The view receives the live response byte stream and has to read it itself.
                    mView.setPDF(t.byteStream())
                }

                override fun onError(e: Throwable) {
                    mView.showToastShortCommon(mView.context.getString(R.string.string_15))
                }

                override fun onComplete() {
                }
            })
    }

    override fun getTicket(accessToken: String) {
        val ticketReq = GetTicketReq(accessToken)
        execute(wxModel.getTicket(ticketReq),
            object : Observer<GetTicketResp> {
                override fun onSubscribe(d: Disposable) {
                    ticketDisposable = d
                }

                override fun onNext(t: GetTicketResp) {
                    ticket = t.ticket
                    //拿到ticket以后
                    val appid = "YOUR_WX_APP_ID"
                    // The timestamp is in milliseconds, as a decimal string.
                    val timeStamp = System.currentTimeMillis().toString()
                    // The nonce is five random letters.
                    val nonceStr = RandomStringUtils.randomAlphabetic(5)
                    val cardId = "INVOICE"
                    val data = arrayListOf(ticket, appid, timeStamp, nonceStr, cardId)
                    var str = ""
                    //签名参数按字典序排序后拼接
                    data.sortedBy { it }.forEach { str += it }
                    // sortedBy uses String ordering, so digits sort before uppercase letters and
                    // uppercase before lowercase; for example "b2", "A1" and "9" join as "9A1b2".
                    // The same timeStamp and nonceStr that went into the hash are sent along with
                    // the signature.
                    val cardSign = SHA.getSHA(str)
                    openWxCard(cardId, cardSign, timeStamp, nonceStr)
                    // Loading stops right after the card request is handed to the SDK, without
                    // waiting for the user's choice.
                    mView.stopLoading()
                }

                override fun onError(e: Throwable) {
                    mView.stopLoading()
                    mView.showToastShortCommon(mView.context.getString(R.string.string_15))
                }

                override fun onComplete() {
                }
            })
    }

    private fun openWxCard(cardType: String, cardSign: String, timeStamp: String, nonceStr: String) {
        val id = "YOUR_WX_APP_ID"
        // The SDK API object is created with signature checking turned off.
        val api = WXAPIFactory.createWXAPI(mView.context, id, false)
        val req = ChooseCardFromWXCardPackage.Req()
        req.appId = id
        req.cardType = cardType
        req.signType = "SHA1"
        req.cardSign = cardSign
        req.timeStamp = timeStamp
        req.nonceStr = nonceStr
        // If checkArgs fails, the request is silently not sent and the user sees nothing.
        if (req.checkArgs()) {
            api.sendReq(req)
        }
    }
}
