/*
 * Checks the search entry: a valid code is recorded and looked up with its category expanded. An
 * empty entry is refused with a toast, and a code of the wrong length leads to a not-valid screen.
 */
package com.example.mylinkspaste

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val code = "a".repeat(24)
    private val category = "c".repeat(50)

    @Test
    fun goodCodeIsRecordedLookedUpAndCategoriesExpanded() {
        // The category's record is gzipped and the code's is not, so one search reads both forms.
        val records = mapOf(
            code to listOf(AppHost.record(AppHost.streams("Uno") + mapOf("name" to "Más", "type" to "category", "ref" to category))),
            category to listOf(AppHost.record(AppHost.streams("Dos", "Tres"), gzip = true))
        )
        AppHost.resolvers(records).use {
            val activity = AppHost.start().get()
            // The keyboard's search action searches as BUSCAR does.
            val input = activity.findViewById<EditText>(R.id.entradaCodigoDns)
            AppHost.act(activity) { input.setText(code); input.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            // Three streams: Uno from the code, and Dos and Tres from its category.
            assertTrue(AppHost.screen(activity).startsWith("$code\nStreams Disponibles\nSe encontraron 3 streams (Datos actuales)\nUno\nDos\nTres\n"))
            AppHost.click(activity, "Volver al Historial")
            // The heading counts 2 saved entries, one more than the codes typed, and the typed
            // code is the last row.
            assertTrue(AppHost.screen(activity).endsWith("Historial (2 guardados)\n$code"))
        }
    }

    @Test
    fun emptyInputToastsAndWrongLengthIsNotValid() {
        val activity = AppHost.start().get()
        // Plain click, not act: an empty entry gets a toast only, with no new screen to wait for.
        AppHost.click(activity, "BUSCAR")
        assertEquals("Introduce un código", ShadowToast.getTextOfLatestToast())

        // Three characters, against the 24 and 50 of the codes that are looked up.
        AppHost.search(activity, "abc")
        assertTrue(AppHost.screen(activity).endsWith("No válido\nVOLVER AL HISTORIAL"))
        AppHost.click(activity, "VOLVER AL HISTORIAL")
        assertTrue(AppHost.screen(activity).endsWith("Historial\nNo hay historial. Introduce un código para empezar."))
    }
}
