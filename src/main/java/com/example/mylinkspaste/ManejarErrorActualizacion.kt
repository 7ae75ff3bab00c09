/*
 * Handles a failed manual refresh. It resets the update flag and the shown title. If cached data
 * exists, it rebuilds that data on the given scope and shows it on the main thread, marked as
 * expired. Otherwise it shows only a connection toast. The failure is logged either way.
 */
package com.example.mylinkspaste

import android.widget.Toast
import com.example.mylinkspaste.MainActivity.ElementoStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainActivity.manejarErrorActualizacion(scope: CoroutineScope, tituloOriginal: String, codigo: String, e: Exception) {
    isUpdatingCache = false
    txtCodigoActual.text = tituloOriginal
    // This only checks that a cached entry exists; the entry itself is rebuilt below through
    // obtenerDatosRecursivo.
    val hasFallbackData = getCachedData(codigo) != null
    if (hasFallbackData) {
        scope.launch {
            val oldData = mutableListOf<ElementoStream>()
            val visited = mutableSetOf<String>()
            obtenerDatosRecursivo(codigo, oldData, visited, false)
            withContext(Dispatchers.Main) {
                mostrarResultados(oldData, codigo, true, true)
                showToastSafe("Error al actualizar. Usando datos guardados.", Toast.LENGTH_SHORT)
            }
        }
    } else {
        showToastSafe("No se pudo conectar con el servidor", Toast.LENGTH_SHORT)
    }
    // This line runs right after the fallback is launched, so it may be logged before the cached
    // results appear.
    L.e("ManualUpdate", "Manual update failed for $codigo: ${e.message}")
}
