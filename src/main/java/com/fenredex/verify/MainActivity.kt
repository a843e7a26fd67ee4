/*
 * Gathers a snapshot of this device's identifiers and security state and shows it in a Compose UI
 * with three screens picked from a bottom bar: a device information list, a root and Xposed check
 * screen, and an about screen. onCreate asks for any phone, location, Bluetooth and notification
 * permissions not yet granted. The permission result bumps a counter, and the counter makes
 * DeviceInfoScreen read every value again on Dispatchers.IO. Root check results come from RootUtil
 * and are kept in one MutableState that both the Home and Detector screens read. The read helpers
 * at the bottom catch their own exceptions and return null. buildDeviceReport turns each null into
 * a bracketed placeholder in a plain-text report.
 */
package com.fenredex.verify

import android.Manifest
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.MediaDrm
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.pm.PackageInfoCompat
import com.fenredex.verify.ads.AdBanner
import com.fenredex.verify.ads.InterstitialHolder
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenredex.verify.remote.RemoteFlags
import com.fenredex.verify.ui.theme.AppThemeMode
import com.fenredex.verify.ui.theme.MantleVerifyTheme
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the whole UI. Its only state outside Compose is postPermRefresh, which links the
 * permission callback to the composition.
 */
class MainActivity : ComponentActivity() {

  /** Invoked when the runtime permission request returns. */
  private var postPermRefresh: (() -> Unit)? = null

  /**
   * The launcher is registered here because registerForActivityResult must be called before the
   * activity reaches STARTED; calling it later from a click handler or from composition would
   * throw.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Content can now draw behind the system bars, so the Scaffold uses WindowInsets.safeDrawing
    // and each screen adds innerPadding to its own list padding.
    enableEdgeToEdge()

    val permissionLauncher =
      registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The callback ignores which permissions were granted. It only calls postPermRefresh,
        // which bumps permRefreshTick so DeviceInfoScreen reads everything again; the safe call
        // does nothing while the field is still null.
        postPermRefresh?.invoke()
      }

    // Request only the runtime permissions that are not granted yet.
    val context = this
    val perms = buildList {
      if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) add(Manifest.permission.READ_PHONE_STATE)
      if (!hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS)) {
        add(Manifest.permission.READ_PHONE_NUMBERS)
      }
      if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) add(Manifest.permission.ACCESS_WIFI_STATE)
      // Either the legacy BLUETOOTH grant or BLUETOOTH_CONNECT is enough. Only BLUETOOTH_CONNECT
      // is requested, and only when both are missing; if BLUETOOTH was granted at install, nothing
      // is added here.
      if (!hasPermission(context, Manifest.permission.BLUETOOTH) &&
        !hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
      ) {
        add(Manifest.permission.BLUETOOTH_CONNECT)
      }
      // Fine and coarse location are requested together so the user can pick either;
      // readLastKnownLocation accepts either grant.
      if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) add(Manifest.permission.ACCESS_FINE_LOCATION)
      if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) add(Manifest.permission.ACCESS_COARSE_LOCATION)
      // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is requested
      // only there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
      ) {
        add(Manifest.permission.POST_NOTIFICATIONS)
      }
    }
    // When everything is already granted, no request is launched and no callback fires, so the
    // tick stays 0; the first LaunchedEffect run in DeviceInfoScreen has already read the values.
    if (perms.isNotEmpty()) {
      permissionLauncher.launch(perms.toTypedArray())
    }

    // All UI state lives in this composition. screen uses remember, so it returns to MAIN after a
    // configuration change, while themeModeState uses rememberSaveable and keeps the user's
    // choice.
    setContent {
      val screen = remember { mutableStateOf(Screen.MAIN) }
      val themeModeState = rememberSaveable { mutableStateOf(AppThemeMode.SYSTEM) }
      // Each screen gets its own list state, held here above the when, so switching tabs and back
      // keeps each list's scroll position.
      val mainListState = rememberLazyListState()
      val detectorsListState = rememberLazyListState()
      val permRefreshTick = remember { mutableStateOf(0) }
      // The lambda is remembered so one instance is reused across recompositions, and it is
      // written into the field on every recomposition. Because it changes a MutableState, calling
      // it from the activity result starts a recomposition.
      postPermRefresh = remember { { permRefreshTick.value = permRefreshTick.value + 1 } }
      // Shared by RootCheckRows on Home and by the Detector screen. It stays empty until the first
      // run publishes results.
      val rootChecks = remember { mutableStateOf<List<RootCheck>>(emptyList()) }
      val rootCheckRunning = remember { mutableStateOf(false) }
      val coroutineScope = rememberCoroutineScope()

      // Runs once each time this composition starts, including after recreation. It passes the
      // remembered coroutineScope, not the effect's own scope, so the same launcher serves the
      // startup run and the "Run checks again" button.
      LaunchedEffect(Unit) {
        refreshChecks(coroutineScope, rootCheckRunning, this@MainActivity, rootChecks)
      }

      // Collected with the lifecycle, so collection pauses below STARTED. A change in the flag
      // shows or hides the banner and switches the interstitial on or off.
      val adsEnabled by RemoteFlags.adsEnabled.collectAsStateWithLifecycle()
      // SYSTEM follows isSystemInDarkTheme, so it updates whenever the system setting changes;
      // LIGHT and DARK pin the value.
      val dark = when (themeModeState.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
      }
      MantleVerifyTheme(darkTheme = dark, dynamicColor = true) {
        Surface(modifier = Modifier.fillMaxSize()) {
          // With safeDrawing, innerPadding covers the bottom bar plus the system insets. That is
          // why both listPadding and DeviceInfoScreen add their 16dp on top of it.
          Scaffold(
            contentWindowInsets = WindowInsets.safeDrawing,
            bottomBar = { mainBottomBar(adsEnabled, screen) },
          ) { innerPadding ->
            mainBody(
              innerPadding,
              mainListState,
              coroutineScope,
              detectorsListState,
              themeModeState,
              screen,
              permRefreshTick,
              rootChecks,
              rootCheckRunning,
            )
          }
        }
      }
    }
  }

  /** The ad banner, when ads are on, above the bottom bar. */
  @Composable
  private fun mainBottomBar(adsEnabled: Boolean, screen: MutableState<Screen>) {
    // The Column stacks the banner directly above the navigation row.
    Column {
      // The banner is composed only while adsEnabled is true; when the flag turns off, it leaves
      // the composition.
      if (adsEnabled) AdBanner(adUnitId = BANNER_AD_UNIT_ID)
      // Picking Detector while ads are on first calls InterstitialHolder.showIfReady. The screen
      // switches either way, and the call is also made when Detector is already selected.
      MantleBottomBar(
        selected = screen.value,
        onSelect = { selected ->
          if (selected == Screen.DETECTOR && adsEnabled) InterstitialHolder.showIfReady(this@MainActivity)
          screen.value = selected
        },
        onMantleClick = { openUrl(this@MainActivity, MANTLE_URL) },
      )
    }
  }

