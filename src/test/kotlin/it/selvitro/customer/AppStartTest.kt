package it.selvitro.customer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.selvitro.customer.app.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start here (README): CustomerApplication and MainActivity in Robolectric against the
 * stand-in backend, launched as the launcher does or, with -Dstart.url, by a VIEW intent. It prints
 * what the screen shows and saves target/start.png; on a first launch it passes the welcome
 * carousel with Skip, as a user does, and shows Explore with the backend's catalogue.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @get:Rule
    val compose = emptyAppComposeRule()

    @Test
    fun start() {
        val url = System.getProperty("start.url")?.takeIf { it.isNotBlank() }
        val intent = (if (url == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle()
            if (url == null) {
                println("---- first launch ----\n" + compose.screenText())
                compose.onNodeWithText("Skip").performClick()
                settle()
            }
            val text = compose.screenText()
            println("---- screen ----\n$text")
            scenario.onActivity { screenshot(it, File("target/start.png")) }
            if (url == null) assertTrue(text, "Naples Airport (NAP) → Sorrento" in text && "You're offline" !in text)
            else assertTrue(text.isNotBlank())
        }
    }

    /** Lets the backend calls answer and the UI recompose. */
    private fun settle() {
        repeat(20) {
            compose.waitForIdle()
            Thread.sleep(100)
        }
    }
}
