package com.norrovik.printService.activity

import android.content.DialogInterface

import g.a.a_2

/**
 * Positive button of the rationale dialog. It forwards the click to the pending request it was
 * given.
 */
class RationaleConfirmListener(private val request: a_2) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        request.a();
    }
}