  /** The selected screen: Home, Detector or About. */
  @Composable
  private fun mainBody(
    innerPadding: PaddingValues,
    mainListState: LazyListState,
    coroutineScope: CoroutineScope,
    detectorsListState: LazyListState,
    themeModeState: MutableState<AppThemeMode>,
    screen: MutableState<Screen>,
    permRefreshTick: MutableState<Int>,
    rootChecks: MutableState<List<RootCheck>>,
    rootCheckRunning: MutableState<Boolean>,
  ) {
    // Adds 16dp to the Scaffold's top and bottom insets so the first and last cards clear the
    // bars; innerPadding's start and end are not used. For example, a bottom inset of 120dp gives
    // 136dp of bottom padding.
    val listPadding = PaddingValues(
      start = 16.dp,
      end = 16.dp,
      top = innerPadding.calculateTopPadding() + 16.dp,
      bottom = innerPadding.calculateBottomPadding() + 16.dp,
    )
    when (screen.value) {
      // MAIN receives the raw innerPadding because DeviceInfoScreen adds the same 16dp itself.
      // refreshKey is the permission tick that drives its reload.
      Screen.MAIN -> DeviceInfoScreen(
        ctx = this,
        listState = mainListState,
        refreshKey = permRefreshTick.value,
        rootChecks = rootChecks.value,
        contentPadding = innerPadding,
      )
      Screen.DETECTOR -> LazyColumn(
        state = detectorsListState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = listPadding,
        verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        item {
          MantleCard {
            Column(Modifier.padding(20.dp)) {
              Text(
                text = "Root / Xposed detector",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
              )
              Spacer(Modifier.height(8.dp))
              val checks = rootChecks.value
              // Shows "Running checks…" during a run. Otherwise it shows a count: for example, 9
              // results with 2 detected give "2 of 9 checks detected", and before any run it shows
              // "0 of 0".
              Text(
                text = if (rootCheckRunning.value) "Running checks…"
                else "${checks.count { it.detected }} of ${checks.size} checks detected",
                style = MaterialTheme.typography.bodyMedium,
              )
              Spacer(Modifier.height(12.dp))
              // The button is disabled while a run is in progress. refreshChecks does not check
              // the flag itself, so this is what keeps two runs from overlapping through the
              // button.
              Button(
                onClick = { refreshChecks(coroutineScope, rootCheckRunning, this@MainActivity, rootChecks) },
                enabled = !rootCheckRunning.value,
              ) { Text("Run checks again") }
            }
          }
        }
        // The same card that Home shows, reading the same shared list.
        item { RootCheckRows(rootChecks.value) }
      }
      Screen.ABOUT -> {
        val clipboard = LocalClipboardManager.current
        // remember sits inside this branch, so the package info is fetched again each time About
        // is opened and is forgotten when the user leaves it.
        val info = remember { packageManager.getPackageInfo(packageName, 0) }
        LazyColumn(
          modifier = Modifier.fillMaxSize(),
          contentPadding = listPadding,
          verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
          item {
            // versionName may be null, so orEmpty passes "" instead. PackageInfoCompat gives a
            // long version code on every API level.
            with(
              AboutAppItem(
                clipboard,
                this@MainActivity,
                info.packageName,
                info.versionName.orEmpty(),
                PackageInfoCompat.getLongVersionCode(info),
              )
            ) { Content() }
          }
          item { with(AboutLinksItem(this@MainActivity)) { Content() } }
          item {
            MantleCard {
              Column(Modifier.padding(16.dp)) {
                Text(
                  text = "Theme",
                  style = MaterialTheme.typography.titleMedium,
                  color = MaterialTheme.colorScheme.primary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                  // One chip per AppThemeMode entry. The label comes from the enum name,
                  // lowercased and then capitalized, so SYSTEM shows as "System". Tapping a chip
                  // sets themeModeState, which recomputes dark at the top of setContent.
                  AppThemeMode.entries.forEach { mode ->
                    FilterChip(
                      selected = themeModeState.value == mode,
                      onClick = { themeModeState.value = mode },
                      label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    )
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /** Runs the root checks off the main thread and publishes the results. */
  private fun refreshChecks(
    coroutineScope: CoroutineScope,
    rootCheckRunning: MutableState<Boolean>,
    activity: MainActivity,
    rootChecks: MutableState<List<RootCheck>>,
  ) {
    // The coroutine runs in the composition's scope, so it is cancelled when that composition is
    // disposed.
    coroutineScope.launch {
      // The flag is set before moving to IO, so the Detector screen switches to "Running checks…"
      // and disables its button right away.
      rootCheckRunning.value = true
      // The blocking checks run on Dispatchers.IO. Back in the calling scope, the result list
      // replaces the old one in a single assignment. The application context is passed, not the
      // activity.
      rootChecks.value = withContext(Dispatchers.IO) {
        RootUtil.runRootChecks(activity.applicationContext)
      }
      // Cleared after the results are published, which enables the button again.
      rootCheckRunning.value = false
    }
  }
}


/**
 * Opened by the Mantle pill in the bottom bar.
 */
private const val MANTLE_URL = "https://vendor.example"
/**
 * Added to the end of every shared text by buildShareText.
 */
private const val GITHUB_URL = "https://code.example/device-check"
/**
 * Passed to AdBanner only while ads are enabled.
 */
private const val BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001"

// --- Helper Functions ---

internal fun openUrl(ctx: Context, url: String) {
    // startActivity throws when no app can handle ACTION_VIEW. The broad catch only logs the
    // error, so unlike shareText, the user gets no feedback.
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Throwable) {
        Log.e("Verify", "Failed to open URL: $url", e)
    }
}

/**
 * A null base becomes empty, and trailing whitespace is trimmed so exactly one blank line sits
 * before the signature. For example, "IMEI: 1\n" becomes "IMEI: 1", a blank line, the signature
 * line, GITHUB_URL and a final newline.
 */
internal fun buildShareText(base: String?): String {
    return buildString {
        append(base.orEmpty().trimEnd())
        append("\n\n— Sent from Mantle Verify")
        append("\n")
        append(GITHUB_URL)
        append("\n")
    }
}

internal fun shareText(ctx: Context, text: String?, title: String) {
    // A plain-text SEND intent. The text goes through buildShareText, so even a null input is
    // shared with the signature.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, buildShareText(text))
    }
    // Wrapping the intent in a chooser shows the app picker every time, with the given title.
    val chooser = Intent.createChooser(send, title)
    try {
        ctx.startActivity(chooser)
    } catch (e: Throwable) {
        // A failure to start the chooser is shown to the user as a short toast.
        Toast.makeText(ctx, "No app found to share", Toast.LENGTH_SHORT).show()
    }
}

// --- Main UI Components ---

@Composable
internal fun MantleBottomBar(
    selected: Screen,
    onSelect: (Screen) -> Unit,
    onMantleClick: () -> Unit
) {
    // Bottom bar on the surface color with a soft top divider
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 4.dp
    ) {
        // navigationBarsPadding keeps the row above the system navigation area while the Surface
        // color extends beneath it.
        Column(
            modifier = Modifier.navigationBarsPadding()
        ) {
            // A 1dp divider at 10% outline alpha separates the bar from the content.
            HorizontalDivider(
                thickness = 1.dp, 
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f)
            )
            
            // SpaceBetween spreads the three nav items and the pill across the full width of a
            // fixed 64dp row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Navigation Items: Home, Detector, About
                NavIconWithLabel(
                    imageVector = Icons.Filled.Home,
                    label = "Home",
                    selected = selected == Screen.MAIN,
                    onClick = { onSelect(Screen.MAIN) }
                )

                NavIconWithLabel(
                    imageVector = Icons.Filled.Security,
                    label = "Detector",
                    selected = selected == Screen.DETECTOR,
                    onClick = { onSelect(Screen.DETECTOR) }
                )

                NavIconWithLabel(
                    imageVector = Icons.Filled.Info,
                    label = "About",
                    selected = selected == Screen.ABOUT,
                    onClick = { onSelect(Screen.ABOUT) }
                )

                // Highlighted Mantle Link (Brand)
                MantlePill(onClick = onMantleClick)
            }
        }
    }
}

/**
 * Clipping comes before background and clickable, so the tint and ripple follow the rounded shape.
 * The padding is applied last, so it sits inside the clickable area.
 */
@Composable
private fun NavIconWithLabel(
    imageVector: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val activeColor = MaterialTheme.colorScheme.primary
    // Unselected icons use onSurface at 40% alpha, while the selected item uses full primary.
    val inactiveColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) activeColor.copy(alpha = 0.1f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is always the label, so screen readers announce it even when the
            // visible text is hidden.
            Icon(
                imageVector = imageVector,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = if (selected) activeColor else inactiveColor
            )

            // The label is only shown for the selected item
            if (selected) {
                Spacer(Modifier.width(8.dp))

                Text(
                    text = label,
                    color = activeColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/**
 * A fixed 40dp pill with a horizontal two-color gradient across its width.
 */
@Composable
private fun MantlePill(
    onClick: () -> Unit
) {
    val gradient = Brush.horizontalGradient(
        colors = listOf(
            Color(0xFF07B6A5), // Teal
            Color(0xFFF1840E)  // Orange
        )
    )

    // Clipping before background keeps the gradient inside the 20dp rounded corners, which also
    // makes a full half-circle end for a 40dp height.
    Box(
        modifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(gradient)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Mantle",
                color = Color.White,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(Modifier.width(6.dp))

            // This icon indicates it leads to another website
            Icon(
                imageVector = Icons.Filled.CallMade,
                contentDescription = null, // Not crucial for accessibility
                modifier = Modifier.size(16.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * ctx is the context used for the data reads, and localContext is passed to the cards for UI
 * actions such as toasts. refreshKey controls when the data is read again.
 */
@Composable
fun DeviceInfoScreen(
    ctx: Context,
    listState: LazyListState,
    modifier: Modifier = Modifier,
    refreshKey: Int = 0,
    rootChecks: List<RootCheck> = emptyList(),
    contentPadding: PaddingValues = PaddingValues()
) {
    val localContext = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // One state per value. Each starts as null, so the report shows placeholders until the first
    // read fills it in.
    val imei1 = remember { mutableStateOf<String?>(null) }
    val imei2 = remember { mutableStateOf<String?>(null) }
    val serial = remember { mutableStateOf<String?>(null) }
    val bt = remember { mutableStateOf<String?>(null) }
    val wifiMac = remember { mutableStateOf<String?>(null) }
    val wifiSsid = remember { mutableStateOf<String?>(null) }
    val phone = remember { mutableStateOf<String?>(null) }
    val adId = remember { mutableStateOf<String?>(null) }
    val androidId = remember { mutableStateOf<String?>(null) }
    val drmMediaId = remember { mutableStateOf<String?>(null) }
    val country = remember { mutableStateOf<String?>(null) }
    val simOperator = remember { mutableStateOf<String?>(null) }
    val simIccid = remember { mutableStateOf<String?>(null) }
    val simImsi = remember { mutableStateOf<String?>(null) }
    val simMccMnc = remember { mutableStateOf<String?>(null) }
    val gsfId = remember { mutableStateOf<String?>(null) }
    val gmailPrimary = remember { mutableStateOf<String?>(null) }
    val tzId = remember { mutableStateOf<String?>(null) }
    val tzOffset = remember { mutableStateOf<String?>(null) }
    val gpsLat = remember { mutableStateOf<Double?>(null) }
    val gpsLon = remember { mutableStateOf<Double?>(null) }
    val gpsAddress = remember { mutableStateOf<String?>(null) }
    val bootloaderStatus = remember { mutableStateOf<String?>(null) }
    val developerOptionsStatus = remember { mutableStateOf<String?>(null) }

    // Keyed on refreshKey: it runs on the first composition and restarts whenever a permission
    // result bumps the key.
    LaunchedEffect(refreshKey) {
        // Read all identifiers off the main thread
        withContext(Dispatchers.IO) {
            // Each value is written to snapshot state from the IO thread as soon as it is read, so
            // the cards fill in one by one in this order rather than all at once.
            imei1.value = readImei(ctx, 0)
            imei2.value = readImei(ctx, 1)
            serial.value = readSerial(ctx)
            bt.value = readBluetoothAddress()
            // readWifiInfo returns the MAC and SSID as a pair; on failure both are null.
            val (mac, ssid) = readWifiInfo(ctx)
            wifiMac.value = mac
            wifiSsid.value = ssid
            phone.value = readPhoneNumber(ctx)
            adId.value = readAdvertisingId(ctx)
            androidId.value = readAndroidId(ctx)
            drmMediaId.value = readMediaDrmId()
            country.value = readCountry(ctx)
            simOperator.value = readSimOperator(ctx)
            simIccid.value = readIccid(ctx)
            simImsi.value = readImsi(ctx)
            simMccMnc.value = readSimMccMnc(ctx)
            gsfId.value = readGsfAndroidId(ctx)
            gmailPrimary.value = readPrimaryGmail(ctx)
            val (zoneId, zoneOffset) = readTimezoneInfo()
            tzId.value = zoneId
            tzOffset.value = zoneOffset
            // Reverse geocoding runs only when a last known location exists. It can do a blocking
            // lookup, so it runs here on IO.
            val location = readLastKnownLocation(ctx)
            gpsLat.value = location?.latitude
            gpsLon.value = location?.longitude
            gpsAddress.value = location?.let { reverseGeocode(ctx, it) }
            bootloaderStatus.value = readBootloaderStatus()
            developerOptionsStatus.value = readDeveloperOptionsStatus(ctx)
        }
    }

    // Keyed on all 24 values, so any change rebuilds the report string. During one read pass, the
    // report can be rebuilt up to 24 times as the values arrive.
    val deviceReport = remember(
        imei1.value,
        imei2.value,
        serial.value,
        bt.value,
        wifiMac.value,
        wifiSsid.value,
        phone.value,
        adId.value,
        androidId.value,
        drmMediaId.value,
        country.value,
        simOperator.value,
        simIccid.value,
        simImsi.value,
        simMccMnc.value,
        gsfId.value,
        gmailPrimary.value,
        tzId.value,
        tzOffset.value,
        gpsLat.value,
        gpsLon.value,
        gpsAddress.value,
        bootloaderStatus.value,
        developerOptionsStatus.value
    ) {
        // The string is wrapped in a MutableState, so DeviceInfoCardItem receives a state holder;
        // a new holder is created each time a key changes.
        mutableStateOf<String?>(
            buildDeviceReport(
                timezoneId = tzId.value,
                timezoneOffset = tzOffset.value,
                latitude = gpsLat.value,
                longitude = gpsLon.value,
                locationLabel = gpsAddress.value,
                imei1 = imei1.value,
                imei2 = imei2.value,
                serial = serial.value,
                bluetoothMac = bt.value,
                wifiMac = wifiMac.value,
                wifiSsid = wifiSsid.value,
                phoneNumber = phone.value,
                advertisingId = adId.value,
                androidId = androidId.value,
                drmMediaId = drmMediaId.value,
                country = country.value,
                simOperator = simOperator.value,
                simIccid = simIccid.value,
                simImsi = simImsi.value,
                simMccMnc = simMccMnc.value,
                gsfAndroidId = gsfId.value,
                primaryGmail = gmailPrimary.value,
                bootloaderStatus = bootloaderStatus.value,
                developerOptionsStatus = developerOptionsStatus.value
            )
        )
    }

    // The same padding rule as listPadding in MainActivity: 16dp on each side, plus the Scaffold's
    // top and bottom insets.
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            top = contentPadding.calculateTopPadding() + 16.dp,
            bottom = contentPadding.calculateBottomPadding() + 16.dp
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The shared root check results are shown first, above the device data.
        item { RootCheckRows(rootChecks) }

        item {
            // The item objects are built and then invoked with the LazyItemScope. They receive the
            // MutableState holders rather than plain values.
            DeviceInfoCardItem(
                reportText = deviceReport,
                clipboard = clipboard,
                context = localContext,
                tzId = tzId,
                tzOffset = tzOffset,
                locationLabel = gpsAddress,
                gpsLat = gpsLat,
                gpsLon = gpsLon
            )(this)
        }
        item {
            SecurityStatusItem(
                clipboard = clipboard,
                context = localContext,
                bootloaderStatus = bootloaderStatus,
                devOptionsStatus = developerOptionsStatus
            )(this)
        }
        item { DeviceInfoItem(clipboard, localContext)(this) }
        item { ImeiItem(clipboard, localContext, imei1, imei2, serial)(this) }
        item { NetworkRadioItem(clipboard, localContext, simOperator, simIccid, simImsi, simMccMnc)(this) }
        item { WifiBluetoothItem(clipboard, localContext, wifiSsid, wifiMac, bt)(this) }
        // GoogleIdsItem and DrmMediaItem are called through Content(this) instead of being invoked
        // directly like the others.
        item { GoogleIdsItem(clipboard, localContext, androidId, adId, gsfId, gmailPrimary).Content(this) }
        item { DrmMediaItem(clipboard, localContext, drmMediaId).Content(this) }
        item { DeviceInfoPhoneItem(clipboard, localContext, phone)(this) }
        item { DeviceInfoNote() }
    }
    
}

// --- Section Components ---

internal fun Context.toast(message: String) {
    // A short-duration toast on any context, used as a shorthand for feedback.
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** The host part of a URL, or the URL itself when it has none. */
internal fun hostOf(url: String): String = Uri.parse(url).host ?: url

/**
 * The getters return the Material filled icons each time they are read.
 */
object MantleIcons {
    val Copy: ImageVector get() = Icons.Filled.ContentCopy
    val Share: ImageVector get() = Icons.Filled.Share
}

@Composable
fun CopyIcon() {
    Icon(MantleIcons.Copy, contentDescription = "Copy")
}

@Composable
fun ShareIcon() {
    Icon(MantleIcons.Share, contentDescription = "Share")
}

/** A label and value row; a tap copies the value and reports "<label> copied". */
@Composable
fun CopyRow(
    label: String,
    value: String,
    clipboard: ClipboardManager,
    onCopy: (String) -> Unit,
) {
    // The whole row is the click target, and the copied text is the value, not the label. The two
    // text weights, 0.35 and 0.65, share the width left after CopyIcon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Compose's ClipboardManager takes an AnnotatedString, so the plain value is
                // wrapped.
                clipboard.setText(AnnotatedString(value))
                onCopy("$label copied")
            }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$label:", modifier = Modifier.weight(0.35f), style = MaterialTheme.typography.bodyMedium)
        Text(value, modifier = Modifier.weight(0.65f), style = MaterialTheme.typography.bodyMedium)
        CopyIcon()
    }
}

@Composable
fun LinkItem(
    label: String,
    value: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // The label takes the remaining width with weight 1, and the value is sized to its content at
    // the end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No contentDescription is needed because the label text next to the icon already
        // describes the row.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
    }
}

/** One row per root check: its label, whether it was detected, and its detail. */
@Composable
fun RootCheckRows(rootChecks: List<RootCheck>) {
    MantleCard {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = "Root checks",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(12.dp))
            // Shown before the first run finishes and whenever a run returns an empty list.
            if (rootChecks.isEmpty()) {
                Text("No results yet", style = MaterialTheme.typography.bodyMedium)
            }
            rootChecks.forEachIndexed { index, check ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(check.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // A detection is shown in the error color and a clear result in primary, so
                    // detections stand out.
                    Text(
                        text = if (check.detected) "Detected" else "Not detected",
                        style = MaterialTheme.typography.labelLarge,
                        color = if (check.detected) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    )
                }
                // A detail line appears only for checks that carry one.
                check.detail?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )
                }
                // Dividers go only between rows: with 3 checks, they follow index 0 and index 1.
                if (index < rootChecks.size - 1) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 6.dp),
                        thickness = 1.dp,
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f)
                    )
                }
            }
        }
    }
}

