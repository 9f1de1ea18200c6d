/*
 * Hosts the app's single activity. It builds the auth, API, push, screen and news helpers, keeps
 * one immutable AppState, and routes most changes through update, which re-renders the screens.
 * User actions start coroutines through task, which keeps at most one job per key in jobs and
 * records the key in state.loading while it runs. Each run is stamped with generation, so results
 * from before a sign-out or account reset are dropped. A session load chains into the watchlist,
 * market views and notification settings. Evidence exports go through a cache file to either a
 * document picker or a share sheet.
 */
package com.privira.android

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity(), AppActions {
    lateinit var auth: AuthManager
    lateinit var api: ApiClient
    private lateinit var push: PushManager
    /**
     * The snapshot the screens render. It is replaced with copies, not mutated, and usually
     * through update so the UI and the splash stay in step.
     */
    internal var state = AppState()
    private lateinit var screens: NativeScreens
    private var launchSplash: LaunchSplash? = null
    /**
     * Running coroutines keyed by workflow, such as "auth", "watchlist" or "market:" plus a
     * symbol. task adds and removes entries; resetPrivateState and onStop cancel them.
     */
    internal val jobs = mutableMapOf<String, Job>()
    /**
     * Incremented by resetPrivateState. task captures it at launch and skips error handling and
     * loading cleanup for runs whose captured value no longer matches.
     */
    private var generation = 0
    private lateinit var news: NewsController
    /**
     * The ticker last opened or refreshed. refreshWatchlist keeps its market view even when it is
     * not pinned.
     */
    var selectedSymbol: String? = null
    /**
     * Wall-clock millis of each symbol's last successful market load. loadMarketData uses it to
     * skip unforced reloads within 60 s; it is cleared on account change or reset.
     */
    private val loadedAt = mutableMapOf<String, Long>()
    /**
     * Reacts only to the four push preference keys, launching syncPushPreferences for each change.
     * A null key is never in the set, so key!! does not throw here.
     */
    private val pushPreferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf("accountId", "enabled", "pending", "verifiedAt")) {
            lifecycleScope.launch { syncPushPreferences(key!!) }
        }
    }
    /**
     * Name of the cache file waiting for the document picker. While it is non-null a second save
     * is refused, and it survives recreation through onSaveInstanceState.
     */
    private var pendingExportName: String? = null
    /**
     * Ticker from an OPEN_TICKER intent, held until a signed-in user is loaded and also kept in
     * instance state.
     */
    private var pendingTicker: String? = null
    /**
     * Handles the picker result for a save. The pending name is taken and cleared first, and only
     * a name of the form exportEvidence creates (a 36-character UUID string) is mapped to a file
     * inside cache/evidence.
     */
    private val createDocument =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            val name = pendingExportName
            pendingExportName = null
            val source = name?.takeIf { Regex("pending-export-[a-f0-9-]{36}\\.json").matches(it) }
                ?.let { File(File(cacheDir, "evidence"), it) }
            try {
                if (uri != null) {
                    try {
                        // The copy runs only for an existing, non-empty file of at most 12,582,912
                        // bytes. Anything else is reported the same way as a write failure.
                        if (source == null || !source.isFile || source.length() !in 1..12_582_912) {
                            throw IllegalStateException("Pending evidence is unavailable.")
                        }
                        // Mode "wt" truncates an existing target so no old bytes remain after a
                        // shorter payload. A null stream from the resolver is treated as an
                        // unwritable location.
                        contentResolver.openOutputStream(uri, "wt")?.use { output ->
                            source.inputStream().use { input -> input.copyTo(output) }
                        } ?: throw IOException("The selected location is not writable.")
                    } catch (_: Exception) {
                        update(state.copy(error = "Could not save the evidence file. Open its decision and choose Save evidence again."))
                    }
                }
            } finally {
                // The cache copy is deleted in every case: success, failure, or a cancelled picker
                // with a null uri.
                source?.delete()
            }
        }
    /**
     * Result of the POST_NOTIFICATIONS request started by setNotifications. A grant continues into
     * enablePush; a denial only shows an error.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) enablePush()
            else update(state.copy(error = "Notifications are off. You can allow them in Android settings."))
        }

    /**
     * Builds the helpers in dependency order (api needs auth, push needs api). It restores the
     * pending export, pending ticker and screen UI state from the bundle and renders once. It then
     * wires back handling, the launch intent and the per-start session poll.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Privira)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the system splash view is removed immediately, without an
            // exit animation.
            splashScreen.setOnExitAnimationListener { provider -> provider.remove() }
        }
        auth = AuthManager(this)
        api = ApiClient(auth)
        push = PushManager(this, api)
        // Registered here and unregistered in onDestroy, so preference changes are handled only
        // while this activity exists.
        PushManager.preferences(this).registerOnSharedPreferenceChangeListener(pushPreferencesListener)
        // The UI starts signed out even if auth already holds a session; loadSessionData sets
        // signedIn only after the account is verified.
        state = state.copy(signedIn = false)
        // Restored names are checked against the same pattern createDocument uses, so only names
        // of the exportEvidence form are accepted.
        pendingExportName = savedInstanceState?.getString("pendingExportName")?.takeIf {
            Regex("pending-export-[a-f0-9-]{36}\\.json").matches(it)
        }
        pendingTicker = savedInstanceState?.getString("pendingTicker")?.takeIf { Protocol.isSymbol(it) }
        screens = NativeScreens(this, this)
        // The controller receives the lifecycle scope, a fetcher for the news endpoint, and a sink
        // that stores its state in AppState. Its last argument, a failure handler, clears auth and
        // resets private state with the error message.
        news = NewsController(
            lifecycleScope,
            { args -> api.request("news", query = args) },
            { next -> update(state.copy(news = next)) },
        ) { error ->
            auth.clear()
            resetPrivateState(error.message)
        }
        screens.restoreUiState(savedInstanceState?.getBundle("nativeUi"))
        screens.render(state)
        launchSplash = LaunchSplash(this, savedInstanceState) { screens.render(state) }
        // Let the native screens handle back first; otherwise fall through to the system.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (screens.onBack()) return
                // The callback is disabled before re-dispatching, so the dispatcher moves on to
                // the next handler or the system default instead of calling this one again. It is
                // re-enabled for the next press.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
        // Handles the intent that launched the activity; onNewIntent handles later ones.
        consumeIntent(intent)
        lifecycleScope.launch {
            // This runs on every start. onStop cancels data jobs, so each return to the foreground
            // polls again: the session loads when needed, then the watchlist refreshes every 30 s.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                if (!auth.signedIn) {
                    screens.render(state)
                    launchSplash?.coverSystemBars()
                }
                pollSession()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see this one rather than the launch intent.
        setIntent(intent)
        consumeIntent(intent)
    }

    private fun consumeIntent(value: Intent) {
        // consumeIntent clears action (and data for the redirect) after reading, so a second call
        // on the same Intent object does nothing.
        val action = value.action ?: return
        if (action == "com.privira.android.OPEN_TICKER") {
            val symbol = value.getStringExtra("symbol")
            value.action = null
            // A missing or invalid symbol is dropped. A valid one opens now only if a user is
            // loaded; otherwise loadSessionData opens it after the session loads.
            if (symbol != null && Protocol.isSymbol(symbol)) {
                pendingTicker = symbol
                if (auth.signedIn && state.user != null) openPendingTicker()
            }
        } else if (action == Intent.ACTION_VIEW &&
            value.data?.scheme == "com.privira.android" &&
            value.data?.path == "/oauth2redirect") {
            value.action = null
            value.data = null
            // The redirect only produces a prompt to sign in; nothing else is read from its URI
            // here.
            if (!state.signedIn) {
                update(state.copy(authMessage = "Sign in to continue after completing the email instructions."))
            }
        }
    }

    /**
     * Takes and clears pendingTicker, so each ticker opens at most once.
     */
    private fun openPendingTicker() {
        pendingTicker?.let {
            pendingTicker = null
            screens.showTicker(it)
        }
    }

    /**
     * Every call renders the whole state and re-applies the splash's system-bar cover.
     */
    internal fun update(next: AppState) {
        state = next
        screens.render(state)
        launchSplash?.coverSystemBars()
    }

    /**
     * Runs block as a keyed coroutine. Without replace, a key that is already running makes the
     * call a no-op, so repeated taps share one request. With replace, the old job is cancelled
     * first. The job starts lazily so it is stored in jobs before its body runs.
     */
    private fun task(key: String, replace: Boolean = false, block: suspend () -> Unit) {
        if (jobs[key]?.isActive == true && !replace) return
        if (replace) jobs[key]?.cancel()
        val runGeneration = generation
        val job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            // Marks the key as loading and clears any shown error before block runs.
            update(state.copy(loading = state.loading + key, error = null))
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of being shown as an error.
                throw error
            } catch (error: SessionExpired) {
                // Authentication invalidates every account-scoped workflow
                // immediately; stale unauthorized callbacks must not run either.
                if (generation == runGeneration) {
                    auth.clear()
                    resetPrivateState(error.message)
                }
            } catch (error: ApiError) {
                // Stale runs end silently; the finally block skips its cleanup for them too.
                if (generation != runGeneration) return@launch
                if (error.code in setOf("MOBILE_ACCOUNT_NOT_ALLOWED", "CUSTOMER_ACCESS_REQUIRED")) {
                    auth.clear()
                    resetPrivateState("The Android app is for customer accounts. Admin and owner accounts cannot access it.")
                } else update(state.copy(error = error.message))
            } catch (error: Exception) {
                if (generation == runGeneration) {
                    update(state.copy(error = error.message ?: "The request could not be completed."))
                }
            } finally {
                // Example: a "search" task is replaced while running. The old job's finally sees
                // jobs["search"] pointing at the new job, so it leaves the entry and the loading
                // key to the new one.
                if (generation == runGeneration && jobs[key] == coroutineContext[Job]) {
                    jobs.remove(key)
                    update(state.copy(loading = state.loading - key))
                }
            }
        }
        // Stored before start so the finally comparison can match this job.
        jobs[key] = job
        job.start()
    }

    override fun authSignIn(email: String, password: String) {
        update(state.copy(authMessage = null))
        // Sign-in and session loading share the "auth" key, so another attempt while one is
        // running is ignored.
        task("auth") {
            auth.signIn(email, password)
            loadSessionData()
        }
    }

    override fun authRegister(email: String, password: String, firstName: String, lastName: String) {
        update(state.copy(authMessage = null))
        task("auth") {
            // Registration only shows the message auth.register returns; it does not load a
            // session.
            update(state.copy(authMessage = auth.register(email, password, firstName, lastName)))
        }
    }

    override fun authResetPassword(email: String) {
        update(state.copy(authMessage = null))
        task("auth") {
            update(state.copy(authMessage = auth.resetPassword(email)))
        }
    }

    internal fun loadSession() = task("auth") { loadSessionData() }

    /**
     * Fetches the account and rejects it unless the subject is non-blank and the email contains
     * '@'. It then starts the watchlist and notification tasks and opens any pending ticker. Those
     * calls start separate keyed jobs and are not awaited, so the "auth" task ends first.
     */
    private suspend fun loadSessionData() {
        val user = api.request("me")
        val subject = user.optString("subject")
        require(subject.isNotBlank() && user.optString("email").contains('@')) {
            "Privira returned an invalid account identity."
        }
        // A different account starts from a clean state and market cache.
        state.user?.let { previous ->
            if (previous.optString("subject") != user.optString("subject")) {
                // Only a changed subject clears data. The first load after a reset has no previous
                // user, so nothing is cleared there.
                loadedAt.clear()
                // Assigned directly because update runs a few lines below with the new user.
                state = AppState(signedIn = true)
            }
        }
        // Scopes the news controller to this subject; resetPrivateState passes null.
        news.setAccount(user.optString("subject"))
        update(state.copy(signedIn = true, user = user))
        refreshWatchlist()
        loadNotificationSettings()
        openPendingTicker()
    }

    /**
     * Unregisters push delivery before ending the session. An unregister failure aborts sign-out
     * only when push had consent or alerts were enabled, and the error asks the user to retry. In
     * any other case the failure is ignored and sign-out continues.
     */
    override fun signOut() = task("signout") {
        // Read before unregister runs, so the check below reflects the state before the attempt.
        val wasRegistered = push.hasConsent
        try {
            push.unregister()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (wasRegistered || state.notificationsEnabled) {
                throw IllegalStateException("Could not stop push delivery. Check your connection and try signing out again.")
            }
        }
        auth.endSession()
        resetPrivateState()
    }

    /**
     * Incrementing generation first makes every running task stale, so their catch and finally
     * blocks skip state writes. Jobs and in-flight API calls are then cancelled, and caches, local
     * push data and evidence files are removed. State becomes a fresh AppState carrying only the
     * optional error.
     */
    private fun resetPrivateState(error: String? = null) {
        generation += 1
        // Iterates a snapshot of the jobs, then clears the map.
        jobs.values.toList().forEach { it.cancel() }
        jobs.clear()
        api.cancelAll()
        loadedAt.clear()
        selectedSymbol = null
        news.setAccount(null)
        push.clearLocal()
        File(cacheDir, "evidence").listFiles()?.forEach { it.delete() }
        update(AppState(error = error))
    }

    override fun refresh(symbol: String?) {
        // Recorded even when signed out, so refreshWatchlist keeps this ticker's view once data
        // loads.
        selectedSymbol = symbol
        if (!auth.signedIn) return
        if (state.user == null) return loadSession()
        // A null symbol force-refreshes the watchlist and the pinned markets; a ticker
        // force-reloads only its own market view.
        if (symbol == null) refreshWatchlist(true) else fetchMarket(symbol, true)
    }

    override fun loadNews(category: NewsCategory?, refresh: Boolean) {
        if (!state.signedIn || state.user == null) return
        val symbols = state.watchlist?.optJSONArray("pins")?.let { pins ->
            (0 until pins.length()).mapNotNull { pins.optJSONObject(it)?.optString("symbol") }
        }.orEmpty()
        // Passes the pinned symbols, or an empty list before a watchlist loads. When no category
        // is given, it falls back to the one already in news state.
        news.load(category ?: state.news.category, symbols, refresh)
    }
    override fun loadMoreNews() {
        if (state.signedIn) news.loadMore()
    }

    override fun openNewsArticle(url: String) {
        // Only URLs already present in loaded news items are opened, and only if
        // NewsArticleLinks.safeUrl returns a value; CATEGORY_BROWSABLE limits targets to apps that
        // accept browsable links.
        if (!state.signedIn || state.news.items.none { it.url == url }) return
        val safe = NewsArticleLinks.safeUrl(url) ?: return
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(safe))
                    .addCategory(Intent.CATEGORY_BROWSABLE),
            )
        } catch (_: ActivityNotFoundException) {
            update(state.copy(error = "No browser is available to open this publisher article."))
        }
    }

    /**
     * Loads and validates the watchlist, then seeds default pins through callbacks that read and
     * commit per-account progress or re-fetch and PUT pins. It publishes the last response and
     * runs refreshPins inside coroutineScope. coroutineScope returns only after its children
     * finish, so the task stays active until they are done.
     */
    internal fun refreshWatchlist(forceMarkets: Boolean = false) = task("watchlist") {
        // A var because the seed callbacks replace raw with each newer response, and the last one
        // is the one published.
        var raw = api.request("me/watchlist")
        val pins = validateWatchlist(raw)
        val user = state.user?.optString("subject")?.takeIf { it.isNotBlank() }
            ?: throw SessionExpired()
        val prefs = getSharedPreferences("privira.watchlist-defaults", MODE_PRIVATE)
        val account = PushManager.accountId(user)
        // Seed default pins for the account, persisting progress between attempts.
        val retainedPins = DefaultWatchlist.seed(
            pins.toSet(),
            { prefs.getString(account, null) },
            { pending: String ->
                check(prefs.edit().putString(account, pending).commit()) {
                    "Could not save watchlist setup progress."
                }
            },
            {
                raw = api.request("me/watchlist")
                validateWatchlist(raw).toSet()
            },
            { symbol: String ->
                raw = api.request("me/watchlist/pins/$symbol", "PUT")
                validateWatchlist(raw).toSet()
            },
        )
        // Keep the selected off-list ticker, but drop bodies for tickers no longer pinned.
        val visibleMarkets = state.markets.filterKeys { it in retainedPins || it == selectedSymbol }
        // Example: with pins {A, B}, selectedSymbol C and cached markets for A, C and D, only A
        // and C are kept.
        update(state.copy(watchlist = raw, markets = visibleMarkets))
        coroutineScope { refreshPins(this@MainActivity, retainedPins, forceMarkets) }
    }

    internal suspend fun loadMarketData(symbol: String, force: Boolean) {
        // Example: loadedAt 1,000,000 and now 1,030,000 gives a 30,000 ms gap, so the call returns
        // without loading. A symbol never loaded counts from 0 and always loads.
        if (!force && System.currentTimeMillis() - (loadedAt[symbol] ?: 0L) < 60_000L) {
            return
        }
        try {
            val raw = api.request("quant-v3/view", query = mapOf("symbol" to symbol))
            // The projection runs on Dispatchers.Default; the result is merged into markets by
            // symbol.
            val view = withContext(Dispatchers.Default) { NativeQuantV3.project(raw, symbol) }
            // A projection naming a different ticker is shown on this ticker's card like any other
            // failure.
            if (view.optString("symbol") != symbol) {
                throw IllegalArgumentException("The market response does not match the selected ticker.")
            }
            // Stamped only after a matching view, so a failed load is retried on the next call.
            loadedAt[symbol] = System.currentTimeMillis()
            // Patch concurrent tickers independently; session expiry still
            // propagates and invalidates the generation.
            update(state.copy(markets = state.markets + (symbol to view)))
        } catch (error: SessionExpired) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Show the failure reason on this ticker's card without affecting other tickers.
            update(state.copy(markets = state.markets + (symbol to NativeQuantV3.unavailable(symbol, "NATIVE_READ_UNAVAILABLE").put("loadError", error.message))))
        }
    }

    internal fun fetchMarket(symbol: String, force: Boolean) {
        // Each symbol has its own task key. Different tickers load in parallel, but a repeat for
        // the same ticker is ignored until the first finishes, even when force is true.
        if (!Protocol.isSymbol(symbol)) return
        task("market:$symbol") { loadMarketData(symbol, force) }
    }

    override fun openTicker(symbol: String) {
        if (!Protocol.isSymbol(symbol)) return
        selectedSymbol = symbol
        fetchMarket(symbol, true)
    }

    override fun search(query: String) {
        // Trimmed and capped at 64 characters. replace = true cancels an earlier search, so only
        // the latest query runs to completion.
        val trimmed = query.trim().take(64)
        task("search", replace = true) {
            searchInstruments(trimmed)
        }
    }

    override fun setPinned(symbol: String, pinned: Boolean) {
        if (!Protocol.isSymbol(symbol)) return
        // All pin changes share the "pins" key, so a toggle made while another is running is
        // ignored.
        task("pins") {
            val raw = try {
                api.request(
                    "me/watchlist/pins/$symbol",
                    if (pinned) "PUT" else "DELETE",
                )
            } catch (error: SessionExpired) {
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The change may have applied even though the request failed,
                // so reload the watchlist before reporting the error.
                val fetched = api.request("me/watchlist")
                val pins = validateWatchlist(fetched)
                update(state.copy(watchlist = fetched))
                // Example: a DELETE for X fails, but the reloaded pins no longer contain X.
                // contains returns false, which equals pinned, so nothing is thrown and the reload
                // is used as raw.
                if (pins.contains(symbol) != pinned) throw error
                fetched
            }
            // Checked before publishing, so an invalid body ends in an error instead of reaching
            // state.
            validateWatchlist(raw)
            update(state.copy(watchlist = raw))
            if (pinned) fetchMarket(symbol, true)
        }
    }

    /**
     * Each of these four actions force-reloads the ticker's whole market view through fetchMarket.
     */
    override fun loadTimeline(symbol: String, sessionDate: String) = fetchMarket(symbol, true)
    override fun loadHistory(symbol: String, sessionDate: String) = fetchMarket(symbol, true)
    override fun loadCapsule(symbol: String, sessionDate: String, capsuleId: String) = fetchMarket(symbol, true)
    override fun runReview(symbol: String, asOf: String) = fetchMarket(symbol, true)

    override fun askAthena(symbol: String, message: String) {
        if (!Protocol.isSymbol(symbol) || message.isBlank()) return
        // Clears the earlier answer before starting; replace = true cancels an earlier question.
        update(state.copy(athenaSymbol = symbol, athenaText = null, athenaAsOf = null))
        task("athena", replace = true) {
            try {
                // The message is capped at 2000 characters.
                val body = JSONObject().put("symbol", symbol).put("message", message.take(2000))
                val raw = api.request("athena/messages", method = "POST", json = body)
                // opt is checked to be a String because optString would turn a number or another
                // value into text and let it match.
                require(raw.opt("symbol") is String && raw.optString("symbol") == symbol && raw.opt("availability") == "AVAILABLE") {
                    "Athena did not return an explanation for this ticker."
                }
                val athenaAsOf = raw.opt("asOf") as? String
                require(athenaAsOf != null && Protocol.isCutoff(athenaAsOf)) {
                    "Athena did not identify a valid information cutoff for this explanation."
                }
                // Read before the copy call: a throw among its arguments breaks the Kotlin compiler.
                val athenaText = (raw.opt("text") as? String)?.takeIf(String::isNotBlank)
                    ?: throw IllegalStateException("Athena returned no explanation.")
                update(
                    state.copy(
                        athenaSymbol = symbol,
                        athenaText = athenaText,
                        athenaAsOf = athenaAsOf,
                    ),
                )
            } catch (error: SessionExpired) {
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other failure is shown in place of the answer text, with no cutoff.
                update(state.copy(athenaSymbol = symbol, athenaText = error.message ?: "Athena is unavailable.", athenaAsOf = null))
            }
        }
    }

    /**
     * Holds notificationsEnabled at false until syncPushState recomputes it. Alerts count as
     * available only when both the server and push.configured agree. With consent, it refreshes
     * the registration if the server has alerts on or one is pending, and otherwise clears the
     * local registration. NOTIFICATIONS_NOT_CONFIGURED is shown as unavailable; other API errors
     * go to task.
     */
    internal fun loadNotificationSettings() {
        task("notifications") {
            try {
                val data = api.request("notifications/preferences")
                val available = data.optBoolean("available", false) && push.configured
                update(
                    state.copy(
                        notificationsEnabled = false,
                        notificationsAvailable = available,
                    ),
                )
                if (available && push.hasConsent) {
                    if (data.optBoolean("enabled", false) || push.pending) {
                        try {
                            push.refreshRegistration()
                            syncPushState(clearStatus = true)
                        } catch (error: Exception) {
                            reportPushFailure(error)
                        }
                    } else {
                        // Alerts are off on the server and nothing is pending:
                        // drop the local registration.
                        push.clearLocal()
                    }
                }
                // Runs after every branch, so the UI reflects whatever the push manager now holds.
                syncPushState()
            } catch (error: ApiError) {
                if (error.code != "NOTIFICATIONS_NOT_CONFIGURED") throw error
                update(
                    state.copy(
                        notificationsEnabled = false,
                        notificationsAvailable = false,
                        notificationsStatus = "Entry alerts are temporarily unavailable.",
                    ),
                )
            }
        }
    }

    /**
     * A registration that belongs to another subject is neither pending nor ready. Ready also
     * needs push enabled, nothing pending, OS permission and server availability. The status is
     * chosen in order: cleared when ready and clearStatus is set, a settings hint when consent
     * exists but permission does not, a default message when pending has none, and otherwise the
     * current status.
     */
    internal fun syncPushState(clearStatus: Boolean = false) {
        val sameAccount = push.belongsTo(state.user?.optString("subject"))
        val pending = sameAccount && push.pending
        val allowed = push.notificationsAllowed()
        val ready = sameAccount && push.enabled && !pending &&
            allowed && state.notificationsAvailable
        update(
            state.copy(
                notificationsEnabled = ready,
                notificationsPending = pending,
                notificationsStatus = when {
                    ready -> if (clearStatus) null else state.notificationsStatus
                    sameAccount && push.hasConsent && !allowed ->
                        "Allow Privira notifications in Android settings, then try again."
                    pending -> state.notificationsStatus ?: "Registration is pending. You can retry or cancel."
                    else -> state.notificationsStatus
                },
            ),
        )
    }

    private fun reportPushFailure(error: Exception) {
        // Session, account-change, access and cancellation errors are rethrown so task handles
        // them; anything else becomes a status message.
        if (error is CancellationException || error is SessionExpired ||
            error is PushAccountChanged ||
            (error is ApiError && error.code in setOf(
                "MOBILE_ACCOUNT_NOT_ALLOWED",
                "CUSTOMER_ACCESS_REQUIRED",
            ))) {
            throw error
        }
        // PushRecoveryPolicy.retry with 0 decides recoverability. Background recovery is scheduled
        // only with consent, and the message says whether a retry will happen.
        val recoverable = PushRecoveryPolicy.retry(error, 0)
        if (recoverable && push.hasConsent) push.scheduleRecovery()
        val message = if (error is PushTokenFailure) error.message
        else if (recoverable) {
            if (push.hasConsent) "Registration could not finish. Privira will retry when a connection is available."
            else "Privira could not be reached. Please try enabling alerts again."
        } else "Registration could not finish. Please try again."
        update(
            state.copy(
                notificationsEnabled = false,
                notificationsStatus = message,
            ),
        )
        // Keeps the message just set, except when the settings hint for missing permission
        // replaces it.
        syncPushState()
    }

    override fun setNotifications(enabled: Boolean) {
        if (!enabled) {
            // Turning alerts off replaces any running notifications task, including an enable or
            // settings load.
            task("notifications", replace = true) {
                try {
                    push.unregister()
                } catch (error: Throwable) {
                    update(
                        state.copy(
                            notificationsEnabled = false,
                            notificationsPending = false,
                            notificationsStatus = null,
                        ),
                    )
                    throw error
                }
                update(
                    state.copy(
                        notificationsEnabled = false,
                        notificationsPending = false,
                        notificationsStatus = null,
                    ),
                )
            }
            return
        }
        if (!push.configured || !state.notificationsAvailable) {
            update(
                state.copy(
                    error = "Entry alerts are temporarily unavailable. Please try again shortly.",
                ),
            )
            return
        }
        // On Android 13 and later, permission is requested first; the launcher callback continues
        // into enablePush on a grant.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        enablePush()
    }

    private fun enablePush() {
        // No replace here, so enabling is skipped while loadNotificationSettings or another enable
        // is running on this key.
        task("notifications") {
            update(state.copy(notificationsStatus = null))
            try {
                push.register()
                syncPushState(clearStatus = true)
            } catch (error: Exception) {
                reportPushFailure(error)
            }
        }
    }

    override fun exportEvidence(value: JSONObject, share: Boolean) {
        // Keeps only letters, digits, '.' and '-', so the symbol cannot add path separators; a
        // missing symbol gives "evidence". Example: "BRK/B" becomes "BRKB".
        val symbol = value.optString("symbol", "evidence").filter {
            it.isLetterOrDigit() || it == '.' || it == '-'
        }
        val name = "privira-$symbol-${System.currentTimeMillis()}.json"
        val payload = value.toString(2)
        if (!share) {
            // Only one save can wait on the picker, because createDocument reads a single
            // pendingExportName.
            if (pendingExportName != null) {
                update(state.copy(error = "Finish the current file selection before saving another decision."))
                return
            }
            try {
                val directory = File(cacheDir, "evidence").apply { mkdirs() }
                val pending = "pending-export-${UUID.randomUUID()}.json"
                // Set before writing so the catch can delete a partly written file.
                pendingExportName = pending
                File(directory, pending).writeText(payload, Charsets.UTF_8)
                createDocument.launch(name)
            } catch (_: Exception) {
                pendingExportName?.let { File(File(cacheDir, "evidence"), it).delete() }
                pendingExportName = null
                update(state.copy(error = "Could not prepare the evidence file. Please try again."))
            }
            return
        }
        try {
            val directory = File(cacheDir, "evidence").apply {
                mkdirs()
                // Remove earlier shared exports but keep a pending save.
                listFiles()?.filter { file -> file.name != pendingExportName }?.forEach { file -> file.delete() }
            }
            val file = File(directory, name)
            file.writeText(payload)
            // getUriForFile needs a FileProvider registered under this authority. The read-grant
            // flag lets the chosen app open the stream.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "application/json"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    "Share Privira evidence",
                ),
            )
        } catch (_: Exception) {
            update(state.copy(error = "Could not share this evidence file."))
        }
    }

    override fun clearError() {
        update(state.copy(error = null, authMessage = null))
    }

    /**
     * Saves the pending export and ticker, so a picker result or an open-ticker request that
     * arrives after recreation still finds them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        launchSplash?.saveState(outState)
        pendingExportName?.let { outState.putString("pendingExportName", it) }
        pendingTicker?.let { outState.putString("pendingTicker", it) }
        outState.putBundle("nativeUi", screens.saveUiState())
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        launchSplash?.start()
    }

    override fun onStop() {
        launchSplash?.stop()
        super.onStop()
        // Account and notification work keeps running; data requests stop with the window.
        jobs.filterKeys { it !in setOf("auth", "signout", "notifications") }
            .values.toList()
            .forEach { it.cancel() }
    }

    /**
     * Tears down what onCreate set up: splash, preference listener, screens, in-flight API calls
     * and auth.
     */
    override fun onDestroy() {
        launchSplash?.dispose()
        PushManager.preferences(this).unregisterOnSharedPreferenceChangeListener(pushPreferencesListener)
        screens.dispose()
        api.cancelAll()
        auth.dispose()
        super.onDestroy()
    }

    /**
     * Returns pin symbols in server order. It requires at most 20 valid, distinct symbols, a
     * usedSymbolCount equal to the count, and a maximumSymbolCount of exactly 20. A malformed
     * entry makes getJSONObject or getString throw, which task reports as an error. Example: 3
     * pins with usedSymbolCount 3 pass; with 4 they fail.
     */
    internal fun validateWatchlist(raw: JSONObject): List<String> {
        val pins = raw.optJSONArray("pins") ?: throw IllegalStateException("Watchlist returned invalid data.")
        val symbols = List(pins.length()) { pins.getJSONObject(it).getString("symbol") }
        require(symbols.size <= 20 && symbols.all(Protocol::isSymbol) && symbols.toSet().size == symbols.size &&
            raw.optInt("usedSymbolCount", -1) == symbols.size && raw.optInt("maximumSymbolCount", -1) == 20) {
            "Watchlist returned invalid data."
        }
        return symbols
    }

    /**
     * Accepts evidence only when symbol and sessionDate match, decisionAuthority is ANALYSIS_ONLY,
     * and liveMoneyAuthorized is present and false. The has check makes a missing key fail instead
     * of defaulting.
     */
    private fun requireScope(raw: JSONObject, symbol: String, session: String) {
        require(raw.optString("symbol") == symbol && raw.optString("sessionDate") == session &&
            raw.optString("decisionAuthority") == "ANALYSIS_ONLY" && raw.has("liveMoneyAuthorized") &&
            !raw.getBoolean("liveMoneyAuthorized")) {
            "The evidence does not match the selected ticker and session."
        }
    }

}
