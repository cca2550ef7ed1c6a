/*
 * Checks the settings menu and the screens it leads to. select fires a menu item through the
 * NavigationView's menu and returns the intent it started, taking it off the shadow's queue. The
 * entries must open the store page, the privacy and agreement screens (type 1 and 2, each carrying
 * its text), and the about screen. A second test opens the protocol and about screens directly.
 */
package com.norrovik.printService

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import com.norrovik.printService.activity.AboutActivity
import com.norrovik.printService.activity.ProtocolActivity
import com.norrovik.printService.ui.activity.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @After
    fun tearDown() = resetRouter()

    private fun select(activity: SettingsActivity, id: Int): Intent {
        val nav = activity.findViewById<NavigationView>(R.id.navigationView)
        // Flags 0 run the item's action as a tap would, which reaches the activity's selection
        // listener.
        nav.menu.performIdentifierAction(id, 0)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun entriesOpenStoreProtocolsAndAbout() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The update entry must start an intent with a market: URI for the app's own package.
        assertEquals("market://details?id=com.norrovik.printService", select(activity, R.id.update).dataString)
        val privacy = select(activity, R.id.yszc)
        assertEquals(ProtocolActivity::class.java.name, privacy.component!!.className)
        assertEquals(activity.getString(R.string.string_yszc), privacy.getStringExtra("content"))
        assertEquals(1, privacy.getIntExtra("type", 0))
        val agreement = select(activity, R.id.yhxy)
        assertEquals(activity.getString(R.string.string_yhxy), agreement.getStringExtra("content"))
        assertEquals(2, agreement.getIntExtra("type", 0))
        assertEquals(AboutActivity::class.java.name, select(activity, R.id.guanyu).component!!.className)
    }

    @Test
    fun protocolScreenShowsItsTextAndTitle() {
        // ProtocolActivity takes its text and type from these extras. Type 2 is expected to set
        // the "用户协议" toolbar title.
        val intent = Intent().putExtra("content", "协议正文").putExtra("type", 2)
        val activity = Robolectric.buildActivity(ProtocolActivity::class.java, intent).setup().get()
        assertEquals("协议正文", activity.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals("用户协议", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Only the suffix is checked, so whatever label precedes the version number may vary.
        assertTrue(about.findViewById<TextView>(R.id.tv_version).text.endsWith("1.0"))
    }
}
