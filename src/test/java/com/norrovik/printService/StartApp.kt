/*
 * A manual launcher that is not part of the regular test run. It starts the stub servers, IPP and
 * printer web interfaces, BLE printers and an mDNS responder, then launches the manifest's
 * launcher activity. It collects the visible texts from the activity window and from every dialog
 * still showing and prints them. It then renders a PNG in which each dialog is drawn centred over
 * a dimmed screen. All servers are stopped at the end.
 */
package com.norrovik.printService

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mivilor.module_printer.model.service.GROUP_ADDRESS
import com.mivilor.module_printer.model.service.GROUP_PORT
import com.norrovik.stubs.BackendServer
import com.norrovik.stubs.BlePrinter
import com.norrovik.stubs.IppPrinter
import com.norrovik.stubs.MdnsResponder
import com.norrovik.stubs.ObsServer
import com.norrovik.stubs.PrinterWeb
import com.norrovik.stubs.StubData
import com.norrovik.stubs.WeChatServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as the host does (README: `mvn -q test -Dtest=StartApp`): launches the manifest's launcher
 * activity, prints the texts on screen and saves target/start.png. Not part of the test suite's run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @After
    fun tearDown() = resetRouter()

    /**
     * Walks the view tree depth first, in child order. A view that is not VISIBLE cuts off its
     * whole subtree, and blank texts are skipped.
     */
    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        // the stand-ins of stubs/: server, printers' web interfaces, BLE printers
        val data = StubData.load()
        // Every printer gets both a web interface and an IPP server. All of these join one list
        // that is started here and stopped at the end.
        val servers = listOf(BackendServer(data), WeChatServer(), ObsServer()) + data.printers.flatMap { listOf(PrinterWeb(it), IppPrinter(it)) }
        servers.forEach { it.start() }
        // The instances are not kept: each one registers its GATT connection handler on its device
        // while being constructed, and that is all that is needed.
        data.printers.forEach { BlePrinter(it, data.wifi) }
        val mdns = MdnsResponder(data.printers).also { it.start() }
        // Points the printer module's discovery group at the local responder. This must happen
        // before the activity launches so that the first query reaches the stub.
        GROUP_ADDRESS = "127.0.0.1"
        GROUP_PORT = mdns.port
        val app = RuntimeEnvironment.getApplication()
        // The !! fails if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher component names an activity class, so the unchecked cast holds.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Runs pending main-looper work, so that dialogs shown during startup exist before the
        // windows are gathered.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // The activity's window comes first, and drop(1) below relies on that. Only dialogs still
        // showing are added.
        val windows = listOf(screen) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        val shown = mutableListOf<String>()
        windows.forEach { texts(it, shown) }
        println("Started ${cls.name}; the screen shows:")
        shown.forEach { println("  $it") }

        // The bitmap has the activity window's size. With the w360dp-h640dp-xhdpi qualifiers
        // (density 2) that is 720x1280 pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        for (window in windows.drop(1)) {
            // Each dialog first dims everything beneath it with 50% black, so stacked dialogs
            // darken cumulatively.
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            // Centres the dialog. For example, a 600-pixel-wide dialog on a 720-pixel screen is
            // shifted (720 − 600) / 2 = 60 pixels to the right.
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        // The relative path resolves against the working directory of the test run.
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        servers.forEach { it.stop() }
        mdns.stop()
    }
}
