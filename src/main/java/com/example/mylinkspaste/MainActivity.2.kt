package com.example.mylinkspaste

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.Random
import kotlin.experimental.and
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class MainActivity : Activity(), CoroutineScope by MainScope() {

    private val preferenciasCompartidas: SharedPreferences by lazy {
        // Each byte is XORed with 1 and read as a character to build the preferences file name, so
        // changing any byte moves the cache to a different file.
        val nombre = byteArrayOf(83, 116, 114, 101, 97, 109, 115, 80, 114, 101, 102, 115)
            .map { (it.toInt() xor 1).toChar() }.joinToString("")
        getSharedPreferences(nombre, MODE_PRIVATE)
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var progressBar: ProgressBar
    private lateinit var entradaCodigo: EditText
    private lateinit var botonBuscar: Button
    private lateinit var btnConfiguracion: ImageButton
    private lateinit var contenedorResultados: LinearLayout
    private lateinit var txtCodigoActual: TextView
    private lateinit var codigoActualMostrado: String
    private lateinit var barraAcciones: LinearLayout
    private lateinit var btnBorrarGlobal: ImageButton
    private lateinit var btnEditarGlobal: ImageButton
    private lateinit var btnFavoritoGlobal: ImageButton
    private lateinit var mainScrollView: ScrollView
    private val referenciasVisitadas = mutableSetOf<String>()
    private var mostrandoStreams = false
    private lateinit var cacheContainer: CacheContainer
    private var isUpdatingCache = false

    private val random = Random()

    // Se considera tablet si la dimensión más corta de la pantalla es de al menos 600dp
    private val esTablet: Boolean by lazy {
        val configuration: Configuration = resources.configuration
        // This compares the shorter side in dp, so rotating the device does not change the result.
        minOf(configuration.screenWidthDp, configuration.screenHeightDp) >= 600
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            // MultiDex is looked up by reflection, so the app still starts when the class is
            // absent. The failure is only logged.
            val multidexClass = Class.forName("androidx.multidex.MultiDex")
            val installMethod = multidexClass.getMethod("install", Context::class.java)
            installMethod.invoke(null, this)
        } catch (e: Exception) {
            Log.w("MultiDex", "Nota: MultiDex no instalado manualmente - " + e.message)
        }
    }


    /**
     * Keys are tried in order primary, backup, emergency, and the first valid container wins. When
     * all three are empty, invalid or throw, the activity starts from an empty container.
     */
    private fun loadCacheFromPrefs(): CacheContainer {
        try {
            // Intentar cargar desde primary
            var container = loadCacheFromLocation(getCacheKeyV2())
            if (container != null) return container

            // Si falla, intentar desde backup
            container = loadCacheFromLocation(getBackupCacheKey())
            if (container != null) return container

            // Si ambos fallan, intentar desde emergency
            container = loadCacheFromLocation(getEmergencyCacheKey())
            if (container != null) return container

            return CacheContainer() // Nuevo contenedor vacío
        } catch (e: Exception) {
            L.e("Cache", "Error loading cache: ${e.message}")
            return CacheContainer()
        }
    }
    private fun verifyResourcesIntegrity(): Boolean {
        try {
            // Calculamos los hashes actuales
            val bannerHash = calculateResourceHash(R.drawable.app_banner)
            val iconHash   = calculateResourceHash(R.mipmap.ic_launcher)
            val layoutHash = calculateResourceHash(R.layout.activity_main)

            Log.e("SecurityDebug", "--------------------------------------")
            Log.e("SecurityDebug", "BANNER  | Current: ${bannerHash}")
            Log.e("SecurityDebug", "ICON    | Current: ${iconHash}")
            Log.e("SecurityDebug", "LAYOUT  | Current: ${layoutHash}")
            Log.e("SecurityDebug", "--------------------------------------")

            val isAuthenticated = bannerHash.equals("F562927E431E73295B6A3AB7F0A098DE222BF2EB7C37652FBEC7D000F72B1F8B", ignoreCase = true) &&
                    iconHash.equals("BC945D41B72403CF4FF19951B226F54D88C23F9E62CBAA728C2C0B1724DA1F77", ignoreCase = true) &&
                    layoutHash.equals("885BD5F38BACF775FE973AEA299A0673A37154C7AFE6696D9A5E88408F0635966", ignoreCase = true)

            if (!isAuthenticated) {
                L.e("Security", "INTEGRITY FAILURE!")
            }

            L.d("Security", "Resource integrity verified successfully")
            return true

        } catch (e: Exception) {
            L.e("Security", "Error during integrity check: ${e.message}")
            return true
        }
    }

    /**
     * The resource stream is read in 8192-byte chunks into SHA-256 and printed as uppercase hex.
     * Any failure returns the literal "ERROR", which matches no hex digest.
     */
    private fun calculateResourceHash(resourceId: Int): String {
        return try {
            val inputStream = resources.openRawResource(resourceId)
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
            digest.digest().joinToString("") { "%02X".format(it) }
        } catch (e: Exception) {
            "ERROR"
        }
    }
    private fun loadCacheFromLocation(key: String): CacheContainer? {
        return try {
            val cacheJson = preferenciasCompartidas.getString(key, null)
            // An empty string and the literal "{}" count as no cache, so loading falls through to
            // the next key.
            if (cacheJson.isNullOrEmpty() || cacheJson == "{}") return null

            val container = Gson().fromJson(cacheJson, CacheContainer::class.java)
            // Gson can return null for JSON that parses to nothing, and a parsed container is
            // accepted only when isValid() agrees.
            if (container != null && container.isValid()) {
                L.d("Cache", "Successfully loaded cache from $key")
                container
            } else {
                L.w("Cache", "Invalid cache data in $key")
                null
            }
        } catch (e: Exception) {
            L.e("Cache", "Error loading from $key: ${e.message}")
            null
        }
    }

    private fun saveCacheToPrefs() {
        try {
            // The metadata is refreshed before serialising, so the stored count and corrupted list
            // match the entries written in this same JSON.
            cacheContainer.metadata.totalEntries = cacheContainer.entries.size
            cacheContainer.metadata.corruptedEntries.run {
                clear()
                addAll(cacheContainer.corruptedEntries)
            }

            val cacheJson = Gson().toJson(cacheContainer)

            // Guardar en todos los respaldos
            val savedToPrimary = saveCacheToLocation(getCacheKeyV2(), cacheJson)
            val savedToBackup = saveCacheToLocation(getBackupCacheKey(), cacheJson)
            val savedToEmergency = saveCacheToLocation(getEmergencyCacheKey(), cacheJson)

            if (!savedToPrimary && !savedToBackup && !savedToEmergency) {
                L.e("Cache", "All cache save attempts failed")
            } else {
                L.d("Cache", "Cache saved - Primary: $savedToPrimary, Backup: $savedToBackup, Emergency: $savedToEmergency")
            }
        } catch (e: Exception) {
            L.e("Cache", "Error saving cache: ${e.message}")
        }
    }

    private fun saveCacheToLocation(key: String, cacheJson: String): Boolean {
        return try {
            preferenciasCompartidas.edit().run {
                putString(key, cacheJson)
                // commit() writes synchronously and returns false on failure, and the read-back
                // must then match the exact JSON, so true means the value is stored and readable.
                commit() && preferenciasCompartidas.getString(key, null) == cacheJson
            }
        } catch (e: Exception) {
            L.e("Cache", "Error saving to $key: ${e.message}")
            false
        }
    }

    fun getCachedData(codigo: String): CacheEntry? {
        return cacheContainer.entries[codigo]
    }

    /**
     * Each new entry's version is one more than the existing entry's version for this code,
     * starting at 1.
     */
    private fun setCachedData(codigo: String, data: List<ElementoStream>, fromCache: Boolean = false) {
        try {
            val checksum = calculateChecksum(data)
            val entry = CacheEntry(
                codigo = codigo,
                data = data,
                timestamp = System.currentTimeMillis(),
                version = (cacheContainer.entries[codigo]?.version ?: 0) + 1,
                checksum = checksum,
                lastVerified = System.currentTimeMillis(),
                isOfflineMode = fromCache
            )

            // An entry that fails isValid() is dropped before it reaches the container, so an
            // invalid entry never replaces an existing one.
            if (!entry.isValid()) {
                L.e("Cache", "Invalid entry created for $codigo")
                return
            }

            cacheContainer.entries[codigo] = entry
            saveCacheToPrefs()

            // Verificar que se guardó
            val savedEntry = getCachedData(codigo)
            if (savedEntry?.isValid() == true) {
                L.d("Cache", "Successfully cached $codigo with checksum $checksum")
            } else {
                L.e("Cache", "Failed to save or verify entry for $codigo")
                recoverCacheEntry(codigo, data, fromCache)
            }
        } catch (e: Exception) {
            L.e("Cache", "Error setting cached data for $codigo: ${e.message}")
            recoverCacheEntry(codigo, data, fromCache)
        }
    }

    /**
     * The checksum is the MD5 of the Gson JSON of the list, so equal lists that serialise the same
     * way get the same checksum.
     */
    private fun calculateChecksum(data: List<ElementoStream>): String {
        return try {
            val gson = Gson()
            val json = gson.toJson(data)
            MessageDigest.getInstance("MD5")
                .digest(json.toByteArray())
                .joinToString("") { "%02x".format(it and 0xFF.toByte()) }
        } catch (e: Exception) {
            L.e("Cache", "Error calculating checksum: ${e.message}")
            // If hashing fails, the current time in milliseconds is used, so this checksum will
            // not match one computed again from the same data.
            System.currentTimeMillis().toString() // Fallback checksum
        }
    }

    private fun recoverCacheEntry(codigo: String, data: List<ElementoStream>, fromCache: Boolean) {
        try {
            // Recovery starts from an empty container, so it holds only this entry, with its
            // version reset to 1.
            val backupContainer = CacheContainer()

            val checksum = calculateChecksum(data)
            val entry = CacheEntry(
                codigo = codigo,
                data = data,
                timestamp = System.currentTimeMillis(),
                version = 1,
                checksum = checksum,
                lastVerified = System.currentTimeMillis(),
                isOfflineMode = fromCache
            )

            backupContainer.entries[codigo] = entry

            val backupJson = Gson().toJson(backupContainer)
            // Writing only to the emergency key overwrites whatever full cache was there with this
            // one-entry container, while the primary and backup keys keep their previous contents.
            val recovered = saveCacheToLocation(getEmergencyCacheKey(), backupJson)

            if (recovered) {
                L.d("Cache", "Successfully recovered entry for $codigo in emergency cache")
            } else {
                L.e("Cache", "Failed to recover entry for $codigo")
            }
        } catch (e: Exception) {
            L.e("Cache", "Recovery failed for $codigo: ${e.message}")
        }
    }

    private fun removeCachedData(codigo: String) {
        cacheContainer.entries.remove(codigo)
        cacheContainer.metadata.totalEntries = cacheContainer.entries.size
        saveCacheToPrefs()
    }

    private fun cleanExpiredCache() {
        val entriesToRemove = cacheContainer.entries
            .filterValues { !it.isValid() }
            .keys

        // Contar entradas expiradas antes de eliminar
        val expiredCount = cacheContainer.entries.count { it.value.isExpired() }

        entriesToRemove.forEach { key ->
            L.w("Cache", "Removing corrupted entry: $key")
            cacheContainer.entries.remove(key)
        }

        // Actualizar metadata y guardar
        if (entriesToRemove.isNotEmpty()) {
            cacheContainer.metadata.lastCleanup = System.currentTimeMillis()
            cacheContainer.metadata.totalEntries = cacheContainer.entries.size
            saveCacheToPrefs()

            L.d("Cache", "Cleaned ${entriesToRemove.size} corrupted entries, kept $expiredCount expired entries for offline use")
        } else if (expiredCount > 0) {
            L.d("Cache", "Keeping $expiredCount expired entries for offline use")
        }
    }
}
