/*
 * Maps file type names to the codes 10 to 40 and can look a name up again by its code.
 */
package com.norrovik.module_invoice.model.enums

enum class FileTypeEnum(var key: String, var value: Int) {
    WORD("WORD", 10),

    EXCEL("EXCEL", 20),

    PPT("PPT", 30),

    PDF("PDF", 40),

    ;


    companion object {
        /**
         * Scans the constants in order and returns the key of the one whose value matches, or null
         * for an unknown code such as 15.
         */
        fun getKey(value: Int): String? {
            for (fte in FileTypeEnum.values()) {
                if (fte.value == value) {
                    return fte.key
                }

            }
            return null
        }
    }
}
