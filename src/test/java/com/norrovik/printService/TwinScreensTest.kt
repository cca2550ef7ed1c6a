/*
 * Opens each of five activities from the app's older activity package and checks that none
 * finishes during setup, which shows that each one found its views. The three configuration
 * screens receive an "address" extra, and the others receive empty intents. It then leaves a BLE
 * list screen early and checks that no scan callback is still registered with the shadow scanner
 * once the scan time has passed.
 */
package com.norrovik.printService

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import com.norrovik.printService.activity.BleListActivity
import com.norrovik.printService.activity.MainActivity
import com.norrovik.printService.activity.NetConfigActivity
import com.norrovik.printService.activity.SelectEthernetTypeActivity
import com.norrovik.printService.activity.StationConfigActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The older twins share layouts with the module's screens: each still finds its views. */
@RunWith(RobolectricTestRunner::class)
class TwinScreensTest {
    @After
    fun tearDown() = resetRouter()

    @Test
    fun twinsOpenWithTheirViews() {
        // Bluetooth is reported as enabled, so screens that depend on the adapter have no reason
        // to finish during setup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The configuration screens receive a device address through this extra.
        val address = Intent().putExtra("address", "00:11:22:AA:BB:01")
        val twins: List<Pair<Class<out Activity>, Intent>> = listOf(
            MainActivity::class.java to Intent(), BleListActivity::class.java to Intent(),
            NetConfigActivity::class.java to address, SelectEthernetTypeActivity::class.java to address,
            StationConfigActivity::class.java to address
        )
        for ((cls, intent) in twins) {
            assertFalse(Robolectric.buildActivity(cls, intent).setup().get().isFinishing)
        }

        Robolectric.buildActivity(BleListActivity::class.java).setup().pause().stop().destroy() // left within the 5 s scan
        // Advances past the scan window, so that any scan timeout the destroyed screen had posted
        // has run before the scanner's callbacks are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
