/*
 * Calls the top-level readers directly with the application context and checks how each one turns
 * raw platform values into display text or null. The DrmWithId and GeocoderWithAnswer shadows let
 * a test set the DRM id bytes or the geocoder answer through their companion objects before it
 * calls the reader. Gservices answers come from installGservices, and the default time zone is
 * reset after each test.
 */
package com.fenredex.verify

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.MediaDrm
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** Host shadow: a Widevine DRM whose device id the test sets. */
@Implements(MediaDrm::class)
class DrmWithId {
    /**
     * Replacing the constructor keeps the real MediaDrm from starting, so any scheme UUID is
     * accepted.
     */
    @Implementation
    fun __constructor__(uuid: UUID) {}

    @Implementation
    fun getPropertyByteArray(name: String): ByteArray = id

    @Implementation
    fun release() {}

    @Implementation
    fun close() {}

    companion object {
        /**
         * The id is static so a test can set it before the reader creates its own MediaDrm.
         */
        var id = ByteArray(0)
    }
}

/** Host shadow: a geocoder whose answer the test sets. */
@Implements(Geocoder::class)
class GeocoderWithAnswer {
    /**
     * Ignores the coordinates and the limit and returns the preset list as it is.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = answer

    companion object {
        var answer = emptyList<Address>()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [DrmWithId::class, GeocoderWithAnswer::class])
class ReadersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun reset() = TimeZone.setDefault(null)

    @Test
    fun ssidLosesOnlyThePlatformQuotes() {
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        // With no SSID set, the platform text <unknown ssid> passes through unchanged.
        assertEquals("<unknown ssid>", readWifiInfo(app).second)
        shadowOf(wifi).setSSID("Cafe \"Net\"")
        // Inner quotes survive, so only an outer pair added by the platform is stripped.
        assertEquals("Cafe \"Net\"", readWifiInfo(app).second)
    }

    @Test
    fun serialFallsBackToGetSerialOnlyWhenBuildSerialIsUnusable() {
        // setSerial changes what Build.getSerial returns while Build.SERIAL keeps its default, so
        // the reader must fall back to getSerial.
        ShadowBuild.setSerial("FROM_GET_SERIAL")
        assertEquals("FROM_GET_SERIAL", readSerial(app))
        // Once Build.SERIAL holds a usable value, it wins over getSerial.
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "FROM_BUILD")
        assertEquals("FROM_BUILD", readSerial(app))
    }

    @Test
    fun drmIdIsTextWhenPrintableElseHex() {
        DrmWithId.id = "ab-12Z".toByteArray()
        assertEquals("ab-12Z", readMediaDrmId())
        // One unprintable byte turns the whole id into hex with two lowercase digits per byte:
        // 0x01, 0x7f, -1 and 0x41 give 01, 7f, ff and 41.
        DrmWithId.id = byteArrayOf(0x01, 0x7f, -1, 0x41)
        assertEquals("017fff41", readMediaDrmId())
        DrmWithId.id = ByteArray(0)
        assertNull(readMediaDrmId())
    }

    @Test
    fun gsfIdIsShownInHexWithTheOlderQueryAsFallback() {
        installGservices(app, "255")
        // The decimal answer is shown in hex, so 255 becomes ff.
        assertEquals("ff", readGsfAndroidId(app))
        installGservices(app, "-1")
        // -1 is taken as a signed 64-bit value and printed unsigned, which gives sixteen f digits.
        assertEquals("ffffffffffffffff", readGsfAndroidId(app))
        installGservices(app, "not-a-number")
        // An answer that is not a number is shown unchanged.
        assertEquals("not-a-number", readGsfAndroidId(app))
        installGservices(app, null, oldValue = "16")
        // With the newer query empty the older one answers, and 16 in decimal shows as 10.
        assertEquals("10", readGsfAndroidId(app))
        installGservices(app, " ", oldValue = null)
        // A blank newer answer with no older one gives null.
        assertNull(readGsfAndroidId(app))
    }

    @Test
    fun gsfIdIsNullWithoutTheProvider() = assertNull(readGsfAndroidId(app))

    @Test
    fun utcOffsetHasSignAndTwoDigitParts() {
        // GMT-00:30 shows that the minus sign is kept when the hour part is zero, and
        // Pacific/Kiritimati checks a two-digit hour of 14.
        mapOf(
            "UTC" to "UTC+00:00", "Asia/Kolkata" to "UTC+05:30", "America/St_Johns" to "UTC-03:30",
            "GMT-00:30" to "UTC-00:30", "Pacific/Kiritimati" to "UTC+14:00",
        ).forEach { (zone, offset) ->
            TimeZone.setDefault(TimeZone.getTimeZone(zone))
            assertEquals(zone, offset, readTimezoneInfo().second)
        }
    }

    @Test
    fun bootloaderStateFollowsFlashFlagThenBootStateThenTags() {
        fun status(flash: String, state: String, tags: String = "release-keys"): String? {
            ShadowSystemProperties.override("ro.boot.flash.locked", flash)
            ShadowSystemProperties.override("ro.boot.verifiedbootstate", state)
            ShadowBuild.setTags(tags)
            return readBootloaderStatus()
        }
        // From these cases: an orange or yellow boot state outranks the flash flag, the flag
        // outranks green, green matches in any case, and test-keys tags are the last resort before
        // null.
        assertEquals("Locked", status("1", "green"))
        assertEquals("Locked", status("1", ""))
        assertEquals("Unlocked", status("0", "green"))
        assertEquals("Unlocked / tampered (orange)", status("1", "orange"))
        assertEquals("Locked (verified)", status("", "GREEN"))
        assertEquals("Unlocked / tampered (yellow)", status("", "yellow"))
        assertEquals("Probably unlocked / custom build", status("", "", "test-keys"))
        assertNull(status("", ""))
    }

    @Test
    fun developerOptionsAreOnOffOrUnknown() {
        // With the setting never written, the reader returns null.
        assertNull(readDeveloperOptionsStatus(app))
        // Only 1 and 0 map to text; any other value, such as 2, counts as unknown.
        mapOf(1 to "On", 0 to "Off", 2 to null).forEach { (value, shown) ->
            Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, value)
            assertEquals(shown, readDeveloperOptionsStatus(app))
        }
    }

    @Test
    fun lastLocationIsTheNewestFixOfTheEnabledProvidersGpsWinningTies() {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(provider: String, time: Long) = Location(provider).apply { this.time = time }
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 100))
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 200))
        lm.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 300))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false)
        // All three providers have a location, but without a location permission the reader
        // returns null.
        assertNull(readLastKnownLocation(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Passive is disabled, so its newest time of 300 is ignored, and network at 200 beats GPS
        // at 100.
        assertEquals(LocationManager.NETWORK_PROVIDER, readLastKnownLocation(app)?.provider)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 200))
        // Raising GPS to 200 ties it with network, and the tie goes to GPS.
        assertEquals(LocationManager.GPS_PROVIDER, readLastKnownLocation(app)?.provider)
    }

    @Test
    fun reverseGeocodePrefersTheAddressLineThenPartsThenCountry() {
        val at = Location("gps")
        // Each lambda configures one US-locale Address, and the resulting list is what the shadow
        // geocoder returns.
        fun answer(vararg setup: Address.() -> Unit): String? {
            GeocoderWithAnswer.answer = setup.map { Address(Locale.US).apply(it) }
            return reverseGeocode(app, at)
        }
        assertNull(answer())
        // A first address line is used whole, even when other parts such as locality are set.
        assertEquals("1 Main St, Springfield", answer({ setAddressLine(0, "1 Main St, Springfield"); locality = "X" }))
        // Without an address line the non-blank parts are joined with a comma and a space, so the
        // blank sub-locality is dropped.
        assertEquals("12, Main St, Springfield, 12345, USA", answer({
            subThoroughfare = "12"; thoroughfare = "Main St"; subLocality = " "; locality = "Springfield"
            postalCode = "12345"; countryName = "USA"
        }))
        // A blank address line counts as absent, which leaves the country name on its own.
        assertEquals("USA", answer({ setAddressLine(0, " "); countryName = "USA" }))
        // When every part is blank, the result is null.
        assertNull(answer({ locality = " " }))
    }
}
