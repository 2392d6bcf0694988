/*
 * Shows a menu that opens one of three legal documents, and a document view that requests the
 * chosen document through ServerApi, turns its HTML into styled text and shows it in a scrollable
 * pane driven by hardware keys. On either screen a Back key-down calls the caller's callback, the
 * menu's three items are chained with explicit up/down focus, and the document pane scrolls on
 * Up/Down until it reaches an end. LegalDocumentScreen runs a load cycle keyed to the document
 * type: it resets its state, turns the request result into either converted text or an error
 * overlay, and composes and focuses the content only once loading has ended. htmlToAnnotatedString
 * turns list markup into bullet lines and maps the platform's spans to Compose styles and to URL
 * annotations that the pane's click handler opens.
 */
package eu.dorretix.surveillancelauncher

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Menu screen whose three items open a document through onOpenDocument, with the imprint item
 * taking the initial focus.
 */
@Composable
fun LegalInformationScreen(
    modifier: Modifier = Modifier,
    onOpenDocument: (LegalDocumentType) -> Unit,
    onBackToSettings: () -> Unit,
) {
    // One requester per item, created once per composition, so the focusUp/focusDown links below
    // point at stable objects across recompositions.
    val imprintFocusRequester = remember { FocusRequester() }
    val privacyFocusRequester = remember { FocusRequester() }
    val termsFocusRequester = remember { FocusRequester() }

    // Keyed to Unit, so the initial focus is requested only when the screen first enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // Suspends once before the request, so it is not made in the same step that launches the
        // effect.
        yield()
        imprintFocusRequester.requestFocus()
    }

    // The restorer is registered with the same requester that gets the initial focus, under a
    // fixed key for this menu.
    RegisterGlobalFocusRestorer(
        key = "legal_information_menu_imprint",
        focusRequester = imprintFocusRequester,
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.key != Key.Back) return@onPreviewKeyEvent false
                onBackToSettings()
                true
            }
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The version and build texts are filled into their string resources as literal format
        // arguments.
        Text(
            text = stringResource(R.string.legal_app_version, "1.0"),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(R.string.legal_gradle_date, "2026-10-30 22:23:24"),
            color = Color(0xFFB7BBC2),
            style = MaterialTheme.typography.bodyMedium,
        )

        // Focus chain: imprint goes down to privacy, privacy goes up to imprint and down to terms,
        // and terms goes up to privacy; imprint's up and terms' down are left to the default focus
        // search.
        LegalMenuItem(
            text = stringResource(R.string.legal_imprint_title),
            focusRequester = imprintFocusRequester,
            focusDown = privacyFocusRequester,
        ) {
            onOpenDocument(LegalDocumentType.IMPRINT)
        }

        LegalMenuItem(
            text = stringResource(R.string.legal_privacy_title),
            focusRequester = privacyFocusRequester,
            focusUp = imprintFocusRequester,
            focusDown = termsFocusRequester,
        ) {
            onOpenDocument(LegalDocumentType.PRIVACY_POLICY)
        }

        LegalMenuItem(
            text = stringResource(R.string.legal_terms_title),
            focusRequester = termsFocusRequester,
            focusUp = privacyFocusRequester,
        ) {
            onOpenDocument(LegalDocumentType.TERMS_AND_CONDITIONS)
        }
    }
}

/**
 * Text row that draws a red rounded border while globalFocusFrameVisible reports the frame for its
 * focus state, and calls onClick when clicked.
 */
