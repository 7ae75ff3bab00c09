/*
 * Drives the settings dialog opened from btnConfiguracion. It lists two link schemes with their
 * URL templates, the app-chooser switch, and the app choices saved in preferences. Saved choices
 * can be cleared one at a time or all at once, and each clear is written at once. Scheme and
 * chooser changes are written only on Guardar, not on Cancelar.
 */
package com.example.mylinkspaste

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsShowTheOptionsAndSaveOnlyOnGuardar() {
        val activity = AppHost.start().get()
        val prefs = AppHost.prefs(activity)
        // Seeds two saved app choices, which the dialog lists as Enlace: Canal and HTTP rows.
        prefs.edit().putString("app_n_Canal", "com.player").putString("app_s_http", "com.browser").commit()
        fun open(): View {
            activity.findViewById<View>(R.id.btnConfiguracion).performClick()
            AppHost.idle()
            return AppHost.dialog()
        }

        var dialog = open()
        assertTrue(AppHost.texts(dialog).contains("AceStream (acestream://)\nhttp://127.0.0.1:6878/ace/getstream?id={id}\n" +
            "Magnet (magnet:?)\nhttp://remoto/add?uri={id}\nSelector de Aplicaciones\nUsar selector personalizado y memoria\n" +
            "Gestiona o borra las aplicaciones fijadas para abrir enlaces.\nEnlace: Canal (com.player)\nX\nHTTP (com.browser)\nX\nBORRAR TODAS LAS SELECCIONES"))
        // The first X belongs to the Canal row, and it removes that row's preference at once,
        // without Guardar.
        AppHost.click(dialog, "X")
        assertFalse(prefs.contains("app_n_Canal"))
        assertTrue(AppHost.texts(dialog).contains("Gestiona o borra las aplicaciones fijadas para abrir enlaces.\nHTTP (com.browser)\nX\n"))

        AppHost.click(dialog, "AceStream (acestream://)")
        (AppHost.find(dialog, "http://127.0.0.1:6878/ace/getstream?id={id}") as EditText).setText("http://engine.example/?id={id}")
        // Ticks the first scheme, edits its template and turns the chooser off before saving.
        AppHost.click(dialog, "Usar selector personalizado y memoria")
        AppHost.click(dialog, "Guardar")
        assertTrue(prefs.getBoolean("c_ace_e", false))
        assertEquals("http://engine.example/?id={id}", prefs.getString("c_ace_t", null))
        // Read with default true, so false can only come from the save.
        assertFalse(prefs.getBoolean("c_app_sel_e", true))
        assertEquals("Configuración guardada", ShadowToast.getTextOfLatestToast())

        dialog = open()
        AppHost.click(dialog, "Magnet (magnet:?)")
        AppHost.click(dialog, "Cancelar")
        // Ticked, then cancelled: nothing is written.
        assertFalse(prefs.getBoolean("c_mag_e", false))

        dialog = open()
        AppHost.click(dialog, "BORRAR TODAS LAS SELECCIONES")
        assertFalse(prefs.contains("app_s_http"))
        // Clearing all empties the list in the open dialog and removes every seeded key.
        assertTrue(AppHost.texts(dialog).contains("No hay selecciones guardadas."))
        assertEquals("Todas las preferencias borradas", ShadowToast.getTextOfLatestToast())
    }
}
