package com.example.mylinkspaste

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubResolver

/**
 * The app's start in its host: `mvn -q test -Dtest=Start [-Drecords=FILE] [-Dcode=CODE]` starts
 * MainActivity with the stand-in resolver serving FILE (stubs/records.txt by default), searches
 * the code and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Serves records.txt unless -Drecords names another file.
        val stub = AppHost.resolvers(StubResolver.load(File(System.getProperty("records", "stubs/records.txt"))))
        val activity = AppHost.start().get()
        // A blank code is answered with a toast only: no new screen comes to wait for.
        System.getProperty("code")?.let { if (it.isBlank()) AppHost.press(activity, it).also { AppHost.idle() } else AppHost.search(activity, it) }
        println("----- screen -----")
        println(AppHost.screen(activity))
        // The latest toast is printed too, since a blank code shows only that.
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
        println("------------------")
        stub.close()
    }
}