@Composable
fun DeviceInfoNote() {
    // The same note appears at the end of buildDeviceReport, so the shared text carries it too.
    Text(
        text = "Note: If Mantle / Xposed hooks are active for com.fenredex.verify, the above values may be virtualized.",
        modifier = Modifier.padding(horizontal = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    )
}

@Composable
internal fun InfoRow(label: String, value: String) {
    // Like CopyRow without the click handling or icon, and with a 0.4/0.6 split between label and
    // value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$label:", modifier = Modifier.weight(0.4f), style = MaterialTheme.typography.bodyMedium)
        Text(value, modifier = Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The offset comes from rawOffset, which leaves out daylight saving, so it shows the zone's
 * standard offset.
 */
@SuppressLint("DiscouragedApi")
internal fun readTimezoneInfo(): Pair<String?, String?> {
    return try {
        val tz = TimeZone.getDefault()
        val id = tz.id
        val offsetMillis = tz.rawOffset
        // Integer division truncates toward zero, and % keeps the sign, so abs is applied to both.
        // For example, -12600000 ms gives hours -3 and minutes -30, which becomes "UTC-03:30";
        // 19800000 ms gives "UTC+05:30".
        val hours = offsetMillis / 3600000
        val minutes = (offsetMillis / 60000) % 60
        val sign = if (offsetMillis >= 0) "+" else "-"
        val offset = "UTC" + sign + String.format("%02d:%02d", abs(hours), abs(minutes))
        id to offset
    } catch (e: Throwable) {
        // Any failure gives null for both values, which the report shows as "[missing]".
        null to null
    }
}

internal fun readLastKnownLocation(ctx: Context): Location? {
    return try {
        // With no LocationManager, the function returns null before checking permissions.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val hasFine = hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val hasCoarse = hasPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either location grant is enough. With neither, no provider is queried.
        if (!hasFine && !hasCoarse) return null
        // Only enabled providers are listed, so a disabled GPS is skipped.
        val providers = lm.getProviders(true)
        var best: Location? = null
        val preferred = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        // The preferred order sets only the visiting order; the newest fix wins. A GPS fix with
        // time 1000 loses to a network fix with time 2000.
        for (provider in preferred) {
            if (!providers.contains(provider)) continue
            // runCatching covers each provider separately, so an exception from one still leaves
            // the others to try.
            val loc = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
            if (loc != null) {
                // The comparison is strict, so on a tie the provider visited first (GPS before
                // network) is kept.
                if (best == null || loc.time > best.time) {
                    best = loc
                }
            }
        }
        best
    } catch (e: Throwable) {
        Log.e("Verify", "location read failed", e)
        null
    }
}

internal fun reverseGeocode(ctx: Context, loc: Location): String? {
    return try {
        // The default locale makes the address appear in the user's language. The lookup may
        // block, which is why it runs on IO.
        val geocoder = Geocoder(ctx, Locale.getDefault())
        val address = geocoder.getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull()
        if (address == null) return null
        // The first formatted address line is preferred. The field-by-field join is used only when
        // that line is null or blank.
        val fullLine = address.getAddressLine(0)
        if (!fullLine.isNullOrBlank()) return fullLine
        // listOfNotNull drops null fields and the filter drops blank ones. With only locality and
        // countryName set, the result is "locality, countryName".
        val parts = listOfNotNull(
            address.subThoroughfare,
            address.thoroughfare,
            address.subLocality,
            address.locality,
            address.adminArea,
            address.postalCode,
            address.countryName
        ).filter { it.isNotBlank() }
        parts.joinToString(", ").ifBlank { address.countryName }
    } catch (e: Throwable) {
        Log.e("Verify", "reverse geocode failed", e)
        null
    }
}

/**
 * Only null is replaced. Missing-value text defaults to "[missing]", and callers pass their own
 * labels such as "[no fix]".
 */
private fun String?.orMissing(missingLabel: String = "[missing]"): String = this ?: missingLabel

@Suppress("UNUSED_PARAMETER")
private fun buildDeviceReport(
    timezoneId: String?,
    timezoneOffset: String?,
    latitude: Double?,
    longitude: Double?,
    locationLabel: String?,
    imei1: String?,
    imei2: String?,
    serial: String?,
    bluetoothMac: String?,
    wifiMac: String?,
    wifiSsid: String?,
    phoneNumber: String?,
    advertisingId: String?,
    androidId: String?,
    drmMediaId: String?,
    country: String?,
    simOperator: String?,
    simIccid: String?,
    simImsi: String?,
    simMccMnc: String?,
    gsfAndroidId: String?,
    primaryGmail: String?,
    bootloaderStatus: String?,
    developerOptionsStatus: String?
): String {
    // Coordinates are formatted to six decimal places, so 51.5 becomes "51.500000". A missing
    // value becomes "[no fix]".
    val lat = latitude?.let { String.format("%.6f", it) } ?: "[no fix]"
    val lon = longitude?.let { String.format("%.6f", it) } ?: "[no fix]"
    // The sections follow the same order as the cards below the root checks. Each null value gets
    // a placeholder that suggests why it may be absent.
    return buildString {
        appendLine("Mantle Verify — Device Report")
        appendLine("----------------------------------------")
        appendLine("Location & Timezone")
        // When geocoding fails but a fix exists, the location line reads "[no fix]" while latitude
        // and longitude still show numbers.
        appendLine("  Location: ${locationLabel.orMissing("[no fix]")}")
        appendLine("  Timezone: ${timezoneId.orMissing()}")
        appendLine("  UTC Offset: ${timezoneOffset.orMissing()}")
        appendLine("  Latitude: $lat")
        appendLine("  Longitude: $lon")
        appendLine()
        appendLine("Security status")
        appendLine("  Bootloader: ${bootloaderStatus.orMissing("[unknown]")}")
        appendLine("  Developer options: ${developerOptionsStatus.orMissing("[unknown]")}")
        appendLine()
        appendLine("Device Info")
        // The Build fields are read straight from the platform when the report is built, not from
        // the collected state.
        appendLine("  Model: ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("  Build fingerprint: ${Build.FINGERPRINT ?: "unknown"}")
        appendLine("  Android version: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        appendLine()
        appendLine("IMEI / Device IDs")
        appendLine("  IMEI 1: ${imei1.orMissing("[restricted / unavailable]")}")
        appendLine("  IMEI 2: ${imei2.orMissing("[restricted / unavailable]")}")
        appendLine("  Hardware Serial: ${serial.orMissing("[restricted / unavailable]")}")
        appendLine()
        appendLine("Network & Radio")
        appendLine("  SIM Operator: ${simOperator.orMissing()}")
        appendLine("  SIM ICCID: ${simIccid.orMissing("[restricted / unavailable]")}")
        appendLine("  IMSI: ${simImsi.orMissing("[restricted / unavailable]")}")
        appendLine("  MCC/MNC: ${simMccMnc.orMissing()}")
        appendLine()
        appendLine("Wi-Fi & Bluetooth")
        appendLine("  Wi-Fi SSID: ${wifiSsid.orMissing("[none / requires location]")}")
        appendLine("  Wi-Fi MAC: ${wifiMac.orMissing("[randomized / restricted]")}")
        appendLine("  Bluetooth MAC: ${bluetoothMac.orMissing("[randomized / restricted]")}")
        appendLine()
        appendLine("Google / IDs")
        appendLine("  Android ID: ${androidId.orMissing("[restricted / unavailable]")}")
        appendLine("  Advertising ID: ${advertisingId.orMissing("[restricted / unavailable]")}")
        appendLine("  GSF (android_id): ${gsfAndroidId.orMissing("[not found]")}")
        appendLine("  GMail (primary): ${primaryGmail.orMissing("[not found / permission denied]")}")
        appendLine()
        appendLine("DRM & Media")
        appendLine("  DRM Media ID: ${drmMediaId.orMissing("[restricted / unavailable]")}")
        appendLine()
        appendLine("Phone number")
        appendLine("  Mobile Number (Line1): ${phoneNumber.orMissing("[permission denied / unavailable]")}")
        appendLine()
        appendLine("Note: If Mantle / Xposed hooks are active for com.fenredex.verify, the above values may be virtualized.")
    }
}

/**
 * The copy and share buttons appear only when their callbacks are given.
 */
@Composable
fun InfoCard(
    title: String,
    rows: List<Pair<String, String>>,
    onCopy: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null
) {
    MantleCard {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                if (onCopy != null) {
                    IconButton(onClick = onCopy) { CopyIcon() }
                }
                if (onShare != null) {
                    IconButton(onClick = onShare) { ShareIcon() }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Each pair is split into a label and a value. Top alignment keeps the label at the
            // top when a long value wraps, and dividers go only between rows.
            rows.forEachIndexed { index, (label, value) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "$label:",
                        modifier = Modifier.weight(0.4f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )
                    Text(
                        text = value,
                        modifier = Modifier.weight(0.6f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                if (index < rows.size - 1) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        thickness = 1.dp,
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f)
                    )
                }
            }
        }
    }
}

/**
 * The card always fills the available width; the caller's modifier is applied before that. It has
 * no elevation, a 1dp border and 24dp corners.
 */
@Composable
fun MantleCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f),
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, borderColor)
    ) {
        // The content runs in the Card's ColumnScope, so callers can use column modifiers such as
        // weight.
        content()
    }
}

