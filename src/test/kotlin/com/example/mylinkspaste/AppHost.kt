package com.example.mylinkspaste

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubResolver

/** The host's part: the device that installs, starts and shows the app. */
object AppHost {
    /** Signs the installed package, as installing it on a device does; Robolectric leaves it unsigned. */
    fun sign() {
        // One signature is enough for the app's start check. Without it the app finishes with a
        // security toast, as StartTest.unsignedInstallIsClosed shows.
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("3082"))) }
    }

    /** Starts the stand-in resolvers (DNS on 127.0.0.1 and 127.0.0.2, the JSON API) and points the app at them. */
    fun resolvers(
        dns1: Map<String, List<String>>,
        dns2: Map<String, List<String>> = dns1,
        api: Map<String, List<String>> = dns1
    ): AutoCloseable {
        // The first two stubs answer DNS on their loopback addresses. The third serves only the
        // JSON API, started by serveApi below.
        val stubs = listOf(StubResolver(dns1).serveDns("127.0.0.1"), StubResolver(dns2).serveDns("127.0.0.2"), StubResolver(api))
        // These properties stay set after close, and each call overwrites them. So each test
        // points the app at the stubs of its latest call only.
        System.setProperty("mylinkspaste.dns1", "127.0.0.1")
        System.setProperty("mylinkspaste.dns2", "127.0.0.2")
        // serveApi returns the address the app is to use for the API.
        System.setProperty("mylinkspaste.dnsApi", stubs[2].serveApi())
        // Closing stops all three stubs. Use it with use {} so they are freed when the block ends.
        return AutoCloseable { stubs.forEach { it.close() } }
    }

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        // Signed before setup, since the app checks its signature as it starts.
        sign()
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        // A device on a network with internet access.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Set on the active network before setup(), so any check the app makes as it starts
        // already sees internet.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // idle() runs what setup posted to the main looper, so the first screen is drawn on
        // return.
        return controller.setup().also { idle() }
    }

    /**
     * Runs only tasks already due on the main looper. Delayed ones wait; HistoryTest uses idleFor
     * for those.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while the look-ups run on their own threads. */
    fun idleUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        // The wall clock is used, not the looper's clock, because the look-ups run on real
        // threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            // done() is checked before the deadline, so a condition met on the last round still
            // passes.
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // 20 ms lets the worker threads post their results. 30000 ms allows at most about 1500
            // rounds.
            Thread.sleep(20)
        }
    }

    /** The texts the screen shows, one a line, in order. */
    fun screen(activity: MainActivity): String = texts(activity.findViewById(R.id.mainScrollView))

    /** What the results screen says it found, and the streams it lists. */
    fun found(activity: MainActivity) = screen(activity).substringAfter("Se encontraron ").substringBefore("\nCompartir")

    /** The latest dialog's view. */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun texts(root: View): String {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            // Hidden views and all their children are skipped, so only what the user sees counts.
            if (view.visibility != View.VISIBLE) return
            // Empty TextViews add no line. Buttons are TextViews, so their labels are listed too,
            // depth first.
            if (view is TextView && view.text.isNotEmpty()) lines += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return lines.joinToString("\n")
    }

    /** Types a code and presses BUSCAR, then waits for the results or the error screen. */
    fun search(activity: MainActivity, code: String) = act(activity) { press(activity, code) }

    /** Types a code and presses BUSCAR. */
    fun press(activity: MainActivity, code: String) {
        activity.findViewById<TextView>(R.id.entradaCodigoDns).text = code
        activity.findViewById<View>(R.id.botonBuscar).performClick()
    }

    /** Does [action], then waits for the screen it leads to: each is drawn anew, with its way back and no look-up running. */
    fun act(activity: MainActivity, action: () -> Unit) {
        // The old first child tells the new screen from the old. The wait ends only once it is
        // replaced, even if the old screen already says "Volver al historial".
        val old = activity.contenedorResultados.getChildAt(0)
        action()
        idleUntil {
            // ignoreCase, so both "Volver al Historial" and "VOLVER AL HISTORIAL" count.
            activity.contenedorResultados.getChildAt(0) !== old &&
                screen(activity).contains("Volver al historial", ignoreCase = true) && !activity.isUpdatingCache
        }
    }

    /** A TXT text as the app decodes it: Base64 of a JSON list of streams, gzip optional. */
    fun record(streams: List<Map<String, Any>>, gzip: Boolean = false): String {
        val json = Gson().toJson(streams).toByteArray()
        // use closes the gzip stream, so its trailer is written before toByteArray reads the
        // bytes.
        val bytes = if (!gzip) json else ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json) } }.toByteArray()
        return Base64.getEncoder().encodeToString(bytes)
    }

    fun streams(vararg names: String): List<Map<String, Any>> = names.map { mapOf("name" to it, "url" to "http://tv.example/$it.m3u8") }

    /** Clicks the view that shows [text], or the row that holds it. */
    fun click(activity: MainActivity, text: String) = click(activity.findViewById<View>(R.id.mainScrollView), text)

    fun click(root: View, text: String) {
        var view = find(root, text)
        // Climbs to the nearest clickable ancestor, such as the row around a history TextView. It
        // stops at the topmost View if none is clickable.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        idle()
    }

    /** The view under [root] that shows [text]. */
    fun find(root: View, text: String): View {
        // Exact text match, depth first, first hit wins. Unlike texts(), it also searches hidden
        // views.
        fun walk(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { walk(view.getChildAt(it)) }
            else -> null
        }
        return walk(root) ?: throw AssertionError("no view shows $text")
    }

    /** The entries of the app's cache as it holds them. */
    fun cache(activity: MainActivity) = (MainActivity::class.java.getDeclaredField("cacheContainer")
        .apply { isAccessible = true }.get(activity) as MainActivity.CacheContainer).entries

    /** Makes the cache entry of [code] [minutes] older, as time passing would. */
    fun age(activity: MainActivity, code: String, minutes: Long) {
        val entries = cache(activity)
        // Moves the timestamp back, e.g. 6 minutes subtracts 360 000 ms. getValue throws if the
        // code has no entry.
        entries[code] = entries.getValue(code).let { it.copy(timestamp = it.timestamp - minutes * 60_000) }
    }

    /** The app's own preferences, as it opens them. */
    fun prefs(activity: MainActivity): SharedPreferences =
        MainActivity::class.java.getDeclaredMethod("getPreferenciasCompartidas").apply { isAccessible = true }.invoke(activity) as SharedPreferences

    /** Installs an app on the device whose activity views links of [scheme] (and [mimeType]). */
    fun installApp(pkg: String, scheme: String, mimeType: String? = null) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName(pkg, "$pkg.Main")
        // The filter needs CATEGORY_DEFAULT for an implicit VIEW intent to resolve to this
        // activity.
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
            mimeType?.let { addDataType(it) }
        })
    }
}
