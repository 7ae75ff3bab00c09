package com.example.mylinkspaste

import android.view.View
import com.example.mylinkspaste.MainActivity.CacheEntry
import com.example.mylinkspaste.MainActivity.ElementoStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Without a cached entry the error is shown; otherwise stale data is rebuilt and shown as a
 * fallback.
 */
internal suspend fun MainActivity.handleFreshFetchFailure(
    cachedEntry: CacheEntry?,
    codigo: String,
    e: Exception
) {
    isUpdatingCache = false
    progressBar.visibility = View.GONE
    if (cachedEntry == null) {
        mostrarErrorConOpciones(codigo, e)
        return
    }

    // Si tenemos caché antiguo, volvemos a mostrar los datos como fallback.
    val datosDeRespaldo = mutableListOf<ElementoStream>()
    // Rebuilds with updateCache false into a fresh list and visited set.
    obtenerDatosRecursivo(codigo, datosDeRespaldo, mutableSetOf(), updateCache = false)
    withContext(Dispatchers.Main) {
        mostrarResultados(datosDeRespaldo, codigo, fromCache = true, isExpired = true)
    }
}
