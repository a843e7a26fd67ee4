/*
 * Launches MainActivity on a tall Robolectric screen to check the Home report: section order,
 * placeholders when nothing is granted, real values when shadows feed the readers, re-reading
 * after a permission result, and the copy, share and full-report actions. Each test sets shadow
 * state before it launches, then awaitText waits for the first results to appear. FakeGservices
 * and installGservices register a fake provider for the Google services authority, and ReadersTest
 * reuses them.
 */
package com.fenredex.verify

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.SystemProperties
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Every copied or shared text is expected to end with this footer, after a blank line.
 */
internal const val FOOTER = "\n\n— Sent from Mantle Verify\nhttps://code.example/device-check\n"

/** A Google services provider: [value] answers the selection-args query, [oldValue] the "name=?" one. */
class FakeGservices(private val value: String?, private val oldValue: String?) : ContentProvider() {
    override fun onCreate() = true
    /**
     * A null projection marks the newer query: its cursor has name and value columns and, when
     * value is set, one row pairing the first selection argument with it. Any projection gets one
     * oldValue row instead, or no rows when oldValue is null; ReadersTest passes a null value with
     * oldValue 16 to reach that fallback.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
        if (p == null) MatrixCursor(arrayOf("name", "value")).apply { if (value != null) addRow(arrayOf(args?.get(0), value)) }
        else MatrixCursor(p).apply { if (oldValue != null) addRow(arrayOf(oldValue)) }
    /**
     * Only query returns data; the other operations answer null or zero.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * The package manager entry lets the authority resolve, and registerProviderInternal sends
 * resolver queries to this fake; calling again with new values replaces the earlier fake, which
 * ReadersTest relies on.
 */
internal fun installGservices(ctx: Context, value: String?, oldValue: String? = null) {
    val authority = "com.google.android.gsf.gservices"
    shadowOf(ctx.packageManager).addOrUpdateProvider(ProviderInfo().apply {
        this.authority = authority
        packageName = "com.google.android.gsf"
        name = "com.google.android.gsf.gservices.GservicesProvider"
    })
    ShadowContentResolver.registerProviderInternal(authority, FakeGservices(value, oldValue))
}

/**
 * A 4000 dp tall screen lets every section lay out at once, so cards can be found and compared by
 * position without scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h4000dp-mdpi")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
        TimeZone.setDefault(null)
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to ten seconds for a node with exactly this text, since values appear some time
     * after launch.
     */
    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    /**
     * Grants the phone, Wi-Fi, Bluetooth and location permissions so the readers are allowed to
     * return the shadow values.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    @Test
    fun homeShowsEverySectionInOrderWithPlaceholders() {
        launch()
        // The not-found placeholder appearing marks that the first reads have finished.
        awaitText("[not found]")
        val titles = listOf(
            "Root checks", "Location & Timezone", "Security status", "Device Info", "IMEI / Device IDs",
            "Network & Radio", "Wi-Fi & Bluetooth", "Google / IDs", "DRM & Media", "Phone number",
        )
        // The tops, in root coordinates, equal their sorted list only when each title sits below
        // the one before it.
        val tops = titles.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("[no fix / no permission]").assertExists()
        rule.onNodeWithText("[permission denied / unavailable]").assertExists()
        rule.onNodeWithText("[not found / permission denied]").assertExists()
        // With no permissions, at least five rows fall back to the restricted placeholder.
        assertTrue(rule.onAllNodesWithText("[restricted / unavailable]").fetchSemanticsNodes().size >= 5)
    }

    @Test
    fun homeShowsWhatTheDeviceGives() {
        grantAll()
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setImei("350000000000001")
        tm.setImei(1, "350000000000002")
        tm.setLine1Number("+15550100")
        tm.setSubscriberId("310260000000001")
        tm.setSimSerialNumber("8901260000000000001")
        tm.setSimOperatorName("Test Mobile")
        tm.setSimOperator("310260")
        ShadowBuild.setSerial("SERIAL42")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55")
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setMacAddress("66:77:88:99:aa:bb")
        shadowOf(wifi).setSSID("HomeNet")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        shadowOf(AccountManager.get(app)).addAccount(Account("user@example.com", "com.google"))
        // The GSF id 255 should show in hex as ff.
        installGservices(app, "255")
        // A half-hour zone checks the minutes part of the offset: Asia/Kolkata shows as UTC+05:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The location is shown with six decimals, so 52.52 and 13.405 become 52.520000,
        // 13.405000.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; time = 1000
        })
        // Flash locked set to 1 with a green boot state gives Locked, under the rules that
        // ReadersTest pins down.
        ShadowSystemProperties.override("ro.boot.flash.locked", "1")
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green")
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        launch()
        // Developer options set to 1 show as On, the text waited for before the rest is checked.
        awaitText("On")
        listOf(
            "350000000000001", "350000000000002", "SERIAL42", "+15550100", "310260000000001",
            "8901260000000000001", "Test Mobile", "310260", "00:11:22:33:44:55", "66:77:88:99:aa:bb",
            "HomeNet", "a1b2c3d4e5f60789", "user@example.com", "ff", "Asia/Kolkata", "UTC+05:30",
            "52.520000, 13.405000", "Locked",
        ).forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun permissionResultRereadsIdentifiers() {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setImei("350000000000001")
        // With the phone-state permission refused in the telephony shadow the IMEI cannot be read,
        // so it must be absent at first.
        tm.setReadPhoneStatePermission(false)
        launch()
        awaitText("[not found]")
        rule.onNodeWithText("350000000000001").assertDoesNotExist()
        // Grants the permission in both places the readers may look, Robolectric's permission
        // table and the telephony shadow, before the result is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        tm.setReadPhoneStatePermission(true)
        // The activity must have asked for phone state; feeding its own request code back with
        // every permission granted should make it read the identifiers again.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.READ_PHONE_STATE in request.requestedPermissions)
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        awaitText("350000000000001")
    }

    @Test
    fun copyPutsEachSectionWithTheFooterOnTheClipboard() {
        launch()
        awaitText("[not found]")
        val sections = listOf(
            "Security status" to "Security status copied",
            "Device Info" to "Device info copied",
            "IMEI / Device IDs" to "IMEI & device IDs copied",
            "Network & Radio" to "Network & radio copied",
            "Wi-Fi & Bluetooth" to "Wi-Fi & Bluetooth copied",
            "Google / IDs" to "Google IDs copied",
            "DRM & Media" to "DRM info copied",
            "Phone number" to "Phone number copied",
        )
        // The k-th Copy button pairs with the k-th entry, so the list follows the on-screen order
        // of the cards that carry a Copy button.
        sections.forEachIndexed { index, (title, toast) ->
            rule.onAllNodesWithContentDescription("Copy")[index].performClick()
            assertTrue(clip().startsWith("$title\n"))
            assertTrue(clip().endsWith(FOOTER))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Index 6 is DRM & Media; with no readable DRM id here the whole clip is the title, one
        // placeholder row and the footer.
        rule.onAllNodesWithContentDescription("Copy")[6].performClick()
        assertEquals("DRM & Media\nDRM Media ID: [restricted / unavailable]$FOOTER", clip())
    }

    @Test
    fun shareStartsAChooserWithTheFooterOrToastsWithoutAnApp() {
        launch()
        awaitText("[not found]")
        // Index 7 is the Phone number card, the last one.
        rule.onAllNodesWithContentDescription("Share")[7].performClick()
        scenario!!.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(
                "Phone number\nMobile Number (Line1): [permission denied / unavailable]$FOOTER",
                send.getStringExtra(Intent.EXTRA_TEXT),
            )
        }
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, and the
        // app is expected to answer that with a toast.
        shadowOf(app).checkActivities(true)
        rule.onAllNodesWithContentDescription("Share")[7].performClick()
        assertEquals("No app found to share", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationCardCopiesAndSharesTheFullReport() {
        grantAll()
        // St. John's has a negative half-hour offset, which the report must show as UTC-03:30.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"))
        launch()
        awaitText("[not found]")
        // The card's two actions are the clickable siblings of its title, in the order copy then
        // share.
        val buttons = rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Location & Timezone")))
        buttons[0].performClick()
        val report = clip()
        assertEquals("Full report copied", ShadowToast.getTextOfLatestToast())
        assertTrue(report.startsWith("Mantle Verify — Device Report\n"))
        // Each report row is indented two spaces and must end in a newline, so a longer value on
        // the same row would not match.
        listOf(
            "  Location: [no fix]", "  Timezone: America/St_Johns", "  UTC Offset: UTC-03:30",
            "  Latitude: [no fix]", "  Bootloader: [unknown]", "  Developer options: [unknown]",
            "  SIM Operator: [missing]", "  GSF (android_id): [not found]",
        ).forEach { assertTrue(it, report.contains("$it\n")) }
        assertTrue(report.endsWith(FOOTER))
        buttons[1].performClick()
        scenario!!.onActivity { activity ->
            val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            // The shared text must equal the copied report exactly.
            assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
