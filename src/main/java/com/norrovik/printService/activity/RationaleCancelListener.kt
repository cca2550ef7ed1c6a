package com.norrovik.printService.activity

import android.content.DialogInterface

import g.a.a_2

/**
 * Negative button of the rationale dialog. It calls cancel() on the pending request.
 */
class RationaleCancelListener(private val request: a_2) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        request.cancel();
    }
}
