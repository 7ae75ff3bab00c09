/*
 * Checks how a code's streams are found and decoded. Two DNS resolvers and a JSON API are asked.
 * TXT strings are joined before decoding, and category entries pull in the streams of the codes
 * they refer to. A smaller fresh list does not replace a larger cached one unless the user asks
 * for it. Failures lead to an error screen whose message follows the exception text.
 */
package com.example.mylinkspaste

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookupTest {
    private val code = "b".repeat(24)

    @Test
    fun eitherResolverAnswersAndTheLargestListWins() {
        val small = mapOf(code to listOf(AppHost.record(AppHost.streams("Uno"))))
        // One stream against two, so the found count shows which answer reached the screen.
        val large = mapOf(code to listOf(AppHost.record(AppHost.streams("Dos", "Tres"))))
        // The first DNS resolver and the API are empty, so only the second resolver can answer.
        AppHost.resolvers(dns1 = emptyMap(), dns2 = large, api = emptyMap()).use {
            val activity = AppHost.start().get()
            AppHost.search(activity, code)
            assertEquals("2 streams (Datos actuales)\nDos\nTres", AppHost.found(activity))
        }
        // Both resolvers answer here, and the two-stream list is the one shown.
        AppHost.resolvers(dns1 = large, dns2 = small, api = emptyMap()).use {
            val activity = AppHost.start().get()
            AppHost.search(activity, code)
            assertEquals("2 streams (Datos actuales)\nDos\nTres", AppHost.found(activity))
        }
    }

    @Test
    fun jsonApiAnswersWhenDnsHasNothing() {
        val records = mapOf(code to listOf(AppHost.record(AppHost.streams("Api"))))
        // dns2 takes dns1's default, so both DNS resolvers are empty and only the API holds the
        // record.
        AppHost.resolvers(dns1 = emptyMap(), api = records).use {
            val activity = AppHost.start().get()
            AppHost.search(activity, code)
            assertEquals("1 streams (Datos actuales)\nApi", AppHost.found(activity))
        }
    }

    @Test
    fun recordsThatOnlyDecodeJoinedAreJoinedAndInvalidOnesFail() {
        // Long enough that the record is split into several strings, and in two records.
        val text = AppHost.record(AppHost.streams(*Array(12) { "Canal $it" }))
        val invalid = "d".repeat(24)
        // The Base64 text is cut at 301 characters into two strings for one code, and only 12
        // streams on screen shows they were joined. The other code's text holds a '!', which is
        // outside Base64.
        AppHost.resolvers(mapOf(code to listOf(text.substring(0, 301), text.substring(301)), invalid to listOf("no-base64!"))).use {
            val activity = AppHost.start().get()
            AppHost.search(activity, code)
            assertTrue(AppHost.found(activity).startsWith("12 streams (Datos actuales)\nCanal 0\n"))

            AppHost.search(activity, invalid)
            // A text that fails to decode gives the generic load error with the corrupt-data line.
            assertTrue(AppHost.screen(activity).contains("Error al cargar datos\n\nDatos corruptos o incompletos\n\nIntenta de nuevo más tarde."))
        }
    }

    @Test
    fun categoriesAreExpandedOnceEvenInACycle() {
        val other = "e".repeat(50)
        // Each code refers to the other, so expansion must stop after each code is read once: Uno,
        // then Dos, with no repeats.
        val records = mapOf(
            code to listOf(AppHost.record(AppHost.streams("Uno") + mapOf("name" to "Ref", "type" to "category", "ref" to other))),
            other to listOf(AppHost.record(AppHost.streams("Dos") + mapOf("name" to "Back", "type" to "category", "ref" to code)))
        )
        AppHost.resolvers(records).use {
            val activity = AppHost.start().get()
            AppHost.search(activity, code)
            // Two streams: the category entries are not listed themselves, only the streams they
            // bring in.
            assertEquals("2 streams (Datos actuales)\nUno\nDos", AppHost.found(activity))
        }
    }

    @Test
    fun rollbackGuardKeepsTheLargerCacheUnlessForced() {
        val twelve = mapOf(code to listOf(AppHost.record(AppHost.streams(*Array(12) { "Canal $it" }))))
        val five = mapOf(code to listOf(AppHost.record(AppHost.streams(*Array(5) { "Nuevo $it" }))))
        val activity = AppHost.start().get()
        AppHost.resolvers(twelve).use { AppHost.search(activity, code) }
        // Ages the 12-stream entry past five minutes, so the next search looks the code up again.
        AppHost.age(activity, code, 6)
        AppHost.resolvers(five).use {
            AppHost.search(activity, code)
            // The look-up returns 5 streams, fewer than the 12 held, so the screen keeps the 12.
            assertTrue(AppHost.found(activity).startsWith("12 streams"))
            AppHost.click(activity, "Actualizar Datos")
            AppHost.idleUntil { !activity.isUpdatingCache }
            // Actualizar Datos takes the five anyway and labels them Actualizados.
            assertTrue(AppHost.found(activity).startsWith("5 streams (Actualizados)\nNuevo 0"))
        }
    }

    @Test
    fun failureShowsErrorScreenWhoseButtonsRetryDeleteAndGoBack() {
        val activity = AppHost.start().get()
        AppHost.resolvers(emptyMap()).use {
            AppHost.search(activity, code)
            // With no record anywhere, the screen reports no connection and offers three buttons:
            // retry, delete and back.
            assertTrue(AppHost.screen(activity).endsWith(
                "Sin conexión a internet\n\nVerifica tu conexión WiFi o datos móviles y vuelve a intentar.\n► 🔄 ACTUALIZAR\nBORRAR DEL HISTORIAL\nVOLVER AL HISTORIAL"))
        }
        AppHost.resolvers(mapOf(code to listOf(AppHost.record(AppHost.streams("Uno"))))).use {
            AppHost.click(activity, "► 🔄 ACTUALIZAR")
            AppHost.idleUntil { !activity.isUpdatingCache }
            assertEquals("1 streams (Datos actuales)\nUno", AppHost.found(activity))
        }
        // Shows the error screen directly, with no look-up; the exception only chooses the
        // message.
        activity.mostrarErrorConOpciones(code, Exception("x"))
        AppHost.click(activity, "BORRAR DEL HISTORIAL")
        // Deleting the only code leaves the empty history.
        assertTrue(AppHost.screen(activity).endsWith("Historial\nNo hay historial. Introduce un código para empezar."))
        activity.mostrarErrorConOpciones(code, Exception("x"))
        AppHost.click(activity, "VOLVER AL HISTORIAL")
        assertTrue(AppHost.screen(activity).endsWith("Historial\nNo hay historial. Introduce un código para empezar."))
    }

    @Test
    fun errorScreenMessageFollowsTheErrorType() {
        val activity = AppHost.start().get()
        fun message(error: String): String {
            activity.mostrarErrorConOpciones(code, Exception(error))
            // The message is the line that follows the search bar's BUSCAR.
            return AppHost.screen(activity).substringAfter("BUSCAR\n").substringBefore("\n")
        }
        // Each exception text picks its own message, and any other text falls back to the generic
        // load error.
        assertEquals("Tiempo de espera agotado", message("Read timeout"))
        assertEquals("Código no encontrado", message("Sin datos"))
        assertEquals("Error del servidor", message("Error de estado"))
        assertEquals("Error del servidor", message("Método no disponible"))
        assertEquals("Sin conexión a internet", message("Error de red"))
        assertEquals("Error al cargar datos", message("otro"))
    }
}
