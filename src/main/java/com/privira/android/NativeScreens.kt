/*
 * Builds every screen of the app as plain Android views in code and redraws them from an AppState
 * each time render is called. Taps go out through AppActions, and new state comes back through
 * render, which chooses the auth screen, a ticker screen or one of four tabs. Navigation (tab,
 * open ticker, report tab, expanded sections) is kept here, outside AppState. saveUiState and
 * restoreUiState carry that navigation and the sign-up drafts across activity recreation, and a
 * restored ticker is requested again at the next signed-in render. Small JSON helpers at the top
 * read optional fields without throwing, and Bars draws the candle chart.
 */
package com.privira.android

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing key and a JSON null both give an empty string, where optString alone would give the
 * text "null" for a JSON null.
 */
internal fun JSONObject.str(key: String): String =
    if (has(key) && !isNull(key)) optString(key, "") else ""

/**
 * Any present non-null value is shown through toString, so numbers and booleans come out as text.
 * Absent or null values show "Unavailable".
 */
internal fun JSONObject.value(key: String): String =
    if (has(key) && !isNull(key)) opt(key).toString() else "Unavailable"

/**
 * A null array gives an empty list, and entries that are not objects are skipped, so callers can
 * chain without null checks.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Skips nulls and empty strings. Non-string entries such as numbers are kept in their text form.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { if (isNull(it)) null else optString(it).takeIf(String::isNotEmpty) }

/**
 * The app's screens, built in code inside one ScrollView that is set as the content view once.
 * Each render rebuilds [head] and [tail]; [fixed] holds the input fields and is refilled only when
 * the screen changes, so typing keeps its text, focus and composition across renders.
 */
class NativeScreens(private val activity: MainActivity, private val actions: AppActions) {
    /**
     * Read once at construction, so colours follow the night mode in effect when this object was
     * made.
     */
    private val night = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    private val palette = if (night) PriviraPalette.dark() else PriviraPalette.light()
    private val density = activity.resources.displayMetrics.density
    /**
     * Tab indices used throughout are 0 watchlist, 1 search, 2 news and 3 alerts. render sends any
     * index above 2 to alerts.
     */
    private val tabs = listOf("Watchlist", "Search", "News", "Alerts")
    /**
     * The last state passed to render, kept so onBack, showTicker and tab clicks can redraw
     * without new data.
     */
    private var state = AppState()
    private var tab = 0
    /**
     * When non-null, the ticker screen replaces the tab bar.
     */
    private var ticker: String? = null
    private var reportTab = ComprehensiveReportScreens.tabs.first()
    /**
     * Identifies the screen last built into fixed. A different key empties fixed and scrolls to
     * the top.
     */
    private var screenKey: String? = null
    private var wasSignedIn = false
    /**
     * Set by restoreUiState so the restored ticker's data is requested once an account is signed
     * in, and cleared once that happens.
     */
    private var openRestoredTicker = false
    /**
     * Stops render from asking for news on every redraw while the news tab stays open. It is
     * cleared on sign-out.
     */
    private var newsRequested = false
    /**
     * While true, edits to the query field do not start a search.
     */
    private var silent = false
    private var disposed = false
    /**
     * Keys of open report sections, built from ticker, report tab and section title so each
     * section remembers its own state.
     */
    private val expanded = mutableSetOf<String>()

    /**
     * Read by NativeScreensEmailWatcher to tell the email field apart from the other auth fields.
     */
    var authEmail: EditText? = null
    /**
     * Kept in step with the email field by the watcher, and written out by saveUiState.
     */
    var authEmailDraft: String = ""
    /**
     * A validation message from filled. It takes precedence over state errors in renderAuthStatus
     * and is cleared by the next edit of any auth field.
     */
    var authLocalError: String? = null

