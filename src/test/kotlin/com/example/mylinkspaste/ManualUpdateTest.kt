/*
 * Covers the forced refresh from the results screen and the handler for a failed refresh, reading
 * each outcome from the screen and the latest toast.
 */
package com.example.mylinkspaste

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManualUpdateTest {
    private val code = "h".repeat(50)

    @Test
    fun forcedUpdateRedrawsTheListAndRefusesASecondTap() {
        val activity = AppHost.start().get()
        AppHost.resolvers(mapOf(code to listOf(AppHost.record(AppHost.streams("Uno"))))).use { AppHost.search(activity, code) }
        AppHost.resolvers(mapOf(code to listOf(AppHost.record(AppHost.streams("Uno", "Dos"))))).use {
            AppHost.click(activity, "Forzar Actualización")
            // A second tap while the first refresh is still marked running is refused with a
            // toast.
            AppHost.click(activity, "Forzar Actualización")
            assertEquals("La lista ya se está actualizando. Por favor, espere...", ShadowToast.getTextOfLatestToast())
            AppHost.idleUntil { !activity.isUpdatingCache }
        }
        // The list is redrawn from the new records and labelled Actualizados.
        assertEquals("2 streams (Actualizados)\nUno\nDos", AppHost.found(activity))
        assertEquals("Actualización finalizada: 2 canales/secciones", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedUpdateBringsTheSavedDataBack() {
        val activity = AppHost.start().get()
        AppHost.resolvers(mapOf(code to listOf(AppHost.record(AppHost.streams("Uno"))))).use { AppHost.search(activity, code) }
        // Called directly with a network error for a code that has a cache entry, so the saved
        // list comes back flagged as old.
        activity.manejarErrorActualizacion(activity, code, code, Exception("Error de red"))
        // The toast is awaited through the looper before its text is read.
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error al actualizar. Usando datos guardados.", ShadowToast.getTextOfLatestToast())
        assertEquals("1 streams (Sin conexión - datos guardados)\n⚠️ DATOS ANTIGUOS - ACTUALIZAR\nUno", AppHost.found(activity))

        // With a code that was never searched as the third argument, the handler only toasts the
        // connection message.
        activity.manejarErrorActualizacion(activity, code, "i".repeat(24), Exception("Error de red"))
        assertEquals("No se pudo conectar con el servidor", ShadowToast.getTextOfLatestToast())
    }
}
