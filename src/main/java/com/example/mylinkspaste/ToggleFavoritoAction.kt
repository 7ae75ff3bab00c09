/*
 * Callback that flips the favourite flag of the item given at construction, saves the whole
 * history list, then reloads the history.
 */
package com.example.mylinkspaste

internal class ToggleFavoritoAction(
    private val item: MainActivity.HistorialItem,
    private val activity: MainActivity,
    private val historial: MutableList<MainActivity.HistorialItem>
) : (MainActivity.HistorialItem) -> Unit {
    override fun invoke(selected: MainActivity.HistorialItem) {
        item.favorito = !item.favorito
        activity.guardarHistorialAvanzado(historial)
        activity.cargarHistorial()
    }
}
