/*
 * Builds a small company-logo view for a ticker symbol. The view is a rounded box showing the
 * symbol's first two letters, with an image layer stacked above that stays hidden until a remote
 * logo loads. url turns the symbol into a file name, checks it against a bundled asset list and
 * prefixes the base address. One shared ImageLoader is created lazily, with capped memory and disk
 * caches and a strict OkHttp client. url and imageLoader lock the same object monitor, so the
 * cached list and loader are each built once.
 */
package com.privira.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import coil3.ImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.request.target
import coil3.size.Scale
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath

internal object CompanyLogos {
    // The system property privira.logos.url points logo files at another server, such as the stand-in.
    private val BASE: String get() = System.getProperty("privira.logos.url", "https://assets.logos.example/mobile-assets/company-logos/v1/")
    /**
     * Null until the first url call, then the asset list's lines as a set, kept for the rest of
     * the process.
     */
    private var filenames: Set<String>? = null
    private var loader: ImageLoader? = null

    @Synchronized fun url(context: Context, symbol: String): String? {
        if (!Protocol.isSymbol(symbol)) return null
        // Two symbols map to special names; for example "BRK.B" becomes "BRK-B.png" and "AAPL"
        // becomes "AAPL.png".
        val file = if (symbol == "SPY") "SPY.gif" else if (symbol == "BRK.B") "BRK-B.png" else "$symbol.png"
        // Only files named in the bundled asset list are requested from the server.
        val available = filenames ?: context.applicationContext.assets.open("company-logo-files.txt")
            .bufferedReader().use { it.readLines().toSet() }.also { filenames = it }
        // Returns null when the symbol fails the check or its file is not listed, which makes view
        // keep only the initials.
        return if (file in available) BASE + file else null
    }

    /**
     * The default client runs at most four requests at once. It allows 5 s to connect, 8 s to read
     * and 10 s for the whole call, and it never follows redirects or retries.
     */
    internal fun newImageLoader(
        context: Context,
        directory: File = File(context.cacheDir, "company-logos-v1"),
        client: OkHttpClient = OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply { maxRequests = 4; maxRequestsPerHost = 4 })
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).build()
    ): ImageLoader {
        val app = context.applicationContext
        return ImageLoader.Builder(app)
            .memoryCache { MemoryCache.Builder().maxSizeBytes(4L * 1024 * 1024).build() }
            .diskCache {
                // If building the disk cache throws, the loader runs with the memory cache only.
                try {
                    DiskCache.Builder().directory(directory.toOkioPath()).maxSizeBytes(24L * 1024 * 1024).build()
                } catch (_: Throwable) {
                    null
                }
            }
            .components {
                // Makes network fetches go through the given client and its limits.
                add(OkHttpNetworkFetcherFactory(callFactory = { client }), Uri::class)
            }
            .build()
    }

    /**
     * Built under the lock, so concurrent first calls share one loader.
     */
    private fun imageLoader(context: Context): ImageLoader = synchronized(this) {
        loader ?: newImageLoader(context.applicationContext).also { loader = it }
    }

    fun view(context: Context, symbol: String, sizePx: Int, textColor: Int, fallbackColor: Int): View {
        val density = context.resources.displayMetrics.density
        val root = FrameLayout(context).apply {
            tag = "company-logo:$symbol"
            contentDescription = if (symbol == "SPY") "SPY · State Street logo" else "$symbol logo"
            background = surface(density, fallbackColor)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val fallback = TextView(context).apply {
            // A one-character symbol shows just that character.
            text = symbol.take(2)
            setTextColor(textColor)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            // Text is 38% of sizePx; for example, 48 px gives about 18.2 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * 0.38f)
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(fallback, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val logo = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = surface(density, Color.WHITE)
            val padding = (2f * density).toInt()
            setPadding(padding, padding, padding, padding)
            // Invisible rather than gone, so the fallback stays visible until the image succeeds.
            visibility = View.INVISIBLE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(logo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val location = url(context, symbol) ?: return root
        imageLoader(context).enqueue(
            ImageRequest.Builder(context)
                .data(location)
                .size(sizePx.coerceIn(16, 192))
                .scale(Scale.FIT)
                .allowHardware(false)
                .target(logo)
                .listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) = Unit
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        logo.visibility = View.VISIBLE
                        fallback.visibility = View.INVISIBLE
                    }
                    // On failure the initials return.
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        logo.visibility = View.INVISIBLE
                        fallback.visibility = View.VISIBLE
                    }
                    // A cancelled request leaves the current visibility as it is.
                    override fun onCancel(request: ImageRequest) = Unit
                })
                .build()
        )
        return root
    }

    private fun surface(density: Float, color: Int) = GradientDrawable().apply {
        setColor(color)
        // Corners are 5 dp in pixels; density 2 gives a 10 px radius.
        cornerRadius = 5f * density
    }
}
