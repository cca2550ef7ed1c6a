/*
 * Immutable record of two strings and two longs, with value equality.
 */
package com.norrovik.module_base.model.entity

data class FileInfo (val u:String,val n:String,val s:Long,val t:Long)
