package com.example.mylinkspaste

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CoroutineScope

class MainActivity : Activity(), CoroutineScope {

    // Sistema de cache interno del MainActivity
    private lateinit var cacheContainer: CacheContainer

    // Detecta si el dispositivo es una tableta
    private val esTablet: Boolean by lazy {
        // A smallest width of 600dp or more is treated as a tablet. It is evaluated once, on first
        // access.
        resources.configuration.smallestScreenWidthDp >= 600
    }

    // Limpieza forzada del cache
    private fun cleanExpiredCacheForced() {
        val expiredEntries = cacheContainer.entries.filter { it.value.isExpired() }.keys
        val invalidEntries = cacheContainer.entries.filter { !it.value.isValid() }.keys
        // A key that is both expired and invalid appears in both sets. Because this is a set
        // union, it is removed only once, but it is counted in both logged totals.
        val entriesToRemove = expiredEntries + invalidEntries

        entriesToRemove.forEach { key ->
            L.d("Cache", "Force removing entry: $key")
            cacheContainer.entries.remove(key)
        }

        // Prefs are only written when something was actually removed, so a clean cache costs no
        // disk write.
        if (entriesToRemove.isNotEmpty()) {
            // The total is recounted after removal so the metadata matches the map.
            cacheContainer.metadata.totalEntries = cacheContainer.entries.size
            cacheContainer.metadata.lastCleanup = System.currentTimeMillis()
            saveCacheToPrefs()
            L.d("Cache", "Force cleaned ${expiredEntries.size} expired and ${invalidEntries.size} corrupted entries")
        }
    }

    // Validacion de integridad del cache
    private fun validateCacheIntegrity(): Boolean {
        return try {
            val corruptedEntries = cacheContainer.getCorruptedEntries()
            if (corruptedEntries.isNotEmpty()) {
                L.w("Cache", "Found ${corruptedEntries.size} corrupted entries: $corruptedEntries")
                corruptedEntries.forEach { url ->
                    cacheContainer.entries.remove(url)
                }
                // Removed URLs are kept in the metadata. The method returns false after repairing
                // the cache, so false means "issues found and removed", not "cache unusable".
                cacheContainer.metadata.corruptedEntries.addAll(corruptedEntries)
                saveCacheToPrefs()
                false
            } else {
                L.d("Cache", "Cache integrity validation passed")
                true
            }
        } catch (e: Exception) {
            L.e("Cache", "Error validating cache integrity: ${e.message}")
            false
        }
    }

    // Cargar cache desde SharedPreferences
    private fun initializeCacheSystem() {
        try {
            // Integrity is checked before the expiry cleanup, so corrupted entries are dropped
            // first. Any failure here falls back to an empty CacheContainer, which discards the
            // stored cache for this run.
            cacheContainer = loadCacheFromPrefs()
            val isValid = validateCacheIntegrity()
            if (!isValid) {
                L.w("Cache", "Cache integrity issues detected and resolved")
            }
            cleanExpiredCache()
            L.d("Cache", "Cache system initialized with ${cacheContainer.entries.size} entries")
        } catch (e: Exception) {
            L.e("Cache", "Error initializing cache system: ${e.message}")
            cacheContainer = CacheContainer()
        }
    }

    private fun isDebugBuild(): Boolean {
        return try {
            // Reads the manifest debuggable flag of the installed package, not the build type.
            val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            isDebuggable
        } catch (e: Exception) {
            false
        }
    }

