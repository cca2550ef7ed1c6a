/*
 * Maps each supported document type to a string key and an integer code, and looks up a key from
 * its code.
 */
package com.norrovik.module_base.emums

enum class FileTypeEnum(var key: String, var value: Int) {
    PDF("btn_pdf", 10),
    WORD("WORD",11),
    EXCEL("EXCEL", 12),
    PPT("PPT",13);
    companion object {
        /**
         * Returns the key of the first entry whose code matches, or null when no entry matches.
         */
        fun getKey(value: Int): String? {
            var key: String? = null
            for (fte in values()) {
                if (fte.value == value) {
                    key = fte.key
                    break
                }
            }
            return key
        }
    }
}
