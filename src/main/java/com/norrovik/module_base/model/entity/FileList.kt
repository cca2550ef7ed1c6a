/*
 * Bundles a batch of FileInfo records with one integer field.
 */
package com.norrovik.module_base.model.entity

data class FileList(val fileList:List<FileInfo>,val t:Int)
