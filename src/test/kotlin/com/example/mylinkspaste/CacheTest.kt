/*
 * Checks the per-code cache through the screen and the entries the activity holds: a search stores
 * the looked-up streams, a repeat within five minutes is answered from the entry, an older entry
 * is shown as saved data when the look-up fails, and entries outlive a restart unless their
 * checksum fails. Each search runs inside its own resolvers block, so it sees only that block's
 * records.
 */
package com.example.mylinkspaste

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val code = "f".repeat(24)
    /**
     * The two answers differ in count, 1 against 2, so the found line tells which list the screen
     * came from.
     */
    private val old = mapOf(code to listOf(AppHost.record(AppHost.streams("Viejo"))))
    private val new = mapOf(code to listOf(AppHost.record(AppHost.streams("Nuevo", "Otro"))))

    @Test
    fun secondSearchWithinFiveMinutesIsServedFromTheCache() {
        val activity = AppHost.start().get()
        AppHost.resolvers(old).use { AppHost.search(activity, code) }
        AppHost.resolvers(new).use { AppHost.search(activity, code) }
        // Viejo, not Nuevo and Otro: the second search never used the new records because the
        // entry was under five minutes old.
        assertEquals("1 streams (Datos actuales)\nViejo", AppHost.found(activity))
        assertTrue(AppHost.screen(activity).endsWith("Actualizar Datos\nVolver al Historial"))
    }

    @Test
    fun expiredEntryIsShownAsSavedDataWhenTheFetchFailsAndRefreshedOnDemand() {
        val activity = AppHost.start().get()
        AppHost.resolvers(old).use { AppHost.search(activity, code) }
        // Six minutes puts the entry past the 300 000 ms limit checked at the end of this class.
        AppHost.age(activity, code, 6)
        // No records anywhere, so the look-up fails and the old entry is shown flagged as saved
        // data.
        AppHost.resolvers(emptyMap()).use { AppHost.search(activity, code) }
        assertEquals("1 streams (Sin conexión - datos guardados)\n⚠️ DATOS ANTIGUOS - ACTUALIZAR\nViejo", AppHost.found(activity))
        assertFalse(AppHost.screen(activity).contains("Actualizando lista"))

        AppHost.resolvers(new).use {
            AppHost.click(activity, "⚠️ DATOS ANTIGUOS - ACTUALIZAR")
            // The refresh runs off the main thread, and isUpdatingCache turning false marks its
            // end.
            AppHost.idleUntil { !activity.isUpdatingCache }
        }
        assertEquals("2 streams (Datos actuales)\nNuevo\nOtro", AppHost.found(activity))
    }

    @Test
    fun cacheSurvivesARestartAndCorruptedEntriesAreDropped() {
        val controller = AppHost.start()
        AppHost.resolvers(old).use { AppHost.search(controller.get(), code) }
        controller.pause().stop().destroy()

        val second = AppHost.start()
        val activity = second.get()
        assertTrue(AppHost.screen(activity).contains("Historial (1 guardados)\n$code"))
        AppHost.search(activity, code)
        assertEquals("1 streams (Datos actuales)\nViejo", AppHost.found(activity))

        val corrupted = "g".repeat(24)
        // Plants a copy of a good entry under a new code with a checksum that cannot match; after
        // a restart it must be gone.
        AppHost.cache(activity)[corrupted] = activity.getCachedData(code)!!.copy(codigo = corrupted, checksum = "0")
        second.pause().stop().destroy()
        assertNull(AppHost.start().get().getCachedData(corrupted))
    }

    @Test
    fun entryIsValidOnlyWithItsChecksumAndExpiresAtFiveMinutes() {
        val activity = AppHost.start().get()
        AppHost.resolvers(old).use { AppHost.search(activity, code) }
        val entry = activity.getCachedData(code)!!
        assertTrue(entry.isValid())
        assertFalse(entry.copy(checksum = "0").isValid())
        // Doubling the data without a new checksum also fails, so the checksum covers the data as
        // well.
        assertFalse(entry.copy(data = entry.data + entry.data).isValid())

        val now = System.currentTimeMillis()
        // 299 000 ms is one second inside the limit and 300 000 ms is on it, so an entry counts as
        // expired at exactly five minutes.
        assertFalse(entry.copy(timestamp = now - 299_000).isExpired())
        assertTrue(entry.copy(timestamp = now - 300_000).isExpired())
    }
}
