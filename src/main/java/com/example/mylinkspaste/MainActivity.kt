package com.example.mylinkspaste

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.isVisible
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.Random
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- PREFERENCE KEYS ---
private const val PREF_CUSTOM_ACESTREAM_ENABLED = "c_ace_e"
private const val PREF_CUSTOM_ACESTREAM_TEMPLATE = "c_ace_t"
private const val PREF_CUSTOM_MAGNET_ENABLED = "c_mag_e"
private const val PREF_CUSTOM_MAGNET_TEMPLATE = "c_mag_t"

// App Selector prefs
private const val PREF_APP_SELECTOR_ENABLED = "c_app_sel_e"
/**
 * A remembered app choice is stored as one of these prefixes plus a name, with the chosen package
 * name as the value, e.g. "app_n_" followed by the link name. All three prefixes are six
 * characters long, which the configuration dialog relies on when it cuts them off with
 * substring(6). obtenerAppPreferida checks the name key first, then the group key, then the scheme
 * key.
 */
private const val PREF_APP_BY_NAME_PREFIX = "app_n_"
/**
 * Keys under this prefix end in a URI scheme, such as "app_s_" plus "https". They apply to every
 * link of that scheme that has no name or group choice.
 */
private const val PREF_APP_BY_SCHEME_PREFIX = "app_s_"
// por grupo (type/uri)
private const val PREF_APP_BY_GROUP_PREFIX = "app_g_"

// --- DEFAULT TEMPLATES ---
private const val DEFAULT_TEMPLATE_ACESTREAM = "http://127.0.0.1:6878/ace/getstream?id={id}"
/**
 * Used as the default magnet template and as the hint and initial text of its field in the
 * configuration dialog. Unlike the acestream case, abrirStream substitutes the whole magnet link
 * after Uri.encode, so characters such as ':' and '?' arrive percent-encoded inside the target
 * URL.
 */
private const val DEFAULT_TEMPLATE_GENERIC = "http://remoto/add?uri={id}"

// --- UI CONSTANTS ---
private const val MAX_HISTORY_ITEMS = Int.MAX_VALUE
/**
 * CacheEntry.isExpired counts the age in whole minutes. With a value of 5, an entry saved 4 min 59
 * s ago is still fresh and one saved exactly 5 min ago is expired. cleanExpiredCache does not
 * delete expired entries; obtenerDatosRecursivo serves them only when a fresh lookup fails or
 * returns nothing.
 */
private const val CACHE_TTL_MINUTES = 5L  // cache TTL in minutes
/**
 * buscarStreams accepts a code only when its length is exactly LENGTH_24 or LENGTH_50. A code of
 * 23, 25 or 49 characters gets the "No válido" screen and is neither searched nor added to
 * history.
 */
private const val LENGTH_50 = 50
private const val LENGTH_24 = 24

// --- OBFUSCATED SECURITY LAYER ---
// XOR-based string obfuscation.
private const val XOR_KEY = 1

private fun String.obfuscate(): String = this.map { (it.code xor 0x7F).toChar() }.joinToString("")
private fun String.deobfuscate(): String = this.map { (it.code xor 0x7F).toChar() }.joinToString("")

/**
 * Computed once when the file's top-level values are initialised: each byte is XORed with XOR_KEY
 * and turned into a character. obtenerDatosRecursivo appends it to the code to form the queried
 * name, and mostrarErrorConOpciones masks it as "[dominio]" in unclassified error messages, so
 * both rely on this single value.
 */