    /**
     * The input fields live as long as this object and are moved between parents with place, so
     * their text survives the rebuilding of head and tail.
     */
    private val email = input("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    private val password = input("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    private val firstName = input("First name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    private val lastName = input("Last name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    private val query = input("Search tickers", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
    private val question = input("Ask Athena", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    /**
     * One status view, placed into tail on each auth render and updated in place by
     * renderAuthStatus.
     */
    private val authStatus = TextView(activity).apply { textSize = 14f; setPadding(0, dp(6), 0, dp(6)) }
    /**
     * Inside the scrolling column, head sits above fixed and tail sits below it.
     */
    private val head = column()
    private val fixed = column()
    private val tail = column()
    private val scroll = ScrollView(activity)

    /**
     * An adapter that lets ComprehensiveReportScreens draw with this class's view builders and
     * send exports through actions.
     */
    private val report = ComprehensiveReportScreens(object : ComprehensiveReportScreens.Ui {
        override fun heading(parent: LinearLayout, title: String) { this@NativeScreens.heading(parent, title) }
        override fun paragraph(parent: LinearLayout, value: String) { text(parent, value, 13f) }
        override fun field(parent: LinearLayout, title: String, value: String) { this@NativeScreens.field(parent, title, value) }
        override fun details(parent: LinearLayout, value: Any) {
            // JSON objects and arrays are pretty-printed with a two-space indent. Other values use
            // toString.
            val json = (value as? JSONObject)?.toString(2) ?: (value as? JSONArray)?.toString(2) ?: value.toString()
            text(parent, json, 11f).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) }
        }
        override fun export(value: JSONObject, share: Boolean) = actions.exportEvidence(value, share)
        override fun action(parent: LinearLayout, title: String, click: () -> Unit) { button(parent, title) { click() } }
        override fun expand(parent: LinearLayout, title: String, subtitle: String, content: (LinearLayout) -> Unit) {
            // Example: ticker ABC on the Chart tab with a section titled Risk gives
            // "ABC|Chart|Risk".
            val key = "$ticker|$reportTab|$title"
            val box = card(parent)
            // The header is clickable and focusable, so the section can be toggled by touch or
            // through focus navigation.
            val header = column().apply { isClickable = true; isFocusable = true }
            box.addView(header)
            val label = text(header, title, bold = true)
            text(header, subtitle, 12f, palette.muted)
            val body = column()
            box.addView(body)
            // The body is built only while open; the open keys outlive re-renders.
            fun fill() {
                label.text = (if (key in expanded) "▾ " else "▸ ") + title
                body.removeAllViews()
                if (key in expanded) content(body)
            }
            header.setOnClickListener {
                // add returns false when the key is already present, so one tap opens a closed
                // section and closes an open one.
                if (!expanded.add(key)) expanded.remove(key)
                fill()
            }
            // Called once at build time, so a section opened before a re-render comes back open.
            fill()
        }
    })

    /**
     * Attaches the text watchers and sets a single scroll view as the activity's content,
     * replacing whatever content view the activity had.
     */
    init {
        authEmail = email
        // All four auth fields clear a local validation error on edit. Only the email field also
        // updates authEmailDraft.
        listOf(email, password, firstName, lastName).forEach { it.addTextChangedListener(NativeScreensEmailWatcher(it, this)) }
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit of the query starts a search, except changes made inside quietly.
            override fun afterTextChanged(s: Editable?) { if (!silent) actions.search(s?.toString().orEmpty()) }
        })
        question.isSingleLine = false
        question.maxLines = 4
        // The padding sits on the inner column, so it scrolls with the content.
        val content = column().apply { setPadding(dp(16), dp(12), dp(16), dp(24)) }
        listOf(head, fixed, tail).forEach { content.addView(it) }
        // Stretches short screens to the full height so the background fills the window.
        scroll.isFillViewport = true
        scroll.setBackgroundColor(palette.background)
        scroll.addView(content)
        activity.setContentView(scroll)
    }

    fun render(next: AppState) {
        state = next
        // The state is stored before the disposed check, so the newest state is kept, but nothing
        // is drawn after dispose.
        if (disposed) return
        // Detects the move from signed in to signed out by comparing with the previous render.
        if (wasSignedIn && !next.signedIn) {
            // Signing out leaves nothing of the account on screen.
            ticker = null
            tab = 0
            newsRequested = false
            expanded.clear()
            // quietly stops the cleared query from starting a search.
            quietly { query.setText(""); question.setText("") }
        }
        // Clears the password on sign-in so it does not stay in the kept field.
        if (!wasSignedIn && next.signedIn) password.setText("")
        wasSignedIn = next.signedIn
        // Fetching ticker or news data also needs a user object. signedIn alone is not enough.
        val account = next.signedIn && next.user != null
        if (account && openRestoredTicker) {
            openRestoredTicker = false
            // Posted so the action runs after this render finishes. It is dropped if the ticker
            // changed or the screen was disposed in the meantime.
            ticker?.let { symbol -> scroll.post { if (!disposed && ticker == symbol) actions.openTicker(symbol) } }
        }
        // Covers the news tab being shown without selectTab, for example after a restore.
        // selectTab sets newsRequested itself.
        if (account && ticker == null && tab == 2 && !newsRequested) {
            newsRequested = true
            scroll.post { if (!disposed) actions.loadNews(null) }
        }
        // Example: signed in with no ticker on tab 1 gives "tab:1". Opening ticker ABC changes the
        // key to "ticker:ABC", so fixed is rebuilt for the new screen.
        val key = when {
            !next.signedIn -> "auth"
            ticker != null -> "ticker:$ticker"
            else -> "tab:$tab"
        }
        val fresh = key != screenKey
        if (fresh) {
            screenKey = key
            // fixed is emptied only when the screen changes. The screen builders re-place their
            // inputs only while fresh is true.
            fixed.removeAllViews()
            scroll.scrollTo(0, 0)
        }
        // head and tail are rebuilt on every render.
        head.removeAllViews()
        tail.removeAllViews()
        // Copied to a local so the branch below gets a non-null value.
        val symbol = ticker
        when {
            !next.signedIn -> auth(fresh)
            symbol != null -> tickerScreen(symbol, fresh)
            else -> {
                banner()
                val bar = row(head)
                // The tab buttons share the width equally, and the current tab is drawn as
                // selected.
                tabs.forEachIndexed { index, name -> button(bar, name, selected = index == tab, weight = true) { selectTab(index) } }
                when (tab) {
                    0 -> watchlist()
                    1 -> search(fresh)
                    2 -> news()
                    else -> alerts()
                }
            }
        }
    }

