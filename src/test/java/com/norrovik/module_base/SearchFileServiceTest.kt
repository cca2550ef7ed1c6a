/*
 * Runs SearchFileService over Robolectric's external storage and checks both the per-type counts
 * it broadcasts through LocalBroadcastManager and the JSON lists it saves in shared preferences.
 * Seven files are created at two depths. The expected results show that files in subfolders are
 * found, that B.PDF counts as a PDF, and that the .txt file and the extension-less file named
 * "pdf" are skipped.
 */
package com.norrovik.module_base

import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norrovik.module_base.broadCase.SearchFileBroadCastReceiver
import com.norrovik.module_base.model.entity.FileInfo
import com.norrovik.module_base.service.SearchFileService
import com.norrovik.module_base.utils.SharedPrefsUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchFileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Gson returns null for the empty default, so a missing key reads as an empty list.
     */
    private fun list(key: String): List<FileInfo> =
        Gson().fromJson(SharedPrefsUtil.getValue(app, key, ""), object : TypeToken<List<FileInfo>>() {}.type) ?: emptyList()

    @Test
    fun findsOfficeFilesStoresThemAndBroadcastsCounts() {
        val root = Environment.getExternalStorageDirectory()
        val docs = File(root, "Download/发票").apply { mkdirs() }
        File(docs, "a.pdf").writeText("%PDF-1.4 a")
        File(root, "B.PDF").writeText("%PDF")
        File(docs, "c.docx").writeText("c")
        File(docs, "d.xls").writeText("d")
        File(root, "e.pptx").writeText("e")
        File(docs, "f.txt").writeText("f")
        File(docs, "pdf").writeText("no extension")
        // Set in milliseconds; the stored time is in seconds, 1_600_000_000_000 / 1000 =
        // 1_600_000_000.
        File(docs, "a.pdf").setLastModified(1_600_000_000_000)

        val counts = mutableMapOf<String, Int>()
        val receiver = SearchFileBroadCastReceiver()
        receiver.onSearchFileListener = object : SearchFileBroadCastReceiver.OnSearchFileListener {
            override fun findWord(count: Int) { counts["word"] = count }
            override fun findExcel(count: Int) { counts["excel"] = count }
            override fun findPPT(count: Int) { counts["ppt"] = count }
            override fun findPDF(count: Int) { counts["pdf"] = count }
        }
        val filter = IntentFilter()
        // One action per file type, each answered by the matching listener callback.
        listOf("word", "excel", "ppt", "pdf").forEach { filter.addAction("com.norrovik.searchFile.$it") }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)

        // Local broadcasts are delivered on the main looper, so the loop keeps idling it until all
        // four counts arrive or ten seconds pass.
        val controller = Robolectric.buildService(SearchFileService::class.java).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 10_000
        while (counts.size < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(mapOf("word" to 1, "excel" to 1, "ppt" to 1, "pdf" to 2), counts)
        // Sorting by name puts "B.PDF" before "a.pdf", because uppercase letters sort before
        // lowercase ones.
        val pdfs = list("pdfList").sortedBy { it.n }
        assertEquals(listOf("B.PDF", "a.pdf"), pdfs.map { it.n })
        assertEquals(File(docs, "a.pdf").absolutePath, pdfs[1].u)
        // The size is the byte length of "%PDF-1.4 a", which is 10.
        assertEquals(10L, pdfs[1].s)
        assertEquals(1_600_000_000L, pdfs[1].t)
        assertEquals(listOf("c.docx"), list("wordList").map { it.n })
        assertEquals(listOf("d.xls"), list("excelList").map { it.n })
        assertEquals(listOf("e.pptx"), list("pptList").map { it.n })
        // The service stops itself once the scan is done.
        assertEquals(true, shadowOf(controller.get()).isStoppedBySelf)
    }
}