// --- Data Logic ---

internal fun hasPermission(ctx: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

/**
 * getDefaultAdapter returns null on devices without Bluetooth, which gives null here. On API 31
 * and above, reading the address without BLUETOOTH_CONNECT throws SecurityException, which the
 * catch turns into null.
 */
@Suppress("DEPRECATION", "HardwareIds")
internal fun readBluetoothAddress(): String? = try {
    BluetoothAdapter.getDefaultAdapter()?.address
} catch (e: Throwable) {
    Log.e("Verify", "bt read failed", e)
    null
}

@SuppressLint("DefaultLocale", "HardwareIds")
@Suppress("DEPRECATION")
internal fun readWifiInfo(ctx: Context): Pair<String?, String?> = try {
    // The service is taken from the application context. A missing manager or missing connection
    // info gives null for both values.
    val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val info = wm?.connectionInfo
    
    val mac = info?.macAddress
    // The platform returns a UTF-8 SSID wrapped in double quotes. Removing one leading and one
    // trailing quote turns "\"HomeNet\"" into HomeNet.
    val ssid = info?.ssid?.removePrefix("\"")?.removeSuffix("\"")
    
    mac to ssid
} catch (e: Throwable) {
    Log.e("Verify", "wifi read failed", e)
    null to null
}

@SuppressLint("HardwareIds")
@Suppress("DEPRECATION")
internal fun readAndroidId(ctx: Context): String? = try {
    // ANDROID_ID comes from Settings.Secure. On API 26 and above, its value is scoped to the app's
    // signing key and the user.
    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
} catch (e: Throwable) {
    Log.e("Verify", "android id failed", e)
    null
}

@SuppressLint("DefaultLocale", "HardwareIds")
@Suppress("DEPRECATION")
internal fun readSerial(ctx: Context): String? {
    // Prefer Build.SERIAL; fall back to Build.getSerial() on O+ when it is unusable
    val buildSerial = try { Build.SERIAL } catch(e: Throwable) { null }
    
    return try {
        // Build.SERIAL is kept when it is usable, or on any device below API 26. Otherwise
        // Build.getSerial() is tried. For example, on API 30 with Build.SERIAL reading "unknown",
        // getSerial is called, and if it throws for lack of permission, the inner catch returns
        // null.
        if ((!buildSerial.isNullOrBlank() && !buildSerial.equals("unknown", true)) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            buildSerial
        } else {
            try { Build.getSerial() } catch (e: Throwable) { null }
        }
    } catch (e: Throwable) {
        Log.e("Verify", "serial read failed", e)
        null
    }
}

@SuppressLint("DefaultLocale", "MissingPermission", "HardwareIds")
@Suppress("DEPRECATION")
internal fun readImei(ctx: Context, slotIndex: Int): String? {
    // A failure to get the TelephonyManager is logged, and null is returned at once.
    val tm = try {
        ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    } catch (e: Throwable) {
        Log.e("Verify", "imei read failed", e)
        return null
    }

    return try {
        // On API 26 and above, slot 0 tries imei and then deviceId, while other slots call
        // getImei(slotIndex). A SecurityException, which apps without privileged access get on
        // newer releases, becomes null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (slotIndex == 0) {
                    // Try getImei() first, then fallback to deviceId
                    tm.imei ?: tm.deviceId
                } else {
                    tm.getImei(slotIndex)
                }
            } catch (e: SecurityException) {
                null
            }
        } else {
            // Below API 26, only deviceId exists, and the slot index is ignored, so slots 0 and 1
            // read the same value.
            tm.deviceId
        }
    } catch (e: Throwable) {
        null
    }
}

