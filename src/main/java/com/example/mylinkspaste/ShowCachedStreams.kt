/*
 * Shows cached streams at once and refreshes them in the background when the cache entry has
 * expired. While the refresh runs, a placeholder view tagged "indicador_bg_update" is inserted.
 * The isUpdatingCache flag stops a second refresh from starting until the coroutine clears it on
 * the main thread. Fresh data replaces the view only when hasSignificantChanges reports a
 * difference; otherwise only the placeholder is removed.
 */
package com.example.mylinkspaste

import android.view.Gravity
import android.widget.TextView
import com.example.mylinkspaste.MainActivity.CacheEntry
import com.example.mylinkspaste.MainActivity.ElementoStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun MainActivity.showCachedStreams(
    scope: CoroutineScope,
    datosCacheadosResueltos: MutableList<ElementoStream>,
    codigo: String,
    cachedEntry: CacheEntry
) {
    mostrarResultados(datosCacheadosResueltos, codigo, fromCache = true, isExpired = cachedEntry.isExpired())

    // A refresh starts only for an expired entry, and only when no other refresh is already
    // running.
    if (cachedEntry.isExpired() && !isUpdatingCache) {
        L.d("Cache", "Caché expirado (${cachedEntry.getAgeMinutes()} min). Buscando actualización...")
        val indicadorUpdate = TextView(this).apply {
            text = "🔄 Actualizando lista..."
            textSize = 12f
            setTextColor(getColorFromRes(R.color.text_secondary))
            gravity = Gravity.CENTER
            setPadding(0, 10, 0, 10)
            tag = "indicador_bg_update"
        }
        // The indicator goes at position 2. It is skipped when the container holds two or fewer
        // views, so the later tag search then finds nothing.
        if (contenedorResultados.childCount > 2) {
            contenedorResultados.addView(indicadorUpdate, 2)
        }

        // Set before launching, so a repeated call during the fetch sees the flag and skips.
        isUpdatingCache = true
        scope.launch {
            try {
                val datosFrescos = mutableListOf<ElementoStream>()
                // isManualForce is false, so a fresh cache entry is used as it is and the rollback
                // guard applies to what DNS returns.
                obtenerDatosRecursivo(codigo, datosFrescos, mutableSetOf(), updateCache = true, isManualForce = false)

                withContext(Dispatchers.Main) {
                    isUpdatingCache = false
                    // Compares the fresh list against the resolved cached list shown earlier.
                    val cambios = hasSignificantChanges(datosFrescos, datosCacheadosResueltos)
                    if (cambios) {
                        mostrarResultados(datosFrescos, codigo, fromCache = false, updated = true)
                    } else {
                        // Sin cambios, limpiar indicador
                        for (i in 0 until contenedorResultados.childCount) {
                            // Stops after the first tagged view, because removeViewAt shifts the
                            // indices of later views.
                            if (contenedorResultados.getChildAt(i).tag == "indicador_bg_update") {
                                contenedorResultados.removeViewAt(i)
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                L.w("Cache", "Fallo actualización background: ${e.message}")
                withContext(Dispatchers.Main) {
                    // The flag is cleared on failure too; otherwise no later call could start a
                    // refresh.
                    isUpdatingCache = false
                    for (i in 0 until contenedorResultados.childCount) {
                        if (contenedorResultados.getChildAt(i).tag == "indicador_bg_update") {
                            contenedorResultados.removeViewAt(i)
                            break
                        }
                    }
                }
            }
        }
    }
}