    /**
     * Shows the local validation error first, then the state error, then the auth message. Either
     * error is drawn in red, and a plain message in ink.
     */
    fun renderAuthStatus() {
        val local = authLocalError
        val message = local ?: state.error ?: state.authMessage
        authStatus.text = message.orEmpty()
        authStatus.visibility = if (message == null) View.GONE else View.VISIBLE
        authStatus.setTextColor(if (local != null || state.error != null) palette.red else palette.ink)
    }

    /**
     * Bundle values are checked before use: the tab is clamped to 0..3, the ticker must pass
     * Protocol.isSymbol, and the report tab must be one that ComprehensiveReportScreens lists.
     */
    fun restoreUiState(saved: Bundle?) {
        saved ?: return
        tab = saved.getInt("tab", 0).coerceIn(0, tabs.lastIndex)
        ticker = saved.getString("ticker")?.takeIf { Protocol.isSymbol(it) }
        // The ticker screen shows at once, but its data is requested only at the first signed-in
        // render.
        openRestoredTicker = ticker != null
        reportTab = saved.getString("reportTab")?.takeIf { it in ComprehensiveReportScreens.tabs } ?: reportTab
        email.setText(saved.getString("email").orEmpty())
        authEmailDraft = email.text.toString()
        firstName.setText(saved.getString("firstName").orEmpty())
        lastName.setText(saved.getString("lastName").orEmpty())
    }

    /** The password is never saved. */
    fun saveUiState(): Bundle = Bundle().apply {
        putInt("tab", tab)
        putString("ticker", ticker)
        putString("reportTab", reportTab)
        // Saved from the draft, which the watcher keeps equal to the email field's text.
        putString("email", authEmailDraft)
        putString("firstName", firstName.text.toString())
        putString("lastName", lastName.text.toString())
    }

    /**
     * Steps back one level: from the ticker screen to the tabs, then from any tab to the
     * watchlist. Returns false, with nothing changed, when signed out or already on the watchlist.
     */
    fun onBack(): Boolean {
        if (!state.signedIn) return false
        when {
            ticker != null -> ticker = null
            tab != 0 -> tab = 0
            else -> return false
        }
        render(state)
        return true
    }

    /**
     * Opening a different symbol resets the report to its first tab. Opening the same symbol again
     * keeps the current tab.
     */
    fun showTicker(symbol: String) {
        if (!Protocol.isSymbol(symbol)) return
        if (symbol != ticker) reportTab = ComprehensiveReportScreens.tabs.first()
        ticker = symbol
        // Cleared because the data is requested directly here, so render must not request it a
        // second time.
        openRestoredTicker = false
        actions.openTicker(symbol)
        render(state)
    }

    /**
     * After this call, render stores state but draws nothing, and posted callbacks check disposed
     * before acting.
     */
    fun dispose() {
        disposed = true
        listOf(head, fixed, tail).forEach { it.removeAllViews() }
    }

    /**
     * newsRequested is set before render so that render does not post its own news load, and the
     * load is then requested directly.
     */
    private fun selectTab(index: Int) {
        tab = index
        if (index == 2) newsRequested = true
        render(state)
        if (index == 2) actions.loadNews(null)
    }

    // Signed out.

    private fun auth(fresh: Boolean) {
        val busy = "auth" in state.loading
        text(head, "Privira", 28f, bold = true)
        text(head, "Sign in to your account, or create one.", color = palette.muted)
        // fresh is true only on the first auth render after another screen, and only then are the
        // inputs placed into fixed.
        if (fresh) {
            listOf(email, password).forEach { place(fixed, it) }
            text(fixed, "New account", 13f, palette.muted).setPadding(0, dp(10), 0, 0)
            listOf(firstName, lastName).forEach { place(fixed, it) }
        }
        // The fields are disabled while an auth call is running.
        listOf(email, password, firstName, lastName).forEach { it.isEnabled = !busy }
        place(tail, authStatus)
        renderAuthStatus()
        if (state.error != null || state.authMessage != null) button(tail, "Dismiss") { actions.clearError() }
        if (busy) text(tail, "Working…", color = palette.muted)
        val first = row(tail)
        button(first, "Sign in", !busy, selected = true, weight = true) {
            // The email and names are trimmed, and the password is sent exactly as typed.
            if (filled(email, password)) actions.authSignIn(email.text.toString().trim(), password.text.toString())
        }
        button(first, "Create account", !busy, weight = true) {
            if (filled(email, password, firstName, lastName)) actions.authRegister(
                email.text.toString().trim(), password.text.toString(),
                firstName.text.toString().trim(), lastName.text.toString().trim(),
            )
        }
        button(tail, "Reset password", !busy) { if (filled(email)) actions.authResetPassword(email.text.toString().trim()) }
    }

    /** An empty field the action needs is reported locally and the action is not called. */
    private fun filled(vararg fields: EditText): Boolean {
        // Example: signing in with the email filled and the password blank sets "Enter your
        // password.", built from the first blank field's hint.
        val empty = fields.firstOrNull { it.text.isBlank() }
        authLocalError = empty?.let { "Enter your ${it.hint.toString().lowercase(Locale.US)}." }
        renderAuthStatus()
        return empty == null
    }

    // Signed in: shared parts.

