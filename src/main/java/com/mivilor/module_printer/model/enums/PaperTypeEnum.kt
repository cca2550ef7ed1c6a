/*
 * Paper types, each pairing a display label with a numeric code.
 */
package com.mivilor.module_printer.model.enums

enum class PaperTypeEnum(var key: String, var value: Int) {
    HORIZONTAL_A4("横向A4", 10),
    VERTICAL_A4("纵向A4", 20),
    INVOICE("发票专用纸", 30),
    VERTICAL_A5("A5纵", 40);

    companion object {
        /**
         * Linear scan mapping a code to its label, for example 30 to INVOICE's label; an unmatched
         * code gives null.
         */
        fun getKey(value: Int): String? {
            for (instance in values()) {
                if (instance.value == value) {
                    return instance.key
                }
            }
            return null
        }
    }
}
