/*
 * Mutable printer state holder where every field has a default; operation starts at the
 * HORIZONTAL_A4 code (10), which PaperTypeEnum.getKey can resolve.
 */
package com.mivilor.module_printer.model.entity

import com.mivilor.module_printer.model.enums.PaperTypeEnum

class Printer {
    var statusOnline: Int = 90
    var bleName: String = ""
    var bleAddress: String = ""
    var model: String = ""
    var ip: String = ""
    var ud: String = ""
    var printerVersion: String = ""
    var versionApp: String = ""
    var sn: String = ""
    var operation: Int = PaperTypeEnum.HORIZONTAL_A4.value
    var sellerNumber: String = ""
    var appFlag: Int = 90
}
