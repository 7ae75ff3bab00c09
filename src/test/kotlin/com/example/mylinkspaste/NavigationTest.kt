/*
 * Checks how the app is entered and left. A view link with the app's scheme searches its code,
 * both when it starts the activity and when it reaches a running one. Back from the results leads
 * to the history. There, back asks in a dialog before finishing.
 */
package com.example.mylinkspaste

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val first = "r".repeat(24)
    private val second = "t".repeat(24)

    /** A link with the app's own scheme, read from the program at run time. */
    private fun deepLink(code: String): Intent {
        // The scheme comes by reflection from a private top-level string of MainActivityKt, so the
        // test follows whatever value the program holds.
        val scheme = Class.forName("com.example.mylinkspaste.MainActivityKt").getDeclaredField("SCHEME_OBFUSCATED")
            .apply { isAccessible = true }.get(null) as String
        return Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://$code"))
    }

    @Test
    fun deepLinkSearchesItsCodeAtStartAndWhileRunning() {
        AppHost.resolvers(mapOf(first to listOf(AppHost.record(AppHost.streams("Uno"))), second to listOf(AppHost.record(AppHost.streams("Dos"))))).use {
            val controller = AppHost.start(deepLink(first))
            val activity = controller.get()
            // A link at start leaves no earlier screen for act to compare against, so the wait is
            // on the back button and the end of the look-up.
            AppHost.idleUntil { AppHost.screen(activity).contains("Volver al Historial") && !activity.isUpdatingCache }
            assertTrue(AppHost.screen(activity).startsWith("$first\nStreams Disponibles\nSe encontraron 1 streams (Datos actuales)\nUno"))
            // newIntent hands the second link to the same activity, and act waits for the screen
            // to be replaced.
            AppHost.act(activity) { controller.newIntent(deepLink(second)) }
            assertTrue(AppHost.screen(activity).startsWith("$second\nStreams Disponibles\nSe encontraron 1 streams (Datos actuales)\nDos"))
        }
    }

    @Test
    fun backGoesToTheHistoryThenAsksBeforeLeaving() {
        val activity = AppHost.start().get()
        AppHost.resolvers(mapOf(first to listOf(AppHost.record(AppHost.streams("Uno"))))).use { AppHost.search(activity, first) }
        // Back from the results goes to the history, not out of the app.
        activity.onBackPressed()
        assertTrue(AppHost.screen(activity).endsWith("Historial (1 guardados)\n$first"))
        // The results' own way back leads to the same history, where back asks before leaving.
        AppHost.act(activity) { AppHost.click(activity.contenedorResultados, first) }
        AppHost.click(activity, "Volver al Historial")

        activity.onBackPressed()
        AppHost.idle()
        assertTrue(AppHost.texts(AppHost.dialog()).startsWith("¿Salir de la app?\n¿Seguro que quieres salir?\n► Cancelar\nSalir"))
        AppHost.click(AppHost.dialog(), "► Cancelar")
        // Cancelar closes the dialog and leaves the activity running.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        AppHost.idle()
        AppHost.click(AppHost.dialog(), "Salir")
        // Salir finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
