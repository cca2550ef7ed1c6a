/*
 * Robolectric tests for the Bluetooth printer setup flow: scanning, the Bluetooth-off prompt, mode
 * choice, Wi-Fi, DHCP and static IP setup, and the success screen. Each test takes test printers
 * from printers() and lets them advertise or answer. It then advances time with idle and checks
 * visible texts, started activities and the frames the printer received. connect links
 * BLESingleton to a printer before screens that send commands, and withAddress builds the address
 * extra those screens read.
 */
package com.mivilor.module_printer

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.WifiManager
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mivilor.module_printer.ui.activity.BleListActivity
import com.mivilor.module_printer.ui.activity.IssueActivity
import com.mivilor.module_printer.ui.activity.ModeSelectActivity
import com.mivilor.module_printer.ui.activity.NetConfigActivity
import com.mivilor.module_printer.ui.activity.PrinterInfoActivity
import com.mivilor.module_printer.ui.activity.SelectEthernetTypeActivity
import com.mivilor.module_printer.ui.activity.SettingSuccessActivity
import com.mivilor.module_printer.ui.activity.StationConfigActivity
import com.mivilor.module_printer.utils.BLESingleton
import com.norrovik.printService.resetRouter
import com.norrovik.stubs.BlePrinter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BleSetupTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetRouter()

    /**
     * Screens find their printer through the address extra, which is taken from the printer's own
     * record.
     */
    private fun withAddress(printer: BlePrinter) = Intent().putExtra("address", printer.data.bleAddress)

    /**
     * Connects the shared BLESingleton to the printer, then idles so the link is ready before a
     * screen uses it.
     */
    private fun connect(printer: BlePrinter) {
        BLESingleton.get().connectBLE(app, printer.data.bleAddress)
        idle()
    }

    @Test
    fun scanListsOnlyPrintersAndOpensNextScreenByJumpType() {
        // The second printer has address 00:11:22:AA:BB:02 and Bluetooth name invoice printer 2,
        // as the assertions below rely on.
        val printers = printers()
        // A named device that is not a printer is set up on the adapter alongside the printers.
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:99")
        shadowOf(other).setName("耳机")
        // Runs once for each jumpType: 0 must open ModeSelectActivity, 1 must open
        // PrinterInfoActivity.
        for (jumpType in 0..1) {
            val activity = Robolectric.buildActivity(BleListActivity::class.java, Intent().putExtra("jumpType", jumpType)).setup().get()
            printers.forEach { it.advertise() }
            // printers[0] advertises twice, and the count of 2 checked below shows that a repeated
            // address is listed only once.
            printers[0].advertise()
            idle(5000)
            val list = activity.findViewById<RecyclerView>(R.id.rv_bleList)
            assertEquals(2, list.adapter!!.itemCount)
            assertTrue(activity.texts().containsAll(listOf("蓝牙名称：中盈ZY1900NW", "蓝牙名称：invoice printer 2")))
            // Tapping row 1 picks the second printer; the next screen receives its address or its
            // Bluetooth name, depending on jumpType.
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            val next = shadowOf(activity).nextStartedActivity
            if (jumpType == 0) {
                assertEquals(ModeSelectActivity::class.java.name, next.component!!.className)
                assertEquals("00:11:22:AA:BB:02", next.getStringExtra("address"))
            } else {
                assertEquals(PrinterInfoActivity::class.java.name, next.component!!.className)
                assertEquals("invoice printer 2", next.getStringExtra("bleName"))
            }
        }
    }

    @Test
    fun emptyScanShowsHintAndHelpOpens() {
        printers()
        val activity = Robolectric.buildActivity(BleListActivity::class.java).setup().get()
        idle(5000)
        // No printer advertises, so after the scan window the list is empty and the
        // pull-to-refresh hint appears.
        assertTrue(activity.texts().contains("附近未找到打印机\n请下拉刷新列表"))
        activity.findViewById<TextView>(R.id.tv_issue).performClick()
        assertEquals(IssueActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        Robolectric.buildActivity(BleListActivity::class.java).setup().pause().stop().destroy() // left within the 5 s scan
        idle(5000)
        // No scan callbacks remain, so leaving the screen during the scan also stopped the LE
        // scan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        val printer = printers()[0]
        // With the adapter off, setup shows a dialog at once.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = Robolectric.buildActivity(BleListActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The broadcast reports the adapter on; the advertisement after it is expected to appear
        // in the list.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()
        printer.advertise()
        idle(5000)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rv_bleList).adapter!!.itemCount)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val closing = Robolectric.buildActivity(BleListActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Declining shows the Bluetooth-not-on toast and finishes the screen.
        assertEquals("蓝牙未打开", ShadowToast.getTextOfLatestToast())
        assertTrue(closing.isFinishing)
    }

    @Test
    fun modeSelectShowsNetworkAndOpensEachChoice() {
        val printer = printers()[0]
        // A sta: reply names the wireless network the printer is on, and the screen shows it in
        // the text checked next.
        printer.network = "sta:Office"
        val activity = Robolectric.buildActivity(ModeSelectActivity::class.java, withAddress(printer)).setup().get()
        idle(1000)
        assertTrue(activity.texts().contains("当前打印机已经连接到“Office”无线网络中。"))
        val group = activity.findViewById<RadioGroup>(R.id.radioGroup)
        val next = activity.findViewById<TextView>(R.id.tv_next)

        group.check(R.id.rb_station)
        // Station mode asks for confirmation first; only the positive button opens
        // NetConfigActivity.
        next.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(NetConfigActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        group.check(R.id.rb_lineNet)
        // Wired mode opens SelectEthernetTypeActivity directly and passes the address on.
        next.performClick()
        val wired = shadowOf(activity).nextStartedActivity
        assertEquals(SelectEthernetTypeActivity::class.java.name, wired.component!!.className)
        assertEquals(printer.data.bleAddress, wired.getStringExtra("address"))

        group.check(R.id.rb_ap)
        // AP mode sends its command to the printer, whose network becomes ap; the screen then
        // shows direct mode and a dialog.
        next.performClick()
        idle(1000)
        assertEquals("ap", printer.network)
        assertTrue(activity.texts().contains("当前为直连模式"))
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }

    /**
     * Sets the SSID reported by the shadow WifiManager, which NetConfigActivity shows as the
     * network name.
     */
    private fun wifi(ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    @Test
    fun wifiConfigSendsSsidAndPassword() {
        val printer = printers()[0]
        connect(printer)
        wifi("Office")
        val activity = Robolectric.buildActivity(NetConfigActivity::class.java, withAddress(printer)).setup().get()
        assertEquals("Office", activity.findViewById<TextView>(R.id.tv_wifiName).text.toString())
        val password = activity.findViewById<EditText>(R.id.et_password)
        val next = activity.findViewById<TextView>(R.id.tv_next)

        // This password leads to the wrong-password text, and no success screen is expected yet.
        password.setText("87654321")
        next.performClick()
        idle(1000)
        assertTrue(activity.texts().contains("密码错误"))

        // The surrounding spaces are trimmed before sending: the frame carries exactly 8 password
        // bytes.
        password.setText(" 12345678 ")
        next.performClick()
        idle(1000)
        // Total length 22 = 2 header + 1 length + 1 type + 1 SSID length + 6 SSID + 1 password
        // length + 8 password + 2 tail; type 1 is wireless setup, and each string follows its
        // one-byte length.
        val expected = byteArrayOf(0x11, 0x10, 22, 1, 6) + "Office".toByteArray() + byteArrayOf(8) + "12345678".toByteArray() + byteArrayOf(0x10, 0x12)
        assertArrayEquals(expected, printer.frames.last())
        assertEquals("sta:Office", printer.network)
        val success = shadowOf(activity).nextStartedActivity
        assertEquals(SettingSuccessActivity::class.java.name, success.component!!.className)
        assertEquals("中盈ZY1900NW", success.getStringExtra("name"))
        // netType 0 marks the wireless path; the DHCP case below expects 1.
        assertEquals(0, success.getIntExtra("netType", -1))

        // Android reports <unknown ssid> when no network is known, and the screen then refuses to
        // continue.
        wifi("<unknown ssid>")
        val noWifi = Robolectric.buildActivity(NetConfigActivity::class.java, withAddress(printer)).setup().get()
        noWifi.findViewById<TextView>(R.id.tv_next).performClick()
        idle(1000)
        assertTrue(noWifi.texts().contains("请选择无线网络"))
    }

    @Test
    fun dhcpAndStaticIpReachSuccessScreen() {
        val printer = printers()[0]
        connect(printer)
        // each screen comes back from another (Wi-Fi settings, static IP) before it is used
        val dhcp = Robolectric.buildActivity(SelectEthernetTypeActivity::class.java, withAddress(printer)).setup()
            .pause().stop().restart().start().resume().get()
        dhcp.findViewById<TextView>(R.id.tv_next).performClick()
        idle(1000)
        // Completing DHCP setup reaches the success screen with netType 1.
        assertEquals(1, shadowOf(dhcp).nextStartedActivity.getIntExtra("netType", -1))

        val static = Robolectric.buildActivity(StationConfigActivity::class.java, withAddress(printer)).setup()
            .pause().stop().restart().start().resume().get()
        val fields = listOf(R.id.et_ip to "192.168.1.20", R.id.et_zwym to "255.255.255.0", R.id.et_wg to "192.168.1.1")
        val refusals = listOf("请输入IP地址", "请输入子网掩码", "请输入网关")
        for (i in fields.indices) {
            // Each pass blanks one field and fills the others; for example, pass 0 leaves the IP
            // empty and expects the IP prompt.
            fields.forEachIndexed { j, (id, value) -> static.findViewById<EditText>(id).setText(if (i == j) "" else value) }
            static.findViewById<TextView>(R.id.tv_connect).performClick()
            idle(1000)
            assertTrue(static.texts().contains(refusals[i]))
            // nextStartedActivity removes what it returns, so null means this click started
            // nothing.
            assertEquals(null, shadowOf(static).nextStartedActivity)
        }
        fields.forEach { (id, value) -> static.findViewById<EditText>(id).setText(value) }
        // DNS is filled only for the final send; it is not one of the required fields checked
        // above.
        static.findViewById<EditText>(R.id.et_dns).setText("8.8.8.8")
        static.findViewById<TextView>(R.id.tv_connect).performClick()
        idle(1000)
        val frame = printer.frames.last()
        // Byte 3 holds the type, 0x07 being the static IP command.
        assertEquals(0x07, frame[3].toInt())
        // From byte 8 up to the two-byte tail, the frame holds IP, mask, gateway and DNS back to
        // back, with no separators between them.
        assertEquals("192.168.1.20255.255.255.0192.168.1.18.8.8.8", String(frame, 8, frame.size - 10))
        assertEquals(SettingSuccessActivity::class.java.name, shadowOf(static).nextStartedActivity.component!!.className)
    }

    @Test
    fun successScreenQueriesPrinterAndPrintsTestPage() {
        val printer = printers()[0]
        connect(printer)
        val intent = withAddress(printer).putExtra("name", printer.data.bleName)
        val activity = Robolectric.buildActivity(SettingSuccessActivity::class.java, intent).setup().get()
        // Three seconds gives time for the version, IP, UD and MAC queries to be answered.
        idle(3000)
        val texts = activity.texts()
        assertTrue(texts.containsAll(listOf("打印机版本号：V1.0.3", "ip地址：127.0.0.2", "UD：UD1900-0001", "MAC地址:00:11:22:AA:BB:01")))
        // The reply is injected by reflection straight into the singleton's private listener
        // field.
        ReflectionHelpers.getField<BLESingleton.OnBleListener>(BLESingleton.get(), "onBleListener").returnData("ok") // a short untagged reply
        idle()
        // After that reply, the UD line shows only its label.
        assertTrue(activity.texts().contains("UD："))
        // jobs is read before the tap and checked after it, so it must reflect jobs added later.
        val jobs = activity.printSpooler()
        activity.findViewById<TextView>(R.id.tv_printTest).performClick()
        idle()
        assertEquals(1, jobs.size)
    }
}
