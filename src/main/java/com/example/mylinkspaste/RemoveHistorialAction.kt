/*
 * Callback that removes the item given at construction, not the argument, from the shared history,
 * saves the list, then reloads the history.
 */
package com.example.mylinkspaste

internal class RemoveHistorialAction(
    private val historial: MutableList<MainActivity.HistorialItem>,
    private val item: MainActivity.HistorialItem,
    private val activity: MainActivity
) : (MainActivity.HistorialItem) -> Unit {
    override fun invoke(selected: MainActivity.HistorialItem) {
        historial.remove(item)
        activity.guardarHistorialAvanzado(historial)
        activity.cargarHistorial()
    }
}