@SuppressLint("MissingPermission", "HardwareIds")
@Suppress("DEPRECATION")
internal fun readPhoneNumber(ctx: Context): String? = try {
    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    try {
        // A SecurityException becomes null without logging, while any other failure is logged.
        // readImsi and readIccid below follow the same pattern.
        tm.line1Number
    } catch (e: SecurityException) {
        null
    }
} catch (e: Throwable) {
    Log.e("Verify", "phone read failed", e)
    null
}

@SuppressLint("MissingPermission", "HardwareIds")
@Suppress("DEPRECATION")
internal fun readImsi(ctx: Context): String? = try {
    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    try {
        tm.subscriberId
    } catch (e: SecurityException) {
        null
    }
} catch (e: Throwable) {
    Log.e("Verify", "imsi read failed", e)
    null
}

@SuppressLint("MissingPermission", "HardwareIds")
@Suppress("DEPRECATION")
internal fun readIccid(ctx: Context): String? = try {
    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    try {
        tm.simSerialNumber
    } catch (e: SecurityException) {
        null
    }
} catch (e: Throwable) {
    Log.e("Verify", "iccid read failed", e)
    null
}

internal fun readSimOperator(ctx: Context): String? = try {
    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    try {
        // The name of the SIM's operator. No extra permission is involved, but the
        // SecurityException catch mirrors the other readers.
        tm.simOperatorName
    } catch (e: SecurityException) {
        null
    }
} catch (e: Throwable) {
    Log.e("Verify", "sim op read failed", e)
    null
}

