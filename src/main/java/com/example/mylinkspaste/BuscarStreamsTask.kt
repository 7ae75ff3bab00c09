/*
 * Loads streams for a code. Without a cache entry it starts a fresh search on the main thread.
 * Otherwise it resolves the code's references into a list and shows them with the cache entry.
 */
package com.example.mylinkspaste

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.buscarStreamsTask(cachedEntry: MainActivity.CacheEntry?, codigo: String) {
    try {
        if (cachedEntry == null) {
            L.d("Cache", "Sin caché para $codigo. Iniciando búsqueda fresca...")
            withContext(Dispatchers.Main) {
                buscarDatosFrescos(codigo, null)
            }
        } else {
            L.d("Cache", "Caché detectado para $codigo. Resolviendo referencias...")
            val resultado = mutableListOf<MainActivity.ElementoStream>()
            // Both collections start empty on every call, so nothing carries over between
            // searches.
            val visitados = mutableSetOf<String>()

            // Resuelve las referencias del código acumulando los elementos en "resultado"
            obtenerDatosRecursivo(codigo, resultado, visitados, false)

            withContext(Dispatchers.Main) {
                showCachedStreams(this@buscarStreamsTask, resultado, codigo, cachedEntry)
            }
        }
    } catch (e: Exception) {
        // Any failure is logged and reported with a short toast on the main thread.
        L.e("Cache", "Error en proceso de búsqueda: ${e.message}")
        withContext(Dispatchers.Main) { showToastSafe("Error al cargar datos", Toast.LENGTH_SHORT) }
    }
}
