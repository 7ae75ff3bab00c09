package com.example.mylinkspaste

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubResolver

/** The host's part: the device that installs, starts and shows the app. */
object AppHost {
    /** Signs the installed package, as installing it on a device does; Robolectric leaves it unsigned. */
    fun sign() {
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
        val stubs = listOf(StubResolver(dns1).serveDns("127.0.0.1"), StubResolver(dns2).serveDns("127.0.0.2"), StubResolver(api))
        System.setProperty("mylinkspaste.dns1", "127.0.0.1")
        System.setProperty("mylinkspaste.dns2", "127.0.0.2")
        System.setProperty("mylinkspaste.dnsApi", stubs[2].serveApi())
        return AutoCloseable { stubs.forEach { it.close() } }
    }

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        sign()
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        return controller.setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while the look-ups run on their own threads. */
    fun idleUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The texts the screen shows, one a line, in order. */
    fun screen(activity: MainActivity): String {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) lines += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.findViewById(R.id.mainScrollView))
        return lines.joinToString("\n")
    }

    /** Types a code and presses BUSCAR, then waits for the results or the error screen. */
    fun search(activity: MainActivity, code: String) {
        activity.findViewById<TextView>(R.id.entradaCodigoDns).text = code
        activity.findViewById<View>(R.id.botonBuscar).performClick()
        idleUntil { screen(activity).contains("Volver al historial", ignoreCase = true) && !activity.isUpdatingCache }
    }
}
