package net.dranolia.phone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.util.concurrent.Executors
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/** Loads remote images into views: fetched off the main thread through a small disk cache,
 *  decoded scaled down to the width asked for, and kept in a small memory cache. */
object Images {
    private lateinit var http: OkHttpClient
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(3)
    // Sized in kilobytes of decoded pixels.
    private val memory = object : LruCache<String, Bitmap>(16 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    fun init(context: Context) {
        http = OkHttpClient.Builder()
            .cache(Cache(File(context.applicationContext.cacheDir, "images"), 20L * 1024 * 1024))
            .build()
    }

    /** A null or empty url, a failed fetch or an undecodable image leaves the view as it is. */
    fun load(view: ImageView, url: String?, widthPx: Int) {
        if (url.isNullOrEmpty()) return
        val key = "$widthPx $url"
        memory.get(key)?.let { view.setImageBitmap(it); return }
        pool.execute {
            val bmp = runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.bytes()?.let { decode(it, widthPx) } else null
                }
            }.getOrNull() ?: return@execute
            memory.put(key, bmp)
            main.post { view.setImageBitmap(bmp) }
        }
    }

    private fun decode(bytes: ByteArray, widthPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return null
        var sample = 1
        while (widthPx > 0 && bounds.outWidth / (sample * 2) >= widthPx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
