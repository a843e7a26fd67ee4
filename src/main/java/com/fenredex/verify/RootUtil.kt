/*
 * Runs a fixed series of independent device-integrity heuristics and returns each outcome as a
 * RootCheck. runRootChecks calls every private check in a set order, and the list keeps that
 * order. Each check reads one kind of evidence and turns it into a label, a flag and a readable
 * detail string. The evidence comes from package lookups, file existence, /proc/mounts, getprop
 * output, shell commands or a secure setting. The checks share no state, and several of them catch
 * their own failures and report not detected instead of throwing.
 */
package com.fenredex.verify

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object RootUtil {

    /**
     * Builds a new list on each call holding sixteen results, one per call below, with no
     * deduplication between overlapping checks.
     */
    suspend fun runRootChecks(ctx: Context): List<RootCheck> {
        val checks = mutableListOf<RootCheck>()

        checks += checkRootManagementApps(ctx)
        checks += checkRootOrXposedApps(ctx)
        checks += checkTestKeys()
        checks += checkBusybox()
        checks += checkSuBinary()
        checks += checkSuExistsOnPath()
        checks += checkRwSystemPartitions()
        checks += checkDangerousProps()

        // Advanced heuristics
        checks += checkRootCloakingApps(ctx)          // Known root-hiding apps
        checks += checkSelinuxPermissive()            // SELinux in permissive mode
        checks += checkMagiskTraces()                 // /sbin/.magisk, /data/adb/magisk, etc.
        checks += checkMagiskModules()                // /data/adb/modules entries
        checks += checkXposedIndications(ctx)         // XposedInstaller / LSPosed remnants
        checks += checkSignatureSpoof(ctx)            // FAKE_PACKAGE_SIGNATURE users
        checks += checkCustomRecoveryTraces()         // TWRP / custom recovery traces

        checks += checkMockLocations(ctx)

        return checks
    }

    private fun checkRootManagementApps(ctx: Context): RootCheck {
        val candidates = listOf(
            "com.topjohnwu.magisk",
            "io.github.vvb2060.magisk",
            "me.weishu.kernelsu",
            "moe.shizuku.privileged.api",
            "me.bmax.apatch"
        )
        // Each candidate is probed separately through isInstalled, so found keeps the list order;
        // if only the second and fifth are installed, the detail is those two names joined by ",
        // ".
        val found = candidates.filter { isInstalled(ctx, it) }
        return RootCheck(
            "Root management apps",
            found.isNotEmpty(),
            if (found.isNotEmpty()) found.joinToString()
            else "No known root managers installed"
        )
    }

    /**
     * Scan installed apps and report:
     *  - known Xposed managers
     *  - apps marked as Xposed/LSPosed modules
     */
    private fun checkRootOrXposedApps(ctx: Context): RootCheck {
        val pm = ctx.packageManager

        val knownRootOrXposed = listOf(
            "org.lsposed.manager",
            "org.meowcat.edxposed.manager",
            "de.robv.android.xposed.installer",
            "me.weishu.exp",
            "me.bmax.hma"
        )

        val rootApps = mutableListOf<String>()
        val xposedModules = mutableListOf<String>()

        // One try wraps the whole scan, so if listing fails partway, anything already collected is
        // still reported and only a warning is logged.
        try {
            // The PackageInfoFlags overload exists only from TIRAMISU on, and older releases take
            // the int flag. GET_META_DATA is passed in both branches so that
            // applicationInfo.metaData is filled in for the module test.
            @Suppress("DEPRECATION")
            val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                pm.getInstalledPackages(PackageManager.GET_META_DATA)
            }

            for (pi in installed) {
                val pkg = pi.packageName ?: continue

                // 1) Known Xposed managers by package name
                if (pkg in knownRootOrXposed && pkg !in rootApps) {
                    rootApps += pkg
                }

                // 2) Packages declaring themselves as Xposed modules (LSPosed / EdXposed / legacy)
                val meta = pi.applicationInfo?.metaData ?: continue
                // A package counts as a module if either boolean flag is true or if the version
                // key is present at all, whatever its value.
                val isXposedModule =
                    meta.getBoolean("xposedmodule", false) ||
                            meta.getBoolean("xposedmoduleminversion", false) ||
                            meta.containsKey("xposedminversion")

                if (isXposedModule && pkg !in xposedModules) {
                    xposedModules += pkg
                }
            }

            Log.d("Verify", "Root/Xposed scan: managers=${rootApps.size}, modules=${xposedModules.size}")
        } catch (t: Throwable) {
            Log.w("Verify", "scan for Xposed managers/modules failed", t)
        }

        val detected = rootApps.isNotEmpty() || xposedModules.isNotEmpty()
        // Sections are joined with " | ", giving for example "Managers: a | Modules: b, c".
        val detail = mutableListOf<String>()
        if (rootApps.isNotEmpty()) {
            detail += "Managers: ${rootApps.joinToString()}"
        }
        if (xposedModules.isNotEmpty()) {
            detail += "Modules: ${xposedModules.joinToString()}"
        }

        return RootCheck(
            "Apps with root / Xposed access",
            detected,
            if (detail.isNotEmpty()) detail.joinToString(" | ")
            else "No known Xposed managers or apps marked as Xposed/LSPosed modules"
        )
    }

    private fun checkTestKeys(): RootCheck {
        // A null tag string is treated as empty, which cannot contain the marker, so the result is
        // not detected.
        val tags = Build.TAGS ?: ""
        // Substring match ignoring case, so tags such as "release-keys,Test-Keys" also count.
        val hasTestKeys = tags.contains("test-keys", ignoreCase = true)
        return RootCheck(
            "Test keys (build tags)",
            hasTestKeys,
            "Build.TAGS = \"$tags\""
        )
    }

    private fun checkBusybox(): RootCheck {
        val paths = listOf(
            "/system/xbin/busybox",
            "/system/bin/busybox",
            "/sbin/busybox",
            "/vendor/bin/busybox"
        )
        // Only the first path that exists and is executable by this process is reported; a file
        // that is present but not executable does not count.
        val found = paths.firstOrNull { File(it).exists() && File(it).canExecute() }
        return RootCheck(
            "BusyBox binary",
            found != null,
            found ?: "No busybox binary in common locations"
        )
    }

    private fun checkSuBinary(): RootCheck {
        val paths = listOf(
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/system/su",
            "/su/bin/su",
            "/vendor/bin/su"
        )
        // Uses the same first-match rule as the busybox check, so the detail names just one path
        // even when several exist.
        val found = paths.firstOrNull { File(it).exists() && File(it).canExecute() }
        return RootCheck(
            "su binary",
            found != null,
            found ?: "No su binary in common locations"
        )
    }

    private fun checkSuExistsOnPath(): RootCheck {
        return try {
            // The array form starts which directly with "su" as its argument, and only the first
            // line of standard output is read.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val out = BufferedReader(InputStreamReader(process.inputStream)).use { it.readLine() }
            // The exit status is never read, so the verdict rests only on whether that first line
            // is non-blank.
            process.destroy()
            RootCheck(
                "su exists on PATH",
                !out.isNullOrBlank(),
                out ?: "which su returned nothing"
            )
        } catch (t: Throwable) {
            Log.w("Verify", "which su failed", t)
            RootCheck(
                "su exists on PATH",
                false,
                "which su failed: ${t::class.java.simpleName}"
            )
        }
    }

    private fun checkRwSystemPartitions(): RootCheck {
        return try {
            // An unreadable /proc/mounts yields no lines, so the check reports the "no obvious RW
            // mounts" detail rather than the failure text.
            val mountsFile = File("/proc/mounts").takeIf { it.canRead() }
            val lines = mountsFile?.readLines().orEmpty()

            val suspicious = lines.filter { line ->
                val parts = line.split(" ")
                // Mount lines are device, mount point, type and options separated by spaces; lines
                // with fewer than four fields are skipped.
                if (parts.size < 4) return@filter false
                val mountPoint = parts[1]
                // Options are compared as whole comma-separated tokens, so "rw,seclabel" matches
                // while "ro,relatime" does not.
                val opts = parts[3].split(",")

                // The prefix tests also catch sibling mounts such as "/vendor_dlkm" or
                // "/odm_dlkm", not only subpaths.
                val isInteresting = mountPoint == "/system" ||
                        mountPoint.startsWith("/system/") ||
                        mountPoint.startsWith("/vendor") ||
                        mountPoint.startsWith("/odm")

                isInteresting && opts.contains("rw")
            }

            RootCheck(
                "RW system / vendor partitions",
                suspicious.isNotEmpty(),
                if (suspicious.isNotEmpty()) suspicious.joinToString("\n", limit = 3)
                else "No obvious RW mounts for /system, /vendor, /odm"
            )
        } catch (t: Throwable) {
            Log.w("Verify", "mounts scan failed", t)
            RootCheck(
                "RW system / vendor partitions",
                false,
                "Failed to read /proc/mounts"
            )
        }
    }

    private fun checkDangerousProps(): RootCheck {
        val problems = mutableListOf<String>()
        // When getprop fails, this list is empty, so none of the has calls below can add a
        // problem.
        val props = runGetprop()

        // getprop prints lines like "[key]: [value]". has takes the first line that starts with
        // the bracketed key and then looks for the bracketed value anywhere in it, so
        // "[ro.secure]: [0]" adds "ro.secure=0".
        fun has(key: String, value: String) {
            val line = props.firstOrNull { it.startsWith("[$key]") } ?: return
            if (line.contains("[$value]")) {
                problems += "$key=$value"
            }
        }

        has("ro.debuggable", "1")
        has("ro.secure", "0")
        has("ro.boot.vbmeta.device_state", "unlocked")

        val detected = problems.isNotEmpty()
        return RootCheck(
            "Dangerous system properties",
            detected,
            if (detected) problems.joinToString() else "No obvious dangerous props"
        )
    }

    // Known root-hiding apps
    private fun checkRootCloakingApps(ctx: Context): RootCheck {
        val cloakingApps = listOf(
            "me.bmax.hma",
            "rikka.appops",
            "rikka.sui"
        )
        // "me.bmax.hma" also appears in the manager list of checkRootOrXposedApps, so one
        // installed package can set off both checks.
        val installed = cloakingApps.filter { isInstalled(ctx, it) }
        return RootCheck(
            "Root cloaking / hiding apps",
            installed.isNotEmpty(),
            if (installed.isNotEmpty()) installed.joinToString()
            else "No known root-hider apps"
        )
    }

    // SELinux in permissive mode
    private fun checkSelinuxPermissive(): RootCheck {
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("getenforce"))
            // A null read becomes an empty string, which never equals the permissive mode name.
            val out = BufferedReader(InputStreamReader(p.inputStream)).use { it.readLine() } ?: ""
            p.destroy()
            // The comparison is exact apart from case, so any other first line, such as
            // "Enforcing", gives false.
            val permissive = out.equals("Permissive", ignoreCase = true)
            RootCheck(
                "SELinux permissive",
                permissive,
                "getenforce = $out"
            )
        } catch (t: Throwable) {
            // Unlike the which and getprop checks, this failure path writes nothing to the log.
            RootCheck(
                "SELinux permissive",
                false,
                "getenforce failed: ${t::class.java.simpleName}"
            )
        }
    }

    // Magisk binary / traces
    private fun checkMagiskTraces(): RootCheck {
        val files = listOf(
            "/sbin/.magisk",
            "/data/adb/magisk",
            "/cache/magisk.log",
            "/data/adb/magisk.db"
        )
        // Every listed path that exists is reported, not only the first, and no executable test is
        // applied.
        val found = files.filter { File(it).exists() }
        return RootCheck(
            "Magisk binary / traces",
            found.isNotEmpty(),
            if (found.isNotEmpty()) found.joinToString()
            else "No obvious Magisk files"
        )
    }

    // Magisk modules
    private fun checkMagiskModules(): RootCheck {
        val modulesDir = File("/data/adb/modules")
        // listFiles returns null when the directory is missing or cannot be listed, which maps to
        // an empty list. Only subdirectories count, and their names form the detail.
        val modules = modulesDir.listFiles()?.filter { it.isDirectory } ?: emptyList()
        return RootCheck(
            "Magisk modules",
            modules.isNotEmpty(),
            if (modules.isNotEmpty()) modules.joinToString { it.name }
            else "No modules directory or it is empty"
        )
    }

    // Xposed / LSPosed indications (package managers + some heuristics)
    private fun checkXposedIndications(ctx: Context): RootCheck {
        val knownXposedManagers = listOf(
            "org.lsposed.manager",
            "org.meowcat.edxposed.manager",
            "de.robv.android.xposed.installer"
        )
        val installed = knownXposedManagers.filter { isInstalled(ctx, it) }

        // Check whether the Xposed framework class is loaded in this process.
        val xposedBridgePresent = try {
            // Succeeds only if the class can be found through this class's loader, which is the
            // in-process signal beyond installed packages.
            Class.forName("de.robv.android.xposed.XposedBridge")
            true
        } catch (_: Throwable) {
            false
        }

        val detail = mutableListOf<String>()
        if (installed.isNotEmpty()) {
            detail += "Packages: ${installed.joinToString()}"
        }
        if (xposedBridgePresent) {
            detail += "XposedBridge class is present in this process"
        }

        val detected = installed.isNotEmpty() || xposedBridgePresent

        return RootCheck(
            "Xposed / LSPosed indications",
            detected,
            if (detail.isNotEmpty()) detail.joinToString("; ")
            else "No obvious Xposed traces"
        )
    }

    // Signature spoofing (MicroG-style)
    private fun checkSignatureSpoof(ctx: Context): RootCheck {
        val pm = ctx.packageManager
        val perms = listOf(
            "android.permission.FAKE_PACKAGE_SIGNATURE",
            "com.android.vending.FAKE_PACKAGE_SIGNATURE"
        )
        val packages = mutableListOf<String>()

        // Each permission is queried on its own, so a failed query empties only that permission's
        // list, and a package holding both is listed once.
        perms.forEach { perm ->
            val list = try {
                @Suppress("DEPRECATION")
                pm.getPackagesHoldingPermissions(arrayOf(perm), 0)
            } catch (_: Throwable) {
                emptyList()
            }
            list.forEach { pi ->
                if (pi.packageName !in packages) {
                    packages += pi.packageName
                }
            }
        }

        return RootCheck(
            "Signature spoof (MicroG-style)",
            packages.isNotEmpty(),
            if (packages.isNotEmpty()) packages.joinToString()
            else "No apps with FAKE_PACKAGE_SIGNATURE"
        )
    }

    // Custom recovery traces (TWRP etc.)
    private fun checkCustomRecoveryTraces(): RootCheck {
        val files = listOf(
            "/cache/recovery/last_log",
            "/cache/recovery/last_install",
            "/system/etc/install-recovery.sh",
            "/sdcard/TWRP"
        )
        val found = files.filter { File(it).exists() }
        return RootCheck(
            "Custom recovery traces",
            found.isNotEmpty(),
            if (found.isNotEmpty()) found.joinToString()
            else "No obvious custom recovery traces"
        )
    }

    private fun checkMockLocations(ctx: Context): RootCheck {
        val enabled = try {
            // An unset value defaults to 0, any non-zero value counts as enabled, and an exception
            // is treated as disabled.
            Settings.Secure.getInt(ctx.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0
        } catch (_: Exception) {
            false
        }
        return RootCheck(
            "Mock Locations",
            enabled,
            if (enabled) "Mock locations enabled" else "Mock locations disabled (heuristic)"
        )
    }

    // -------- helpers --------

    private fun isInstalled(ctx: Context, pkg: String): Boolean = try {
        // Any exception, including the one raised for a package the lookup cannot find, makes the
        // helper return false.
        ctx.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (_: Exception) {
        false
    }

    private fun runGetprop(): List<String> = try {
        // The single-string exec form splits the command on whitespace; all output lines are read
        // before the process is destroyed.
        val process = Runtime.getRuntime().exec("getprop")
        BufferedReader(InputStreamReader(process.inputStream)).use { it.readLines() }
            .also { process.destroy() }
    } catch (t: Throwable) {
        Log.w("Verify", "getprop failed", t)
        // An empty list lets property checks proceed and find nothing instead of failing.
        emptyList()
    }
}
