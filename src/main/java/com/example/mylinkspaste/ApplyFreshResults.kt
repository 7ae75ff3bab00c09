/*
 * Ends a network refresh by clearing the updating flag, hiding the progress bar, then showing
 * results as non-cached.
 */
package com.example.mylinkspaste

import android.view.View
import com.example.mylinkspaste.MainActivity.ElementoStream

internal fun MainActivity.applyFreshResults(
    resultado: MutableList<ElementoStream>,
    codigo: String
) {
    isUpdatingCache = false
    progressBar.visibility = View.GONE
    mostrarResultados(resultado, codigo, fromCache = false)
}