    private fun banner() {
        // Shown above the signed-in screens when there is an error or an auth message. The card
        // border is red for an error and blue otherwise.
        val error = state.error
        val message = state.authMessage
        if (error == null && message == null) return
        val box = card(head, if (error != null) palette.red else palette.blue)
        error?.let { text(box, it, color = palette.red) }
        message?.let { text(box, it) }
        button(box, "Dismiss") { actions.clearError() }
    }

    /**
     * Symbols from the watchlist's pins, dropping any that fail Protocol.isSymbol. Empty when the
     * watchlist has not loaded.
     */
    private fun pins(): List<String> =
        state.watchlist?.optJSONArray("pins").objects().map { it.str("symbol") }.filter { Protocol.isSymbol(it) }

    /**
     * A view flagged nativeV3 gets its status from its assessment field alone. Any other view, or
     * none, goes through EntryStatus.from with the current time.
     */
    private fun entry(view: JSONObject?): EntryStatus =
        if (view != null && view.optBoolean("nativeV3")) {
            // A nativeV3 view without an assessment counts as UNAVAILABLE.
            val assessment = view.str("assessment").ifEmpty { "UNAVAILABLE" }
            EntryStatus(
                state = assessment,
                reason = if (assessment == "UNAVAILABLE") "No native analysis is available." else "Latest native analysis: $assessment",
                nativeV3 = true,
            )
        } else EntryStatus.from(view, Instant.now())

    /**
     * Maps a status to a colour: muted for UNAVAILABLE or NO_DATA, green for READY, gold for
     * FORMING and blue for anything else.
     */
    private fun tone(status: EntryStatus): Int = when {
        status.state in setOf("UNAVAILABLE", "NO_DATA") -> palette.muted
        status.state == "READY" -> palette.green
        status.state == "FORMING" -> palette.gold
        else -> palette.blue
    }

    private fun pinButton(parent: LinearLayout, symbol: String, weight: Boolean = false) {
        // The label and the value sent to setPinned both come from the pins at render time, so a
        // tap flips the current state. The button is disabled while pins are loading.
        val pinned = symbol in pins()
        button(parent, if (pinned) "Unpin" else "Pin", "pins" !in state.loading, weight = weight) { actions.setPinned(symbol, !pinned) }
    }

    // Watchlist.

    private fun watchlist() {
        val pins = pins()
        val loading = "watchlist" in state.loading
        val top = row(head)
        // Zero width with weight 1 lets the heading take the space to the left of Refresh.
        heading(top, "Watchlist").layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
        button(top, "Refresh", !loading) { actions.refresh(null) }
        val watchlist = state.watchlist
        when {
            loading -> text(head, "Loading watchlist…", color = palette.muted)
            watchlist == null -> text(head, "Your watchlist has not loaded.", color = palette.muted)
        }
        // Without a watchlist, only the heading and the message above are drawn.
        if (watchlist == null) return
        // Example: 3 pins, with no maximumSymbolCount in the watchlist, reads "3 of 20 tickers
        // pinned".
        text(head, "${pins.size} of ${watchlist.optInt("maximumSymbolCount", 20)} tickers pinned", 13f, palette.muted)
        if (pins.isEmpty()) text(head, "No pinned tickers yet. Find one in Search and pin it.")
        val grid = SquareTickerGrid(activity)
        pins.forEach { grid.addView(tile(it)) }
        head.addView(grid)
    }

    /**
     * Builds one summary tile with a sparkline along its bottom. Tapping it opens the ticker
     * screen.
     */
    private fun tile(symbol: String): View {
        val view = state.markets[symbol]
        val status = entry(view)
        val area = TickerSummaryArea(activity).apply {
            background = shape(palette.surface, palette.border)
            setPadding(dp(8), dp(6), dp(8), dp(2))
            setOnClickListener { showTicker(symbol) }
        }
        val info = column()
        val top = row(info)
        top.addView(CompanyLogos.view(activity, symbol, dp(20), palette.ink, palette.soft), LinearLayout.LayoutParams(dp(20), dp(20)))
        text(top, symbol, 14f, bold = true).apply { setPadding(dp(6), 0, 0, 0); isSingleLine = true }
        // An empty or missing price falls back to a dash.
        text(info, view?.str("price")?.ifEmpty { null } ?: "—", 13f).apply { setPadding(0, 0, 0, 0); isSingleLine = true }
        // "Loading…" shows only while no view has arrived yet. A view that is being refreshed
        // keeps showing its status.
        val loading = view == null && "market:$symbol" in state.loading
        text(info, if (loading) "Loading…" else status.label, 11f, tone(status), bold = true).apply {
            setPadding(0, 0, 0, 0)
            isSingleLine = true
            contentDescription = status.accessibleLabel
        }
        area.addView(info, FrameLayout.LayoutParams(MATCH, WRAP))
        // One value per bar from finite("close"), which can be null where a close is not usable.
        val closes = view?.optJSONArray("chart").objects().map { it.finite("close") }
        area.addView(SparklineView(activity, closes, palette.cyan), FrameLayout.LayoutParams(MATCH, dp(48), Gravity.BOTTOM))
        return area
    }

    // Ticker.

