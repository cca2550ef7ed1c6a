/*
 * Receives WeChat SDK callbacks. onCreate passes the launching intent to the API with this
 * activity as handler and then finishes. For a successful card-package pick, onResp parses the
 * card list and sends the first card's card_id and encrypt_code to PrintActivity.
 */
package com.norrovik.printService.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norrovik.module_invoice.ui.activity.PrintActivity
import com.norrovik.printService.model.response.GetInvoiceMsgResp
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信回调：从卡包选择发票后，把 card_id 和 encrypt_code 交给 PrintActivity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Any other response type, or any errCode other than ERR_OK (a cancelled pick, for
        // example), is ignored.
        if (resp !is ChooseCardFromWXCardPackage.Resp || resp.errCode != BaseResp.ErrCode.ERR_OK) return
        val cards: List<GetInvoiceMsgResp> = Gson().fromJson(resp.cardItemList, object : TypeToken<List<GetInvoiceMsgResp>>() {}.type)
        // Only the first selected card is used; an empty list starts nothing.
        cards.firstOrNull()?.let {
            val intent = Intent(this, PrintActivity::class.java)
            intent.putExtra("card_id", it.card_id)
            intent.putExtra("encrypt_code", it.encrypt_code)
            // CLEAR_TOP with SINGLE_TOP reuses a PrintActivity already in the task and delivers
            // the extras through onNewIntent, instead of adding a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }
}
