package com.brasania.rescuer.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.brasania.rescuer.MainActivity
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStandIn
import stubs.StubServer

/**
 * Starts the app here: `mvn -B test -Dtest=StartApp` launches MainActivity under Robolectric with
 * the stand-in server as its cloud (and the key store's stand-in), saves the first screen to target/start-app.png and prints the
 * texts it shows. Only runs when asked for by name, so the normal suite writes no files.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        assumeTrue(System.getProperty("test") == "StartApp")
        val server = StubServer.start(0)
        AndroidKeyStoreStandIn.install()
        System.setProperty("rescuer.cloud.baseUrl", server.baseUrl())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val anyText = SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }
        compose.waitUntil(20_000) { compose.onAllNodes(anyText, true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        val png = File("target/start-app.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved to ${png.absolutePath}; cloud at ${server.baseUrl()}. Texts shown:")
        compose.onAllNodes(anyText, true).fetchSemanticsNodes().forEach { node ->
            println("  " + node.config[SemanticsProperties.Text].joinToString(" "))
        }
        server.stop()
    }
}