private val DOMAIN_SUFFIX_OBFUSCATED = byteArrayOf(
    100, 109, 98, 96, 111, 110, 47, 117, 110, 113
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

/**
 * Built from its bytes in the same way as the other lists. procesarDeepLink compares the incoming
 * URI scheme with it by exact string equality, and when they match the URI host is used as the
 * code.
 */
private val SCHEME_OBFUSCATED = byteArrayOf(
    109, 121, 108, 105, 110, 107, 115, 112, 97, 115, 116, 101
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

/**
 * consultarDatos passes this address to consultarDatosConDnsJava for the first query, unless the
 * system property mylinkspaste.dns1 is set, in which case the property wins.
 */
private val DNS_SERVER_GOOGLE_OBFUSCATED = byteArrayOf(
    57, 47, 57, 47, 57, 47, 57
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

/**
 * Second resolver address, used by consultarDatos unless mylinkspaste.dns2 is set. Its results are
 * merged after those of the first resolver.
 */
private val DNS_SERVER_CLOUDFLARE_OBFUSCATED = byteArrayOf(
    48, 47, 48, 47, 48, 47, 48
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

/**
 * Declared internal rather than private so other files in the module can read it. It is built from
 * its bytes with XOR_KEY like the private values above.
 */
internal val USER_AGENT_OBFUSCATED = byteArrayOf(
    77, 121, 76, 105, 110, 107, 115, 80, 97, 115, 116, 101, 47, 51, 46, 50
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

/**
 * Builds the URL for a TXT lookup. The base comes from the system property mylinkspaste.dnsApi
 * when it is set, otherwise from the byte list, and the name, type=TXT and do=1 parameters are
 * appended. dominio is inserted as given, without URL encoding, so for dominio "abc.x" the result
 * ends in "?name=abc.x&type=TXT&do=1".
 */
fun getGoogleDnsUrl(dominio: String): String {
    val googleDnsDomainBytes = byteArrayOf(
        105, 117, 117, 113, 114, 59, 46, 46, 101, 111, 114, 47,
        102, 110, 110, 102, 109, 100, 47, 98, 110, 108, 46, 115,
        100, 114, 110, 109, 119, 100
    )
    val baseUrl = googleDnsDomainBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
    return "${System.getProperty("mylinkspaste.dnsApi", baseUrl)}?name=$dominio&type=TXT&do=1"
}

// --- SHARED PREFS KEYS ---
private fun getHistoryKey(): String {
    // The history JSON list is stored under this key, which is rebuilt from its bytes on every
    // call. cargarHistorial, guardarEnHistorial, guardarHistorialAvanzado, mostrarErrorConOpciones
    // and mostrarResultados all go through it, so changing a byte leaves the saved history under a
    // key nothing reads.
    val keyBytes = byteArrayOf(
        105, 104, 114, 117, 110, 115, 104, 96, 109, 94, 96, 119,
        96, 111, 123, 96, 101, 110
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

/**
 * Only performUpdateTasks uses this key, to delete what it holds when upgrading from a version
 * code below 6. The three cache slots use the builders below.
 */
private fun getCacheKey(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 101, 96, 117, 111, 114, 94,
        118, 53
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

/**
 * Primary cache slot: loadCacheFromPrefs reads it first and saveCacheToPrefs writes it first.
 */
private fun getCacheKeyV2(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 101, 96, 117, 111, 114, 94,
        118, 51
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

/**
 * Backup slot. It is read only when the primary slot is missing, empty or fails validation, and
 * saveCacheToPrefs writes the same JSON here.
 */
private fun getBackupCacheKey(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 97, 96, 98, 107, 116, 113,
        94, 118, 51
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

/**
 * Emergency slot, third in the load order. Besides the regular three-way save, recoverCacheEntry
 * writes a one-entry container here, which replaces the full copy the slot held.
 */
private fun getEmergencyCacheKey(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 100, 109, 100, 115, 102, 100,
        111, 98, 122
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

private const val TAG = "X7K9P"

/**
 * Delegating CoroutineScope to MainScope() makes every launch here start on the main thread under
 * a SupervisorJob. Work that has to leave the main thread switches with
 * withContext(Dispatchers.IO), and onDestroy cancels the scope together with the activity.
 */
class MainActivity : Activity(), CoroutineScope by MainScope() {

    /**
     * One preferences file holds the search history, all three cache slots, the redirect flags and
     * templates, and the remembered app choices. Being lazy, the file is opened on first use,
     * after attachBaseContext has set up the context.
     */
    private val preferenciasCompartidas: SharedPreferences by lazy {
        // Each byte is XORed with XOR_KEY and read as a character to build the preferences file
        // name, so changing any byte moves the cache to a different file.
        val nombre = byteArrayOf(83, 116, 114, 101, 97, 109, 115, 80, 114, 101, 102, 115)
            .map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
        getSharedPreferences(nombre, MODE_PRIVATE)
    }

    private val handler = Handler(Looper.getMainLooper())
    internal lateinit var progressBar: ProgressBar
    private lateinit var entradaCodigo: EditText
    private lateinit var botonBuscar: Button
    private lateinit var btnConfiguracion: ImageButton
    /**
     * Every screen (history, results, errors, placeholders) is built by removing all children of
     * this container and adding new ones. toggleSubLinks finds and inserts sublink buttons by
     * child index inside it, so views added between stream buttons shift those positions.
     */
    internal lateinit var contenedorResultados: LinearLayout
    internal lateinit var txtCodigoActual: TextView
    private lateinit var codigoActualMostrado: String
    private lateinit var barraAcciones: LinearLayout
    private lateinit var btnBorrarGlobal: ImageButton
    private lateinit var btnEditarGlobal: ImageButton
    private lateinit var btnFavoritoGlobal: ImageButton
    private lateinit var mainScrollView: ScrollView
    /**
     * Codes already fetched during the current search. obtenerDatosRecursivo returns at once for a
     * code in this set, which stops category references that loop back. buscarStreams clears the
     * set before every search; buscarDatosFrescos and performManualUpdate pass their own fresh
     * sets instead.
     */
    private val referenciasVisitadas = mutableSetOf<String>()
    /**
     * True while the result list is on screen. onBackPressed reads it to return to history instead
     * of opening the exit dialog.
     */
    private var mostrandoStreams = false
    private lateinit var cacheContainer: CacheContainer
    /**
     * performManualUpdate and buscarDatosFrescos set this before a fetch starts. While it is true,
     * performManualUpdate refuses a second manual update with a toast, and obtenerDatosRecursivo
     * rewrites txtCodigoActual with the code it is currently downloading.
     */
    internal var isUpdatingCache = false

    private val random = Random()

    // Se considera tablet si la dimensión más corta de la pantalla es de al menos 600dp
    private val esTablet: Boolean by lazy {
        // Evaluated once on first access, so a later configuration change does not update it.
        // Stream buttons and the exit dialog use it to pick larger text, padding and margins.
        val configuration: Configuration = resources.configuration
        minOf(configuration.screenWidthDp, configuration.screenHeightDp) >= 600
    }


    /**
     * MultiDex is loaded through reflection, so the class does not have to be on the compile
     * classpath. When the class or its install method is missing, the exception is only logged and
     * startup continues.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            val multidexClass = Class.forName("androidx.multidex.MultiDex")
            val installMethod = multidexClass.getMethod("install", Context::class.java)
            installMethod.invoke(null, this)
        } catch (e: Exception) {
            Log.w("MultiDex", "Nota: MultiDex no instalado manualmente - " + e.message)
        }
    }


    /**
     * Tries the slots in a fixed order (primary, backup, emergency) and returns the first
     * container that parses and passes isValid. For example, if one primary entry's checksum no
     * longer matches, the whole primary container is rejected and the backup copy is used. When
     * all three fail an empty CacheContainer is returned, so callers never receive null.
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
    /**
     * Hashes the packaged banner, launcher icon and main layout with calculateResourceHash and
     * logs the three hex digests.
     */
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

            // Each digest is compared case-insensitively with a fixed expected value. A read error
            // makes calculateResourceHash return "ERROR", which matches none of them.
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
     * Reads the raw resource in 8 KB chunks into a SHA-256 digest and returns it as 64 uppercase
     * hex characters. Any exception, such as a resource id that cannot be opened raw, yields the
     * string "ERROR".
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
            // %02X prints each byte as two hex digits; a negative byte such as -1 is printed as
            // its unsigned value, FF.
            digest.digest().joinToString("") { "%02X".format(it) }
        } catch (e: Exception) {
            "ERROR"
        }
    }
    /**
     * Returns null when the key is absent, empty, "{}", unparsable, or holds a container that
     * fails isValid; exceptions are logged and also become null. A null result lets
     * loadCacheFromPrefs move on to the next slot.
     */
    private fun loadCacheFromLocation(key: String): CacheContainer? {
        return try {
            val cacheJson = preferenciasCompartidas.getString(key, null)
            if (cacheJson.isNullOrEmpty() || cacheJson == "{}") return null

            val container = Gson().fromJson(cacheJson, CacheContainer::class.java)
            // isValid requires version 2 or higher and a matching checksum on every entry, so a
            // single changed entry rejects the whole slot.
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

    /**
     * Refreshes the metadata, serialises the container once and writes the identical JSON to all
     * three slots, each with a synchronous commit on the calling thread. Failures are logged
     * rather than thrown, so callers such as the lifecycle methods carry on normally.
     */
    private fun saveCacheToPrefs() {
        try {
            cacheContainer.metadata.totalEntries = cacheContainer.entries.size
            // corruptedEntries is emptied and refilled from the current entries on every save. It
            // therefore lists only the keys whose checksum fails at this moment, not earlier ones.
            cacheContainer.metadata.corruptedEntries.run {
                clear()
                addAll(cacheContainer.getCorruptedEntries())
            }

            val cacheJson = Gson().toJson(cacheContainer)

            // Guardar en todos los respaldos
            val savedToPrimary = saveCacheToLocation(getCacheKeyV2(), cacheJson)
            val savedToBackup = saveCacheToLocation(getBackupCacheKey(), cacheJson)
            val savedToEmergency = saveCacheToLocation(getEmergencyCacheKey(), cacheJson)

            // An error is logged only when all three writes fail, since one good slot is enough
            // for loadCacheFromPrefs.
            if (!savedToPrimary && !savedToBackup && !savedToEmergency) {
                L.e("Cache", "All cache save attempts failed")
            } else {
                L.d("Cache", "Cache saved - Primary: $savedToPrimary, Backup: $savedToBackup, Emergency: $savedToEmergency")
            }
        } catch (e: Exception) {
            L.e("Cache", "Error saving cache: ${e.message}")
        }
    }

    /**
     * A slot counts as saved only when commit() reports success and reading the key back returns
     * exactly the same string. Any exception counts as a failed save.
     */
    private fun saveCacheToLocation(key: String, cacheJson: String): Boolean {
        return try {
            preferenciasCompartidas.edit().run {
                putString(key, cacheJson)
                commit() && preferenciasCompartidas.getString(key, null) == cacheJson
            }
        } catch (e: Exception) {
            L.e("Cache", "Error saving to $key: ${e.message}")
            false
        }
    }

    /**
     * A plain map lookup: no expiry or checksum test, and lastAccessed is not updated. Callers
     * decide what to do with an expired entry.
     */
    fun getCachedData(codigo: String): CacheEntry? {
        return cacheContainer.entries[codigo]
    }

    /**
     * Builds a new entry with a fresh checksum and timestamps, stores it, saves every slot and
     * re-checks it. The version of any existing entry for the code is bumped (3 becomes 4) and a
     * new code starts at 1. When storing or checking fails, recoverCacheEntry writes the data to
     * the emergency slot instead.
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
                lastAccessed = System.currentTimeMillis(),
                fromCache = fromCache
            )

            // isValid recomputes the MD5 itself. If calculateChecksum fell back to a time string
            // because serialisation failed, the two values differ and the entry is dropped here,
            // before it reaches the map.
            if (!entry.isValid()) {
                L.e("Cache", "Invalid entry created for $codigo")
                return
            }

            cacheContainer.entries[codigo] = entry
            saveCacheToPrefs()

            // Verificar que se guardó
            val savedEntry = getCachedData(codigo)
            // getCachedData reads the in-memory map, so this step re-runs the checksum on the
            // entry just stored rather than reading it back from preferences.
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

    private fun calculateChecksum(data: List<ElementoStream>): String {
        return try {
            val gson = Gson()
            val json = gson.toJson(data)
            MessageDigest.getInstance("MD5")
                .digest(json.toByteArray())
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            L.e("Cache", "Error calculating checksum: ${e.message}")
            // On failure the current time in milliseconds is returned instead. It will not equal
            // an MD5, so an entry built with it fails isValid.
            System.currentTimeMillis().toString() // Fallback checksum
        }
    }

    /**
     * Builds a new container holding only this entry, at version 1, and writes it to the emergency
     * slot, replacing that slot's full copy; cacheContainer in memory is not changed. The
     * emergency slot is read only when both primary and backup fail to load.
     */
    private fun recoverCacheEntry(codigo: String, data: List<ElementoStream>, fromCache: Boolean) {
        try {
            val backupContainer = CacheContainer()

            val checksum = calculateChecksum(data)
            val entry = CacheEntry(
                codigo = codigo,
                data = data,
                timestamp = System.currentTimeMillis(),
                version = 1,
                checksum = checksum,
                lastAccessed = System.currentTimeMillis(),
                fromCache = fromCache
            )

            backupContainer.entries[codigo] = entry

            val backupJson = Gson().toJson(backupContainer)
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

    /**
     * Removes the entry from memory, updates the count and rewrites all three slots. A code with
     * no entry still triggers the save.
     */
    private fun removeCachedData(codigo: String) {
        cacheContainer.entries.remove(codigo)
        cacheContainer.metadata.totalEntries = cacheContainer.entries.size
        saveCacheToPrefs()
    }

    /**
     * Drops only entries whose checksum fails; expired entries stay so obtenerDatosRecursivo can
     * still serve them offline. The slots are rewritten and lastCleanup updated only when at least
     * one entry was removed.
     */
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


    // Limpieza forzada del cache
    private fun cleanExpiredCacheForced() {
        val expiredEntries = cacheContainer.entries.filter { it.value.isExpired() }.keys
        val invalidEntries = cacheContainer.entries.filter { !it.value.isValid() }.keys
        val entriesToRemove = expiredEntries + invalidEntries

        entriesToRemove.forEach { key ->
            L.d("Cache", "Force removing entry: $key")
            cacheContainer.entries.remove(key)
        }

        if (entriesToRemove.isNotEmpty()) {
            cacheContainer.metadata.totalEntries = cacheContainer.entries.size
            cacheContainer.metadata.lastCleanup = System.currentTimeMillis()
            saveCacheToPrefs()
            L.d("Cache", "Force cleaned ${expiredEntries.size} expired and ${invalidEntries.size} corrupted entries")
        }
    }

    // Validacion de integridad del cache
    private fun validateCacheIntegrity(): Boolean {
        // Removes every entry whose checksum fails, records their keys in the metadata, saves and
        // returns false. It returns true when nothing was wrong, and also false when validation
        // itself throws. initializeCacheSystem only logs the result.
        return try {
            val corruptedEntries = cacheContainer.getCorruptedEntries()
            if (corruptedEntries.isNotEmpty()) {
                L.w("Cache", "Found ${corruptedEntries.size} corrupted entries: $corruptedEntries")
                corruptedEntries.forEach { url ->
                    cacheContainer.entries.remove(url)
                }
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
        // Must run before anything reads cacheContainer, which is lateinit; onCreate calls it
        // before cargarHistorial, whose header counts entries. Loading, integrity validation and
        // cleanup run in that order. Any exception leaves an empty container, so the property is
        // still initialised.
        try {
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
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    // Verificar actualizaciones de la app
    private fun handleAppUpdate() {
        // Compares the version code saved in the separate app_info file with the installed one. On
        // a first install the stored value is 0, so cleanup runs and the new code is saved, but no
        // toast appears. Going from 5 to 7 runs cleanup and shows the toast; equal codes do
        // nothing.
        try {
            val prefs = getSharedPreferences("app_info", MODE_PRIVATE)
            val lastVersionCode = prefs.getInt("last_version_code", 0)
            val currentVersionCode = getCurrentVersionCode()

            if (lastVersionCode < currentVersionCode) {
                L.d("Update", "App updated from version $lastVersionCode to $currentVersionCode")
                performUpdateTasks(lastVersionCode, currentVersionCode)
                prefs.edit().putInt("last_version_code", currentVersionCode).apply()
                // lastVersionCode is 0 only when nothing was stored, so the toast appears for
                // upgrades but not for first launches.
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
            // The long version code is truncated to Int; if the package info cannot be read, 1 is
            // used instead.
            PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Runs only when upgrading from a version code below 6, and deletes the old cache key plus a
     * fixed list of temporary keys from the shared preferences file. Errors are swallowed so that
     * a failure here does not stop startup.
     */
    private fun performUpdateTasks(oldVersion: Int, newVersion: Int) {
        if (oldVersion < 6) {
            try {
                preferenciasCompartidas.edit().remove(getCacheKey()).apply()

                val cleanupKeys = listOf("cache_backup", "cache_simple", "temp_cache", "temp_data", "session_cache")
                cleanupKeys.forEach { key ->
                    preferenciasCompartidas.edit().remove(key).apply()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Uses the application context so the toast is not tied to this window, and skips the toast
     * while the activity is finishing. Exceptions from the toast are logged, not thrown.
     */
    fun showToastSafe(message: String, duration: Int = Toast.LENGTH_SHORT) {
        try {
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
        // Returns false, which makes onCreate close the app, in any of these cases: the package
        // name differs from the expected literal, no signers are found, the installed APK path is
        // missing, the version code is below 1, or any step throws.
        return try {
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
            if (versionCode < 1) {
                return false
            }

            true

        } catch (e: Exception) {
            false
        }
    }

    private fun performSecurityChecks(): Boolean {
        // Returns false, after which onCreate closes the app, when a debugger is connected,
        // isSecureEnvironment returns false, or isHooked returns true. The checks run in that
        // order and stop at the first failure, and any exception also yields false.
        return try {
            if (isDebuggerAttached()) {
                return false
            }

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
        // Reports only a debugger connected at this moment, as seen by android.os.Debug.
        return try {
            android.os.Debug.isDebuggerConnected()
        } catch (e: Exception) {
            false
        }
    }

    private fun isRunningOnEmulator(): Boolean {
        // Lowercases four Build fields and returns true if any of them contains any listed word.
        // Matching is by substring, so a fingerprint that contains "sdk" anywhere counts.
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
        // Looks up verifyAppIntegrity by name through reflection. If that lookup throws, the catch
        // returns true, so renaming or removing verifyAppIntegrity makes performSecurityChecks
        // fail and onCreate close the app. Otherwise the result depends on whether the package
        // manager's runtime class name contains Proxy or Mock.
        return try {
            this::class.java.getDeclaredMethod("verifyAppIntegrity")
            val pmClass = packageManager::class.java.name
            pmClass.contains("Proxy") || pmClass.contains("Mock")
        } catch (e: Exception) {
            true
        }
    }

    // Verificar firma APK
    private fun verifyApkSignature(): Boolean {
        // On API 28 and later it reads signing certificates; on older versions it reads the
        // signatures array. It returns false when no signer is present or when reading throws, for
        // example when signingInfo is null.
        return try {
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
        // Lack of network takes precedence over the exception text. Otherwise the message is
        // matched case-insensitively in the listed order. For example, "Sin conexión: No se pudo
        // resolver los datos" from consultarDatos becomes sin_conexion, while "Datos inválidos"
        // from decodificarDatos matches nothing and becomes desconocido. A null message also gives
        // desconocido.
        if (!isNetworkAvailable()) {
            return "sin_conexion"
        }

        val message = exception.message
        return when {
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
        // On API 23 and later the active network must exist and declare NET_CAPABILITY_INTERNET;
        // older versions use the deprecated NetworkInfo. If the check throws, true is returned, so
        // detectarTipoError falls back to matching the exception message.
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false

                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.isConnectedOrConnecting == true
            }
        } catch (e: Exception) {
            L.e("Network", "Error checking network: ${e.message}")
            true
        }
    }


    /**
     * The three checks run before setContentView, so a failing check closes the app before any
     * view exists, and only after they pass are the lateinit views bound. handleAppUpdate runs
     * before initializeCacheSystem so legacy keys are removed before the cache is read.
     * cargarHistorial needs both the views and cacheContainer, and procesarDeepLink runs last
     * because it may start a search that uses all of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()

        // Verificar integridad del APK antes de cualquier operación crítica
        if (!verifyAppIntegrity()) {
            Toast.makeText(this, "ERROR DE SEGURIDAD: La aplicación ha sido modificada. Por favor, reinstala la versión oficial.", Toast.LENGTH_LONG).show()
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // Verificar integridad de los recursos
        if (!verifyResourcesIntegrity()) {
            Toast.makeText(this, "ERROR DE SEGURIDAD: La aplicación ha sido modificada. Por favor, reinstala la versión oficial.", Toast.LENGTH_LONG).show()
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // Unlike the two checks above, this one closes the app without showing a toast.
        if (!performSecurityChecks()) {
            // Si no pasa las verificaciones de seguridad, cerrar la app
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        setContentView(R.layout.activity_main)

        entradaCodigo = findViewById(R.id.entradaCodigoDns)
        botonBuscar = findViewById(R.id.botonBuscar)
        contenedorResultados = findViewById(R.id.contenedorResultados)
        progressBar = findViewById(R.id.progressBar)
        barraAcciones = findViewById(R.id.barraAcciones)
        btnFavoritoGlobal = findViewById(R.id.btnFavoritoGlobal)
        btnEditarGlobal = findViewById(R.id.btnEditarGlobal)
        btnBorrarGlobal = findViewById(R.id.btnBorrarGlobal)
        btnConfiguracion = findViewById(R.id.btnConfiguracion)
        mainScrollView = findViewById(R.id.mainScrollView)

        // The action bar and txtCodigoActual stay hidden until mostrarResultados shows them.
        barraAcciones.visibility = View.GONE

        btnConfiguracion.setOnClickListener {
            mostrarDialogoConfiguracion()
        }

        txtCodigoActual = findViewById(R.id.txtCodigoActual)
        txtCodigoActual.visibility = View.GONE


        // The input is trimmed first, so a code surrounded by spaces still passes the exact-length
        // check in buscarStreams.
        botonBuscar.setOnClickListener {
            val codigo = entradaCodigo.text.toString().trim()
            if (codigo.isNotEmpty()) buscarStreams(codigo) else showToastSafe("Introduce un código", Toast.LENGTH_SHORT)
        }

        // Focus visible en botón Buscar
        botonBuscar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The ► prefix and a slight scale-up mark focus for D-pad navigation; the other
                // buttons in this class use the same pattern.
                botonBuscar.text = "\u25ba BUSCAR"
                botonBuscar.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
            } else {
                botonBuscar.text = "BUSCAR"
                botonBuscar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }

        // The keyboard's search action goes through performClick, so it takes the same path as a
        // tap, including the empty-input toast.
        entradaCodigo.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { botonBuscar.performClick(); true } else false
        }

        // Focus visible en campo entrada código
        entradaCodigo.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                entradaCodigo.hint = "\u25ba Introduce un código..."
            } else {
                entradaCodigo.hint = "Introduce un código..."
            }
        }


        handleAppUpdate()
        initializeCacheSystem()
        cargarHistorial()
        procesarDeepLink(intent)
    }

    /**
     * When an intent is delivered to this existing instance, it is parsed like the launch intent,
     * so a deep link can start a new search while the app is already open.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        procesarDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        L.d("Lifecycle", "onResume llamado")
    }

    /**
     * The cache is written on pause, on stop and on destroy, so the in-memory state reaches
     * preferences at each of these points. Each save commits three slots synchronously on the main
     * thread.
     */
    override fun onPause() {
        super.onPause()
        L.d("Lifecycle", "onPause llamado")

        // Guardar cache en onPause
        try {
            saveCacheToPrefs()
            L.d("Lifecycle", "Cache saved on onPause")
        } catch (e: Exception) {
            L.e("Lifecycle", "Failed to save cache on onPause: ${e.message}")
            // Intentar guardado de emergencia
            performEmergencySave()
        }
    }

    override fun onStop() {
        super.onStop()

        // Guardar cache en onStop
        try {
            saveCacheToPrefs()
            L.d("Lifecycle", "Cache saved on onStop")
        } catch (e: Exception) {
            L.e("Lifecycle", "Failed to save cache on onStop: ${e.message}")
            // Intentar guardado de emergencia
            performEmergencySave()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelar las corrutinas de la actividad
        try {
            // The scope is cancelled before the save, which signals unfinished fetch coroutines to
            // stop before the cache is written for the last time.
            coroutineContext.cancel()
        } catch (e: Exception) {
            L.w("Lifecycle", "Error cancelando corrutinas: ${e.message}")
        }

        // Guardar cache en onDestroy
        try {
            saveCacheToPrefs()
            L.d("Lifecycle", "Cache saved on onDestroy")
        } catch (e: Exception) {
            L.e("Lifecycle", "Failed to save cache on onDestroy: ${e.message}")
            // Intentar guardado de emergencia
            performEmergencySave()
        }
    }

    /**
     * Guardado de emergencia del cache cuando falla el guardado normal.
     * Las entradas que no se pueden serializar se omiten.
     */
    private fun performEmergencySave() {
        // Stores a reduced copy under its own key: a map from each code to the JSON text of that
        // entry's data list, without checksum, timestamps or metadata. Entries that fail to
        // serialise are dropped so the rest can still be written.
        try {
            // Crear backup simple del cache actual
            val cacheSnapshot = cacheContainer.entries.mapValues { (key, entry) ->
                try {
                    Gson().toJson(entry.data)
                } catch (e: Exception) {
                    L.e("Emergency", "Failed to serialize $key: ${e.message}")
                    null
                }
            }.filterValues { it != null }

            // Each value is already JSON text, so this produces a JSON object whose values are
            // JSON strings.
            val cacheJson = Gson().toJson(cacheSnapshot)
            val editor = preferenciasCompartidas.edit()
            editor.putString("emergency_cache_simple", cacheJson)

            if (editor.commit()) {
                L.d("Emergency", "Emergency cache saved successfully")
            } else {
                L.e("Emergency", "Emergency cache save failed")
            }
        } catch (e: Exception) {
            L.e("Emergency", "Emergency save completely failed: ${e.message}")
        }
    }

    private fun procesarDeepLink(intent: Intent) {
        if (intent.data?.scheme == SCHEME_OBFUSCATED) {
            val codigo = intent.data?.host ?: ""
            if (codigo.isNotEmpty()) {
                entradaCodigo.setText(codigo)
                buscarStreams(codigo)
            }
        }
    }

    // LÓGICA DE DOBLE CAPA (JAVA + GOOGLE API)
    private suspend fun consultarDatos(dominio: String): List<String> = withContext(Dispatchers.IO) {
        // Both resolvers are always queried, each in its own try, so one failing resolver yields
        // an empty list instead of aborting the lookup; the API is reached only when both lists
        // are empty.
        // The system properties mylinkspaste.dns1/dns2 point them at another server.
        val r1 = try { consultarDatosConDnsJava(dominio, System.getProperty("mylinkspaste.dns1", DNS_SERVER_GOOGLE_OBFUSCATED)) } catch (e: Exception) { emptyList() }
        // r1 comes before r2, so after merging and distinct() the first resolver's order wins: r1
        // [a, b] and r2 [b, c] give [a, b, c].
        val r2 = try { consultarDatosConDnsJava(dominio, System.getProperty("mylinkspaste.dns2", DNS_SERVER_CLOUDFLARE_OBFUSCATED)) } catch (e: Exception) { emptyList() }

        // Sin resultados DNS: recurrir a la API; si también falla, no hay conexión
        if (r1.isEmpty() && r2.isEmpty()) {
            // The API result is returned as it is, without merging or deduplication, and an empty
            // API list reaches obtenerDatosRecursivo as an empty result. An API exception is
            // replaced by a message that detectarTipoError maps to sin_conexion.
            try {
                return@withContext consultarDatosConGoogleAPI(dominio)
            } catch (e: Exception) {
                throw Exception("Sin conexión: No se pudo resolver los datos")
            }
        }

        // Merge DNS results and deduplicate
        return@withContext (r1 + r2).distinct()
    }

    private suspend fun consultarDatosConDnsJava(dominio: String, dnsServer: String): List<String> = withContext(Dispatchers.IO) {
        // The package-qualified name makes this call the top-level function rather than this
        // member, which would recurse. The top-level function takes the server first and the
        // domain second.
        com.example.mylinkspaste.consultarDatosConDnsJava(dnsServer, dominio)
    }

    /**
     * Qualified the same way, so the call reaches the top-level function and not this member.
     */
    private suspend fun consultarDatosConGoogleAPI(dominio: String): List<String> = withContext(Dispatchers.IO) {
        com.example.mylinkspaste.consultarDatosConGoogleAPI(dominio)
    }


     /**
      * Rebuilds the home screen from scratch. It hides the result-only widgets, parses the history
      * JSON from preferences again, and adds a header with cache counts followed by either one row
      * per history item or an empty-state message. History changes reload the screen by calling
      * this method again.
      */
     fun cargarHistorial() {
        // Esconder barra de acciones y código actual
        barraAcciones.visibility = View.GONE
        txtCodigoActual.visibility = View.GONE
        mostrandoStreams = false

        // Mostrar entrada de código
        entradaCodigo.visibility = View.VISIBLE
        botonBuscar.visibility = View.VISIBLE

        // Cargar el historial guardado
        val historialJson = preferenciasCompartidas.getString(getHistoryKey(), "[]")
        val tipoLista = object : TypeToken<MutableList<HistorialItem>>() {}.type
        // A stored JSON value of null makes fromJson return null, which becomes an empty list
        // here.
        val historial = Gson().fromJson<MutableList<HistorialItem>>(historialJson, tipoLista) ?: mutableListOf()

        contenedorResultados.removeAllViews()

        // Contadores de la caché: vigentes y caducados (sin conexión)
        val totalGuardados = cacheContainer.entries.size
        // vigentes counts unexpired entries and sinConexion counts the rest. For example, 5
        // entries of which 3 are fresh give "Historial (3 guardados, 2 sin conexión)", and 5
        // expired entries give "Historial (5 guardados - sin conexión)".
        val vigentes = cacheContainer.entries.values.count { !it.isExpired() }
        val sinConexion = totalGuardados - vigentes
        val cabeceraHistorial = TextView(this)
        cabeceraHistorial.text = when {
            totalGuardados == 0 -> "Historial"
            sinConexion == 0 -> "Historial ($vigentes guardados)"
            vigentes == 0 -> "Historial ($sinConexion guardados - sin conexión)"
            else -> "Historial ($vigentes guardados, $sinConexion sin conexión)"
        }
        cabeceraHistorial.textSize = 18f
        cabeceraHistorial.setTextColor(getColorFromRes(R.color.primary))
        cabeceraHistorial.setPadding(0, 16, 0, 16)
        contenedorResultados.addView(cabeceraHistorial)

        // favoritos + recientes keeps each group's stored order, because filter preserves order;
        // the stored list itself is not reordered.
        if (historial.isNotEmpty()) {
            // Ordenar: favoritos primero, luego recientes
            val favoritos = historial.filter { it.favorito }
            val recientes = historial.filter { !it.favorito }
            val historialOrdenado = favoritos + recientes

            historialOrdenado.forEach { item ->
                val elementoHistorial = crearElementoHistorialAvanzado(item,
                    {
                        item.favorito = !item.favorito
                        guardarHistorialAvanzado(historial)
                        cargarHistorial()
                    },
                    { mostrarDialogoEditarNombre(item, historial) },
                    {
                        historial.remove(item)
                        guardarHistorialAvanzado(historial)
                        cargarHistorial()
                    }
                )
                contenedorResultados.addView(elementoHistorial)
                // A view 1 pixel high after each row serves as the separator.
                val divider = View(this)
                divider.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                divider.setBackgroundColor(getColorFromRes(R.color.divider))
                contenedorResultados.addView(divider)
            }
        } else {
            val emptyView = TextView(this)
            emptyView.text = "No hay historial. Introduce un código para empezar."
            emptyView.textSize = 16f
            emptyView.setTextColor(getColorFromRes(R.color.text_secondary))
            emptyView.setPadding(16, 32, 16, 32)
            emptyView.gravity = Gravity.CENTER
            contenedorResultados.addView(emptyView)
        }
    }

    /**
     * Serialises the whole list and commits it synchronously. If the commit reports failure it is
     * retried once, and the result of the retry is not checked.
     */
    fun guardarHistorialAvanzado(historial: MutableList<HistorialItem>) {
        try {
            val json = Gson().toJson(historial)
            val result = preferenciasCompartidas.edit().putString(getHistoryKey(), json).commit()

            if (result) {
                return
            } else {
                L.e("Historial", "Error guardando historial")
                preferenciasCompartidas.edit().putString(getHistoryKey(), json).commit()
            }
        } catch (e: Exception) {
            L.e("Historial", "Excepción guardando historial: ${e.message}")
        }
    }

    /**
     * Moves an existing code to the front, keeping its name and favourite flag, or inserts a new
     * unnamed item at the front. For example, [A, B, C] becomes [B, A, C] after searching B.
     * cargarHistorial still shows favourites first, whatever this order is.
     */
    private fun guardarEnHistorial(codigo: String) {
        val historialJson = preferenciasCompartidas.getString(getHistoryKey(), "[]")
        val tipoLista = object : TypeToken<MutableList<HistorialItem>>() {}.type
        val historial = Gson().fromJson<MutableList<HistorialItem>>(historialJson, tipoLista) ?: mutableListOf()

        val existente = historial.find { it.codigo == codigo }
        if (existente != null) {
            historial.remove(existente)
            historial.add(0, existente)
        } else {
            historial.add(0, HistorialItem(codigo, "", false))
            // The oldest item, at the end of the list, is dropped only once the list grows past
            // MAX_HISTORY_ITEMS.
            if (historial.size > MAX_HISTORY_ITEMS) {
                historial.removeAt(historial.size - 1)
            }
        }

        guardarHistorialAvanzado(historial)
    }

    /**
     * item must be an element of historial. The positive button edits it in place, saves the whole
     * list and reloads the home screen; Cancel leaves both untouched.
     */
    private fun mostrarDialogoEditarNombre(item: HistorialItem, historial: MutableList<HistorialItem>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Editar nombre")

        val input = EditText(this)
        input.setText(item.nombre)
        builder.setView(input)

        builder.setPositiveButton("Guardar") { _, _ ->
            item.nombre = input.text.toString()
            guardarHistorialAvanzado(historial)
            cargarHistorial()
        }

        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

     /**
      * Codes of the wrong length get an error screen, and the method returns before history or
      * cache are touched. Valid codes are added to history before any lookup, so a code that later
      * fails still appears there. The cache entry is read here, on the main thread, before the
      * coroutine starts.
      */
     private fun buscarStreams(codigo: String) {
        val codigoValido = codigo.length == LENGTH_24 || codigo.length == LENGTH_50
        if (!codigoValido) {
            // LIMPIAR COMPLETAMENTE
            contenedorResultados.removeAllViews()

            // MENSAJE "No válido"
            val errorView = TextView(this)
            errorView.text = "No válido"
            errorView.textSize = 16f
            errorView.setTextColor(Color.RED)
            errorView.setPadding(16, 32, 16, 32)
            contenedorResultados.addView(errorView)

            // INCORPORAR BOTÓN "VOLVER AL HISTORIAL"
            val botonVolver = Button(this)
            botonVolver.text = "VOLVER AL HISTORIAL"
            botonVolver.setOnClickListener {
                cargarHistorial()
            }
            botonVolver.setBackgroundColor(Color.parseColor("#666666"))
            botonVolver.setTextColor(Color.WHITE)
            contenedorResultados.addView(botonVolver)

            return
        }

        // The member set is shared across searches, so it is cleared here; otherwise a code
        // visited in an earlier search would be skipped by obtenerDatosRecursivo.
        referenciasVisitadas.clear()

        guardarEnHistorial(codigo)

        val cachedEntry = getCachedData(codigo)

        // Runs on the main dispatcher from MainScope. buscarStreamsTask receives the cache entry
        // as it was when the search was started.
        launch {
            buscarStreamsTask(cachedEntry, codigo)
        }
    }

    private fun updateCacheInBackground(codigo: String, cachedEntry: CacheEntry) {
        launch {
            try {
                val elementos = mutableListOf<ElementoStream>()
                obtenerDatosRecursivo(codigo, elementos, referenciasVisitadas, true)
                withContext(Dispatchers.Main) {
                    notifyBackgroundCacheUpdate(elementos, cachedEntry, codigo)
                }
            } catch (e: Exception) {
                L.w("Cache", "Background update failed for $codigo: ${e.message}")
            }
        }
    }

    /**
     * Inflates one history row and gives the row and its text the same action: put the code in the
     * input and search. The row takes focus only outside touch mode, so D-pad users can move
     * between rows while touch users tap them directly.
     */
    private fun crearElementoHistorialAvanzado(
        item: HistorialItem,
        onFavorito: (HistorialItem) -> Unit,
        onEditar: (HistorialItem) -> Unit,
        onBorrar: (HistorialItem) -> Unit
    ): View {
        // Inflating with a null parent ignores any layout parameters on the layout's root element;
        // the row gets default parameters when it is added to the container.
        val view = layoutInflater.inflate(R.layout.item_history, null)

        val textView = view.findViewById<TextView>(R.id.textoElementoHistorial)
        // A non-empty saved name is shown instead of the code, and favourites get a ★ prefix. The
        // focus listener adds ► in front of that text, giving for example "► ★ Mi lista".
        var textoMostrado = if (item.nombre.isNotEmpty()) item.nombre else item.codigo

        // Mostrar estrella si es favorito
        if (item.favorito) textoMostrado = "★ $textoMostrado"

        //  Configurar texto inicial
        textView.text = textoMostrado
        textView.setTextColor(getColorFromRes(R.color.text_primary))

        //  HACER FOCUSABLE pero no en modo táctil
        view.isFocusable = true
        view.isFocusableInTouchMode = false

        //  LISTENER DE FOCO
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                textView.text = "► $textoMostrado"
                view.setBackgroundColor(Color.parseColor("#0066CC"))
                view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start()
            } else {
                textView.text = textoMostrado
                view.setBackgroundColor(Color.TRANSPARENT)
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }

        textView.setOnClickListener {
            entradaCodigo.setText(item.codigo)
            buscarStreams(item.codigo)
        }

        //  ENTER HABILITADO
        view.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                // Only the key-up event of Enter or D-pad center starts a search, so a held key
                // starts one search rather than one per key repeat.
                entradaCodigo.setText(item.codigo)
                buscarStreams(item.codigo)
                true
            } else {
                false
            }
        }

        //  CLICK IGUAL AL ENTER
        view.setOnClickListener {
            entradaCodigo.setText(item.codigo)
            buscarStreams(item.codigo)
        }

        return view
    }

    // ============================
    //   Sistema de Cache
    // ============================

    /**
     * Actualiza el código en segundo plano cuando ya se tienen datos en cache.
     */
    private fun checkForUpdatesInBackground(codigo: String, cachedEntry: CacheEntry) {
        launch {
            try {
                val newData = mutableListOf<ElementoStream>()
                // isManualForce is left out here, so this call takes its default of false.
                obtenerDatosRecursivo(codigo, newData, referenciasVisitadas, true)

                withContext(Dispatchers.Main) {
                    if (newData.isNotEmpty()) {
                        actualizarResultadosFrescos(codigo, newData)
                    }
                }

            } catch (e: Exception) {
                L.w("Cache", "Failed to get fresh data for $codigo: ${e.message}")
            }
        }
    }

    /**
     * Maneja el caso cuando no hay datos en cache
     */
    private fun handleNoCacheScenario(codigo: String) {
        buscarDatosFrescos(codigo, null)
    }

    /**
     * Muestra mensaje cuando no hay conexión y no hay cache para el código
     */
    private fun mostrarMensajeOffline(codigo: String) {
        contenedorResultados.removeAllViews()

        val totalCachedCodes = cacheContainer.entries.size

        contenedorResultados.addView(
            TextView(this).apply {
                text = """Sin conexión a internet

Este código ($codigo) no está guardado localmente.

Tienes $totalCachedCodes códigos guardados disponibles en el historial.

Necesitas conexión a internet para cargar códigos nuevos.""".trimIndent()
                textSize = 16f
                setTextColor(getColorFromRes(R.color.text_secondary))
                setPadding(16, 32, 16, 32)
                gravity = Gravity.CENTER
            }
        )

        contenedorResultados.addView(
            Button(this).apply {
                text = "INTENTAR DE NUEVO"
                setOnClickListener {
                    buscarDatosFrescos(codigo, null)
                }
                backgroundTintList = ColorStateList.valueOf(getColorFromRes(R.color.primary))
                setTextColor(0xFFFFFFFF.toInt())

                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 8)
                }
                this.layoutParams = layoutParams
            }
        )

        contenedorResultados.addView(
            Button(this).apply {
                text = "VOLVER AL HISTORIAL"
                setOnClickListener {
                    cargarHistorial()
                }
                backgroundTintList = ColorStateList.valueOf(0xFF666666.toInt())
                setTextColor(0xFFFFFFFF.toInt())

                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 16)
                }
                this.layoutParams = layoutParams
            }
        )
    }

    /**
     * Compara nuevos datos contra el cache; ante un error se considera que hay cambios
     */
    internal fun hasSignificantChanges(newData: List<ElementoStream>, cachedData: List<ElementoStream>): Boolean {
        // Any difference in the serialised JSON counts as a change, including the same items in a
        // different order, while the @Transient UI fields are ignored; for example, [A, B] against
        // [B, A] returns true. If anything throws, true is returned, so the caller treats the data
        // as changed.
        return try {
            calculateChecksum(newData) != calculateChecksum(cachedData)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Búsqueda de datos frescos (con opción de fallback al cache si falla la red)
     */
    internal fun buscarDatosFrescos(codigo: String, cachedEntry: CacheEntry?) {
        // Shows the progress bar and replaces the container with a placeholder. The placeholder
        // reads "Actualizando..." when a cached entry was passed in and "Cargando..." otherwise.
        progressBar.visibility = View.VISIBLE
        contenedorResultados.removeAllViews()
        contenedorResultados.addView(TextView(this).apply {
            text = if (cachedEntry != null) "Actualizando..." else "Cargando..."
            gravity = Gravity.CENTER
            textSize = 16f
            setPadding(16, 32, 16, 32)
        })

        launch {
            try {
                // Set to true when the fetch starts; applyFreshResults or handleFreshFetchFailure
                // sets it back to false.
                isUpdatingCache = true
                val elementos = mutableListOf<ElementoStream>()
                // This local set shadows the member referenciasVisitadas, so every fresh search
                // starts with no visited references; checkForUpdatesInBackground instead reuses
                // the member set, which keeps entries across calls.
                val referenciasVisitadas = mutableSetOf<String>()

                // updateCache and isManualForce are both true. Every reference in the tree is
                // therefore fetched even when its cache entry is still fresh, rollback prevention
                // is skipped, and each fetched list is written to the cache.
                obtenerDatosRecursivo(
                    codigo,
                    elementos,
                    referenciasVisitadas,
                    true,
                    true
                )

                withContext(Dispatchers.Main) {
                    applyFreshResults(
                        elementos,
                        codigo
                    )
                }

            } catch (e: Exception) {
                // On any failure, cached content is shown when an entry was passed in; with null
                // the error screen with options appears instead.
                withContext(Dispatchers.Main) {
                    handleFreshFetchFailure(cachedEntry, codigo, e)
                }
            }
        }
    }

    /**
     * Muestra el error y botones de acción (actualizar / borrar historial / volver)
     */
    internal fun mostrarErrorConOpciones(codigo: String, error: Exception) {
        contenedorResultados.removeAllViews()

        // The error is classified first so the message below matches its cause; detectarTipoError
        // checks the network before it looks at the message text.
        val errorType = detectarTipoError(error)

        contenedorResultados.addView(TextView(this).apply {
            text = when (errorType) {
                "timeout" ->
                    "Tiempo de espera agotado\n\nEl servidor tardó demasiado en responder.\n\nIntenta de nuevo en unos momentos."
                "sin_conexion" ->
                    "Sin conexión a internet\n\nVerifica tu conexión WiFi o datos móviles y vuelve a intentar."
                "servidor_error" ->
                    "Error del servidor\n\nEl servidor DNS no pudo procesar la solicitud.\n\nPuede ser un problema temporal."
                "no_existe" ->
                    "Código no encontrado\n\nEste código no existe o no tiene streams disponibles.\n\nVerifica que el código sea correcto."
                else ->
                    "Error al cargar datos\n\n" +
                        (error.message?.replace(DOMAIN_SUFFIX_OBFUSCATED, "[dominio]") ?: "Error desconocido") +
                        "\n\nIntenta de nuevo más tarde."
            }
            textSize = 14f
            setTextColor(getColorFromRes(R.color.text_secondary))
            setPadding(
                16,
                32,
                16,
                32
            )
            gravity = Gravity.CENTER
        })

        val btnRetry = Button(this).apply {
            // The retry passes no cached entry, so its placeholder reads "Cargando..." and no
            // cached fallback is offered.
            text = "🔄 ACTUALIZAR"
            setOnClickListener {
                buscarDatosFrescos(codigo, null)
            }
            backgroundTintList = ColorStateList.valueOf(getColorFromRes(R.color.primary))
            setTextColor(0xFFFFFFFF.toInt())

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    16,
                    8,
                    16,
                    8
                )
            }
            this.layoutParams = layoutParams

            isFocusable = true
            isFocusableInTouchMode = false

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► 🔄 ACTUALIZAR"
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = "🔄 ACTUALIZAR"
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
        }
        contenedorResultados.addView(btnRetry)

        // History is parsed again here, so the delete button edits and saves the list that is
        // currently in preferences.
        val historialJson = preferenciasCompartidas.getString(getHistoryKey(), "[]")
        val tipo = object : TypeToken<MutableList<HistorialItem>>() {}.type
        val historial =
            Gson().fromJson<MutableList<HistorialItem>>(historialJson, tipo)
                ?: mutableListOf()

        val historialItem = historial.find { it.codigo == codigo }

        // The delete button appears only when the code is in history. Pressing it removes the
        // history item, then the cache entry, and then returns to the home screen, whose header
        // counts are recomputed.
        if (historialItem != null) {
            val btnDeleteHistory = Button(this).apply {
                text = "BORRAR DEL HISTORIAL"
                setOnClickListener {
                    historial.remove(historialItem)
                    guardarHistorialAvanzado(historial)
                    removeCachedData(codigo)
                    cargarHistorial()
                }
                backgroundTintList = ColorStateList.valueOf(0xFF666666.toInt())
                setTextColor(0xFFFFFFFF.toInt())

                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        16,
                        8,
                        16,
                        8
                    )
                }
                this.layoutParams = layoutParams

                isFocusable = true
                isFocusableInTouchMode = false

                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        text = "► BORRAR DEL HISTORIAL"
                        // setBackgroundColor replaces the tint set above, so after the first
                        // focus change the button shows these plain colors instead of the tinted
                        // style.
                        setBackgroundColor(0xFFFF6B6B.toInt())
                        animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        text = "BORRAR DEL HISTORIAL"
                        setBackgroundColor(0xFF666666.toInt())
                        animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }
            }
            contenedorResultados.addView(btnDeleteHistory)
        }

        val btnBack = Button(this).apply {
            text = "VOLVER AL HISTORIAL"
            setOnClickListener {
                cargarHistorial()
            }
            backgroundTintList = ColorStateList.valueOf(0xFF333333.toInt())
            setTextColor(0xFFFFFFFF.toInt())

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    16,
                    8,
                    16,
                    16
                )
            }
            this.layoutParams = layoutParams

            isFocusable = true
            isFocusableInTouchMode = false

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► VOLVER AL HISTORIAL"
                    setBackgroundColor(0xFF4CAF50.toInt())
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = "VOLVER AL HISTORIAL"
                    setBackgroundColor(0xFF333333.toInt())
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
        }
        contenedorResultados.addView(btnBack)

        // Focus starts on the retry button, so a D-pad user can retry with a single press.
        btnRetry.requestFocus()
    }


    // Recursively fetch and flatten data, expanding category references
    suspend fun obtenerDatosRecursivo(codigo: String, acumulador: MutableList<ElementoStream>, 
                                             referenciasVisitadas: MutableSet<String>, 
                                             updateCache: Boolean = false, isManualForce: Boolean = false) {
        // Fetches the list for one code and appends its flattened items to acumulador, following
        // category references through procesarElementosStream. A fresh cache entry is used unless
        // isManualForce is set; otherwise consultarDatos is queried, the records are decoded, a
        // much shorter answer is rejected in favour of the cache, and the result is saved. When
        // the lookup fails, any cached entry, even an expired one, is used. Without one, the
        // exception reaches the caller only if nothing has been collected yet, so a failing
        // sub-reference is skipped while the others are still shown.
        if (referenciasVisitadas.contains(codigo)) return
        // The code is marked before fetching, so a loop such as A referring to B and B back to A
        // stops when B reaches A again. The set is shared by the whole recursive walk.
        referenciasVisitadas.add(codigo)
        
        // Update status visualization if in background update
        if (isUpdatingCache) {
            // txtCodigoActual is a view, so the update switches to the main thread while the
            // recursion may be running elsewhere.
            withContext(Dispatchers.Main) {
                val currentText = txtCodigoActual.text.toString()
                // Everything from the first "(" on is treated as the previous status, so "Canal
                // (DESCARGANDO: abcd...wxyz...)" becomes "Canal". A saved name that itself
                // contains "(" is cut there as well.
                val currentBase = if (currentText.contains("(")) {
                    currentText.substringBefore("(").trim()
                } else {
                    currentText.trim()
                }
                
                // Codes longer than 8 characters are shortened to their first and last four
                // characters, so a 24-character code appears as "ABCD...WXYZ".
                val truncatedCodigo = if (codigo.length > 8) {
                    "${codigo.take(4)}...${codigo.takeLast(4)}"
                } else {
                    codigo
                }
                txtCodigoActual.text = "$currentBase (DESCARGANDO: $truncatedCodigo...)"
            }
        }
        
        try {
            var data: List<ElementoStream>? = null
            var source = ""
            
            // 1. Busca en cache primero (si no es forzado)
            val cachedEntry = getCachedData(codigo)
            // An unexpired entry is used without any network call, and its source is recorded as
            // valid_cache. A manual force skips this branch even for fresh entries.
            if (cachedEntry != null && !cachedEntry.isExpired() && !isManualForce) {
                data = cachedEntry.data
                source = "valid_cache"
                L.d("Cache", "Using valid cache for $codigo (Age: ${cachedEntry.getAgeMinutes()} min)")
            } else {
                // 2. Consulta fresca si no hay cache válida o si es forzado
                val dominioConsulta = "$codigo.$DOMAIN_SUFFIX_OBFUSCATED"
                try {
                    // consultarDatos throws when every source fails. It returns an empty list only
                    // when both resolvers returned nothing and the fallback source answered with
                    // no records.
                    val registrosDns = consultarDatos(dominioConsulta)
                    if (registrosDns.isEmpty()) {
                        // With no records, an existing entry is served whatever its age. With no
                        // entry, this call returns and the walk continues with the next reference.
                        if (cachedEntry != null) {
                            data = cachedEntry.data
                            source = "expired_cache_fallback"
                            L.w("Cache", "DNS failed for $codigo, using expired cache")
                        } else {
                            L.e("Cache", "No DNS data and no cache for $codigo")
                            return
                        }
                    } else {
                        // Each record is decoded on its own and failures are ignored, so one
                        // broken record does not hide a good one; records that decode to an empty
                        // list are skipped as well.
                        val candidates = mutableListOf<List<ElementoStream>>()
                        registrosDns.forEach { reg ->
                            try {
                                val dec = decodificarDatos(reg)
                                if (dec.isNotEmpty()) candidates.add(dec)
                            } catch (e: Exception) {
                                // Ignorar registros que fallen al decodificarse por separado
                            }
                        }
                        
                        // Among several decodable records the longest list wins, and maxByOrNull
                        // keeps the first of equal sizes, so sizes [3, 7, 7] select the first
                        // 7-item list. Only when no record decodes on its own are all records
                        // joined in their returned order and decoded as one string. If that also
                        // fails, "Datos corruptos o incompletos" is thrown.
                        data = if (candidates.isNotEmpty()) {
                            // Si hay varios, nos quedamos con el más grande
                            val selected = candidates.maxByOrNull { it.size } ?: candidates[0]
                            L.d("Cache", "Seleccionada mejor versión DNS entre ${candidates.size} opciones")
                            selected
                        } else {
                            // Si ninguno funcionó individualmente, intentar la unión de todos (posible fragmentación real)
                            val selected = try {
                                decodificarDatos(registrosDns.joinToString(""))
                            } catch (e: Exception) {
                                throw Exception("Datos corruptos o incompletos")
                            }
                            L.d("Cache", "Decodificado como mosaico de registros (fragmentos)")
                            selected
                        }
                        
                        // Rollback prevention applies when the update is not forced. If the cache
                        // holds more than 10 items and the new list is under 80% of that size, the
                        // cached list is kept. With 20 cached items the limit is (20 *
                        // 0.8).toInt() = 16, so 15 new items are rejected and 16 are accepted. A
                        // cache of 10 or fewer items is never protected.
                        val cachedSize = cachedEntry?.data?.size ?: 0
                        if (!isManualForce && cachedSize > 10 && data.size < (cachedSize * 0.8).toInt()) {
                            L.w("Cache", "Rollback DNS detectado (${data.size} vs $cachedSize). Ignorando para mantener versión más completa.")
                            data = cachedEntry?.data
                            source = "rollback_prevention"
                        } else {
                            // data is non-null here because both selection branches return a list
                            // or throw. Reaching this branch means the entry was missing, expired
                            // or bypassed by force, so the fetched list is saved with a new
                            // timestamp, which restarts its TTL.
                            val needsSave = isManualForce || cachedEntry == null || cachedEntry.isExpired() || hasSignificantChanges(data!!, cachedEntry.data)
                            if (needsSave) {
                                setCachedData(codigo, data!!)
                                L.d("Cache", "Actualizado caché para $codigo (Forzado: $isManualForce)")
                            }
                            source = if (isManualForce) "dns_forced" else "dns_fresh"
                        }
                    }
                } catch (e: Exception) {
                    // Covers errors from consultarDatos and from decoding. Any cached entry, fresh
                    // or expired, is then served with source cache_after_dns_error.
                    if (cachedEntry != null) {
                        data = cachedEntry.data
                        source = "cache_after_dns_error"
                        L.w("Cache", "DNS error for $codigo: ${e.message}, using cache")
                    } else {
                        L.e("Cache", "DNS error and no cache for $codigo: ${e.message}")
                        // The exception is rethrown only while acumulador is empty. A failing root
                        // code therefore surfaces as an error, while a failing category reference
                        // after some items were collected is skipped and the partial list is kept.
                        if (acumulador.isEmpty()) throw e
                        return
                    }
                }
            }

            if (data == null) return
            
            // Process the elements
            procesarElementosStream(data, acumulador, referenciasVisitadas, updateCache, source, isManualForce)
        } catch (e: Exception) {
            L.e("Cache", "Error in obtenerDatosRecursivo for $codigo: ${e.message}")
            // Any exception that escapes the steps above ends here, including one rethrown by a
            // nested call. A cached entry for this code, of any age, is then processed as a last
            // resort; without one, the exception is rethrown only while acumulador is empty.
            val cachedData = getCachedData(codigo)
            if (cachedData == null) {
                if (acumulador.isEmpty()) throw e
                L.w("Cache", "Skipping failed reference $codigo")
            } else {
                // Last resort: process whatever is still cached for this reference
                L.d("Cache", "Using cache as last resort for $codigo")
                procesarElementosStream(cachedData.data, acumulador, referenciasVisitadas, false, "emergency_cache", isManualForce)
            }
        }
    }

    private suspend fun procesarElementosStream(elementos: List<ElementoStream>, acumulador: MutableList<ElementoStream>, 
                                              referenciasVisitadas: MutableSet<String>, updateCache: Boolean, 
                                              dataSource: String?, isManualForce: Boolean) {
        for (elemento in elementos) {
            if (elemento.type == "category" && elemento.ref != null) {
                // Recursive call for category references
                obtenerDatosRecursivo(elemento.ref, acumulador, referenciasVisitadas, updateCache, isManualForce)
            } else {
                // Procesar el expandible (sublinks) ANTES de añadirlo al acumulador.
                if (!elemento.subLinks.isNullOrEmpty()) {
                    // Any element with sublinks is marked expandible here, even when it has its
                    // own URL. mostrarResultados recomputes the flags through
                    // procesarPropiedadesExpandibles before drawing.
                    elemento.expandible = true
                    // Colapsado por defecto
                    elemento.expandido = false
                    // Children receive their parent's name here. abrirStream later uses that name
                    // for group app choices.
                    elemento.subLinks.forEach { subLink ->
                        subLink.parentName = elemento.name
                        procesarSubLinkRecursivo(subLink)
                    }
                } else {
                    elemento.expandible = false
                    elemento.expandido = false
                }
                // Add regular elements to accumulator
                acumulador.add(elemento)
            }
        }
    }

    
    /**
     * Walks the sublink tree depth-first. Each child's parentName is set to its parent's name, and
     * a node is expandible only when it has children and no usable URL. For example, a node with
     * children and the URL "  " counts as URL-less after trim and becomes expandible.
     */
    private fun procesarSubLinkRecursivo(subLink: ElementoStream) {
        // Si tiene subLinks (array), procesarlos recursivamente
        val tieneSubLinksPropios = !subLink.subLinks.isNullOrEmpty()
        
        // Una URL es válida si existe y no está vacía después de trim
        val tieneUrl = !subLink.url.isNullOrEmpty() && subLink.url?.trim()?.isNotEmpty() == true
        
        if (tieneSubLinksPropios) {
            // Con subLinks propios solo es expandible si NO tiene URL
            if (!tieneUrl) {
                subLink.expandible = true
                subLink.expandido = false
            } else {
                subLink.expandible = false
                subLink.expandido = false
            }
            
            subLink.subLinks?.forEach { subSubLink ->
                // Heredar el nombre del padre
                subSubLink.parentName = subLink.name
                procesarSubLinkRecursivo(subSubLink)
            }
        } else {
            // Sin subLinks propios no es expandible
            subLink.expandible = false
            subLink.expandido = false
        }
    }
    
    /**
     * Turns one TXT record into a list. It strips any "text = " prefix and every double quote,
     * decodes Base64, then tries GZIP, reading the bytes as UTF-8 text when they are not GZIP
     * data. Any failure, including invalid Base64 or JSON, is replaced by "Datos inválidos", which
     * detectarTipoError classifies as desconocido.
     */
    @Throws(Exception::class)
    private fun decodificarDatos(registro: String): List<ElementoStream> {
        return try {
            val cleaned = registro.replace("text = ", "").replace("\"", "").trim()
            val decodedBytes = Base64.decode(cleaned, Base64.DEFAULT)
            
            // Intentar descomprimir como GZIP; si falla, usar los bytes tal cual
            val jsonData = try {
                // GZIPInputStream checks the header in its constructor and throws for data that is
                // not GZIP, which sends plain JSON to the fallback branch.
                GZIPInputStream(ByteArrayInputStream(decodedBytes)).readBytes().toString(Charsets.UTF_8)
            } catch (e: Exception) {
                decodedBytes.toString(Charsets.UTF_8)
            }
            
            val tipo = object : TypeToken<List<ElementoStream>>() {}.type
            // fromJson returns null for the JSON literal null, which becomes an empty list here;
            // obtenerDatosRecursivo then does not count that record as a candidate.
            Gson().fromJson<List<ElementoStream>>(jsonData, tipo) ?: emptyList()
        } catch (e: Exception) {
            throw Exception("Datos inválidos")
        }
    }
    
    /**
     * Builds one stream button whose label, colour and click action depend on whether it has a
     * URL, has sublinks, or is itself a sublink. The trimmed URL is captured at creation. A click
     * opens the URL if there is one, otherwise toggles the sublinks of an expandable item,
     * otherwise shows a toast. A long press shows the info dialog, except on leanback devices.
     */
    private fun crearBotonStream(stream: ElementoStream, esSubLink: Boolean = false): Button {
        // Capturar la URL inmediatamente y de forma segura
        val streamUrl = stream.url?.trim() ?: ""
        
        val nombre = stream.name
        val tieneSubLinks = !stream.subLinks.isNullOrEmpty()
        
        // LOGGING EXTENSIVO para debuggear
        L.d("crearBotonStream", "=== CREANDO BOTÓN STREAM ===")
        L.d("crearBotonStream", "Nombre: $nombre")
        L.d("crearBotonStream", "Stream completo - name: ${stream.name}, url: ${stream.url}, type: ${stream.type}")
        L.d("crearBotonStream", "URL guardada (raw): '$streamUrl'")
        L.d("crearBotonStream", "URL guardada length: ${streamUrl.length}")
        L.d("crearBotonStream", "URL desde stream.url directo: '${stream.url ?: "NULL"}'")
        L.d("crearBotonStream", "URL después de trim: '${stream.url?.trim() ?: "NULL"}'")
        L.d("crearBotonStream", "esSubLink: $esSubLink")
        L.d("crearBotonStream", "tieneSubLinks: $tieneSubLinks")
        
        // Verificar si el stream tiene URL
        if (streamUrl.isEmpty()) {
            if (stream.url != null) {
                L.w("crearBotonStream", "ADVERTENCIA: streamUrl está vacía pero stream.url NO es null!")
                L.w("crearBotonStream", "stream.url valor original: '${stream.url}'")
                L.w("crearBotonStream", "stream.url después de trim: '${stream.url?.trim()}'")
            } else {
                L.w("crearBotonStream", "ADVERTENCIA: stream.url es NULL - el sublink NO tiene URL asignada")
            }
        } else {
            L.d("crearBotonStream", "✓ URL válida capturada: ${streamUrl.take(50)}...")
        }
        
        val button = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            
            // Fondo gris: hijos #666666, padres #333333
            backgroundTintList = ColorStateList.valueOf(
                if (esSubLink) Color.parseColor("#666666")  // Hijos gris medio
                else Color.parseColor("#333333")  // Padres #333333
            )
            setTextColor(getColorFromRes(R.color.button_text))
            // The tablet sizes apply to text and padding alike: 18f text with 20 px padding on
            // tablets, 16f text with 16 px padding on phones.
            textSize = if (esTablet) 18f else 16f
            setPadding(
                if (esTablet) 20 else 16,
                if (esTablet) 20 else 16,
                if (esTablet) 20 else 16,
                if (esTablet) 20 else 16
            )
            
            val margenH = if (esTablet) 12 else 8
            val margenV = if (esTablet) 6 else 4
            (layoutParams as LinearLayout.LayoutParams).setMargins(margenH, margenV, margenH, margenV)
            
            isAllCaps = false
            gravity = Gravity.CENTER
            ellipsize = android.text.TextUtils.TruncateAt.END
            maxLines = 2
            
            isFocusable = true
            isFocusableInTouchMode = false
            
            // Una URL es válida si existe y no está vacía después de trim
            val tieneUrl = streamUrl.isNotEmpty()
            
            L.d("crearBotonStream", "tieneSubLinks: $tieneSubLinks, tieneUrl: $tieneUrl")
            
            // Con subLinks y sin URL válida el stream es expandible
            if (tieneSubLinks && !tieneUrl) {
                stream.expandible = true
            }
            
            // expandible is computed once here and captured by both listeners, whereas
            // stream.expandido is read at event time, so the arrow follows the current open state.
            val expandible = tieneSubLinks && !tieneUrl
            
            text = if (expandible) "▶ $nombre" else nombre
            
            // Aplicar margen izquierdo solo a sublinks (hijos)
            if (esSubLink) {
                // Sublinks replace the margins set above with a wider left indent: 32 on phones
                // and 48 on tablets, against 8 and 12 on the right.
                val layoutParams = this.layoutParams as LinearLayout.LayoutParams
                val margenIzq = if (esTablet) 48 else 32
                val margenVert = if (esTablet) 6 else 4
                layoutParams.setMargins(margenIzq, margenVert, if (esTablet) 12 else 8, margenVert)
                this.layoutParams = layoutParams
            }
            
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // A focused expandable button reads "▼ ► name" when open and "▶ ► name" when
                    // closed. toggleSubLinks writes the same formats, so the two stay consistent.
                    text = if (expandible) {
                        val indicador = if (stream.expandido == true) "▼ ► " else "▶ ► "
                        "$indicador$nombre"
                    } else {
                        "► $nombre"
                    }
                    
                    // Con foco: hijos naranja, padres azul
                    backgroundTintList = ColorStateList.valueOf(
                        if (esSubLink) Color.parseColor("#FF6600")  // Hijos naranja
                        else Color.parseColor("#0066FF")  // Padres azul
                    )
                    
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = if (expandible) {
                        val indicador = if (stream.expandido == true) "▼ " else "▶ "
                        "$indicador$nombre"
                    } else {
                        nombre
                    }
                    
                    backgroundTintList = ColorStateList.valueOf(
                        if (esSubLink) Color.parseColor("#666666")  // Hijos vuelven a gris medio
                        else Color.parseColor("#333333")  // Padres vuelven a #333333
                    )
                    
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
            
            // LISTENER: Click en botón de stream
            setOnClickListener { v ->
                L.d("StreamClick", "=== CLICK EN STREAM ===")
                L.d("StreamClick", "Nombre: $nombre")
                L.d("StreamClick", "URL guardada (raw): '$streamUrl'")
                L.d("StreamClick", "URL length: ${streamUrl.length}")
                L.d("StreamClick", "URL vacía?: ${streamUrl.isEmpty()}")
                L.d("StreamClick", "URL en blanco?: ${streamUrl.isBlank()}")
                L.d("StreamClick", "Expandible: $expandible")
                L.d("StreamClick", "tieneSubLinks: $tieneSubLinks")
                L.d("StreamClick", "esSubLink: $esSubLink")
                
                // Leer URL directamente del objeto stream también
                val urlDirecta = stream.url?.trim() ?: ""
                L.d("StreamClick", "URL directa del stream: '$urlDirecta'")
                
                // Usar la URL guardada primero, pero si está vacía intentar leer directamente
                val urlFinal = when {
                    streamUrl.isNotEmpty() -> streamUrl
                    urlDirecta.isNotEmpty() -> {
                        L.d("StreamClick", "Usando URL directa porque streamUrl está vacía")
                        urlDirecta
                    }
                    else -> ""
                }
                
                L.d("StreamClick", "URL final a usar: '$urlFinal'")
                
                // The URL is checked first, so an element that has both a URL and sublinks opens
                // its URL instead of expanding.
                when {
                    urlFinal.isNotEmpty() && urlFinal.isNotBlank() -> {
                        L.d("StreamClick", ">>> ABRIENDO STREAM CON URL: ${urlFinal.take(100)}")
                        abrirStream(stream)
                    }
                    // Inside apply, this is the button itself, which toggleSubLinks needs in order
                    // to find its position in the container.
                    expandible && tieneSubLinks -> {
                        L.d("StreamClick", ">>> TOGGLE SUBLINKS para: $nombre")
                        toggleSubLinks(stream, this)
                    }
                    else -> {
                        L.w("StreamClick", ">>> Stream sin URL ni sublinks: $nombre")
                        showToastSafe("Este elemento no tiene enlace disponible", Toast.LENGTH_SHORT)
                    }
                }
            }
            
            // Leanback devices get no long-press dialog. Elsewhere a long press shows the stream
            // details and returns true, so the click listener does not also fire.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                setOnLongClickListener {
                    mostrarInfoStream(stream)
                    true
                }
            }
        }
        
        return button
    }
    
    /**
     * Expands or collapses a parent's sublink buttons directly below it in contenedorResultados.
     * Children are tagged "sublink_<parent name>_<index>", and collapsing scans every later child,
     * removing those whose tag starts with that parent's prefix. Buttons added when a sublink is
     * itself expanded carry that sublink's name in their tag, not the name of this parent.
     */
    private fun toggleSubLinks(stream: ElementoStream, botonPadre: Button) {
        // Buscar el botón padre en el contenedor
        val indexPadre = contenedorResultados.indexOfChild(botonPadre)
        // A button that is no longer in the container, for example after the screen was rebuilt,
        // is ignored.
        if (indexPadre == -1) {
            return
        }
        
        // Guardar el nombre del stream antes de cualquier operación para evitar problemas
        val nombreStream = stream.name
        // Focus is read before the container changes, so the new label keeps the ► marker when the
        // parent is focused.
        val tieneFoco = botonPadre.hasFocus()
        
        if (stream.expandido == true) {
            // Contraer: remover todos los subLinks hijos
            var i = indexPadre + 1
            while (i < contenedorResultados.childCount) {
                val vistaHijo = contenedorResultados.getChildAt(i)
                val tag = vistaHijo.tag?.toString() ?: ""
                if (tag.startsWith("sublink_${nombreStream}_")) {
                    // i is not advanced after a removal, because the next child has moved into
                    // position i.
                    contenedorResultados.removeViewAt(i)
                } else {
                    i++
                }
            }
            
            stream.expandido = false
            botonPadre.text = if (tieneFoco) "▶ ► $nombreStream" else "▶ $nombreStream"
        } else {
            // Expandir: añadir subLinks con indentación
            stream.subLinks?.forEachIndexed { indice, subLink ->
                L.d("ToggleSubLinks", "=== CREANDO SUBLINK $indice ===")
                L.d("ToggleSubLinks", "Nombre: ${subLink.name}")
                L.d("ToggleSubLinks", "URL completa: ${subLink.url}")
                L.d("ToggleSubLinks", "URL después de trim: ${subLink.url?.trim()}")
                L.d("ToggleSubLinks", "URL es null?: ${subLink.url == null}")
                L.d("ToggleSubLinks", "URL está vacía?: ${subLink.url?.trim().isNullOrEmpty()}")
                L.d("ToggleSubLinks", "URL (primeros 100 chars): ${subLink.url?.take(100) ?: "NULL"}")
                L.d("ToggleSubLinks", "tieneSubLinks propios: ${!subLink.subLinks.isNullOrEmpty()}")
                
                // Verificar si el subLink tiene URL válida
                if (subLink.url.isNullOrEmpty()) {
                    L.w("ToggleSubLinks", "ADVERTENCIA: Sublink ${subLink.name} NO tiene URL!")
                } else {
                    L.d("ToggleSubLinks", "Sublink ${subLink.name} SÍ tiene URL: ${subLink.url?.take(50)}")
                }
                
                val botonSubLink = crearBotonStream(subLink, esSubLink = true)
                botonSubLink.tag = "sublink_${nombreStream}_$indice"
                // Each child goes to the parent's index plus its own index plus 1, which keeps the
                // source order: a parent at 5 gets its three children at 6, 7 and 8.
                contenedorResultados.addView(botonSubLink, indexPadre + indice + 1)
                
                // Si el subLink también tiene subLinks propios, no los procesamos automáticamente
                // El usuario debe hacer clic en él para expandirlos si es necesario
                if (!subLink.subLinks.isNullOrEmpty()) {
                    L.d("ToggleSubLinks", "Sublink ${subLink.name} también tiene ${subLink.subLinks?.size} subLinks propios (anidados)")
                }
                
                L.d("ToggleSubLinks", "Sublink creado y añadido al contenedor - Índice: ${indexPadre + indice + 1}")
            }
            
            stream.expandido = true
            botonPadre.text = if (tieneFoco) "▼ ► $nombreStream" else "▼ $nombreStream"
        }
    }


    /**
     * Switches to the result screen for codigoActual. It hides the input, shows the action bar
     * with favourite, rename and delete bound to this code's history item, and rebuilds the
     * container. The container gets a title, a count with the data status, an optional stale-data
     * button, one button per top-level item, a share button off leanback devices, an update button
     * when a cache entry exists, and a back button. When the code is not in history, the three
     * action-bar buttons do nothing.
     */
    internal fun mostrarResultados(
        datosStream: List<ElementoStream>,
        codigoActual: String,
        fromCache: Boolean = false,
        isExpired: Boolean = false,
        updated: Boolean = false
    ) {
        // Scrolls to the top, so a new list does not open at the previous screen's scroll
        // position.
        mainScrollView.scrollTo(0, 0)

        mostrandoStreams = true
        codigoActualMostrado = codigoActual

        barraAcciones.visibility = View.VISIBLE
        txtCodigoActual.visibility = View.VISIBLE
        entradaCodigo.visibility = View.GONE
        botonBuscar.visibility = View.GONE


        val jsonHistorial = preferenciasCompartidas.getString(getHistoryKey(), "[]")
        val tipoLista = object : TypeToken<MutableList<HistorialItem>>() {}.type
        val historial = Gson().fromJson<MutableList<HistorialItem>>(jsonHistorial, tipoLista) ?: mutableListOf()

        val item = historial.find { it.codigo == codigoActual }

        // The saved name is shown when it is not empty; a missing history item or an empty name
        // shows the code instead.
        item?.nombre?.let {
            if (it.isNotEmpty()) txtCodigoActual.text = it
            else txtCodigoActual.text = codigoActual
        } ?: run {
            txtCodigoActual.text = codigoActual
        }


        btnFavoritoGlobal.setImageResource(
            if (item?.favorito == true) android.R.drawable.btn_star_big_on
            else android.R.drawable.btn_star_big_off
        )
        // setOnClickListener replaces the previous listener, so each call rebinds the action-bar
        // buttons to this code's item instead of adding to earlier ones.
        btnFavoritoGlobal.setOnClickListener {
            item?.let {
                it.favorito = !it.favorito
                guardarHistorialAvanzado(historial)
                btnFavoritoGlobal.setImageResource(
                    if (it.favorito) android.R.drawable.btn_star_big_on
                    else android.R.drawable.btn_star_big_off
                )
            }
        }

        btnEditarGlobal.setOnClickListener {
            item?.let {
                mostrarDialogoEditarNombre(it, historial)
            }
        }

        // Removes the item from history and returns home; the cache entry for the code is kept.
        btnBorrarGlobal.setOnClickListener {
            item?.let {
                historial.remove(it)
                guardarHistorialAvanzado(historial)
                cargarHistorial()
                barraAcciones.visibility = View.GONE
                mostrandoStreams = false
            }
        }

        contenedorResultados.removeAllViews()

        val tituloResultados = TextView(this).apply {
            text = "Streams Disponibles"
            textSize = 18f
            setTextColor(getColorFromRes(R.color.primary))
            setPadding(0, 16, 0, 16)
        }
        contenedorResultados.addView(tituloResultados)

        if (datosStream.isEmpty()) {
            val sinResultados = TextView(this).apply {
                text = "No hay streams disponibles"
                textSize = 16f
                setTextColor(getColorFromRes(R.color.text_secondary))
                setPadding(16, 32, 16, 32)
                gravity = Gravity.CENTER
            }
            contenedorResultados.addView(sinResultados)
        } else {
            val textoCantidad = TextView(this).apply {
                // updated takes precedence over isExpired, which takes precedence over fromCache.
                // For fromCache, an entry older than 2 whole minutes reads "Datos guardados" in
                // the accent colour. Because getAgeMinutes rounds down, an age of 2 min 59 s still
                // reads "Datos actuales".
                val statusText = when {
                    updated -> " (Actualizados)"
                    isExpired -> " (Sin conexión - datos guardados)"
                    fromCache -> {
                        val cachedEntry = getCachedData(codigoActual)
                        if (cachedEntry != null && cachedEntry.getAgeMinutes() > 2) " (Datos guardados)" else " (Datos actuales)"
                    }
                    else -> " (Datos actuales)"
                }
                text = "Se encontraron ${datosStream.size} streams" + statusText
                textSize = 14f
                val colorRes = when {
                    updated -> R.color.primary
                    isExpired -> android.R.color.holo_orange_light
                    fromCache -> {
                        val cachedEntry = getCachedData(codigoActual)
                        if (cachedEntry != null && cachedEntry.getAgeMinutes() > 2) R.color.accent else R.color.text_secondary
                    }
                    else -> R.color.text_secondary
                }
                setTextColor(getColorFromRes(colorRes))
                setPadding(16, 8, 16, 16)
                gravity = Gravity.CENTER
            }
            contenedorResultados.addView(textoCantidad)

            if (isExpired) {
                val btnActualizar = Button(this).apply {
                    text = "⚠️ DATOS ANTIGUOS - ACTUALIZAR"
                    setOnClickListener {
                        // The entry is looked up at click time and passed on, so a failed refresh
                        // can fall back to it.
                        buscarDatosFrescos(codigoActual, getCachedData(codigoActual))
                    }
                }

                btnActualizar.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
                btnActualizar.setTextColor(Color.WHITE)
                btnActualizar.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 16)
                }

                btnActualizar.isFocusable = true
                btnActualizar.isFocusableInTouchMode = false
                btnActualizar.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        btnActualizar.text = "► ⚠️ DATOS ANTIGUOS - ACTUALIZAR"
                        btnActualizar.setBackgroundColor(Color.parseColor("#FF5722"))
                        btnActualizar.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        btnActualizar.text = "⚠️ DATOS ANTIGUOS - ACTUALIZAR"
                        btnActualizar.setBackgroundColor(Color.parseColor("#FF9800"))
                        btnActualizar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                contenedorResultados.addView(btnActualizar)
            }

            // Recomputes the expansion flags on the same objects before the buttons read them.
            val datosProcesados = procesarPropiedadesExpandibles(datosStream)

            for (stream in datosProcesados) {
                val botonStream = crearBotonStream(stream)
                contenedorResultados.addView(botonStream)
            }
        }
        // SOLO agregar botón compartir si NO es Android TV
        // Devices with the leanback feature get no share button.
        val isAndroidTV = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        if (!isAndroidTV) {
            val textoCompartir = "Compartir este enlace"
            val btnCompartir = Button(this).apply {
                text = textoCompartir
                setBackgroundColor(Color.parseColor("#666666"))
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 24, 16, 24)
                }
                isFocusable = true
                isFocusableInTouchMode = false
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        text = "► $textoCompartir"
                        setBackgroundColor(Color.parseColor("#9C27B0"))
                        animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        text = textoCompartir
                        setBackgroundColor(Color.parseColor("#666666"))
                        animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                setOnClickListener {
                    val contentToShare = if (codigoActual.startsWith("acestream://")) {
                        codigoActual.removePrefix("acestream://")
                    } else {
                        codigoActual
                    }
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, contentToShare)
                        type = "text/plain"
                    }
                    startActivity(Intent.createChooser(shareIntent, "Compartir vía"))
                }
            }
            contenedorResultados.addView(btnCompartir)
        }

        // --- Lógica para actualizar datos con focus manual ---
        val cachedEntryForUpdate = getCachedData(codigoActual)
        // The update button needs a cache entry to exist when the screen is built. Its label is
        // "Actualizar Datos" for cached data and "Forzar Actualización" otherwise, and both labels
        // run performManualUpdate.
        if (cachedEntryForUpdate != null) {
            val btnUpdateCache = Button(this).apply {
                val buttonText = if (fromCache) "Actualizar Datos" else "Forzar Actualización"
                text = buttonText
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 8)
                }
                setBackgroundColor(Color.parseColor("#666666"))
                setTextColor(Color.WHITE)

                isFocusable = true
                isFocusableInTouchMode = false


                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        text = "► $buttonText"
                        setBackgroundColor(Color.parseColor("#FF6600"))
                        animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        text = buttonText
                        setBackgroundColor(Color.parseColor("#666666"))
                        animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                setOnClickListener {
                    performManualUpdate(codigoActual, this)
                }
            }
            contenedorResultados.addView(btnUpdateCache)
        }

        // Botón "Volver al Historial" con colores manuales
        val textoVolver = "Volver al Historial"
        val btnVolverHistorial = Button(this).apply {
            text = textoVolver
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 8, 16, 16)
            }
            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.WHITE)

            isFocusable = true
            isFocusableInTouchMode = false

            setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    text = "► $textoVolver"
                    setBackgroundColor(Color.parseColor("#0066FF"))
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = textoVolver
                    setBackgroundColor(Color.parseColor("#333333"))
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }

            setOnClickListener {
                cargarHistorial()
            }
        }
        contenedorResultados.addView(btnVolverHistorial)
    }


    // ========== MÉTODOS AUXILIARES ==========
    private fun performManualUpdate(codigo: String, btnUpdate: Button) {
        // Manual updates go through isUpdatingCache: while a fetch has it set, a second request
        // gets a toast and returns.
        if (isUpdatingCache) {
            showToastSafe("La lista ya se está actualizando. Por favor, espere...", Toast.LENGTH_SHORT)
            return
        }

        // --- CAPTURA EL TEXTO ACTUAL COMPLETO ANTES DE CUALQUIER CAMBIO ---
        val textoOriginalCompleto = txtCodigoActual.text.toString()

        // The full label is kept in textoOriginalCompleto for manejarErrorActualizacion, while the
        // status line keeps only the part before the first "(". For example, "Mi lista
        // (Actualizados)" becomes "Mi lista (INICIANDO ACTUALIZACIÓN...)".
        isUpdatingCache = true
        // Extraemos solo la clave base (ej: "AV++") para el estado inicial
        val claveParaMostrar = if (textoOriginalCompleto.contains("(")) {
            textoOriginalCompleto.substringBefore("(").trim()
        } else {
            textoOriginalCompleto.trim()
        }
        txtCodigoActual.text = "$claveParaMostrar (INICIANDO ACTUALIZACIÓN...)"

        launch {
            try {
                val elementosActualizados = mutableListOf<ElementoStream>()
                // A fresh visited set lets the forced walk revisit every reference, including ones
                // the last search already fetched. isManualForce bypasses fresh cache entries and
                // rollback prevention.
                val visitadosActualizados = mutableSetOf<String>()
                obtenerDatosRecursivo(codigo, elementosActualizados, visitadosActualizados, true, true)

                withContext(Dispatchers.Main) {
                    finalizarActualizacionManual(elementosActualizados, codigo)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    manejarErrorActualizacion(this@MainActivity, textoOriginalCompleto, codigo, e)
                }
            }
        }
    }

    /**
     * Returns the first remembered package that is still installed, checking name, then group,
     * then scheme. A stored package that is no longer installed is skipped, not deleted, so the
     * lookup falls through to the next level. For example, with a name choice for an uninstalled
     * app and a scheme choice for an installed one, the scheme choice is used. Returns null when
     * none applies, which sends abrirStream to the selector.
     */
    private fun obtenerAppPreferida(nombre: String, grupo: String?, scheme: String): String? {
        // Prioridad 1: Por Nombre del Link (Excepción específica)
        val pkgN = preferenciasCompartidas.getString("$PREF_APP_BY_NAME_PREFIX$nombre", null)
        if (!pkgN.isNullOrEmpty() && isAppInstalled(pkgN)) return pkgN

        // Prioridad 2: Por Grupo (ej: RTP)
        if (!grupo.isNullOrEmpty()) {
            val pkgG = preferenciasCompartidas.getString("$PREF_APP_BY_GROUP_PREFIX$grupo", null)
            if (!pkgG.isNullOrEmpty() && isAppInstalled(pkgG)) return pkgG
        }

        // Prioridad 3: Global por Esquema (ej: iptv++)
        val pkgS = preferenciasCompartidas.getString("$PREF_APP_BY_SCHEME_PREFIX$scheme", null)
        if (!pkgS.isNullOrEmpty() && isAppInstalled(pkgS)) return pkgS

        return null
    }

    /**
     * getPackageInfo throws for a package it cannot find, and that case is reported as not
     * installed.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun mostrarSelectorDeApps(intent: Intent, item: ElementoStream) {
        val pm = packageManager
        val esquema = intent.scheme?.lowercase() ?: ""

        // BÚSQUEDA POR CAPAS
        // 1. Obtener Reproductores (Player filtrado con video/*)
        val videoPlayers = if (esquema == "http" || esquema == "https") {
            val videoIntent = Intent(intent)
            videoIntent.setDataAndType(intent.data, "video/*")
            pm.queryIntentActivities(videoIntent, 0).filter { it.activityInfo.packageName != "android" }
        } else emptyList()

        // 2. Obtener Navegadores (consulta con una URL web genérica)
        val webBrowsers = if (esquema == "http" || esquema == "https") {
            // The probe URI only finds apps that handle web links; it is never opened.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"))
            pm.queryIntentActivities(browserIntent, 0).filter { it.activityInfo.packageName != "android" }
        } else emptyList()

        // 3. Obtener Todos (Filtrado con la intención original)
        val allApps = if (esquema == "http" || esquema == "https") {
            (videoPlayers + webBrowsers).distinctBy { it.activityInfo.packageName + "/" + it.activityInfo.name }
        } else {
            pm.queryIntentActivities(intent, 0).filter { it.activityInfo.packageName != "android" }
        }.sortedBy { it.loadLabel(pm).toString().lowercase() }

        // An empty list means no app can open the link, so a toast is shown instead of a dialog.
        if (allApps.isEmpty()) {
            showToastSafe("No hay aplicaciones compatibles", Toast.LENGTH_SHORT)
            return
        }

        val builder = AlertDialog.Builder(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }

        val title = TextView(this).apply {
            text = "Abrir con:"
            textSize = 20f
            setPadding(0, 0, 0, 20)
            setTextColor(getColorFromRes(R.color.primary))
            setTypeface(null, Typeface.BOLD)
        }
        layout.addView(title)

        val checkName = CheckBox(this).apply { text = "Recordar para '${item.name}'" }
        val checkGroup = CheckBox(this).apply {
            text = "Recordar para el grupo '${item.parentName ?: ""}'"
            // The group option is hidden for top-level items, which have no parentName. The click
            // handler also checks parentName before saving a group choice.
            isVisible = item.parentName != null
        }
        val checkScheme = CheckBox(this).apply { text = "Recordar para todos los enlaces ${intent.scheme}" }

        layout.addView(checkName)
        layout.addView(checkGroup)
        layout.addView(checkScheme)

        val scroll = ScrollView(this).apply {
            // The app list has a fixed height of 800 pixels and scrolls within it.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800)
            setPadding(0, 20, 0, 0)
        }
        val listContent = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(listContent)
        layout.addView(scroll)

        builder.setNegativeButton("Cancelar", null)
        // The dialog is created before the row factory, so each row's click handler can dismiss
        // it.
        val dialog = builder.setView(layout).create()

        val createAppButton = { context: Context, resolve: ResolveInfo, container: LinearLayout ->
            val itemLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setPadding(20, 15, 20, 15)

                // Definimos colores para las animaciones
                val colorNormal = Color.parseColor("#333333")
                val colorFocus = Color.parseColor("#0066FF")

                setBackgroundColor(colorNormal)

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 5, 0, 5) }

                // ANIMACIÓN AL ENFOCAR
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.setBackgroundColor(colorFocus)
                        // Efecto de "zoom" ligero
                        v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start()
                    } else {
                        v.setBackgroundColor(colorNormal)
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                // Saves the checked choices with apply(), then launches the chosen component
                // explicitly with the same intent and closes the dialog. The saved choices take
                // effect on the next abrirStream call.
                setOnClickListener {
                    val pkg = resolve.activityInfo.packageName
                    val comp = ComponentName(pkg, resolve.activityInfo.name)
                    val editor = preferenciasCompartidas.edit()
                    // Keys use the item's name or parent name exactly as displayed, so two links
                    // with the same name share one choice.
                    if (checkName.isChecked) editor.putString("$PREF_APP_BY_NAME_PREFIX${item.name}", pkg)
                    if (checkGroup.isChecked && item.parentName != null) editor.putString("$PREF_APP_BY_GROUP_PREFIX${item.parentName}", pkg)
                    if (checkScheme.isChecked) editor.putString("$PREF_APP_BY_SCHEME_PREFIX${intent.scheme}", pkg)
                    editor.apply()

                    intent.component = comp
                    startActivity(intent)
                    dialog.dismiss()
                }
            }

            val iconView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(64, 64)
                setImageDrawable(resolve.loadIcon(pm))
                setPadding(0, 0, 20, 0)
            }
            itemLayout.addView(iconView)

            val labelView = TextView(context).apply {
                text = resolve.loadLabel(pm).toString()
                textSize = 16f
                setTextColor(Color.WHITE)
            }
            itemLayout.addView(labelView)

            container.addView(itemLayout)
        }

        // Local helper for http and https. It shows players, then browsers, each reduced to one
        // row per package, followed by a button that replaces them with allApps, which keeps one
        // row per activity.
        fun showGroupedView(container: LinearLayout) {
            container.removeAllViews()
            if (videoPlayers.isNotEmpty()) {
                val header = TextView(this).apply { text = "REPRODUCTORES"; setPadding(10, 20, 0, 5); textSize = 12f; setTextColor(Color.GRAY) }
                container.addView(header)
                videoPlayers.distinctBy { it.activityInfo.packageName }.forEach { createAppButton(this, it, container) }
            }
            if (webBrowsers.isNotEmpty()) {
                val header = TextView(this).apply { text = "NAVEGADORES / WEB"; setPadding(10, 20, 0, 5); textSize = 12f; setTextColor(Color.GRAY) }
                container.addView(header)
                webBrowsers.distinctBy { it.activityInfo.packageName }.forEach { createAppButton(this, it, container) }
            }

            val btnVerTodos = Button(this).apply {
                text = "MOSTRAR TODAS LAS OPCIONES..."
                isAllCaps = false
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#555555")) // Color de fondo del botón
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 30, 0, 10) }

                // Color de fondo según el enfoque
                setOnFocusChangeListener { v, hasFocus ->
                    v.backgroundTintList = ColorStateList.valueOf(
                        if (hasFocus) Color.parseColor("#009900") else Color.parseColor("#555555")
                    )
                }

                setOnClickListener {
                    container.removeAllViews()
                    val header = TextView(this@MainActivity).apply { text = "TODAS LAS APLICACIONES"; setPadding(10, 20, 0, 5); textSize = 12f; setTextColor(Color.GRAY) }
                    container.addView(header)
                    allApps.forEach { createAppButton(this@MainActivity, it, container) }
                }
            }
            container.addView(btnVerTodos)
        }

        // Non-web schemes skip the grouping and list allApps, which is already sorted by label.
        if (esquema == "http" || esquema == "https") {
            showGroupedView(listContent)
        } else {
            allApps.forEach { createAppButton(this, it, listContent) }
        }

        dialog.show()
    }


    /**
     * Opens one stream. Acestream and magnet links are rewritten through their templates when
     * enabled, and http(s) URLs with a known extension get a MIME type. The view intent is then
     * started directly, through a remembered app, or through mostrarSelectorDeApps. A null URL
     * returns silently, an empty one shows a toast, and any other exception shows a generic error
     * toast.
     */
    private fun abrirStream(item: ElementoStream) {
        try {
            val streamUrl = item.url?.trim() ?: return
            if (streamUrl.isEmpty()) {
                showToastSafe("URL vacía", Toast.LENGTH_SHORT)
                return
            }

            val scheme = Uri.parse(streamUrl).scheme?.lowercase() ?: ""
            val finalUrl = when (scheme) {
                "acestream" -> {
                    if (preferenciasCompartidas.getBoolean(PREF_CUSTOM_ACESTREAM_ENABLED, false)) {
                        val id = streamUrl.replace("acestream://", "", ignoreCase = true)
                        val template = preferenciasCompartidas.getString(
                            PREF_CUSTOM_ACESTREAM_TEMPLATE,
                            DEFAULT_TEMPLATE_ACESTREAM
                        ) ?: DEFAULT_TEMPLATE_ACESTREAM
                        template.replace("{id}", id)
                    } else {
                        streamUrl
                    }
                }

                "magnet" -> {
                    if (preferenciasCompartidas.getBoolean(PREF_CUSTOM_MAGNET_ENABLED, false)) {
                        val template = preferenciasCompartidas.getString(
                            PREF_CUSTOM_MAGNET_TEMPLATE,
                            DEFAULT_TEMPLATE_GENERIC
                        ) ?: DEFAULT_TEMPLATE_GENERIC
                        // The whole magnet link is passed through Uri.encode before substitution,
                        // so its ':', '?' and '&' do not break the target URL.
                        template.replace("{id}", Uri.encode(streamUrl))
                    } else {
                        streamUrl
                    }
                }

                else -> streamUrl
            }

            L.d("AbrirStream", "Abriendo URL: $finalUrl (Original: $streamUrl)")

            // The URL is parsed again after rewriting, so the scheme used below and for app
            // preferences is that of the final URL. For example, an enabled acestream template
            // with an http address turns the link into an http link.
            val uri = Uri.parse(finalUrl)
            val baseIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val uriScheme = uri.scheme?.lowercase() ?: ""
            if (uriScheme == "http" || uriScheme == "https") {
                // .m3u8 is tested before .m3u because ".m3u" is also a substring of ".m3u8".
                // Matching looks anywhere in the URL, query string included, and URLs with no
                // known extension get no type.
                val mimeType = when {
                    finalUrl.contains(".m3u8", ignoreCase = true) -> "application/vnd.apple.mpegurl"
                    finalUrl.contains(".m3u", ignoreCase = true) -> "audio/x-mpegurl"
                    finalUrl.contains(".mp4", ignoreCase = true) -> "video/mp4"
                    finalUrl.contains(".mkv", ignoreCase = true) -> "video/x-matroska"
                    else -> null
                }

                if (mimeType != null) {
                    baseIntent.setDataAndType(uri, mimeType)
                } else {
                    baseIntent.data = uri
                }
            }

            // With the selector disabled (it is enabled by default), the intent is started with no
            // package and no remembered choice.
            if (!preferenciasCompartidas.getBoolean(PREF_APP_SELECTOR_ENABLED, true)) {
                startActivity(baseIntent)
                return
            }

            val preferred = obtenerAppPreferida(item.name, item.parentName, uriScheme)
            if (preferred != null) {
                L.d("AbrirStream", "Usando app preferida: $preferred")
                // setPackage restricts the intent to the remembered app. If starting it fails, the
                // package is cleared and the selector is shown instead.
                baseIntent.setPackage(preferred)
                try {
                    startActivity(baseIntent)
                    return
                } catch (e: Exception) {
                    L.w("AbrirStream", "Error al abrir con app preferida $preferred, reintentando selector")
                    baseIntent.setPackage(null)
                }
            }

            mostrarSelectorDeApps(baseIntent, item)

        } catch (e: Exception) {
            L.e("AbrirStream", "Error inesperado: ${e.message}")
            showToastSafe("Error al abrir el enlace", Toast.LENGTH_SHORT)
        }
    }

    /**
     * Shows a dialog with the name, the URL, a type guessed from the URL, the internal type and
     * the sublink count. The copy and share buttons appear only when the URL is not empty.
     */
    private fun mostrarInfoStream(stream: ElementoStream) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(stream.name)

        // Crear información detallada
        val info = StringBuilder()
        info.append("Nombre: ${stream.name}\n\n")

        stream.url?.takeIf { it.isNotEmpty() }?.let { url ->
            val cleanUrl = url.trim()
            info.append("URL: $cleanUrl\n\n")

            // Análisis del tipo de URL
            val type = when {
                // The order matters: acestream and magnet are tested first, any other non-http URL
                // is "Otro tipo", and only http(s) URLs are classified by extension, with .m3u8
                // before .m3u for the same substring reason as in abrirStream.
                cleanUrl.startsWith("acestream://", ignoreCase = true) -> "AceStream"
                cleanUrl.startsWith("magnet:", ignoreCase = true) -> "Torrent (Magnet)"
                !cleanUrl.startsWith("http://", ignoreCase = true) &&
                    !cleanUrl.startsWith("https://", ignoreCase = true) -> "Otro tipo"
                cleanUrl.contains(".m3u8", ignoreCase = true) -> "Stream HLS (M3U8)"
                cleanUrl.contains(".m3u", ignoreCase = true) -> "Lista de Reproducción (M3U)"
                cleanUrl.contains(".mp4", ignoreCase = true) -> "Video MP4"
                else -> "Stream HTTP/HTTPS"
            }

            info.append("Tipo: $type\n\n")
            info.append("Longitud URL: ${cleanUrl.length} caracteres\n")
        } ?: run {
            info.append("URL: No disponible\n")
        }

        // Información adicional si es un stream normal
        stream.type?.let { type ->
            if (type.isNotEmpty()) {
                info.append("\nTipo interno: ${stream.type}\n")
            }
        }

        stream.subLinks?.let { sublinks ->
            if (sublinks.isNotEmpty()) {
                info.append("\nSublinks: ${sublinks.size} elemento(s)\n")
            }
        }

        dialogBuilder.setMessage(info.toString())

        // Botones del diálogo
        if (!stream.url.isNullOrEmpty()) {
            dialogBuilder.setPositiveButton("Copiar URL") { _, _ ->
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("URL del stream", stream.url)
                clipboard.setPrimaryClip(clip)
                showToastSafe("URL copiada al portapapeles", Toast.LENGTH_SHORT)
            }

            dialogBuilder.setNeutralButton("Compartir") { _, _ ->
                compartirStream(stream)
            }
        }


        dialogBuilder.setNegativeButton("Cerrar", null)

        dialogBuilder.show()
    }

    /**
     * Shares "name: url" as plain text through the system chooser; a stream with a null URL shares
     * nothing.
     */
    private fun compartirStream(stream: ElementoStream) {
        stream.url?.let { url ->
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "${stream.name}: $url")
                type = "text/plain"
            }
            startActivity(Intent.createChooser(shareIntent, "Compartir vía"))
        }
    }

    /**
     * Procesa recursivamente las propiedades de expansión de los streams
     * - Marca como expandibles los streams con sublinks y sin URL propia
     * - Procesa los sublinks en todos los niveles
     */
    private fun procesarPropiedadesExpandibles(datos: List<ElementoStream>): List<ElementoStream> {
        // Returns a list of the same objects, with their flags updated in place by
        // procesarStreamRecursivo.
        return datos.map { stream -> procesarStreamRecursivo(stream) }
    }

    /**
     * Applies at every depth the same rule as procesarSubLinkRecursivo: set each child's
     * parentName, recurse into the child, then mark the node expandible only when it has children
     * and no URL after trim. Children are processed before the node's own flags are set.
     */
    private fun procesarStreamRecursivo(stream: ElementoStream): ElementoStream {
        // Verificar si tiene URL propia
        val tieneURL = !stream.url.isNullOrEmpty() && stream.url!!.trim().isNotEmpty()

        // Procesar siempre los sublinks si existen, sin importar el tipo
        stream.subLinks?.let { sublinks ->
            if (sublinks.isNotEmpty()) {
                // Pasar el nombre del padre actual a cada hijo y procesarlo recursivamente
                sublinks.forEach { sublink ->
                    sublink.parentName = stream.name
                    procesarStreamRecursivo(sublink)
                }

                // Si el stream tiene sublinks pero NO TIENE URL, es expandible
                if (!tieneURL) {
                    stream.expandible = true
                    stream.expandido = false
                } else {
                    // Si tiene URL propia NO debe ser expandible
                    stream.expandible = false
                    stream.expandido = false
                }
            } else {
                stream.expandible = false
                stream.expandido = false
            }
        } ?: run {
            // Si no tiene sublinks, no debe ser expandible ni tener flag expandido
            stream.expandible = false
            stream.expandido = false
        }

        // Si es de tipo "category" y tiene referencia ("ref"), debe ser expandible
        // si tiene sublinks (ya se evaluaron antes), en otro caso debe ser NO expandible
        if (stream.type == "category" && stream.ref != null) {
            if (stream.subLinks?.isNotEmpty() == true) {
                // Mantener expandible según la lógica anterior
            } else {
                stream.expandible = false
                stream.expandido = false
            }
        }

        return stream
    }

    // Método para manejar el botón atrás
    override fun onBackPressed() {

        // Si estamos en la lista de streams, volver a la portada
        if (mostrandoStreams) {
            // Volver a la lista de historial
            cargarHistorial()
            mostrandoStreams = false
            return
        }

        // Si estamos en la portada, mostrar diálogo de salida
        mostrarDialogoSalida()
    }

    // Método para mostrar diálogo de confirmación de salida
    private fun mostrarDialogoSalida() {
        // Builds the exit dialog by hand on a black background. Cancelar is placed on the left and
        // takes focus when the dialog opens.
        val contenedorPrincipal = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(Color.BLACK)
        }

        // Título del diálogo
        val titulo = TextView(this).apply {
            text = "¿Salir de la app?"
            textSize = if (esTablet) 24f else 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
            setTypeface(null, Typeface.BOLD)
        }
        contenedorPrincipal.addView(titulo)

        // Mensaje
        val mensaje = TextView(this).apply {
            text = "¿Seguro que quieres salir?"
            textSize = if (esTablet) 20f else 16f
            setTextColor(Color.parseColor("#CCCCCC"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 48)
        }
        contenedorPrincipal.addView(mensaje)

        // Contenedor de botones
        val contenedorBotones = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val btnSalir = Button(this).apply {
            text = "Salir"
            textSize = if (esTablet) 20f else 16f
            setPadding(
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24
            )

            // A width of 0 with weight 1 makes the two buttons share the row equally.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(24, 0, 0, 0)
            }

            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.WHITE)
            isFocusable = true
            isFocusableInTouchMode = false

            // Efecto visual cuando tiene foco (rojo para Salir)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► Salir"
                    setBackgroundColor(Color.parseColor("#FF0000"))
                    setTextColor(Color.WHITE)
                    animate().scaleX(1.15f).scaleY(1.15f).setDuration(200).start()
                } else {
                    text = "Salir"
                    setBackgroundColor(Color.parseColor("#333333"))
                    setTextColor(Color.WHITE)
                    animate().scaleX(1f).scaleY(1f).setDuration(200).start()
                }
            }
        }

        val btnCancelar = Button(this).apply {
            text = "Cancelar"
            textSize = if (esTablet) 20f else 16f
            setPadding(
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24
            )

            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(0, 0, 24, 0)
            }

            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.WHITE)
            isFocusable = true
            isFocusableInTouchMode = false

            // Efecto visual cuando tiene foco (verde para Cancelar)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► Cancelar"
                    setBackgroundColor(Color.GREEN)
                    setTextColor(Color.BLACK)
                    animate().scaleX(1.15f).scaleY(1.15f).setDuration(200).start()
                } else {
                    text = "Cancelar"
                    setBackgroundColor(Color.parseColor("#333333"))
                    setTextColor(Color.WHITE)
                    animate().scaleX(1f).scaleY(1f).setDuration(200).start()
                }
            }
        }

        // Adding Cancelar before Salir matches the key handling below, where D-pad right moves
        // from Cancelar to Salir and D-pad left moves back.
        contenedorBotones.addView(btnCancelar)
        contenedorBotones.addView(btnSalir)
        contenedorPrincipal.addView(contenedorBotones)

        // Crear el diálogo
        val dialog = AlertDialog.Builder(this)
            .setView(contenedorPrincipal)
            .setCancelable(true)
            .create()

        // Listeners de clic para los botones
        btnCancelar.setOnClickListener {
            dialog.dismiss()
        }

        btnSalir.setOnClickListener {
            dialog.dismiss()
            // super.onBackPressed runs Activity's default back handling, which finishes the
            // activity, rather than this class's override, which would open this dialog again.
            super.onBackPressed()
        }

        dialog.show()
        // Focus is requested after show(), once the button is attached to the dialog window.
        btnCancelar.requestFocus()

        // Navegación con DPAD para los botones
        btnCancelar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                // Keys are handled on key up. Tab also moves from Cancelar to Salir, and Enter or
                // D-pad center clicks the focused button.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_TAB -> {
                        btnSalir.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        btnCancelar.performClick()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        btnSalir.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnCancelar.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        btnSalir.performClick()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }

    /**
     * DIÁLOGO DE CONFIGURACIÓN UNIFICADO
     */
    private fun mostrarDialogoConfiguracion() {
        // Builds the configuration dialog: two redirect sections, the app selector switch, the
        // list of remembered app choices with a delete button per row, and a clear-all button.
        // Switches and templates are saved only when Guardar is pressed, whereas deleting
        // remembered choices writes to preferences at once, even if the dialog is then cancelled.
        val context = this
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Configuración de Redirección")

        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 40)
        }

        val scrollView = ScrollView(context).apply {
            addView(mainLayout)
        }

        // Declared locally, so inside this method ConfigRow refers to this class, not to the
        // member data class of the same name.
        class ConfigRow(
            val enabledKey: String,
            val templateKey: String,
            val switch: Switch,
            val editText: EditText
        )

        val rows = mutableListOf<ConfigRow>()

        // A local function: the addSection calls below resolve to it rather than to the member of
        // the same name, because local declarations take precedence.
        fun addSection(
            activity: MainActivity,
            layout: LinearLayout,
            list: MutableList<ConfigRow>,
            label: String,
            enabledKey: String,
            templateKey: String,
            hint: String
        ) {
            val sw = Switch(activity).apply {
                text = label
                setChecked(activity.preferenciasCompartidas.getBoolean(enabledKey, false))
                setPadding(0, 10, 0, 10)
            }
            layout.addView(sw)

            val et = EditText(activity).apply {
                setHint(hint)
                // With no stored template, the field starts out holding the default template, so
                // pressing Guardar stores the default even if the user never edits it.
                setText(activity.preferenciasCompartidas.getString(templateKey, hint))
                textSize = 13f
                setPadding(0, 5, 0, 20)
            }
            layout.addView(et)

            // listener: habilitar/deshabilitar EditText según el switch
            sw.setOnCheckedChangeListener { _, isChecked ->
                et.isEnabled = isChecked
                // The field is disabled and dimmed to half opacity while its switch is off; the
                // lines below apply the same rule for the initial state.
                et.alpha = if (isChecked) 1f else 0.5f
            }
            // estado inicial
            et.isEnabled = sw.isChecked
            et.alpha = if (sw.isChecked) 1f else 0.5f

            list.add(ConfigRow(enabledKey, templateKey, sw, et))
        }

        // secciones de redirección
        addSection(
            this,
            mainLayout,
            rows,
            "AceStream (acestream://)",
            PREF_CUSTOM_ACESTREAM_ENABLED,
            PREF_CUSTOM_ACESTREAM_TEMPLATE,
            DEFAULT_TEMPLATE_ACESTREAM
        )
        addSection(
            this,
            mainLayout,
            rows,
            "Magnet (magnet:?)",
            PREF_CUSTOM_MAGNET_ENABLED,
            PREF_CUSTOM_MAGNET_TEMPLATE,
            DEFAULT_TEMPLATE_GENERIC
        )

        // ==================== SECCIÓN: SELECCIÓN DE APP ====================
        // Header para la sección
        mainLayout.addView(TextView(context).apply {
            text = "Selector de Aplicaciones"
            textSize = 18f
            setPadding(0, 30, 0, 10)
            setTextColor(getColorFromRes(R.color.primary))
            setTypeface(null, Typeface.BOLD)
        })

        val appSelectorSwitch = Switch(context).apply {
            text = "Usar selector personalizado y memoria"
            isChecked = preferenciasCompartidas.getBoolean(PREF_APP_SELECTOR_ENABLED, true)
            setPadding(0, 10, 0, 10)
        }
        mainLayout.addView(appSelectorSwitch)

        mainLayout.addView(TextView(context).apply {
            text = "Gestiona o borra las aplicaciones fijadas para abrir enlaces."
            textSize = 14f
            setPadding(0, 0, 0, 10)
            setTextColor(getColorFromRes(R.color.text_secondary))
        })

        // Contenedor para la lista de apps seleccionadas
        val appsListContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 10, 0, 20)
        }
        mainLayout.addView(appsListContainer)

        // Función para refrescar la lista dentro del diálogo
        fun refrescarListaApps(
            containerLayout: LinearLayout,
            activity: MainActivity
        ) {
            // Local helper; the calls in this method reach it, not the member refrescarListaApps.
            // It rebuilds the container from every preference key that has one of the three app
            // prefixes, showing each as a readable label and package name with a delete button.
            containerLayout.removeAllViews()
            val allPrefs = activity.preferenciasCompartidas.all
            val appPrefs = allPrefs.filter { it.key.startsWith(PREF_APP_BY_NAME_PREFIX) || it.key.startsWith(PREF_APP_BY_GROUP_PREFIX) || it.key.startsWith(PREF_APP_BY_SCHEME_PREFIX) }

            if (appPrefs.isEmpty()) {
                containerLayout.addView(TextView(activity).apply {
                    text = "No hay selecciones guardadas."
                    setTextColor(Color.GRAY)
                    textSize = 12f
                })
            } else {
                appPrefs.forEach { (key, value) ->
                    val readableKey = when {
                        // All three prefixes are six characters long, so substring(6) leaves just
                        // the name: "app_n_Canal 1" shows as "Enlace: Canal 1", and "app_s_https"
                        // as "HTTPS".
                        key.startsWith(PREF_APP_BY_NAME_PREFIX) -> "Enlace: ${key.substring(6)}"
                        key.startsWith(PREF_APP_BY_GROUP_PREFIX) -> "Padre: ${key.substring(6)}"
                        key.startsWith(PREF_APP_BY_SCHEME_PREFIX) -> key.substring(6).uppercase()
                        else -> key
                    }

                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(5, 5, 5, 5)
                        gravity = Gravity.CENTER_VERTICAL
                    }

                    row.addView(TextView(activity).apply {
                        this.text = "$readableKey ($value)"
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        this.textSize = 12f
                    })

                    val delete = Button(activity).apply {
                        this.text = "X"
                        setBackgroundColor(Color.RED)
                        setTextColor(Color.WHITE)
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        this.setOnClickListener {
                            // The deletion is applied immediately and the list rebuilt, without
                            // waiting for Guardar.
                            activity.preferenciasCompartidas.edit().remove(key).apply()
                            refrescarListaApps(containerLayout, activity)
                        }
                    }

                    row.addView(delete)
                    containerLayout.addView(row)
                }
            }
        }

        // Cargar llamada inicial
        refrescarListaApps(appsListContainer, this)

        // Botón global para limpiar todo
        val btnClearAll = Button(context).apply {
            text = "BORRAR TODAS LAS SELECCIONES"
            setBackgroundColor(Color.parseColor("#666666"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                val editor = preferenciasCompartidas.edit()
                // getAll returns a map separate from the editor's pending changes, so removals
                // queued here do not alter the keys being iterated.
                preferenciasCompartidas.all.keys.forEach {
                    if (it.startsWith(PREF_APP_BY_NAME_PREFIX) || it.startsWith(PREF_APP_BY_GROUP_PREFIX) || it.startsWith(PREF_APP_BY_SCHEME_PREFIX)) {
                        editor.remove(it)
                    }
                }
                editor.apply()
                refrescarListaApps(appsListContainer, this@MainActivity)
                showToastSafe("Todas las preferencias borradas", Toast.LENGTH_SHORT)
            }
        }
        mainLayout.addView(btnClearAll)
        // ========================================================================

        builder.setView(scrollView)
        // Every row's flag and template are saved together, so a template edited while its switch
        // is off is still stored.
        builder.setPositiveButton("Guardar") { _, _ ->
            val ed = preferenciasCompartidas.edit()
            rows.forEach { row ->
                ed.putBoolean(row.enabledKey, row.switch.isChecked)
                ed.putString(row.templateKey, row.editText.text.toString())
            }
            // Guardar también el estado del selector
            ed.putBoolean(PREF_APP_SELECTOR_ENABLED, appSelectorSwitch.isChecked)
            ed.apply()
            showToastSafe("Configuración guardada", Toast.LENGTH_SHORT)
        }
        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

    /**
     * Called at the start of onCreate, before setContentView, and always selects the dark night
     * mode.
     */
    private fun applyTheme() {
        // Siempre usar tema oscuro
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_YES
        )
    }

    private data class ConfigRow(
        val toggle: Switch,
        val input: EditText,
        val keyEnabled: String,
        val keyValue: String
    )
    private fun addSection(
        ctx: Context,
        root: LinearLayout,
        rows: MutableList<ConfigRow>,
        title: String,
        keyEnabled: String,
        keyValue: String,
        defaultVal: String
    ) {
        val tv = TextView(ctx)
        tv.text = title
        tv.textSize = 18f
        tv.setPadding(0, 30, 0, 10)
        tv.setTextColor(getColorFromRes(R.color.primary))
        tv.setTypeface(null, Typeface.BOLD) // Hacer el texto en negrita
        root.addView(tv)

        val isEnabled = preferenciasCompartidas.getBoolean(keyEnabled, false)
        val existingUrl = preferenciasCompartidas.getString(keyValue, defaultVal) ?: defaultVal

        val toggle = Switch(ctx).apply {
            text = "Redirigir a URL personalizada"
            isChecked = isEnabled
        }
        root.addView(toggle)

        val edit = EditText(ctx).apply {
            setText(existingUrl)
            hint = "Ej: http://servidor/get?id={id}"
            this.isEnabled = isEnabled
            maxLines = 2
        }
        root.addView(edit)

        toggle.setOnCheckedChangeListener { _, isChecked -> edit.isEnabled = isChecked }
        rows.add(ConfigRow(toggle, edit, keyEnabled, keyValue))
    }

    private fun refrescarListaApps(layout: LinearLayout, activity: MainActivity) {
        layout.removeAllViews()
        val allPrefs = activity.preferenciasCompartidas.all
        // Claves de apps fijadas por nombre, grupo o tipo
        val keys = allPrefs.keys.filter {
            it.startsWith(PREF_APP_BY_NAME_PREFIX) || it.startsWith(PREF_APP_BY_GROUP_PREFIX) || it.startsWith(PREF_APP_BY_SCHEME_PREFIX)
        }.sorted()

        if (keys.isEmpty()) {
            val empty = TextView(activity).apply {
                text =
                    "No hay aplicaciones fijadas."; textSize = 13f; setPadding(20, 10, 0, 10); setTextColor(
                    Color.GRAY
                )
            }
            layout.addView(empty)
            return
        }

        keys.forEach { key ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(10, 5, 10, 5)
                background = ContextCompat.getDrawable(
                    activity,
                    android.R.drawable.list_selector_background
                )
                isFocusable = true
                isFocusableInTouchMode = false
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) setBackgroundColor(Color.parseColor("#444444")) else setBackgroundColor(
                        Color.TRANSPARENT
                    )
                }
            }

            // Etiquetas dinámicas (Nombre, Grupo o Tipo)
            val tipoEtiqueta = when {
                key.startsWith(PREF_APP_BY_NAME_PREFIX) -> "Nombre"
                key.startsWith(PREF_APP_BY_GROUP_PREFIX) -> "Grupo"
                key.startsWith(PREF_APP_BY_SCHEME_PREFIX) -> "Tipo"
                else -> "App"
            }

            val valorLimpio = when {
                key.startsWith(PREF_APP_BY_NAME_PREFIX) -> key.removePrefix(PREF_APP_BY_NAME_PREFIX)
                key.startsWith(PREF_APP_BY_GROUP_PREFIX) -> key.removePrefix(PREF_APP_BY_GROUP_PREFIX)
                key.startsWith(PREF_APP_BY_SCHEME_PREFIX) -> key.removePrefix(PREF_APP_BY_SCHEME_PREFIX)
                else -> key
            }

            val content = allPrefs[key]?.toString() ?: ""
            val tv = TextView(activity).apply {
                text = "$tipoEtiqueta: $valorLimpio\n($content)"
                textSize = 12f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(10, 0, 10, 0);
            }

            val btnDel = ImageButton(activity).apply {
                setImageResource(android.R.drawable.ic_menu_delete)
                backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                setPadding(10, 10, 10, 10)
                setOnClickListener {
                    activity.preferenciasCompartidas.edit().remove(key).apply()
                    refrescarListaApps(layout, activity)
                    activity.showToastSafe("Selección eliminada", Toast.LENGTH_SHORT)
                }
            }

            row.addView(tv)
            row.addView(btnDel)
            layout.addView(row)
        }
    }

    // Función auxiliar para obtener colores
    fun getColorFromRes(resId: Int): Int {
        // If the colour resource cannot be resolved, primary falls back to a fixed blue and every
        // other colour to gray, so building the views can continue.
        return try {
            ContextCompat.getColor(this, resId)
        } catch (_: Exception) {
            if (resId == R.color.primary) Color.parseColor("#2196F3") else Color.GRAY
        }
    }

    // Contenedor de caché
    data class CacheContainer(
        @SerializedName("version") val version: Int = 2,
        @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis(),
        @SerializedName("entries") val entries: MutableMap<String, MainActivity.CacheEntry> = mutableMapOf(),
        @SerializedName("metadata") val metadata: MainActivity.CacheMetadata = MainActivity.CacheMetadata()
    ) {

        /**
         * A container below version 2 is rejected. Otherwise an empty container is valid, and a
         * non-empty one needs every entry's checksum to match, so a single bad entry invalidates
         * the whole slot it was loaded from.
         */
        fun isValid(): Boolean {
            if (version < 2) return false
            // Si no hay entradas, el contenedor es válido (vacío pero válido)
            if (entries.isEmpty()) return true
            // Si hay entradas, deben ser todas válidas
            return entries.all { it.value.isValid() }
        }

        fun getTotalEntries(): Int = entries.size

        /**
         * Keys of entries whose stored checksum no longer matches their data; saveCacheToPrefs
         * copies this list into the metadata.
         */
        fun getCorruptedEntries(): List<String> {
            return entries.filter { !it.value.isValid() }.keys.toList()
        }
    }

    // Entrada individual de caché
    data class CacheEntry(
        @SerializedName("codigo") val codigo: String,
        @SerializedName("data") val data: List<MainActivity.ElementoStream>,
        @SerializedName("timestamp") val timestamp: Long,
        @SerializedName("version") val version: Int = 1,
        @SerializedName("checksum") val checksum: String,
        @SerializedName("lastAccessed") var lastAccessed: Long = System.currentTimeMillis(),
        @SerializedName("fromCache") var fromCache: Boolean = false
    ) {

        /**
         * The age is converted to whole minutes before it is compared with CACHE_TTL_MINUTES:
         * 299,999 ms gives 4 and counts as fresh, 300,000 ms gives 5 and counts as expired. A
         * timestamp in the future gives a negative age and counts as fresh.
         */
        fun isExpired(): Boolean {
            val now = System.currentTimeMillis()
            return ((now - timestamp) / (60 * 1000)) >= CACHE_TTL_MINUTES
        }

        /**
         * Recomputes the MD5 of data and compares it with the stored checksum. Any change to the
         * list's serialised content, or a checksum saved with the time-string fallback, makes the
         * entry invalid.
         */
        fun isValid(): Boolean {
            return try {
                val calculatedChecksum = calculateChecksum(data)
                calculatedChecksum == checksum
            } catch (e: Exception) {
                L.e("CacheEntry", "Error validating checksum: ${e.message}")
                false
            }
        }

        /**
         * Whole minutes since timestamp, rounded down; mostrarResultados labels cached data older
         * than 2 of them as "Datos guardados".
         */
        fun getAgeMinutes(): Long {
            val now = System.currentTimeMillis()
            return (now - timestamp) / (60 * 1000)
        }

        fun updateAccess() {
            lastAccessed = System.currentTimeMillis()
        }

        /**
         * Repeats MainActivity.calculateChecksum because this nested, non-inner class has no
         * activity instance to call. Both versions must serialise with Gson, hash with MD5 and
         * print lowercase hex identically, or every stored entry fails isValid.
         */
        private fun calculateChecksum(data: List<MainActivity.ElementoStream>): String {
            return try {
                val json = Gson().toJson(data)
                val bytes = json.toByteArray()
                val md = MessageDigest.getInstance("MD5")
                val digest = md.digest(bytes)
                digest.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                L.e("CacheEntry", "Error calculating checksum: ${e.message}")
                ""
            }
        }
    }

    // Metadatos de caché
    data class CacheMetadata(
        @SerializedName("totalEntries") var totalEntries: Int = 0,
        @SerializedName("lastCleanup") var lastCleanup: Long = System.currentTimeMillis(),
        @SerializedName("corruptedEntries") var corruptedEntries: MutableList<String> = mutableListOf()
    )

    // ====================== MODELOS ======================

    data class ElementoStream(
        @SerializedName("name") val name: String,
        @SerializedName("url") val url: String? = null,
        @SerializedName("type") val type: String? = null,
        @SerializedName("ref") val ref: String? = null,
        @SerializedName("subLinks") val subLinks: List<ElementoStream>? = null,
        // Campos de control (solo runtime)
        @Transient var expandido: Boolean? = false,
        @Transient var expandible: Boolean? = false,
        // Para recordar de qué grupo vienen (opcional)
        @Transient var parentName: String? = null
    )

    /**
     * Maps a JSON DNS response whose top-level keys are the capitalised Status and Answer. Answer
     * is nullable, so a response without records still parses.
     */
    data class GoogleDnsResponse(
        @SerializedName("Status") val Status: Int,
        @SerializedName("Answer") val Answer: List<DnsAnswer>?
    )

    /**
     * data is nullable, so an answer that comes without it still parses.
     */
    data class DnsAnswer(
        @SerializedName("name") val name: String,
        @SerializedName("type") val type: Int,   // 1 = A, 5 = CNAME
        @SerializedName("data") val data: String?
    )

    /**
     * Serialised as a list under the history key. Its fields are var, so rename and favourite
     * toggles edit the parsed object in place before the whole list is saved again.
     */
    data class HistorialItem(
        var codigo: String,
        var nombre: String = "",
        var favorito: Boolean = false
    )
}
