package com.fenredex.verify

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenredex.verify.remote.RemoteFlags
import com.fenredex.verify.ui.theme.AppThemeMode
import com.fenredex.verify.ui.theme.MantleVerifyTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

  /** Invoked when the runtime permission request returns. */
  private var postPermRefresh: (() -> Unit)? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()

    // Registered in onCreate because an activity result launcher must be registered before the
    // activity reaches STARTED.
    val permissionLauncher =
      registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The grant map is ignored, so the UI re-reads permission state itself after each tick.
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
      // BLUETOOTH_CONNECT is requested only when neither it nor the legacy BLUETOOTH permission is
      // held.
      if (!hasPermission(context, Manifest.permission.BLUETOOTH) &&
        !hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
      ) {
        add(Manifest.permission.BLUETOOTH_CONNECT)
      }
      if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) add(Manifest.permission.ACCESS_FINE_LOCATION)
      if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) add(Manifest.permission.ACCESS_COARSE_LOCATION)
      // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases never ask
      // for it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
      ) {
        add(Manifest.permission.POST_NOTIFICATIONS)
      }
    }
    // With nothing to ask, no request is made and the refresh callback never fires.
    if (perms.isNotEmpty()) {
      permissionLauncher.launch(perms.toTypedArray())
    }

    setContent {
      // Plain remember, so the current screen returns to MAIN after recreation while the theme
      // choice is kept.
      val screen = remember { mutableStateOf(Screen.MAIN) }
      val themeModeState = rememberSaveable { mutableStateOf(AppThemeMode.SYSTEM) }
      val mainListState = rememberLazyListState()
      val detectorsListState = rememberLazyListState()
      val permRefreshTick = remember { mutableStateOf(0) }
      // Set during composition so the launcher callback, created before setContent, can bump the
      // tick; a permission result that arrives before the first composition finds null and is
      // dropped.
      postPermRefresh = remember { { permRefreshTick.value = permRefreshTick.value + 1 } }
      val rootChecks = remember { mutableStateOf<List<RootCheck>>(emptyList()) }
      val rootCheckRunning = remember { mutableStateOf(false) }
      val coroutineScope = rememberCoroutineScope()

      // A Unit key runs the checks once each time this composition is created, including after
      // recreation.
      LaunchedEffect(Unit) {
        refreshChecks(coroutineScope, rootCheckRunning, this@MainActivity, rootChecks)
      }

      val adsEnabled by RemoteFlags.adsEnabled.collectAsStateWithLifecycle()
      val dark = when (themeModeState.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
      }
      MantleVerifyTheme(darkTheme = dark, dynamicColor = true) {
        Surface(modifier = Modifier.fillMaxSize()) {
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

  /** Runs the root checks off the main thread and publishes the results. */
  private fun refreshChecks(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    rootCheckRunning: androidx.compose.runtime.MutableState<Boolean>,
    activity: MainActivity,
    rootChecks: androidx.compose.runtime.MutableState<List<RootCheck>>,
  ) {
    coroutineScope.launch {
      rootCheckRunning.value = true
      // The checks run on the IO pool; the result and the running flag are set back on the
      // composition scope's dispatcher.
      rootChecks.value = withContext(Dispatchers.IO) {
        RootUtil.runRootChecks(activity.applicationContext)
      }
      rootCheckRunning.value = false
    }
  }
}
