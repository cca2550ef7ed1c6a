/*
 * Robolectric test of the home screen's tile grid. It lays out the grid so its view holders exist,
 * then clicks the four tiles in order and checks the class of each started activity and its
 * "jumpType" extra. Router state is reset after each test so the next one starts from scratch.
 */
package com.norrovik.printService

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.mivilor.module_printer.ui.activity.BleListActivity
import com.mivilor.module_printer.ui.activity.PrinterManagementActivity
import com.norrovik.module_invoice.ui.activity.InvoiceTypeActivity
import com.norrovik.printService.ui.activity.HomeActivity
import com.norrovik.printService.ui.activity.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @After
    fun tearDown() = resetRouter()

    @Test
    fun tilesOpenTheirRoutes() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_01)
        // Without a measure and layout pass the RecyclerView binds no view holders, so
        // findViewHolderForAdapterPosition would return null and the !! below would throw.
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 1920)
        // Drains work posted to the main looper, such as adapter updates, before the item count is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, grid.adapter!!.itemCount)
        // Pairs each tile's target class with its expected "jumpType". A null means no such extra:
        // extras?.get yields null both when the intent has no extras and when the key is absent.
        val expected = listOf(
            BleListActivity::class.java to 0, PrinterManagementActivity::class.java to 1,
            InvoiceTypeActivity::class.java to null, SettingsActivity::class.java to null
        )
        for ((position, target) in expected.withIndex()) {
            grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            // nextStartedActivity removes the intent from the shadow's queue, so each click is
            // matched with the intent it started, in order.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(target.first.name, intent.component!!.className)
            assertEquals(target.second, intent.extras?.get("jumpType"))
        }
    }
}