internal fun readSimMccMnc(ctx: Context): String? = try {
    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    try {
        // simOperator is the SIM's MCC and MNC joined as one digit string, usually 5 or 6 digits.
        tm.simOperator
    } catch (e: SecurityException) {
        null
    }
} catch (e: Throwable) {
    Log.e("Verify", "sim mccmnc read failed", e)
    null
}

internal fun readCountry(ctx: Context): String? = try {
    // The country comes from the default Locale, not from the SIM or the network.
    Locale.getDefault().country
} catch (_: Throwable) {
    null
}

@Suppress("DEPRECATION")
internal fun readMediaDrmId(): String? {
    // The scheme UUID passed to MediaDrm. If the device does not support that scheme, construction
    // throws, the warning is logged, and the function returns null.
    val widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
    
    val drm = try {
        MediaDrm(widevineUuid)
    } catch (e: Exception) {
        Log.w("Verify", "Failed to create MediaDrm: ${e.message}")
        return null
    }

    try {
        val id = try {
            // If the constant property name is rejected with IllegalArgumentException, the read is
            // retried with the literal name; any failure in that retry gives null.
            drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
        } catch (e: IllegalArgumentException) {
            try {
                drm.getPropertyByteArray("deviceUniqueId")
            } catch (_: Throwable) {
                null
            }
        }

        if (id != null && id.isNotEmpty()) {
            // Treat as binary if any byte falls outside [0-9A-Za-z-], otherwise as text
            val isBinary = id.any { it.toInt() !in 48..57 && it.toInt() !in 65..90 && it.toInt() !in 97..122 && it.toInt() != 45 }
            return if (isBinary) {
                // For a Byte argument, %02x adds 256 to negative values, so -1 prints as "ff". A
                // 16-byte ID becomes 32 hex characters.
                id.joinToString("") { String.format("%02x", it) }
            } else {
                String(id, StandardCharsets.UTF_8)
            }
        } else {
            Log.w("Verify", "MediaDrm returned empty/none deviceUniqueId")
        }
    } catch (e: Exception) {
        Log.w("Verify", "MediaDrm unavailable: ${e.message}")
    } finally {
        try {
            drm.release()
        } catch (_: Throwable) {}
    }
    
    return null
}

