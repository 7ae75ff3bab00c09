/*
 * Ends a successful manual refresh. It clears the update flag, shows the new results as not
 * expired and updated, and reports the item count in a short toast.
 */
package com.example.mylinkspaste

import android.widget.Toast
import com.example.mylinkspaste.MainActivity.ElementoStream

fun MainActivity.finalizarActualizacionManual(resultado: List<ElementoStream>, codigo: String) {
    isUpdatingCache = false
    mostrarResultados(resultado, codigo, isExpired = false, updated = true)
    showToastSafe("Actualización finalizada: ${resultado.size} canales/secciones", Toast.LENGTH_SHORT)
}
