/*
 * Request body carrying only a printer's sn, used for info and update lookups.
 */
package com.mivilor.module_printer.model.request

data class PrinterInfoReq(val sn: String)