@Suppress("ComplexCondition", "DEPRECATION")
@SuppressLint("InlinedApi", "Recycle", "HardwareIds")
internal fun readGsfAndroidId(ctx: Context): String? = try {
    val provider = "com.google.android.gsf.gservices"
    // If the provider is not installed, the function returns null before any query is made.
    if (ctx.packageManager.resolveContentProvider(provider, 0) == null) {
        null
    } else {
        val resolver = ctx.contentResolver
        val uri = Uri.parse("content://$provider")
        val key = "android_id"
        // The newer query layout is tried first. If it gives no usable value, the older name=?
        // selection with a "value" projection is tried.
        queryGservicesValue(resolver, uri, key, isNewSchema = true)
            ?: queryGservicesValue(resolver, uri, key, isNewSchema = false)
    }
} catch (_: SecurityException) {
    null
} catch (e: Throwable) {
    Log.e("Verify", "gsf read failed", e)
    null
}

@Suppress("DEPRECATION")
private fun queryGservicesValue(
    resolver: ContentResolver,
    uri: Uri,
    key: String,
    isNewSchema: Boolean,
): String? {
    val cursor = if (isNewSchema) {
        resolver.query(uri, null, null, arrayOf(key), null)
    } else {
        resolver.query(uri, arrayOf("value"), "name=?", arrayOf(key), null)
    }
    // use closes the cursor on every path, and a null cursor gives null.
    return cursor?.use {
        if (!it.moveToFirst()) return@use null
        // With two or more columns, the row is read as name then value, so column 1 is taken; a
        // single column is the requested "value" projection.
        val value = if (it.columnCount >= 2) it.getString(1) else it.getString(0)
        if (value.isNullOrBlank()) {
            null
        } else {
            // Numeric values are shown in hex, so "12345" becomes "3039" and -1 becomes
            // "ffffffffffffffff". Text that does not fit a Long is returned unchanged.
            value.toLongOrNull()?.let { lng -> java.lang.Long.toHexString(lng) } ?: value
        }
    }
}