@Composable
private fun LegalMenuItem(
    text: String,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Set by globalOnFocusChanged below and passed to globalFocusFrameVisible, whose result alone
    // decides the border's width and colour.
    var isFocused by remember { mutableStateOf(false) }
    val frameVisible = globalFocusFrameVisible(isFocused)

    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties {
                // A null link leaves that direction to the default focus search instead of
                // clearing it.
                focusUp?.let { up = it }
                focusDown?.let { down = it }
            }
            .border(
                width = if (frameVisible) 2.dp else 0.dp,
                color = if (frameVisible) IMRed else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { focused -> isFocused = focused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Document screen: loads the chosen document, shows a spinner until loading ends, then shows the
 * text in a focused scroll pane, with an error overlay on top when the request fails.
 */
@Composable
fun LegalDocumentScreen(
    documentType: LegalDocumentType,
    modifier: Modifier = Modifier,
    onBackToLegalInformation: () -> Unit,
) {
    val context = LocalContext.current
    val appName = stringResource(R.string.app_name)

    // These three states are keyed to documentType, so opening a different document starts again
    // from loading, with no text and no error.
    var isLoading by remember(documentType) { mutableStateOf(true) }
    var displayedText by remember(documentType) { mutableStateOf<AnnotatedString?>(null) }
    var serverError by remember(documentType) { mutableStateOf<String?>(null) }
    // Not keyed: the same requester is reused across documents and only attached while the content
    // pane is composed.
    val contentFocusRequester = remember { FocusRequester() }

    // Restarts whenever documentType changes; the explicit resets cover a restart that happens
    // while the remembered state is still in place.
    LaunchedEffect(documentType) {
        isLoading = true
        displayedText = null
        serverError = null

        val appContext = context.applicationContext
        // The appId from this snapshot is sent along with the app name on each of the three
        // document requests.
        val snapshot = LicenseManager.initialize(appContext)
        val result = when (documentType) {
            LegalDocumentType.IMPRINT -> ServerApi.getImpressum(appContext, appName, snapshot.appId)
            LegalDocumentType.PRIVACY_POLICY -> ServerApi.getPrivacyPolicy(appContext, appName, snapshot.appId)
            LegalDocumentType.TERMS_AND_CONDITIONS -> ServerApi.getAgb(appContext, appName, snapshot.appId)
        }
        when (result) {
            is ServerResult.Success -> {
                // The HTML conversion runs on the Default dispatcher; the result is assigned back
                // in the effect's own context.
                displayedText = withContext(Dispatchers.Default) {
                    htmlToAnnotatedString(result.value)
                }
            }

            is ServerResult.Failure -> {
                // An empty text on failure makes LegalFullScreenContent show the
                // legal_content_unavailable string instead of a blank pane.
                displayedText = AnnotatedString("")
                serverError = serverFailureMessage(context, result.reason)
            }
        }
        // isLoading is cleared on both the success and failure paths. This also triggers the focus
        // request below.
        isLoading = false
    }

    LaunchedEffect(isLoading, documentType) {
        // The requester is only attached in the non-loading branch below, so requesting focus
        // while loading would find no target.
        if (isLoading) return@LaunchedEffect
        // isLoading is read when the effect runs: a fast failure can have cleared it before the
        // content that holds the requester is composed, so the request is tried again each frame.
        while (runCatching { contentFocusRequester.requestFocus() }.isFailure) withFrameNanos { }
    }

    // The key includes the enum name, for example legal_document_IMPRINT, so each document
    // registers under its own key.
    RegisterGlobalFocusRestorer(
        key = "legal_document_${documentType.name}",
        focusRequester = contentFocusRequester,
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.key != Key.Back) return@onPreviewKeyEvent false
                onBackToLegalInformation()
                true
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The content pane, and with it the focus requester, is only composed once loading has
        // ended.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else {
            LegalFullScreenContent(
                content = displayedText ?: AnnotatedString(""),
                modifier = Modifier.fillMaxSize(),
                focusRequester = contentFocusRequester,
            )
        }
    }

    // Copied to a local so it can be smart-cast: serverError is a delegated property and cannot be
    // narrowed directly.
    val currentError = serverError
    if (currentError != null) {
        // Each document type maps to its own reason key for the overlay.
        val endpointLogKey = when (documentType) {
            LegalDocumentType.IMPRINT -> "get_impressum_failed"
            LegalDocumentType.PRIVACY_POLICY -> "get_privacypolicy_failed"
            LegalDocumentType.TERMS_AND_CONDITIONS -> "get_agb_failed"
        }
        // onExpired clears the error, so the overlay leaves composition while the unavailable
        // message stays in the pane.
        ServerErrorOverlay(
            message = currentError,
            onExpired = { serverError = null },
            source = "LegalDocument",
            reason = endpointLogKey,
        )
    }
}

/**
 * Scrollable text pane that takes focus, scrolls by a fixed step on Up/Down, opens tapped links
 * and draws a scrollbar when the content overflows.
 */
@Composable
private fun LegalFullScreenContent(
    content: AnnotatedString,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Scroll step of 120dp in pixels; at a density of 2.0 each key press scrolls 240px.
    val stepPx = with(density) { 120.dp.roundToPx() }

    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .visibleFocusTarget()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionDown -> {
                        // At the bottom the key is left unconsumed, so other handlers, such as
                        // focus navigation, get it; the Up branch does the same at the top.
                        if (scrollState.value >= scrollState.maxValue) return@onPreviewKeyEvent false
                        // The animation is launched and not awaited, so the handler returns at
                        // once and the key press is consumed.
                        coroutineScope.launch {
                            scrollState.animateScrollBy(stepPx.toFloat())
                        }
                        true
                    }

                    Key.DirectionUp -> {
                        if (scrollState.value <= 0) return@onPreviewKeyEvent false
                        coroutineScope.launch {
                            scrollState.animateScrollBy(-stepPx.toFloat())
                        }
                        true
                    }

                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
        ) {
            // Any empty content, whether from a failure or from an empty document, is shown as the
            // unavailable message.
            val displayText = content.ifEmpty { AnnotatedString(stringResource(R.string.legal_content_unavailable)) }
            ClickableText(
                text = displayText,
                style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFFD2D5DA)),
                onClick = { offset ->
                    displayText.getStringAnnotations(tag = "URL", start = offset, end = offset)
                        .firstOrNull()
                        ?.let { annotation ->
                            runCatching {
                                // runCatching swallows any exception from starting the viewer, for
                                // example when no app handles the link, so a tap never crashes the
                                // screen.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
                            }
                        }
                },
            )
        }

        // Scrollbar: thumb size follows the visible fraction, its offset follows the scroll progress.
        if (scrollState.maxValue > 0 && scrollState.viewportSize > 0) {
            val viewportHeightPx = scrollState.viewportSize
            val contentHeightPx = viewportHeightPx + scrollState.maxValue
            // Visible share of the content, kept at 8% at least: with an 800px viewport and
            // maxValue 15000 the raw fraction is about 0.05, so the thumb is drawn at 0.08 of the
            // track.
            val thumbHeightFraction = (viewportHeightPx.toFloat() / contentHeightPx.toFloat())
                .coerceIn(0.08f, 1f)
            // Scroll position as 0 to 1; with value 1500 and maxValue 3000 this is 0.5.
            val scrollProgress = (scrollState.value.toFloat() / scrollState.maxValue.toFloat())
                .coerceIn(0f, 1f)
            // The viewport already lies inside the 24dp padding, as the track does, so the track is
            // as tall as the viewport. Travel is kept at least 1px so the arithmetic stays positive
            // on tiny viewports.
            val trackTravelPx = viewportHeightPx.toFloat().coerceAtLeast(1f)
            // This is the distance the thumb can move, scaled by progress below. With a 1000px
            // viewport: travel is 1000, the offset is 750, and halfway through the content the
            // thumb sits 375px down.
            val thumbOffsetPx = (trackTravelPx - (trackTravelPx * thumbHeightFraction)).coerceAtLeast(0f)

            // Track at the right edge, with the same 24dp top and bottom inset as the text column,
            // so its height matches the viewport.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(top = 24.dp, bottom = 24.dp, end = 8.dp)
                    .fillMaxHeight()
                    .width(4.dp)
                    .background(Color(0xFF34383F), RoundedCornerShape(2.dp)),
            ) {
                // The thumb is shifted by offset times progress: at progress 0 it touches the top
                // of the track and at 1 its bottom touches the track's end.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(thumbHeightFraction)
                        .graphicsLayer { translationY = thumbOffsetPx * scrollProgress }
                        .background(IMRed, RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}

/**
 * Converts an HTML document into an AnnotatedString: list items become bullet lines, trailing line
 * breaks are removed, and bold, italic, underline, size and link spans become Compose styles, with
 * links also carrying a "URL" annotation.
 */
internal fun htmlToAnnotatedString(html: String): AnnotatedString {
    // List items are marked with private-use characters before parsing and turned into bullet lines afterwards.
    val normalized = html
        .replace(Regex("<\\s*li(?:\\s+[^>]*)?>", RegexOption.IGNORE_CASE), "&#57345;")
        .replace(Regex("<\\s*/\\s*li\\s*>", RegexOption.IGNORE_CASE), "&#57344;")
        .replace(Regex("<\\s*/?\\s*ul(?:\\s+[^>]*)?>", RegexOption.IGNORE_CASE), "")
    // From API 24 the legacy mode flag is passed; older platforms use the deprecated one-argument
    // call.
    val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(normalized, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(normalized)
    }
    // A mutable copy of the parsed text whose spans are moved along with later replace and delete
    // edits.
    val cleanedSpanned = SpannableStringBuilder(spanned)

    var searchIndex = cleanedSpanned.indexOf('\uE000')
    while (searchIndex >= 0) {
        var end = searchIndex + 1
        while (
            end < cleanedSpanned.length &&
            (cleanedSpanned[end] == '\n' || cleanedSpanned[end] == '\r' || cleanedSpanned[end] == ' ' || cleanedSpanned[end] == '\t' || cleanedSpanned[end] == '\u00A0')
        ) {
            end += 1
        }
        if (end < cleanedSpanned.length && cleanedSpanned[end] == '\uE001') {
            end += 1
            cleanedSpanned.replace(searchIndex, end, "\n\u2022  ")
        } else {
            cleanedSpanned.replace(searchIndex, searchIndex + 1, "\n")
        }
        // Searching resumes one past the replaced text's start; the inserted newline and bullet
        // contain no marker, so no marker is skipped or matched twice.
        searchIndex = cleanedSpanned.indexOf('\uE000', startIndex = searchIndex + 1)
    }

    searchIndex = cleanedSpanned.indexOf('\uE001')
    while (searchIndex >= 0) {
        var start = searchIndex
        while (
            start > 0 &&
            (cleanedSpanned[start - 1] == '\n' || cleanedSpanned[start - 1] == '\r' || cleanedSpanned[start - 1] == ' ' || cleanedSpanned[start - 1] == '\t' || cleanedSpanned[start - 1] == '\u00A0')
        ) {
            start -= 1
        }
        val replacement = if (start > 0) "\n\u2022  " else "\u2022  "
        cleanedSpanned.replace(start, searchIndex + 1, replacement)
        // Searching resumes right after the inserted bullet text.
        searchIndex = cleanedSpanned.indexOf('\uE001', startIndex = start + replacement.length)
    }

    // Removes every trailing newline or carriage return, including ones produced by the bullet
    // steps.
    while (cleanedSpanned.isNotEmpty() && (cleanedSpanned.last() == '\n' || cleanedSpanned.last() == '\r')) {
        cleanedSpanned.delete(cleanedSpanned.length - 1, cleanedSpanned.length)
    }
    val plainText = cleanedSpanned.toString()
    // The plain text is the same string as the builder's text, so span offsets carry over
    // unchanged.
    val builder = AnnotatedString.Builder(plainText)
    val spans = cleanedSpanned.getSpans(0, cleanedSpanned.length, Any::class.java)
    spans.forEach { span ->
        val start = cleanedSpanned.getSpanStart(span)
        val end = cleanedSpanned.getSpanEnd(span)
        // Detached or empty spans are skipped; spans of any type not matched below add nothing.
        if (start < 0 || end <= start) return@forEach
        when (span) {
            is StyleSpan -> {
                // StyleSpans with any other style, such as normal, add no style.
                when (span.style) {
                    Typeface.BOLD -> builder.addStyle(
                        SpanStyle(fontWeight = FontWeight.Bold),
                        start,
                        end,
                    )

                    Typeface.ITALIC -> builder.addStyle(
                        SpanStyle(fontStyle = FontStyle.Italic),
                        start,
                        end,
                    )

                    Typeface.BOLD_ITALIC -> builder.addStyle(
                        SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic),
                        start,
                        end,
                    )
                }
            }

            is UnderlineSpan -> {
                builder.addStyle(
                    SpanStyle(textDecoration = TextDecoration.Underline),
                    start,
                    end,
                )
            }

            is RelativeSizeSpan -> {
                val sizeFactor = span.sizeChange
                // Size factors are mapped onto a fixed 14sp base and always made bold: 2.0 gives
                // 1.45, about 20.3sp; 1.5 gives 1.3, 18.2sp; 1.2 stays 1.2, 16.8sp; any factor
                // below 1, such as 0.8, is raised to 1, so 14sp.
                val normalizedFactor = when {
                    sizeFactor >= 1.9f -> 1.45f
                    sizeFactor >= 1.5f -> 1.3f
                    sizeFactor >= 1.25f -> 1.18f
                    else -> sizeFactor.coerceAtLeast(1f)
                }
                builder.addStyle(
                    SpanStyle(fontSize = (14f * normalizedFactor).sp, fontWeight = FontWeight.Bold),
                    start,
                    end,
                )
            }

            is URLSpan -> {
                builder.addStyle(
                    SpanStyle(color = Color(0xFF8AB4F8), textDecoration = TextDecoration.Underline),
                    start,
                    end,
                )
                // The "URL" tag here is the one that the pane's click handler looks up to open the
                // link.
                builder.addStringAnnotation(
                    tag = "URL",
                    annotation = span.url,
                    start = start,
                    end = end,
                )
            }
        }
    }
    return builder.toAnnotatedString()
}
