/*
 * Covers the invoice module's screens: the menu, getting an invoice card through the WeChat SDK,
 * getting an invoice from an Alipay auth token, the list of found PDFs, uploading a PDF to object
 * storage, sharing an image to print, and the local PDF screen. Servers started through serve()
 * are kept in `servers` and stopped in tearDown, so a test that stops one early also removes it
 * from the list. Results are mostly checked by decoding the QR bitmap a screen shows: qrText reads
 * it with ZXing and Base64-decodes the text into JSON holding the URL "u" and, where there is one,
 * the tax number "t".
 */
package com.norrovik.module_invoice

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.OpenAuthTask
import com.github.barteksc.pdfviewer.PDFView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mivilor.module_printer.idle
import com.mivilor.module_printer.printSpooler
import com.mivilor.module_printer.texts
import com.mivilor.module_printer.until
import com.norrovik.module_base.model.entity.FileInfo
import com.norrovik.module_base.utils.SharedPrefsUtil
import com.norrovik.module_invoice.ui.activity.AliPrintActivity
import com.norrovik.module_invoice.ui.activity.FileListActivity
import com.norrovik.module_invoice.ui.activity.InvoiceTypeActivity
import com.norrovik.module_invoice.ui.activity.LocalPdfPrintActivity
import com.norrovik.module_invoice.ui.activity.PDFInvoicePrintActivity
import com.norrovik.module_invoice.ui.activity.PrintActivity
import com.norrovik.module_invoice.ui.activity.SharePrintActivity
import com.norrovik.module_invoice.utils.SHA
import com.norrovik.printService.resetRouter
import com.norrovik.printService.wxapi.WXEntryActivity
import com.norrovik.stubs.BackendServer
import com.norrovik.stubs.InvoiceData
import com.norrovik.stubs.ObsServer
import com.norrovik.stubs.StubData
import com.norrovik.stubs.WeChatServer
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.InputStream

/** Plays the WeChat app's request channel (its content provider): records each query the SDK sends it. */
class WeChatProvider : ContentProvider() {
    /**
     * Each query's URI together with its selection arguments, where the WeChat SDK puts its
     * request fields; the query returns no cursor.
     */
    val requests = mutableListOf<Pair<Uri, List<String?>>>()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        requests += uri to args.orEmpty().toList()
        return null
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<com.norrovik.stubs.JsonServer>()