    // Verificar actualizaciones de la app
    private fun handleAppUpdate() {
        try {
            val prefs = getSharedPreferences("app_info", MODE_PRIVATE)
            val lastVersionCode = prefs.getInt("last_version_code", 0)
            val currentVersionCode = getCurrentVersionCode()

            // A stored value of 0 also covers a first install, so update tasks run there too. The
            // version is saved only after those tasks finish, so a throw inside them leaves it
            // unsaved and the tasks run again on the next launch.
            if (lastVersionCode < currentVersionCode) {
                L.d("Update", "App updated from version $lastVersionCode to $currentVersionCode")
                performUpdateTasks(lastVersionCode, currentVersionCode)
                prefs.edit().putInt("last_version_code", currentVersionCode).apply()
                // Skips the toast on a first install, where no version was stored before.
                if (lastVersionCode > 0) {
                    showUpdateMessage()
                }
            }
        } catch (e: Exception) {
            L.e("Update", "Error handling app update")
        }
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Truncates the long version code to Int. If the lookup fails, 1 is used instead, so a
            // stored value of 0 still counts as an update.
            PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        } catch (e: Exception) {
            1
        }
    }

    private fun performUpdateTasks(oldVersion: Int, newVersion: Int) {
        // Versions before 6 clear the main cache key and these older keys. Each remove is applied
        // on its own edit, and any failure is silently ignored.
        if (oldVersion < 6) {
            try {
                getPreferenciasCompartidas().edit().remove(cacheKey).apply()

                val cleanupKeys = listOf("cache_backup", "cache_simple", "temp_cache", "temp_data", "session_cache")
                cleanupKeys.forEach { key ->
                    getPreferenciasCompartidas().edit().remove(key).apply()
                }
            } catch (e: Exception) {
            }
        }
    }

    fun showToastSafe(message: String, duration: Int = Toast.LENGTH_SHORT) {
        try {
            // Skips the toast while the activity is finishing. The application context is used so
            // the toast does not hold a reference to this activity.
            if (!isFinishing) {
                Toast.makeText(applicationContext, message, duration).show()
            } else {
                L.d("Toast", "Toast no mostrado (actividad terminando): $message")
            }
        } catch (e: Exception) {
            L.w("Toast", "Error mostrando toast: ${e.message}")
        }
    }

    private fun showUpdateMessage() {
        showToastSafe("App actualizada correctamente", Toast.LENGTH_SHORT)
    }

    // Verificacion de integridad
    private fun verifyAppIntegrity(): Boolean {
        return try {
            // The checks run from cheapest to costliest. Any mismatch or exception returns false.
            if (packageName != "com.example.mylinkspaste") {
                return false
            }

            if (!verifyApkSignature()) {
                return false
            }

            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            val sourceDir = appInfo.sourceDir
            if (sourceDir.isNullOrEmpty() || !java.io.File(sourceDir).exists()) {
                return false
            }

            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            // A version code below 1 is treated as a broken install.
            if (versionCode < 1) {
                return false
            }

            true

        } catch (e: Exception) {
            false
        }
    }

    private fun performSecurityChecks(): Boolean {
        return try {
            if (isDebuggerAttached()) {
                return false
            }

            // This result does not affect the outcome.
            isRunningOnEmulator()
            if (!isSecureEnvironment()) {
                return false
            }

            if (isHooked()) {
                return false
            }

            true
        } catch (e: Exception) {
            false
        }
    }

    private fun isDebuggerAttached(): Boolean {
        return try {
            android.os.Debug.isDebuggerConnected()
        } catch (e: Exception) {
            false
        }
    }

    private fun isRunningOnEmulator(): Boolean {
        return try {
            val model = android.os.Build.MODEL.lowercase()
            val manufacturer = android.os.Build.MANUFACTURER.lowercase()
            val hardware = android.os.Build.HARDWARE.lowercase()
            val fingerprint = android.os.Build.FINGERPRINT.lowercase()

            val emulatorIndicators = listOf(
                "generic", "unknown", "google_sdk", "emulator", "sdk",
                "sdk_x86", "goldfish", "ranchu", "vbox", "genymotion",
                "android sdk built for"
            )

            // Matching is a case-insensitive substring test on all four Build fields. For example,
            // a model "sdk_gphone_x86" matches "sdk".
            emulatorIndicators.any { indicator ->
                model.contains(indicator) || manufacturer.contains(indicator) ||
                        hardware.contains(indicator) || fingerprint.contains(indicator)
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun isSecureEnvironment(): Boolean {
        return try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
                true
            } else {
                try {
                    packageManager.getInstallSourceInfo(packageName)
                } catch (e: Exception) {
                }
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun isHooked(): Boolean {
        return try {
            // Throws if verifyAppIntegrity cannot be found by reflection, and the catch then
            // reports a hook. Renaming that method, or code shrinking that removes or renames it,
            // would make this return true.
            this::class.java.getDeclaredMethod("verifyAppIntegrity")
            val pmClass = packageManager::class.java.name
            // Flags a PackageManager whose runtime class name contains "Proxy" or "Mock".
            pmClass.contains("Proxy") || pmClass.contains("Mock")
        } catch (e: Exception) {
            true
        }
    }

    // Verificar firma APK
    private fun verifyApkSignature(): Boolean {
        return try {
            // GET_SIGNING_CERTIFICATES and signingInfo exist from API 28 (P). Older versions use
            // the deprecated signatures array.
            val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }

            val packageInfo = packageManager.getPackageInfo(packageName, flags)

            val signatures = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.signingInfo.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            // Only checks that at least one signer is present. The certificates themselves are not
            // compared.
            if (signatures.isNullOrEmpty()) {
                return false
            }

            true

        } catch (e: Exception) {
            false
        }
    }

    // Deteccion de error en MainActivity
    private fun detectarTipoError(exception: Exception): String {
        // A missing network takes priority over whatever the exception message says.
        if (!isNetworkAvailable()) {
            return "sin_conexion"
        }

        val message = exception.message
        return when {
            // Matching is by substring in message order, so the first match wins. Both "Sin
            // conexión" and "Error de red" map to sin_conexion. A null message yields
            // "desconocido".
            message?.contains("timeout", ignoreCase = true) == true -> "timeout"
            message?.contains("Sin datos", ignoreCase = true) == true -> "no_existe"
            message?.contains("Error de estado", ignoreCase = true) == true -> "servidor_error"
            message?.contains("Sin conexión", ignoreCase = true) == true -> "sin_conexion"
            message?.contains("Error de red", ignoreCase = true) == true -> "sin_conexion"
            message?.contains("Método no disponible", ignoreCase = true) == true -> "servidor_error"
            else -> "desconocido"
        }
    }

    // Verificar conectividad de red
    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No active network or no capabilities counts as offline. A network with the
                // INTERNET capability counts as online even if it is not validated.
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false

                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.isConnectedOrConnecting == true
            }
        } catch (e: Exception) {
            L.e("Network", "Error checking network: ${e.message}")
            // If the check itself fails, the network is assumed available, so errors get
            // classified by their message instead.
            true
        }
    }
}
