/*
 * Checks the app's start. A first start shows an empty history and stores the version code in
 * app_info. A higher installed version than the stored one brings a toast. Saved history is listed
 * with favourites first. A package with no signature is closed with a security toast.
 */
package com.example.mylinkspaste

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsEmptyHistoryAndRecordsVersion() {
        val activity = AppHost.start().get()
        assertFalse(activity.isFinishing)
        assertEquals("Historial\nNo hay historial. Introduce un código para empezar.", AppHost.screen(activity).substringAfter("BUSCAR\n"))
        // Stores the installed version code, which is 1 here.
        assertEquals(1, activity.getSharedPreferences("app_info", 0).getInt("last_version_code", 0))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun higherVersionRunsUpdateCleanUpAndToast() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("app_info", 0).edit().putInt("last_version_code", 1).commit()
        // Stored 1, installed 7: the start sees a newer version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 7
        val activity = AppHost.start().get()
        assertEquals(7, activity.getSharedPreferences("app_info", 0).getInt("last_version_code", 0))
        assertEquals("App actualizada correctamente", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyShowsFavouritesFirstAndNames() {
        val activity = AppHost.start().get()
        // Written straight into the history store and reloaded, with no search.
        activity.guardarHistorialAvanzado(mutableListOf(
            MainActivity.HistorialItem("a".repeat(24)),
            MainActivity.HistorialItem("b".repeat(24), "Deportes", favorito = true)
        ))
        activity.cargarHistorial()
        // The named favourite comes first as ★ Deportes, and the plain item shows its code.
        assertTrue(AppHost.screen(activity).endsWith("Historial\n★ Deportes\n" + "a".repeat(24)))
    }

    @Test
    fun unsignedInstallIsClosed() {
        // Built without AppHost.start, so sign() never runs and the package has no signatures.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR DE SEGURIDAD"))
    }
}