    private fun tickerScreen(symbol: String, fresh: Boolean) {
        // The ticker screen shows state, actions, native runs, the full report and the question
        // box. Only the question field lives in fixed, and the rest is rebuilt on each render.
        val view = state.markets[symbol]
        val loading = "market:$symbol" in state.loading
        val status = entry(view)
        banner()
        button(head, "Back") { onBack() }
        val top = row(head)
        top.addView(CompanyLogos.view(activity, symbol, dp(48), palette.ink, palette.soft), LinearLayout.LayoutParams(dp(48), dp(48)))
        val names = column().apply { setPadding(dp(12), 0, 0, 0) }
        top.addView(names)
        text(names, symbol, 24f, bold = true)
        text(names, view?.str("price")?.ifEmpty { null } ?: "Price unavailable", 18f)
        if (loading) text(head, "Loading $symbol…", color = palette.muted)
        if (view == null) {
            if (!loading) text(head, "No data for $symbol has loaded. Tap Refresh to try again.", color = palette.muted)
        } else {
            field(head, "Availability", view.value("availability"))
            field(head, "Session date", view.value("sessionDate"))
            field(head, "Chart through", time(view.str("chartAsOf")))
            field(head, "Updated", time(view.str("updatedAt")))
            reasons(head, "Analysis reasons", view.optJSONArray("nativeReasons"))
            reasons(head, "Chart reasons", view.optJSONArray("chartReasons"))
            view.str("loadError").takeIf { it.isNotEmpty() }?.let { text(head, it, color = palette.red) }
        }
        val summary = row(head)
        // The headline score comes from the LONG candidate for the strategy named by the status.
        // It is null when no view has loaded.
        val score = view?.let {
            AssessmentEvidence.headlineScore(AssessmentEvidence.candidate(it.optJSONArray("strategies"), status.strategyId, "LONG"), it)
        }
        summary.addView(GaugeView(activity, score, palette.blue, palette).apply {
            contentDescription = "Evidence score ${score ?: "unavailable"}"
        }, LinearLayout.LayoutParams(dp(112), dp(112)))
        val entryText = column().apply { setPadding(dp(12), 0, 0, 0) }
        summary.addView(entryText, LinearLayout.LayoutParams(0, WRAP, 1f))
        text(entryText, status.label, 18f, tone(status), bold = true).contentDescription = status.accessibleLabel
        text(entryText, status.reason, 13f, palette.muted)

        val first = row(head)
        pinButton(first, symbol, weight = true)
        button(first, "Refresh", !loading, weight = true) { actions.refresh(symbol) }
        // Timeline and History need a session date that passes Protocol.isSessionDate, and Review
        // needs a non-empty updatedAt. The buttons stay disabled otherwise, which is what the !!
        // calls below rely on.
        val session = view?.str("sessionDate").orEmpty().takeIf { Protocol.isSessionDate(it) }
        val updatedAt = view?.str("updatedAt").orEmpty().takeIf { it.isNotEmpty() }
        val second = row(head)
        button(second, "Timeline", session != null && !loading, weight = true) { actions.loadTimeline(symbol, session!!) }
        button(second, "History", session != null && !loading, weight = true) { actions.loadHistory(symbol, session!!) }
        button(second, "Review", updatedAt != null && !loading, weight = true) { actions.runReview(symbol, updatedAt!!) }
        // Joins the session and review lines with a dot, using only the parts present. With
        // neither, no line is added.
        listOfNotNull(session?.let { "Session $it" }, updatedAt?.let { "Review as of ${time(it)}" }).takeIf { it.isNotEmpty() }
            ?.let { text(head, it.joinToString(" · "), 12f, palette.muted) }

        heading(head, "Native runs")
        val runs = view?.optJSONArray("nativeRuns").objects()
        if (runs.isEmpty()) text(head, "No native runs are recorded for $symbol.", color = palette.muted)
        runs.forEach { run(it) }

        heading(head, "Full report")
        val strip = strip(head)
        // Changing the report tab only redraws, and the selected tab's button is scrolled into
        // view.
        ComprehensiveReportScreens.tabs.forEach { name ->
            button(strip, name, selected = name == reportTab) { reportTab = name; render(state) }.let { if (name == reportTab) reveal(it) }
        }
        val body = column()
        head.addView(body)
        // On the Chart tab the candle chart is drawn first, and the report renderer still runs
        // after it.
        if (reportTab == "Chart") chart(body, view)
        val full = view?.optJSONObject("comprehensiveReport")
        if (full != null) {
            // A report part that throws is replaced by a message, so the rest of the screen still
            // draws.
            try {
                report.render(body, full, reportTab)
            } catch (_: Exception) {
                text(body, "This part of the report could not be shown.", color = palette.red)
            }
        } else if (reportTab != "Chart") {
            text(body, "The full report is unavailable.", color = palette.muted)
            reasons(body, "Report reasons", view?.optJSONArray("comprehensiveReportReasonCodes"))
        }

        heading(head, "Athena")
        if (fresh) {
            // The tag holds the symbol the question was typed for. Switching tickers clears the
            // draft, while returning to the same ticker keeps it.
            if (question.tag != symbol) {
                question.tag = symbol
                question.setText("")
            }
            question.hint = "Ask Athena about $symbol"
            place(fixed, question)
        }
        val asking = "athena" in state.loading
        button(tail, "Ask", !asking) { actions.askAthena(symbol, question.text.toString().trim()) }
        // An answer is shown only when it belongs to this symbol.
        if (state.athenaSymbol == symbol) {
            if (asking) text(tail, "Athena is answering…", color = palette.muted)
            state.athenaText?.let { text(tail, it) }
            state.athenaAsOf?.let { text(tail, "Information as of ${time(it)}", 12f, palette.muted) }
        }
    }

