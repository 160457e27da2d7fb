// The start command's host part, not a test: starts the API server stand-in, launches the app
// under Robolectric (its host here) through the manifest's launcher activity, following the
// screens it opens, saves a PNG of the screen it shows and prints its path.
package net.dranolia.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import kotlin.system.exitProcess
import net.dranolia.stub.ApiServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    val server = ApiServer().start()
    System.setProperty("iu.site", server.url)
    val result = try { JUnitCore.runClasses(Launch::class.java) } finally { server.stop() }
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Launch {
    private fun settle() = repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var shown: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            shown = Robolectric.buildActivity(screen, intent).setup().get()
            settle()
            // A screen that hands over to another and finishes is followed, as the system would.
            intent = shadowOf(shown).nextStartedActivity?.takeIf { shown.isFinishing } ?: break
        }
        val view = shown.window.decorView
        val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(png))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${shown.javaClass.simpleName}: $file")
    }
}
