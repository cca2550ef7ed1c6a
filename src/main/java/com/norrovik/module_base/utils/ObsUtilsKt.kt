package com.norrovik.module_base.utils

const val endPoint: String = "https://obs.myhuaweicloud.com";
const val ak: String ="YOUR_OBS_ACCESS_KEY";
const val sk: String ="YOUR_OBS_SECRET_KEY";


/**
 * Keep the trailing slash, because the file name is appended directly to this prefix.
 */
const val OBS_PDF ="pdf/"
