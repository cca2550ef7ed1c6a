/*
 * Holds a seller number and a PDF URL as plain strings.
 */
package com.norrovik.module_invoice.model.entity

data class WxUserInfo(val seller_number: String, val pdf_url: String)
