/*
 * Uploads a PDF stream to object storage with the OBS client and returns the stored object's URL.
 * Each call builds a new client from the endpoint and key constants above and closes it once the
 * upload ends.
 */
package com.norrovik.module_base.utils

import com.obs.services.ObsClient
import com.obs.services.model.PutObjectResult
import java.io.InputStream
import java.util.Random

const val endPoint: String = "https://obs.myhuaweicloud.com";
const val ak: String ="YOUR_OBS_ACCESS_KEY";
const val sk: String ="YOUR_OBS_SECRET_KEY";


const val OBS_PDF ="pdf/"

class ObsUtils {
    companion object {

        public fun synAddObs(inputStream: InputStream): String {
            //阻塞上传
            val obsClient: ObsClient = ObsClient(ak, sk, endPoint);
            // The name joins the current milliseconds and a random number from 0 to 999, such as
            // 12345_42.pdf, so two uploads in the same millisecond can draw the same name.
            val fileName = "" + System.currentTimeMillis() + "_" + Random().nextInt(1000) + ".pdf"
            // use closes the client whether putObject returns or throws, and the object key is
            // placed under the pdf/ prefix.
            val result: PutObjectResult = obsClient.use { it.putObject("self-help", OBS_PDF + fileName, inputStream) };
            return result.objectUrl;
        }

    }
}
