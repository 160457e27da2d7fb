/*
 * Serves a 400 by 200 PNG through the mock server and checks that Images.load shows it scaled to
 * the width asked for. A second path with no route set must leave its view without a drawable.
 */
package net.dranolia.phone

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImagesTest : ServerTest() {
    @Test fun loadsAPngScaledDownAndLeavesA404Empty() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        routes["/thumb.png"] = { MockResponse().setBody(Buffer().write(png)) }
        val ctx = RuntimeEnvironment.getApplication()
        val shown = ImageView(ctx)
        Images.load(shown, server.url("/thumb.png").toString(), 100)
        waitFor { shown.drawable != null }
        // For 400 px wide and 100 asked, the sample doubles while 400 / (sample × 2) ≥ 100,
        // stopping at 4, so the bitmap is 100 px wide.
        assertEquals(100, (shown.drawable as BitmapDrawable).bitmap.width)

        val missing = ImageView(ctx)
        Images.load(missing, server.url("/gone.png").toString(), 100)
        // Waits for two requests, one for each load, so the second fetch has been sent before the
        // check.
        server.takeRequest(); server.takeRequest()
        // The sleep and the empty waitFor give the worker and any posted update time to run before
        // the drawable is checked.
        Thread.sleep(100); waitFor { true }
        assertNull(missing.drawable)
    }
}
