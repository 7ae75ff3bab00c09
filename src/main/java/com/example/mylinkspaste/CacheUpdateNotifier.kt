package com.example.mylinkspaste

/**
 * Runs after a background fetch for a code that already had a cached entry; the cached data is
 * only compared, never written here.
 */
internal fun MainActivity.notifyBackgroundCacheUpdate(
    resultado: List<MainActivity.ElementoStream>,
    cachedEntry: MainActivity.CacheEntry,
    codigo: String
) {
    // Only refresh the shown results when the new data differs significantly from the cached data
    if (hasSignificantChanges(resultado, cachedEntry.data)) {
        L.d("Cache", "Background update found changes for $codigo")
        // Marked as a background update and not a refresh, so the screen is replaced without the
        // user having asked.
        mostrarResultados(resultado, codigo, isExpired = false, updated = true)
    } else {
        L.d("Cache", "Background update - no significant changes for $codigo")
    }
}
