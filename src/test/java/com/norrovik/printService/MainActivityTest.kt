/*
 * Drives the launch screen through its first-run consent dialog, the runtime permission request,
 * the GPS check and the delayed hand-off to the home screen. The "isFirst" preference decides
 * whether the consent dialog appears, so tests that set it to false start at the permission step.
 * The helpers toggle the shadow GPS provider, press buttons on the most recent AlertDialog, and
 * advance the main looper's clock so posted and delayed work runs.
 */
package com.norrovik.printService

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.norrovik.module_base.service.SearchFileService
import com.norrovik.module_base.utils.SharedPrefsUtil
import com.norrovik.printService.activity.ProtocolActivity
import com.norrovik.printService.ui.activity.HomeActivity
import com.norrovik.printService.ui.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The permissions the screen is expected to request, in this order. The same array is handed
     * back to onRequestPermissionsResult, with one result code per entry.
     */
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    @After
    fun tearDown() = resetRouter()

    /**
     * Sets whether the shadow LocationManager reports the GPS provider as enabled. The GPS-off
     * test uses false to reach the GPS dialog.
     */
    private fun gps(on: Boolean) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idles after the click so that work posted by the button handler (dismissing, finishing,
     * requesting permissions) has run before the caller asserts.
     */
    private fun click(which: Int) {
        latestAlert().getButton(which).performClick()
        idle()
    }

    /**
     * With 0 seconds this runs only tasks that are already due. A larger value moves the looper
     * clock forward so that delayed tasks fire too.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun agreeThenGrantStartsSearchAndOpensHomeAfterTwoSeconds() {
        gps(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = latestAlert()
        assertTrue(dialog.isShowing)
        click(DialogInterface.BUTTON_POSITIVE)
        // Accepting the consent dialog stores isFirst = false. The test reads it with a default of
        // true, so a missing value would fail here.
        assertFalse(SharedPrefsUtil.getValue(app, "isFirst", true))
        val request = shadowOf(activity).lastRequestedPermission
        // The permission request also records the system's permission screen as a started
        // activity. It is consumed here so that later nextStartedActivity checks see only the
        // app's own starts.
        shadowOf(activity).nextStartedActivity // the system's permission screen
        assertEquals(permissions.toList(), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*permissions)
        // Reports all four permissions as granted, the same path a real grant would take after the
        // shadow app has been given them.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(4) { PackageManager.PERMISSION_GRANTED })
        assertEquals(SearchFileService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The home screen is not started at once: it waits for the two-second delay advanced
        // below.
        assertNull(shadowOf(activity).nextStartedActivity)
        idle(2)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        val leaving = Robolectric.buildActivity(MainActivity::class.java).setup() // next start: no dialog, permissions held
        leaving.pause().stop().destroy() // back within the 2 s
        // The second instance was destroyed before its delay ran out. The test requires that its
        // pending hand-off then starts nothing.
        idle(2)
        assertNull(shadowOf(leaving.get()).nextStartedActivity)
    }

    @Test
    fun declineClosesAndKeepsFirstRun() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        // Declining leaves the preference unwritten, so the read falls back to its default of
        // true.
        assertTrue(SharedPrefsUtil.getValue(app, "isFirst", true))
    }

    @Test
    fun consentLinksOpenProtocolScreens() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val text = latestAlert().findViewById<TextView>(R.id.tv_content)!!.text as Spanned
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        // Maps each link's visible text to its string resource and protocol type (2 for the user
        // agreement, 1 for privacy). getValue throws if a span covers any other text.
        val expected = mapOf("《用户协议》" to (R.string.string_yhxy to 2), "《隐私政策》" to (R.string.string_yszc to 1))
        for (span in spans) {
            val (content, type) = expected.getValue(text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
            // The span is clicked with a fresh TextView, and each click must start
            // ProtocolActivity with the matching content and type.
            span.onClick(TextView(app))
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(ProtocolActivity::class.java.name, intent.component!!.className)
            assertEquals(app.getString(content), intent.getStringExtra("content"))
            assertEquals(type, intent.getIntExtra("type", 0))
        }
        // Checked after the loop so that exactly the two links are present, not only that each
        // found span is valid.
        assertEquals(2, spans.size)
    }

    @Test
    fun deniedWithRationaleShowsToastAndCloses() {
        SharedPrefsUtil.putValue(app, "isFirst", false)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Set before setup because the permission check runs while the activity is being created.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val activity = controller.setup().get()
        // rationale first: cancel it
        click(DialogInterface.BUTTON_NEGATIVE)
        // Cancelling the rationale dialog must show this toast and then finish the screen.
        assertEquals("无法获取权限", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedWithoutRationaleAsksToOpenSettings() {
        SharedPrefsUtil.putValue(app, "isFirst", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // Consumes the system permission screen queued by the request, so the check below reads
        // the settings intent.
        shadowOf(activity).nextStartedActivity
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(4) { PackageManager.PERMISSION_DENIED })
        click(DialogInterface.BUTTON_POSITIVE)
        // With every permission denied and no rationale, the positive button opens the app's
        // details settings page for a result, not as a plain start.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun gpsOffShowsDialogAndCancelCloses() {
        SharedPrefsUtil.putValue(app, "isFirst", false)
        shadowOf(app).grantPermissions(*permissions)
        gps(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = latestAlert()
        // While GPS is off, no file search service may be started, even though the permissions are
        // held.
        assertNull(shadowOf(app).nextStartedService)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("请打开GPS", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
