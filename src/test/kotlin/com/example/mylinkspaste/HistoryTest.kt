/*
 * Walks the history list and the buttons of the results screen in one flow. Two searches fill the
 * history with the newest first. A code then opens by tap, Enter or D-pad centre. The star lifts
 * an item to the top, a rename shows the name in place of the code, and delete removes the item.
 * history() keeps the rows after the heading's count, and results() tells whether a code's results
 * screen is up.
 */
package com.example.mylinkspaste

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val first = "p".repeat(24)
    /**
     * Codes of two lengths, 24 and 50, both taken as valid.
     */
    private val second = "q".repeat(50)

    private fun history(activity: MainActivity) = AppHost.screen(activity).substringAfter("guardados)\n")

    private fun results(activity: MainActivity, code: String) = AppHost.screen(activity).startsWith("$code\nStreams Disponibles")

    @Test
    fun historyOpensCodesAndTheResultsScreenStarsRenamesAndDeletes() {
        val activity = AppHost.start().get()
        AppHost.resolvers(mapOf(first to listOf(AppHost.record(AppHost.streams("Uno"))), second to listOf(AppHost.record(AppHost.streams("Dos"))))).use {
            AppHost.search(activity, first)
            AppHost.search(activity, second)
        }
        AppHost.click(activity, "Volver al Historial")
        // Newest first: second was searched last.
        assertTrue(history(activity) == "$second\n$first")

        // Tap, Enter and D-pad centre each open a code from the history.
        AppHost.act(activity) { AppHost.click(activity.contenedorResultados, first) }
        assertTrue(results(activity, first))
        AppHost.click(activity, "Volver al Historial")
        for (key in listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER)) {
            // The row is the text's parent, the view that takes focus and receives the keys.
            val row = AppHost.find(activity.contenedorResultados, first).parent as View
            // A remote moves the focus onto the row, once it is laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertTrue(row.requestFocus())
            // Only the key's ACTION_UP is sent, and the results are still expected to open.
            AppHost.act(activity) { row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key)) }
            assertTrue(results(activity, first))
            AppHost.click(activity, "Volver al Historial")
        }

        // Star the older code: favourites come first.
        AppHost.act(activity) { AppHost.click(activity.contenedorResultados, first) }
        // The global star acts on the code whose results are shown.
        activity.findViewById<View>(R.id.btnFavoritoGlobal).performClick()
        AppHost.click(activity, "Volver al Historial")
        assertTrue(history(activity) == "★ $first\n$second")

        // Rename it: the name is shown instead of the code, on the history and the results.
        AppHost.act(activity) { AppHost.click(activity, "★ $first") }
        activity.findViewById<View>(R.id.btnEditarGlobal).performClick()
        AppHost.idle()
        assertTrue(AppHost.texts(AppHost.dialog()).startsWith("Editar nombre"))
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Mi lista")
        AppHost.click(AppHost.dialog(), "Guardar")
        // Saving leads back to the history, with the star kept and the name in place of the code.
        assertTrue(history(activity) == "★ Mi lista\n$second")
        AppHost.act(activity) { AppHost.click(activity, "★ Mi lista") }
        assertTrue(AppHost.screen(activity).startsWith("Mi lista\nStreams Disponibles"))

        // Unstar it, then delete the other code.
        activity.findViewById<View>(R.id.btnFavoritoGlobal).performClick()
        AppHost.click(activity, "Volver al Historial")
        // Unstarring drops the star but keeps the name.
        assertTrue(history(activity) == "Mi lista\n$second")
        AppHost.act(activity) { AppHost.click(activity.contenedorResultados, second) }
        activity.findViewById<View>(R.id.btnBorrarGlobal).performClick()
        // Deleting from the results screen lands on the history, which now holds only the renamed
        // item.
        assertTrue(history(activity) == "Mi lista")
    }
}
