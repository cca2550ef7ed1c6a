package com.mivilor.module_printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import java.lang.reflect.Proxy
import org.junit.Assert.assertTrue
import org.robolectric.util.ReflectionHelpers
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrovik.stubs.BlePrinter
import com.norrovik.stubs.StubData
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Idles the main looper (by [stepMillis] each time) until [done] holds, letting other threads answer in between. */
fun until(stepMillis: Long = 0, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        idle(stepMillis)
    }
    assertTrue(done())
}

/** The stand-in printers of stubs/data, Bluetooth on. */
fun printers(): List<BlePrinter> {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val data = StubData.load()
    return data.printers.map { BlePrinter(it, data.wifi) }
}

/** Texts of every view under the activity's window, Snackbars included. */
fun Activity.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (v is TextView) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

/** Plays the system print spooler for this activity's PrintManager: records the names of the jobs handed to it. */
fun Activity.printSpooler(): List<String> {
    val jobs = mutableListOf<String>()
    val service = Class.forName("android.print.IPrintManager")
    val spooler = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
        if (method.name == "print") jobs += args[0] as String
        null
    }
    val printManager = getSystemService(Context.PRINT_SERVICE)
    ReflectionHelpers.setField(printManager, "mService", spooler)
    ReflectionHelpers.setField(printManager, "mContext", this) // as the real host builds it: for the activity

    return jobs
}
