/*
 * Request body pairing a printer's sn with a paper-type operation code.
 */
package com.mivilor.module_printer.model.request

data class SettingPaperTypeReq(val sn: String, val operation: Int)
