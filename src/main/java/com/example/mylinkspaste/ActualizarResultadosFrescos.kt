/*
 * Passes freshly fetched stream results for a code to mostrarResultados, marked as not cached and
 * updated.
 */
package com.example.mylinkspaste

internal fun MainActivity.actualizarResultadosFrescos(
    codigo: String,
    resultado: List<MainActivity.ElementoStream>
) {
    L.d("Cache", "Fresh data obtained for $codigo, updating UI")
    mostrarResultados(
        resultado,
        codigo,
        fromCache = false,
        updated = true
    )
}
