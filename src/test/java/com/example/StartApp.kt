package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.FirebaseConfig
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.FirebaseStandIn
import java.io.File

/**
 * The start: runs the app as Android would (EpayDeshiApplication, then MainActivity, from the
 * manifest) and writes its first screen to a PNG. mvn -B test -Pstart
 * The app's Firebase settings point at the Firebase stand-in, so its start-up checks stay on this
 * machine.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val standIn = FirebaseStandIn().start()
        val app = ApplicationProvider.getApplicationContext<EpayDeshiApplication>()
        runBlocking { app.preferences.saveFirebaseConfig(FirebaseConfig(databaseURL = standIn.url)) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/screenshots/start.png").absoluteFile
                out.parentFile.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("First screen written to ${out.path}")
            }
        }
        standIn.shutdown()
    }
}