    /**
     * A missing run object becomes an empty one, so every field shows its fallback text.
     */
    private fun run(item: JSONObject) {
        val run = item.optJSONObject("run") ?: JSONObject()
        val box = card(head)
        text(box, run.str("analysis").ifEmpty { "Unavailable" }, bold = true)
        text(box, "Evaluated ${time(run.str("evaluatedAtUtc"))} · checkpoint ${time(run.str("checkpointUtc"))}", 12f, palette.muted)
        // Adds " · stopped at X" only when stoppedAt is non-empty.
        val stopped = run.str("stoppedAt").takeIf { it.isNotEmpty() }?.let { " · stopped at $it" }.orEmpty()
        text(box, "Timing ${run.value("temporalDisposition")}$stopped", 13f)
        run.optJSONArray("stages").objects().forEach { stage ->
            val codes = stage.optJSONArray("reasonCodes").strings()
            text(box, "${stage.str("stage")}: ${stage.str("status")}" + if (codes.isEmpty()) "" else " (${codes.joinToString(", ")})", 13f)
        }
        reasons(box, "Reasons", run.optJSONArray("reasonCodes"))
        text(box, item.str("runId"), 11f, palette.muted).typeface = Typeface.MONOSPACE
        val buttons = row(box)
        // Export and Share pass the whole item, not only its run.
        button(buttons, "Export", weight = true) { actions.exportEvidence(item, false) }
        button(buttons, "Share", weight = true) { actions.exportEvidence(item, true) }
    }

    /**
     * When there are no bars, the chart reasons are shown instead.
     */
    private fun chart(parent: LinearLayout, view: JSONObject?) {
        val bars = view?.optJSONArray("chart").objects()
        if (bars.isEmpty()) {
            text(parent, "No chart bars are available.", color = palette.muted)
            reasons(parent, "Chart reasons", view?.optJSONArray("chartReasons"))
            return
        }
        text(parent, "${bars.size} one-minute bars · session ${view?.value("sessionDate")} · through ${time(view?.str("chartAsOf"))}", 12f, palette.muted)
        parent.addView(Bars(activity, bars, palette).apply {
            contentDescription = "Price chart of ${bars.size} one-minute bars"
        }, LinearLayout.LayoutParams(MATCH, dp(220)))
    }

    // Search.

    private fun search(fresh: Boolean) {
        heading(head, "Search")
        // Only the first render of the search tab places the query field, so later renders do not
        // interrupt typing.
        if (fresh) place(fixed, query)
        val loading = "search" in state.loading
        if (loading) text(tail, "Searching…", color = palette.muted)
        val typed = query.text.toString().trim()
        // The no-match line needs a typed query, no search running and an empty result list.
        if (!loading && typed.isNotEmpty() && state.searchResults.isEmpty()) text(tail, "No tickers match “$typed”.", color = palette.muted)
        state.searchResults.forEach { result ->
            val symbol = result.str("symbol")
            val box = card(tail)
            val line = row(box)
            line.addView(CompanyLogos.view(activity, symbol, dp(32), palette.ink, palette.soft), LinearLayout.LayoutParams(dp(32), dp(32)))
            val names = column().apply { setPadding(dp(10), 0, 0, 0) }
            line.addView(names, LinearLayout.LayoutParams(0, WRAP, 1f))
            text(names, symbol, bold = true)
            result.str("name").takeIf { it.isNotEmpty() }?.let { text(names, it, 13f, palette.muted) }
            button(line, "Open") { showTicker(symbol) }
            pinButton(line, symbol)
        }
    }

    // News.

    private fun news() {
        // News state comes from AppState. This function only draws it, and it asks for loads
        // through actions.
        val news = state.news
        val top = row(head)
        heading(top, "News").layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
        // Refresh reloads with refresh = true, and picking a category loads that category.
        button(top, "Refresh", !news.loading) { actions.loadNews(refresh = true) }
        val strip = strip(head)
        NewsCategory.entries.forEach { category ->
            button(strip, category.title, selected = category == news.category) { actions.loadNews(category) }
                .let { if (category == news.category) reveal(it) }
        }
        // Each status line appears only while its condition holds. The plain loading line is
        // hidden while more items are loading, which has its own line in tail.
        val lines = listOfNotNull(
            "Loading news…".takeIf { news.loading && !news.loadingMore },
            "Showing saved news; it may be out of date.".takeIf { news.stale },
            "Some sources did not respond, so this list may be incomplete.".takeIf { news.partial },
            "Pin tickers to your watchlist to see their news.".takeIf { news.noPinnedTickers },
            "No articles yet.".takeIf { news.loaded && news.items.isEmpty() && !news.noPinnedTickers },
            news.updatedAt?.let { "Updated ${time(it)}" },
        )
        news.error?.let { text(head, it, color = palette.red) }
        lines.forEach { text(head, it, 13f, palette.muted) }
        news.items.forEach { article ->
            val box = card(tail).apply {
                isClickable = true
                // Tapping anywhere on the card opens the article's url through actions.
                setOnClickListener { actions.openNewsArticle(article.url) }
            }
            text(box, article.title, 16f, bold = true)
            // publishedAt goes through time, so an empty date shows "Unavailable" in the byline.
            text(box, listOfNotNull(article.publisher, article.author, time(article.publishedAt)).joinToString(" · "), 12f, palette.muted)
            if (article.summary.isNotBlank()) text(box, article.summary, 14f)
            if (article.symbols.isNotEmpty()) text(box, article.symbols.joinToString("  "), 12f, palette.blue, bold = true)
        }
        if (news.loadingMore) text(tail, "Loading more…", color = palette.muted)
        // Load more appears while there is a next cursor, and it is disabled during any news load.
        if (news.nextCursor != null) button(tail, "Load more", !news.loading) { actions.loadMoreNews() }
        if (news.limitReached) text(tail, "Showing the first 100 articles.", 13f, palette.muted)
    }