@Suppress("MissingPermission", "Deprecation")
internal fun readPrimaryGmail(ctx: Context): String? = try {
    // The name of the first account of type com.google. On API 26 and above, only accounts visible
    // to this app are returned, so the result can be null even when such accounts exist.
    val am = AccountManager.get(ctx)
    @Suppress("DEPRECATION")
    am.getAccountsByType("com.google").firstOrNull()?.name
} catch (e: Throwable) {
    Log.e("Verify", "gmail read failed", e)
    null
}

internal fun readAdvertisingId(ctx: Context): String? = try {
    // getAdvertisingIdInfo blocks and throws when called on the main thread, so it is only called
    // from the IO block in DeviceInfoScreen.
    AdvertisingIdClient.getAdvertisingIdInfo(ctx).id
} catch (e: Throwable) {
    Log.e("Verify", "ad id read failed", e)
    null
}

@SuppressLint("PrivateApi", "DiscouragedPrivateApi")
private fun getSystemProperty(key: String): String? {
    return try {
        // SystemProperties.get(String) is reached through reflection. A blank result becomes null,
        // so unset properties look the same as failed reads.
        val systemProperties = Class.forName("android.os.SystemProperties")
        val getMethod = systemProperties.getMethod("get", String::class.java)
        (getMethod.invoke(null, key) as String).takeIf { it.isNotBlank() }
    } catch (e: Throwable) {
        Log.e("Verify", "sysprop $key failed", e)
        null
    }
}

/**
 * Determines bootloader lock status, best effort based on build/boot properties.
 */
internal fun readBootloaderStatus(): String? = try {
    val flashLocked = getSystemProperty("ro.boot.flash.locked")
    
    // A green verified boot state (or none at all) together with a locked flash flag counts as locked.
    val verifiedbootstate = getSystemProperty("ro.boot.verifiedbootstate")
    val tags = Build.TAGS ?: ""
    
    when {
        // The order of the cases decides the result. flash.locked "1" with state green or absent
        // gives "Locked". "1" with orange falls through to "Unlocked / tampered (orange)". "0"
        // gives "Unlocked" whatever the state. A green state with no flash property gives "Locked
        // (verified)".
        flashLocked == "1" && (verifiedbootstate == null || verifiedbootstate.equals("green", ignoreCase = true)) -> "Locked"
        flashLocked == "0" -> "Unlocked"
        verifiedbootstate.equals("green", ignoreCase = true) -> "Locked (verified)"
        verifiedbootstate.equals("orange", ignoreCase = true) ||
            verifiedbootstate.equals("yellow", ignoreCase = true) ||
            verifiedbootstate.equals("red", ignoreCase = true) -> "Unlocked / tampered ($verifiedbootstate)"
        // The build tags are checked only when neither boot property decides the status; with none
        // of the signals present, the result is null.
        tags.contains("test-keys") -> "Probably unlocked / custom build"
        else -> null
    }
} catch (e: Throwable) {
    Log.e("Verify", "bootloader status read failed", e)
    null
}

/**
 * Checks if Developer Options are enabled in the system settings.
 */
internal fun readDeveloperOptionsStatus(ctx: Context): String? = try {
    // The default of -1 marks a missing setting. Any value other than 1 or 0 gives null, which the
    // report shows as "[unknown]".
    val enabled = Settings.Global.getInt(
        ctx.contentResolver,
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
        -1
    )
    
    when (enabled) {
        1 -> "On"
        0 -> "Off"
        else -> null
    }
} catch (e: Throwable) {
    Log.e("Verify", "dev options read failed", e)
    null
}
