/*
 * Request body pairing a printer's sn with the sellerNumber to save.
 */
package com.mivilor.module_printer.model.request

data class SettingTaxIdReq(val sn: String,val sellerNumber: String)