    // Alerts.

    private fun alerts() {
        heading(head, "Alerts")
        val account = card(head)
        text(account, "Signed in as", 12f, palette.muted)
        text(account, state.user?.str("email").orEmpty().ifEmpty { "Unavailable" }, bold = true)
        val signingOut = "signout" in state.loading
        if (signingOut) text(account, "Signing out…", 13f, palette.muted)
        button(account, "Sign out", !signingOut) { actions.signOut() }

        // Notification settings are disabled while an update is running or while notifications are
        // unavailable.
        val busy = "notifications" in state.loading
        val available = state.notificationsAvailable
        val box = card(head)
        @Suppress("UseSwitchCompatOrMaterialCode")
        val toggle = Switch(activity).apply {
            text = "Entry alerts"
            textSize = 16f
            setTextColor(palette.ink)
            // The switch shows off while notifications are unavailable or busy, whatever
            // notificationsEnabled says.
            isChecked = state.notificationsEnabled && available && !busy
            isEnabled = available && !busy
            // The listener is attached after isChecked is set, so building the switch does not
            // call setNotifications.
            setOnCheckedChangeListener { _, on -> actions.setNotifications(on) }
        }
        box.addView(toggle)
        text(box, "A notification when a pinned ticker's entry status changes.", 13f, palette.muted)
        if (busy) text(box, "Updating entry alerts…", 13f, palette.muted)
        if (!available && state.notificationsStatus == null && !busy) text(box, "Entry alerts are not available right now.", 13f, palette.muted)
        state.notificationsStatus?.let { text(box, it, 13f) }
        // A pending registration offers Retry, which enables again, and Cancel, which disables.
        if (state.notificationsPending) {
            if (state.notificationsStatus == null) text(box, "Registration is pending.", 13f, palette.gold)
            val buttons = row(box)
            button(buttons, "Retry", !busy, weight = true) { actions.setNotifications(true) }
            button(buttons, "Cancel", weight = true) { actions.setNotifications(false) }
        }
    }

    // Building blocks.