    /**
     * Starts the server and registers it, so tearDown stops it even if the test fails.
     */
    private fun <T : com.norrovik.stubs.JsonServer> serve(server: T): T = server.also { it.start(); servers += it }

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        resetRouter()
    }

    private fun qrText(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the ARGB pixels into the int array that RGBLuminanceSource expects; decode throws
        // if no QR code is found.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        return String(Base64.decode(text, Base64.DEFAULT))
    }

    /**
     * Screens that read files from storage need both permissions granted before they start.
     */
    private fun grantStorage() =
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun menuOpensTheThreeRoutes() {
        val activity = Robolectric.buildActivity(InvoiceTypeActivity::class.java).setup().get()
        val targets = listOf(R.id.tv_weixin to PrintActivity::class.java, R.id.tv_zfb to AliPrintActivity::class.java, R.id.tv_pdf to FileListActivity::class.java)
        for ((id, target) in targets) {
            activity.findViewById<TextView>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each click is checked against
            // its own target.
            assertEquals(target.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun weChatCardLeadsToQrCodeAndPdf() {
        val offline = Robolectric.buildActivity(PrintActivity::class.java).setup().get()
        // No WeChat server is running yet, so this first screen ends with string_15 and hides its
        // progress bar.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.string_15) }
        assertEquals(View.GONE, offline.findViewById<View>(R.id.progressBar).visibility)

        val wechat = serve(WeChatServer())
        // the WeChat app on this device: a launcher activity and its request channel
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"; applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        val launcher = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val weChatApp = Robolectric.buildContentProvider(WeChatProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.tencent.mm.sdk.comm.provider" }).get()

        val controller = Robolectric.buildActivity(PrintActivity::class.java).setup()
        val activity = controller.get()
        until { weChatApp.requests.isNotEmpty() }
        // The screen's start must send exactly one request, a chooseCardFromWX call.
        val (uri, args) = weChatApp.requests.single()
        assertEquals("chooseCardFromWX", uri.lastPathSegment)
        // These positions in the selection arguments hold the request fields the test checks.
        val appId = args[0]; val signType = args[2]; val sign = args[3]; val timeStamp = args[4]; val nonce = args[5]; val cardType = args[7]
        assertEquals("YOUR_WX_APP_ID", appId)
        assertEquals("SHA1", signType)
        // The signature is SHA-1 of the ticket, app id, timestamp, nonce and card type, sorted as
        // strings and joined with no separator.
        assertEquals(SHA.getSHA(listOf(wechat.tickets.single(), appId, timeStamp, nonce, cardType).sortedBy { it }.joinToString("")), sign)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        // WeChat answers with the chosen invoice card
        fun answer(card: String, code: String): Intent {
            // Builds WeChat's reply holding one card and sends it to WXEntryActivity; that
            // activity is then run with the intent it was sent, and the intent it starts next is
            // returned.
            val resp = ChooseCardFromWXCardPackage.Resp()
            resp.cardItemList = """[{"card_id":"$card","encrypt_code":"$code","app_id":"YOUR_WX_APP_ID"}]"""
            MMessageActV2.send(app, MMessageActV2.Args().apply {
                targetPkgName = app.packageName
                targetClassName = WXEntryActivity::class.java.name
                bundle = Bundle().also { resp.toBundle(it) }
            })
            val fromWeChat = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat).setup()
            return shadowOf(app).nextStartedActivity
        }
        // Clears earlier activities and toasts, so the checks below see only what this answer
        // causes.
        shadowOf(app).clearNextStartedActivities()
        ShadowToast.reset()
        // An unknown card leads to string_15 and no QR code.
        controller.newIntent(answer("unknown-card", "unknown-code"))
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.string_15) }
        assertNull(activity.findViewById<ImageView>(R.id.iv_qrCode).drawable)

        val card = InvoiceData.load().wechat.cards[0]
        val toPrint = answer(card.card_id, card.encrypt_code)
        // For a known card, WXEntryActivity forwards to PrintActivity, and the test hands that
        // intent to the open screen.
        assertEquals(PrintActivity::class.java.name, toPrint.component!!.className)
        controller.newIntent(toPrint)
        until { activity.findViewById<ImageView>(R.id.iv_qrCode).drawable != null }
        // The QR code holds the invoice PDF URL and the card's seller number.
        assertEquals("""{"u":"https://api.weixin.qq.com/invoice/pdf/invoice.pdf","t":"${card.seller_number}"}""", qrText(activity.findViewById(R.id.iv_qrCode)))
    }

    private fun alipay(token: String?, resultCode: Int = 9000): AliPrintActivity {
        val activity = Robolectric.buildActivity(AliPrintActivity::class.java).setup().get()
        // the Alipay app returns its auth result (its SDK cannot start an Alipay app here: none is signed as one)
        val callback = ReflectionHelpers.getField<OpenAuthTask.Callback>(activity, "callback")
        callback.onResult(resultCode, "", Bundle().apply { putString("token", token) })
        return activity
    }

    @Test
    fun alipayTokenLeadsToQrCodeAndImage() {
        val backend = serve(BackendServer(StubData.load()))
        val activity = alipay("token-with-invoice")
        until { activity.findViewById<ImageView>(R.id.iv_qrCode).drawable != null }
        val invoice = InvoiceData.load().alipay.getValue("token-with-invoice")[0]
        // The QR code carries the invoice's image URL and the payee tax number taken from the
        // invoice data.
        assertEquals("""{"u":"${invoice["invoiceImgUrl"]}","t":"${invoice["payeeTaxNo"]}"}""", qrText(activity.findViewById(R.id.iv_qrCode)))
        // The screen then downloads the invoice image from the backend.
        until { backend.served.contains("/invoice/img/invoice.png") }

        val empty = alipay("token-no-invoice")
        // A token with no invoice closes the screen with string_15.
        until { empty.isFinishing && ShadowToast.getTextOfLatestToast() == app.getString(R.string.string_15) }
    }

    @Test
    fun alipayWithoutResultClosesWithMessage() {
        // A result code other than the default 9000 closes the screen at once with a toast, so no
        // waiting is needed.
        val activity = alipay("token-with-invoice", 6001) // the Alipay app answers with a failure code
        assertTrue(activity.isFinishing)
        assertEquals("获取发票失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileListShowsFoundPdfsNewestFirstAndOpensOne() {
        grantStorage()
        // Two saved PDFs: a.pdf of 2048 bytes and b.pdf of 500 bytes, with b.pdf the newer one.
        val files = listOf(FileInfo("/sdcard/a.pdf", "a.pdf", 2048, 1_600_000_000), FileInfo("/sdcard/b.pdf", "b.pdf", 500, 1_700_000_000))
        SharedPrefsUtil.putValue(app, "pdfList", com.google.gson.Gson().toJson(files))
        val activity = Robolectric.buildActivity(FileListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_fileList)
        // Without measure and layout, the RecyclerView creates no rows, and neither the texts nor
        // the view holders below would exist.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val texts = activity.texts()
        assertTrue(texts.indexOf("b.pdf") < texts.indexOf("a.pdf"))
        // Sizes are formatted by magnitude: 500 bytes shows as "500B", and 2048 / 1024 shows as
        // "2.0KB".
        assertTrue(texts.any { it.startsWith("修改日期：") && it.endsWith(" - 500B") })
        assertTrue(texts.any { it.endsWith(" - 2.0KB") })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(PDFInvoicePrintActivity::class.java.name, open.component!!.className)
        // The first row, the newest file, opens the PDF screen with its path.
        assertEquals("/sdcard/b.pdf", open.getStringExtra("file_url"))
    }

    @Test
    fun pdfInvoiceIsUploadedAndItsUrlShownAsQrCode() {
        grantStorage()
        val obs = serve(ObsServer())
        val pdf = File(Environment.getExternalStorageDirectory(), "invoice.pdf")
        File("stubs/data/invoice.pdf").copyTo(pdf, overwrite = true)
        val activity = Robolectric.buildActivity(PDFInvoicePrintActivity::class.java, Intent().putExtra("file_url", pdf.path)).setup().get()
        until { activity.findViewById<ImageView>(R.id.iv_qrCode).drawable != null }
        // The upload must produce exactly one object, stored under self-help/pdf/ with a .pdf name
        // and the file's exact bytes.
        val (key, bytes) = obs.objects.entries.single()
        assertTrue(key.startsWith("self-help/pdf/") && key.endsWith(".pdf"))
        assertTrue(bytes.contentEquals(pdf.readBytes()))
        val url = java.net.URLDecoder.decode(qrText(activity.findViewById(R.id.iv_qrCode)), "UTF-8")
        // The decoded URL must point at the bucket host, with or without port 443, followed by the
        // object key minus the bucket prefix.
        assertTrue(url, url.matches(Regex("""\{"u":"https://self-help\.obs\.myhuaweicloud\.com(:443)?/${key.removePrefix("self-help/")}"\}""")))

        // 1024 * 1024 + 1024 = 1,049,600 bytes, which is over 1 MB, so the screen toasts and
        // finishes during setup.
        val big = File(Environment.getExternalStorageDirectory(), "big.pdf").apply { writeBytes(ByteArray(1024 * 1024 + 1024)) }
        val tooBig = Robolectric.buildActivity(PDFInvoicePrintActivity::class.java, Intent().putExtra("file_url", big.path)).setup().get()
        assertEquals("文件不能超过1MB", ShadowToast.getTextOfLatestToast())
        assertTrue(tooBig.isFinishing)

        // Without a file extra, the screen toasts and finishes at once.
        val none = Robolectric.buildActivity(PDFInvoicePrintActivity::class.java).setup().get()
        assertEquals("获取文件失败", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)

        // a PDF handed over as bytes: the viewer gets the whole document after the upload
        ShadowPausedAsyncTask.overrideExecutor { } // keeps the document the viewer is given (pdfium does not run on the JVM)
        val document = File("stubs/data/invoice.pdf").readBytes()
        val given = Robolectric.buildActivity(PDFInvoicePrintActivity::class.java, Intent().putExtra("file_byteArray", document)).setup().get()
        until { given.findViewById<ImageView>(R.id.iv_qrCode).drawable != null }
        val pdfView = given.findViewById<PDFView>(R.id.v_pdfView)
        // The source sits on the decoding task if loading has begun, or on the waiting
        // configurator if not; the test checks both.
        val source = ReflectionHelpers.getField<Any?>(pdfView, "decodingAsyncTask")?.let { ReflectionHelpers.getField<Any>(it, "docSource") }
            ?: ReflectionHelpers.getField<Any>(ReflectionHelpers.getField(pdfView, "waitingDocumentConfigurator"), "documentSource")
        // The stream still holds every byte, so the viewer got the whole document.
        assertEquals(document.size, ReflectionHelpers.getField<InputStream>(source, "inputStream").available())

        // Removed from `servers` so tearDown does not stop it a second time.
        obs.stop(); servers -= obs // upload fails: loading ends with a message
        val failed = Robolectric.buildActivity(PDFInvoicePrintActivity::class.java, Intent().putExtra("file_byteArray", document)).setup().get()
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.string_15) }
        // The failed upload hides the progress bar after showing string_15.
        assertEquals(View.GONE, failed.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun sharedImageReachesPrintHelper() {
        val image = File(app.cacheDir, "shared.png").apply { writeBytes(File("stubs/data/invoice.png").readBytes()) }
        // A share intent whose stream is a file copied into the cache directory.
        val shared = Robolectric.buildActivity(SharePrintActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup().get()
        // printSpooler replaces the PrintManager's service, so the print job the screen submits is
        // recorded instead of run.
        val jobs = shared.printSpooler()
        shared.findViewById<TextView>(R.id.tv_next).performClick()
        // Clicking next with an image submits exactly one print job.
        assertEquals(1, jobs.size)

        val nothing = Robolectric.buildActivity(SharePrintActivity::class.java, Intent(Intent.ACTION_SEND)).setup().get()
        val noJobs = nothing.printSpooler()
        nothing.findViewById<TextView>(R.id.tv_next).performClick()
        // A share intent with no stream submits no print job and shows no image.
        assertTrue(noJobs.isEmpty())
        assertNull(nothing.findViewById<ImageView>(R.id.iv_01).drawable)
    }

    @Test
    fun localPdfScreenOpensWithItsLayout() {
        val activity = Robolectric.buildActivity(LocalPdfPrintActivity::class.java).setup().get()
        // The screen's title text shows that its layout was loaded.
        assertTrue(activity.texts().contains("本地发票打印"))
    }
}
