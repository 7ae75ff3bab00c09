/*
 * Robolectric tests that open MainActivity on one searched code and check how its list of streams
 * behaves when tapped, long-pressed, expanded and shared. Every test first calls open(), which
 * starts the activity and runs the search while the fixture records are served. The tests then act
 * by visible text through AppHost. They check what Robolectric recorded: the started intents,
 * dialog texts, toasts and the clipboard.
 */
package com.example.mylinkspaste

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StreamsTest {
    private val code = "s".repeat(24)
    private val magnet = "magnet:?xt=urn:btih:abc&dn=x"
    private fun stream(name: String, url: String) = mapOf("name" to name, "url" to url)
    /**
     * One code maps to a tree of streams. It holds an HLS link, an acestream link, a magnet link,
     * an entry with no url ("Vacio") and a group. That group holds a subgroup and "Ambos", which
     * has both a url and subLinks; the group test lists it as a plain row, and its child "Oculto"
     * is never shown.
     */
    private val records = mapOf(code to listOf(AppHost.record(listOf(
        stream("Canal", "http://tv.example/live/canal.m3u8"),
        stream("Ace", "acestream://abc123"),
        stream("Mag", magnet),
        mapOf("name" to "Vacio"),
        mapOf("name" to "Grupo", "subLinks" to listOf(
            stream("Hijo", "http://tv.example/hijo.mp4"),
            mapOf("name" to "Sub", "subLinks" to listOf(stream("Nieto", "http://tv.example/nieto.mkv"))),
            mapOf("name" to "Ambos", "url" to "http://tv.example/ambos.m3u", "subLinks" to listOf(stream("Oculto", "http://tv.example/o.mp4")))
        ))
    ))))

    private fun open(): MainActivity {
        val activity = AppHost.start().get()
        // use closes the resolvers when the search returns, so everything shown afterwards comes
        // from that single search.
        AppHost.resolvers(records).use { AppHost.search(activity, code) }
        return activity
    }

    /**
     * Keeps only the stream rows: the screen text between the "(Datos actuales)" header and the
     * share button.
     */
    private fun streams(activity: MainActivity) = AppHost.screen(activity).substringAfter("(Datos actuales)\n").substringBefore("\nCompartir")

    /** Clicks a stream and returns the intent it started. */
    private fun launch(activity: MainActivity, name: String): Intent {
        AppHost.click(activity, name)
        // nextStartedActivity takes the oldest recorded intent off Robolectric's queue, so each
        // launch reads only what its own click started.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun chooserListsPlayersAndBrowsersAndRemembersThePick() {
        AppHost.installApp("com.player", "http", "video/*")
        AppHost.installApp("com.browser", "https")
        val activity = open()
        AppHost.click(activity, "Canal")
        assertEquals("Abrir con:\nRecordar para 'Canal'\nRecordar para todos los enlaces http\nREPRODUCTORES\ncom.player.Main\n" +
            "NAVEGADORES / WEB\ncom.browser.Main\nMOSTRAR TODAS LAS OPCIONES...\nCancelar", AppHost.texts(AppHost.dialog()))
        AppHost.click(AppHost.dialog(), "MOSTRAR TODAS LAS OPCIONES...")
        assertTrue(AppHost.texts(AppHost.dialog()).contains("TODAS LAS APLICACIONES\ncom.browser.Main\ncom.player.Main"))
        AppHost.click(AppHost.dialog(), "Recordar para 'Canal'")
        AppHost.click(AppHost.dialog(), "com.player.Main")
        val picked = shadowOf(activity).nextStartedActivity
        assertEquals("com.player", picked.component!!.packageName)
        // The .m3u8 extension gives the HLS MIME type.
        assertEquals("application/vnd.apple.mpegurl", picked.type)

        // The remembered pick now launches at once, with the package set.
        assertEquals("com.player", launch(activity, "Canal").`package`)
    }

    @Test
    fun rememberedAppGoesByLinkNameThenGroupThenScheme() {
        listOf("com.n", "com.g", "com.s").forEach { AppHost.installApp(it, "http") }
        val activity = open()
        // Keys take the form app_n_<link name>, app_g_<group name> and app_s_<scheme>; all three
        // name installed http handlers.
        AppHost.prefs(activity).edit().putString("app_n_Hijo", "com.n").putString("app_g_Grupo", "com.g").putString("app_s_http", "com.s").commit()
        AppHost.click(activity, "▶ Grupo")
        assertEquals("com.n", launch(activity, "Hijo").`package`)
        // A remembered package that is not installed is skipped, and the group's choice applies.
        AppHost.prefs(activity).edit().putString("app_n_Hijo", "com.uninstalled").commit()
        assertEquals("com.g", launch(activity, "Hijo").`package`)
        AppHost.prefs(activity).edit().remove("app_g_Grupo").commit()
        assertEquals("com.s", launch(activity, "Hijo").`package`)
    }

    @Test
    fun withoutTheChooserLinksGoToTheSystemRewrittenAndTyped() {
        val activity = open()
        // With the chooser off, an acestream link starts unchanged.
        AppHost.prefs(activity).edit().putBoolean("c_app_sel_e", false).commit()
        assertEquals(Uri.parse("acestream://abc123"), launch(activity, "Ace").data)

        AppHost.prefs(activity).edit()
            .putBoolean("c_ace_e", true).putString("c_ace_t", "http://engine.example/ace?id={id}")
            .putBoolean("c_mag_e", true).putString("c_mag_t", "http://remote.example/add?uri={id}").commit()
        val ace = launch(activity, "Ace")
        assertEquals(Intent.ACTION_VIEW, ace.action)
        assertEquals("http://engine.example/ace?id=abc123", ace.dataString)
        // Rewritten links carry no MIME type.
        assertNull(ace.type)
        assertEquals("http://remote.example/add?uri=" + Uri.encode(magnet), launch(activity, "Mag").dataString)

        // The type comes from the extension: .m3u8, .mp4, .m3u and .mkv each map to their own
        // type, nested links included.
        assertEquals("application/vnd.apple.mpegurl", launch(activity, "Canal").type)
        AppHost.click(activity, "▶ Grupo")
        assertEquals("video/mp4", launch(activity, "Hijo").type)
        assertEquals("audio/x-mpegurl", launch(activity, "Ambos").type)
        AppHost.click(activity, "▶ Sub")
        assertEquals("video/x-matroska", launch(activity, "Nieto").type)
    }

    @Test
    fun streamWithoutLinkShowsItsToast() {
        val activity = open()
        AppHost.click(activity, "Vacio")
        assertEquals("Este elemento no tiene enlace disponible", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun groupsExpandAndCollapseOneLevelAtATime() {
        val activity = open()
        val collapsed = streams(activity)
        // While collapsed, the group is the last row and carries ▶.
        assertTrue(collapsed.endsWith("Vacio\n▶ Grupo"))
        AppHost.click(activity, "▶ Grupo")
        assertTrue(streams(activity).endsWith("▼ Grupo\nHijo\n▶ Sub\nAmbos"))
        AppHost.click(activity, "▶ Sub")
        // Expanding Sub puts Nieto right under it and keeps Ambos after the subgroup.
        assertTrue(streams(activity).endsWith("▼ Grupo\nHijo\n▼ Sub\nNieto\nAmbos"))
        AppHost.click(activity, "▼ Sub")
        assertTrue(streams(activity).endsWith("▼ Grupo\nHijo\n▶ Sub\nAmbos"))
        AppHost.click(activity, "▼ Grupo")
        // Collapsing the outer group restores the first list exactly.
        assertEquals(collapsed, streams(activity))
    }

    @Test
    fun longPressShowsInfoThatCopiesAndShares() {
        val activity = open()
        AppHost.find(activity.findViewById(R.id.mainScrollView), "Canal").performLongClick()
        AppHost.idle()
        assertTrue(AppHost.texts(AppHost.dialog()).contains("Canal\nNombre: Canal\n\nURL: http://tv.example/live/canal.m3u8\n\n" +
            "Tipo: Stream HLS (M3U8)\n\nLongitud URL: 33 caracteres"))
        AppHost.click(AppHost.dialog(), "Copiar URL")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("http://tv.example/live/canal.m3u8", clipboard.primaryClip!!.getItemAt(0).text)

        // A second long-press gives a fresh info dialog to share from.
        AppHost.find(activity.findViewById(R.id.mainScrollView), "Canal").performLongClick()
        AppHost.idle()
        AppHost.click(AppHost.dialog(), "Compartir")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is "<name>: <url>".
        assertEquals("Canal: http://tv.example/live/canal.m3u8",
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareButtonSharesTheCode() {
        val activity = open()
        AppHost.click(activity, "Compartir este enlace")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share button sends the bare code, not any stream url.
        assertEquals(code, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