    private fun dp(value: Int) = (value * density + 0.5f).toInt()

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The row adds itself to parent at full width before it is returned.
     */
    private fun row(parent: LinearLayout) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }.also { parent.addView(it, LinearLayout.LayoutParams(MATCH, WRAP)) }

    /** A sideways-scrolling row, for more buttons than fit across. */
    private fun strip(parent: LinearLayout): LinearLayout {
        // The inner LinearLayout is horizontal by default, so the buttons line up across.
        val outer = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
        parent.addView(outer, LinearLayout.LayoutParams(MATCH, WRAP))
        return LinearLayout(activity).also { outer.addView(it) }
    }

    /** Scrolls a strip so its selected button shows, once the strip is laid out. */
    private fun reveal(button: View) {
        // Valid only for buttons added to a row made by strip. Any other parent makes the cast
        // throw.
        val outer = button.parent.parent as HorizontalScrollView
        // Posting waits for layout so that button.left is known. The 24 dp offset keeps a little
        // of the previous button in view.
        outer.post { outer.scrollTo(button.left - dp(24), 0) }
    }

    /**
     * Rounded rectangle with a 10 dp corner and a 1 dp border.
     */
    private fun shape(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = 10f * density
        setStroke(dp(1), stroke)
    }

    /**
     * The card adds itself to parent with a 4 dp vertical margin.
     */
    private fun card(parent: LinearLayout, stroke: Int = palette.border) = column().apply {
        background = shape(palette.surface, stroke)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }.also { parent.addView(it, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, dp(4), 0, dp(4)) }) }

    private fun text(parent: LinearLayout, value: String, size: Float = 15f, color: Int = palette.ink, bold: Boolean = false) =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            // Passing the current typeface keeps the font family and adds bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(2), 0, dp(2))
        }.also { parent.addView(it) }

    private fun heading(parent: LinearLayout, title: String) =
        text(parent, title, 19f, bold = true).apply { setPadding(0, dp(14), 0, dp(4)) }

    private fun field(parent: LinearLayout, title: String, value: String) {
        text(parent, title, 12f, palette.muted).setPadding(0, dp(4), 0, 0)
        text(parent, value, 14f).setPadding(0, 0, 0, dp(2))
    }

    private fun reasons(parent: LinearLayout, title: String, codes: JSONArray?) {
        // Nothing is drawn when there are no usable codes.
        codes.strings().takeIf { it.isNotEmpty() }?.let { text(parent, "$title: ${it.joinToString(", ")}", 12f, palette.muted) }
    }

    private fun button(
        parent: LinearLayout, label: String, enabled: Boolean = true, selected: Boolean = false,
        weight: Boolean = false, click: () -> Unit,
    ) = Button(activity).apply {
        text = label
        isAllCaps = false
        textSize = 14f
        isEnabled = enabled
        // Disabled buttons are also dimmed to 45% opacity.
        alpha = if (enabled) 1f else 0.45f
        // Light text on the blue fill in both palettes.
        setTextColor(if (selected) (if (night) palette.ink else palette.surface) else palette.ink)
        background = shape(if (selected) palette.blue else palette.surface, if (selected) palette.blue else palette.border)
        // Removing the state list animator drops the platform button's press elevation and shadow.
        stateListAnimator = null
        // Both the TextView and View minimums are cleared so that weighted buttons can shrink to
        // share a row.
        minWidth = 0; minimumWidth = 0; minHeight = dp(40); minimumHeight = dp(40)
        setPadding(dp(if (weight) 4 else 12), dp(6), dp(if (weight) 4 else 12), dp(6))
        setOnClickListener { click() }
    }.also {
        // Weighted buttons get zero width and weight 1, so a row splits its width evenly among
        // them.
        parent.addView(it, LinearLayout.LayoutParams(if (weight) 0 else WRAP, WRAP, if (weight) 1f else 0f).apply {
            setMargins(dp(3), dp(3), dp(3), dp(3))
        })
    }

    /**
     * Single-line by default. The question field turns this off in init.
     */
    private fun input(hint: String, type: Int) = EditText(activity).apply {
        this.hint = hint
        inputType = type
        // A password input type switches a TextView to monospace, and setting the typeface after
        // inputType restores the default font.
        typeface = Typeface.DEFAULT
        isSingleLine = true
        textSize = 16f
        setTextColor(palette.ink)
        setHintTextColor(palette.muted)
        background = shape(palette.surface, palette.border)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    /** Moves a kept view into [parent], out of wherever an earlier render put it. */
    private fun place(parent: LinearLayout, view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        parent.addView(view, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, dp(4), 0, dp(4)) })
    }

    /**
     * finally resets silent even if block throws.
     */
    private fun quietly(block: () -> Unit) {
        silent = true
        try { block() } finally { silent = false }
    }

    /**
     * An ISO-8601 instant is formatted in the device zone as month, day, 24-hour time and zone.
     * Text that does not parse is shown unchanged, and null or empty shows "Unavailable".
     */
    private fun time(value: String?): String =
        if (value.isNullOrEmpty()) "Unavailable" else runCatching { clock.format(Instant.parse(value)) }.getOrDefault(value)

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        // Uses the default locale and zone as they stand when the companion is initialized.
        val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, HH:mm z").withZone(ZoneId.systemDefault())
    }
}

/** One-minute candles from a view's chart: wicks from low to high, bodies from open to close. */
private class Bars(context: Context, bars: List<JSONObject>, private val palette: PriviraPalette) : View(context) {
    /**
     * Each row is [open, high, low, close]. A bar missing any finite value is dropped entirely.
     */
    private val rows = bars.mapNotNull { bar -> listOf("open", "high", "low", "close").map { bar.finite(it) ?: return@mapNotNull null } }
    /**
     * The text size is in scaled pixels, so the labels follow the font-size setting.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f * resources.displayMetrics.scaledDensity }

    override fun onDraw(canvas: Canvas) {
        if (rows.isEmpty()) return
        // The vertical range runs from the lowest low to the highest high across all bars.
        val low = rows.minOf { it[2] }
        val high = rows.maxOf { it[1] }
        // Leaves room at the top and bottom for the High and Low labels.
        val top = paint.textSize * 1.4f
        val span = height - top * 2
        // Maps a price to a y pixel, with the highest price at the top. The 1e-9 floor avoids
        // dividing by zero when every price is equal. Example: with top 20, span 180, high 110 and
        // low 100, a price of 105 maps to 20 + 0.5 × 180 = 110.
        fun y(value: Double) = (top + (high - value) / (high - low).coerceAtLeast(1e-9) * span).toFloat()
        // Each bar gets an equal slice of the width.
        val step = width.toFloat() / rows.size
        // Wicks are 15% of a slice wide, and at least 1 px.
        paint.strokeWidth = (step * 0.15f).coerceAtLeast(1f)
        rows.forEachIndexed { index, (open, barHigh, barLow, close) ->
            val x = step * (index + 0.5f)
            // Rising or flat bars are green, and falling bars are red.
            paint.color = if (close >= open) palette.green else palette.red
            canvas.drawLine(x, y(barHigh), x, y(barLow), paint)
            val bodyTop = y(maxOf(open, close))
            // The body spans 70% of the slice and is at least 1 px tall, so a bar whose open
            // equals its close still shows.
            canvas.drawRect(x - step * 0.35f, bodyTop, x + step * 0.35f, maxOf(y(minOf(open, close)), bodyTop + 1f), paint)
        }
        paint.color = palette.muted
        canvas.drawText("High $high", 0f, paint.textSize, paint)
        canvas.drawText("Low $low", 0f, height - paint.textSize * 0.3f, paint)
    }
}
