/*
 * Runs the printer module's screens and services under Robolectric against a BackendServer built
 * from the stub data: the saved printer list, the printer info screen (looked up by serial number
 * or read over BLE), the tax ID and paper type settings, firmware update polling and push token
 * logging. setUp starts a new BackendServer before every test, and tearDown stops it and calls
 * resetRouter. Most tests share `printer`, the first stub printer, and check its fields after a
 * screen saves, because saved values show up on that object. Asynchronous work is awaited with
 * `until`, which idles the main looper and fails the test after ten seconds.
 */
package com.mivilor.module_printer

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mivilor.module_printer.model.entity.Printer
import com.mivilor.module_printer.service.HwHmsMessageService
import com.mivilor.module_printer.service.PrinterUpdateStatusService
import com.mivilor.module_printer.ui.activity.BleListActivity
import com.mivilor.module_printer.ui.activity.PrinterInfoActivity
import com.mivilor.module_printer.ui.activity.PrinterManagementActivity
import com.mivilor.module_printer.ui.activity.SettingPrinterPaperTypeActivity
import com.mivilor.module_printer.ui.activity.SettingPrinterTaxIdActivity
import com.mivilor.module_printer.utils.BLESingleton
import com.mivilor.module_printer.utils.PrinterSharedPrefsUtils
import com.norrovik.printService.resetRouter
import com.norrovik.printService.ui.activity.HomeActivity
import com.norrovik.stubs.BackendServer
import com.norrovik.stubs.PrinterWeb
import com.norrovik.stubs.StubData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PrinterManagementTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test method, so these fields are initialized again
     * for every test.
     */
    private val data = StubData.load()
    /**
     * The first stub printer: its serial, BLE address and name feed the intents, and the server's
     * changes to its fields are what the settings tests assert.
     */
    private val printer = data.printers[0]
    /**
     * Assigned in setUp, and assigned again by the paper type test after it restarts the server.
     */
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = BackendServer(data).also { it.start() }
    }

    @After
    fun tearDown() {
        backend.stop()
        resetRouter()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first requests are already sent when it returns.
     */
    private fun info(intent: Intent) = Robolectric.buildActivity(PrinterInfoActivity::class.java, intent).setup().get()

    /**
     * The serial defaults to the first printer's, and passing an unknown one drives the not-found
     * path.
     */
    private fun bySn(sn: String = printer.sn) =
        Intent().putExtra("bleAddress", printer.bleAddress).putExtra("bleName", printer.bleName).putExtra("printerSn", sn)

    @Test
    fun savedListOpensAddsAndDeletes() {
        // Seeds shared preferences with both stub printers, so the list screen must show two rows.
        data.printers.forEach { p ->
            PrinterSharedPrefsUtils.addPrinter(app, Printer().apply { sn = p.sn; bleName = p.bleName; bleAddress = p.bleAddress })
        }
        val activity = Robolectric.buildActivity(PrinterManagementActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_printerList)
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(activity.texts().contains("蓝牙名称：invoice printer 2"))

        // The add button starts the BLE list screen with jumpType 1.
        activity.findViewById<TextView>(R.id.tv_addPrinter).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(BleListActivity::class.java.name, add.component!!.className)
        assertEquals(1, add.getIntExtra("jumpType", 0))

        // Tapping the second row opens the info screen for the second printer's serial.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("ZY1900NW0002", shadowOf(activity).nextStartedActivity.getStringExtra("printerSn"))

        // A long press on the first row opens a confirm dialog, and its positive button deletes
        // that printer.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted to the main looper by the delete, so preferences and adapter are
        // both updated before they are read.
        idle()
        assertEquals(listOf("ZY1900NW0002"), PrinterSharedPrefsUtils.getPrinterList(app).map { it.sn })
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun infoBySnShowsServerValues() {
        val activity = info(bySn())
        // The IP line comes from the server's answer, so once it shows, the other server values
        // are on screen too.
        until { activity.texts().contains("IP:127.0.0.2") }
        assertTrue(activity.texts().containsAll(listOf("SN:ZY1900NW0001", "UD:UD1900-0001", "Version:V1.0.3", "状态:在线")))
        // When the screen is opened by serial, the add button is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_addPrinter).visibility)
        activity.findViewById<View>(R.id.ll_taxID).performClick()
        val taxId = shadowOf(activity).nextStartedActivity
        assertEquals(SettingPrinterTaxIdActivity::class.java.name, taxId.component!!.className)
        assertEquals(printer.sn, taxId.getStringExtra("printerSn"))
        activity.findViewById<View>(R.id.ll_paperType).performClick()
        // The paper type screen gets the printer's current `operation` value as its paperType
        // extra.
        assertEquals(printer.operation, shadowOf(activity).nextStartedActivity.getIntExtra("paperType", 0))

        val unknown = info(bySn("NO-SUCH-SN"))
        // An unknown serial gets the expected toast from the server's answer, and the tax ID row
        // stays hidden.
        until { ShadowToast.getTextOfLatestToast() == "打印机不存在" }
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.ll_taxID).visibility)
    }

    @Test
    fun infoOverBleThenAddSavesPrinterAndGoesHome() {
        // Turns the Bluetooth adapter on and builds the BLE printers from the stub data before the
        // info screen is opened.
        printers()
        // No printerSn extra, so the info has to be read over BLE instead of being fetched by
        // serial.
        val intent = Intent().putExtra("bleAddress", printer.bleAddress).putExtra("bleName", printer.bleName)
        val activity = info(intent)
        until { activity.texts().contains("SN:ZY1900NW0001") }
        assertTrue(activity.texts().contains("IP:127.0.0.2"))
        activity.findViewById<TextView>(R.id.tv_addPrinter).performClick()
        // Adding saves the printer under its BLE address, then shows a toast and starts
        // HomeActivity from the application context.
        assertEquals(listOf(printer.bleAddress), PrinterSharedPrefsUtils.getPrinterList(app).map { it.bleAddress })
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The second device has the printer service turned off.
        val bare = printers()[1].apply { printerService = false } // a device without the printer service, the first one in a new process
        // Clears the BLESingleton static so the next screen builds a new one, as it would in a new
        // process.
        ReflectionHelpers.setStaticField(BLESingleton::class.java, "instance", null)
        info(Intent().putExtra("bleAddress", bare.data.bleAddress).putExtra("bleName", bare.data.bleName))
        // After a second of looper time, the device without the service must have received no
        // frames.
        idle(1000)
        assertTrue(bare.frames.isEmpty())
    }

    @Test
    fun taxIdIsCheckedThenSavedOnServer() {
        val activity = Robolectric.buildActivity(SettingPrinterTaxIdActivity::class.java, Intent().putExtra("printerSn", printer.sn)).setup().get()
        val field = activity.findViewById<EditText>(R.id.et_taxId)
        val save = activity.findViewById<TextView>(R.id.tv_save)
        // A nine-character tax ID is rejected with a toast, and the ten-character one below is
        // accepted.
        field.setText("913100001")
        save.performClick()
        assertEquals("请正确输入税号", ShadowToast.getTextOfLatestToast())
        field.setText("9131000012")
        save.performClick()
        // The screen finishes only after the server has answered the save.
        until { activity.isFinishing }
        assertEquals("9131000012", printer.sellerNumber)

        // An empty field is also saved, and it clears the seller number on the server.
        val empty = Robolectric.buildActivity(SettingPrinterTaxIdActivity::class.java, Intent().putExtra("printerSn", printer.sn)).setup().get()
        empty.findViewById<TextView>(R.id.tv_save).performClick()
        until { empty.isFinishing }
        assertEquals("", printer.sellerNumber)
    }

    @Test
    fun paperTypeSendsEachCodeAndReportsServerErrors() {
        // Each radio button is paired with the code the server must store; every screen starts at
        // 30, so selecting the invoice button must still save 30.
        for ((id, code) in listOf(R.id.rb_A4_v to 20, R.id.rb_invoice to 30, R.id.rb_A5_v to 40, R.id.rb_A4_h to 10)) {
            val intent = Intent().putExtra("printerSn", printer.sn).putExtra("paperType", 30)
            val activity = Robolectric.buildActivity(SettingPrinterPaperTypeActivity::class.java, intent).setup().get()
            activity.findViewById<RadioButton>(id).performClick()
            activity.findViewById<TextView>(R.id.tv_save).performClick()
            until { activity.isFinishing }
            assertEquals(code, printer.operation)
        }
        // With the backend stopped, the save request fails and shows string_15.
        backend.stop()
        val activity = Robolectric.buildActivity(SettingPrinterPaperTypeActivity::class.java, Intent().putExtra("printerSn", printer.sn)).setup().get()
        activity.findViewById<TextView>(R.id.tv_save).performClick()
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.string_15) }
        // Restarted so that tearDown stops a running server.
        backend = BackendServer(data).also { it.start() }
    }

    @Test
    fun firmwareUpdateReachesHundredPercent() {
        // Started only for this test, and stopped in finally so a failed assertion does not leave
        // it running.
        val web = PrinterWeb(printer).also { it.start() }
        try {
            val activity = info(bySn())
            until { activity.texts().contains("IP:127.0.0.2") }
            activity.findViewById<View>(R.id.ll_update).performClick()
            // Robolectric records started services without running them, so the test builds the
            // service from the recorded intent and calls onStartCommand itself.
            until { shadowOf(app).peekNextStartedService() != null }
            val start = shadowOf(app).nextStartedService
            assertEquals(PrinterUpdateStatusService::class.java.name, start.component!!.className)
            val service = Robolectric.buildService(PrinterUpdateStatusService::class.java, start).create().startCommand(0, 1).get()
            // Each loop moves the looper forward ten seconds, so delayed polls fire until the web
            // status is 30 and the screen shows string_18.
            until(10_000) { web.status == 30 && activity.texts().contains(app.getString(R.string.string_18)) }
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = shadowOf(manager).allNotifications.last()
            assertEquals(app.getString(R.string.string_18), shadowOf(notification).contentTitle)
            assertTrue(shadowOf(service).isStoppedBySelf)
            // After the update the server reports the printer's version as V1.0.4.
            assertEquals("V1.0.4", printer.printerVersion)

            // restarted by the system after its process was killed: no intent
            (Robolectric.buildService(PrinterUpdateStatusService::class.java).create().get() as Service).onStartCommand(null, 0, 1)
            // the printer has not begun the update yet (10): polling goes on until it is done
            web.status = 10
            // The service is started with the IP only; it must broadcast status 10 and keep
            // polling until the status changes to 20, and then stop itself.
            val waiting = Robolectric.buildService(PrinterUpdateStatusService::class.java, Intent().putExtra("printerIp", printer.ip))
                .create().startCommand(0, 1).get()
            until { shadowOf(app).broadcastIntents.any { it.getIntExtra("printerSTATUS", -1) == 10 } }
            web.status = 20
            until(10_000) { shadowOf(waiting).isStoppedBySelf }
        } finally {
            web.stop()
        }
    }

    @Test
    fun failingPollsAreRetriedThenReported() {
        // No PrinterWeb runs here, so every poll fails.
        val service = Robolectric.buildService(PrinterUpdateStatusService::class.java, Intent().putExtra("printerIp", printer.ip))
            .create().startCommand(0, 1).get()
        until(10_000) { shadowOf(service).isStoppedBySelf }
        // After its retries the service stops itself with the counter back at 0 and toasts
        // string_16.
        assertEquals(0, service.wrongNumber)
        assertEquals(app.getString(R.string.string_16), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newPushTokenIsLogged() {
        // Calls the push service's token callback directly; the token must then show up in the
        // log.
        Robolectric.buildService(HwHmsMessageService::class.java).create().get().onNewToken("token-42")
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("HW_MessageToken:-----------token-42") })
    }
}
