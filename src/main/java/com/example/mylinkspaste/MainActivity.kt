package com.example.mylinkspaste

// --- PREFERENCE KEYS ---
private const val PREF_CUSTOM_ACESTREAM_ENABLED = "c_ace_e"
private const val PREF_CUSTOM_ACESTREAM_TEMPLATE = "c_ace_t"
private const val PREF_CUSTOM_MAGNET_ENABLED = "c_mag_e"
private const val PREF_CUSTOM_MAGNET_TEMPLATE = "c_mag_t"

// App Selector prefs
private const val PREF_APP_SELECTOR_ENABLED = "c_app_sel_e"
private const val PREF_APP_BY_NAME_PREFIX = "app_n_"
private const val PREF_APP_BY_SCHEME_PREFIX = "app_s_"
// por grupo (type/uri)
private const val PREF_APP_BY_GROUP_PREFIX = "app_g_"

// --- DEFAULT TEMPLATES ---
private const val DEFAULT_TEMPLATE_ACESTREAM = "http://127.0.0.1:6878/ace/getstream?id={id}"
private const val DEFAULT_TEMPLATE_GENERIC = "http://remoto/add?uri={id}"

// --- UI CONSTANTS ---
private const val MAX_HISTORY_ITEMS = Int.MAX_VALUE
/**
 * Entries older than this are treated as stale; 5 minutes is 300,000 ms.
 */
private const val CACHE_TTL_MINUTES = 5L  // cache TTL in minutes
private const val LENGTH_50 = 50
private const val LENGTH_24 = 24

// --- OBFUSCATED SECURITY LAYER ---
// XOR-based string obfuscation.
private const val XOR_KEY = 1

private fun String.obfuscate(): String = this.map { (it.code xor 0x7F).toChar() }.joinToString("")
private fun String.deobfuscate(): String = this.map { (it.code xor 0x7F).toChar() }.joinToString("")

/**
 * Decoded once at class load by XORing each byte with XOR_KEY; the byte values must stay in step
 * with XOR_KEY.
 */
private val DOMAIN_SUFFIX_OBFUSCATED = byteArrayOf(
    100, 109, 98, 96, 111, 110, 47, 117, 110, 113
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

private val SCHEME_OBFUSCATED = byteArrayOf(
    109, 121, 108, 105, 110, 107, 115, 112, 97, 115, 116, 101
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

private val DNS_SERVER_GOOGLE_OBFUSCATED = byteArrayOf(
    57, 47, 57, 47, 57, 47, 57
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

private val DNS_SERVER_CLOUDFLARE_OBFUSCATED = byteArrayOf(
    48, 47, 48, 47, 48, 47, 48
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

private val USER_AGENT_OBFUSCATED = byteArrayOf(
    77, 121, 76, 105, 110, 107, 115, 80, 97, 115, 116, 101, 47, 51, 46, 50
).map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")

/**
 * The domain is inserted without URL encoding, so callers must pass a name that is already valid
 * in a query string.
 */
fun getGoogleDnsUrl(dominio: String): String {
    val googleDnsDomainBytes = byteArrayOf(
        105, 117, 117, 113, 114, 59, 46, 46, 101, 111, 114, 47,
        102, 110, 110, 102, 109, 100, 47, 98, 110, 108, 46, 115,
        100, 114, 110, 109, 119, 100
    )
    val baseUrl = googleDnsDomainBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
    return "$baseUrl?name=$dominio&type=TXT&do=1"
}

// --- SHARED PREFS KEYS ---
private fun getHistoryKey(): String {
    val keyBytes = byteArrayOf(
        105, 104, 114, 117, 110, 115, 104, 96, 109, 94, 96, 119,
        96, 111, 123, 96, 101, 110
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

private fun getCacheKey(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 101, 96, 117, 111, 114, 94,
        118, 53
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

/**
 * The V2 and backup getters share their first twelve bytes with getCacheKey, so the decoded keys
 * share a prefix and differ only in the suffix.
 */
private fun getCacheKeyV2(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 101, 96, 117, 111, 114, 94,
        118, 51
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

private fun getBackupCacheKey(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 97, 96, 98, 107, 116, 113,
        94, 118, 51
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

private fun getEmergencyCacheKey(): String {
    val keyBytes = byteArrayOf(
        98, 96, 98, 105, 100, 94, 100, 109, 100, 115, 102, 100,
        111, 98, 122
    )
    return keyBytes.map { (it.toInt() xor XOR_KEY).toChar() }.joinToString("")
}

private const val TAG = "X7K9P"
