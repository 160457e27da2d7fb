package net.dranolia.phone

import android.app.Application
import android.os.Build
import kotlinx.coroutines.MainScope
import net.dranolia.core.IuApi
import net.dranolia.core.TokenStore

class App : Application() {
    lateinit var tokens: TokenStore
    lateinit var api: IuApi
    val scope = MainScope()

    override fun onCreate() {
        super.onCreate()
        // tokens must exist before the API client, which is built from it; reading either before
        // onCreate throws.
        tokens = TokenStore(this)
        // Device name for the API: capitalised manufacturer plus model
        // (once if they repeat), capped at 60 chars.
        val manufacturer =
            Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val device = listOf(manufacturer, Build.MODEL).distinct().joinToString(" ")
        // take(60) cuts mid-word when the name is longer.
        api = IuApi(tokens, "android", device.take(60), System.getProperty("iu.site") ?: SITE)
        Images.init(this)
    }
}
