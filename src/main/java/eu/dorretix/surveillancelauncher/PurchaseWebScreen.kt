/*
 * Shows a purchase screen that encodes a purchase URL as a QR code and offers a button that asks
 * the server whether the license has been upgraded. The URL combines the app name, the app id, the
 * device id from LicenseManager and a two-letter language code. It is built by buildPurchaseQrUrl
 * and drawn by createQrBitmap, both inside remember blocks so they rerun only when their inputs
 * change. D-pad and Back keys are caught on the outer Box and keep focus on the single check
 * button. A successful check goes through LicenseManager.applyServerResponse, and
 * onPurchaseCompleted runs only when the resulting mode is FULL.
 */
package eu.dorretix.surveillancelauncher

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Pixel width and height of the square QR bitmap; Image then scales it to 420.dp on screen.
 */
private const val PURCHASE_QR_SIZE = 720

@Composable
fun PurchaseWebScreen(
    modifier: Modifier = Modifier,
    onPurchaseCompleted: () -> Unit,
    onBackToSettings: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val checkButtonFocusRequester = remember { FocusRequester() }
    val purchaseUrl = stringResource(R.string.purchase_web_url)
    val appName = stringResource(R.string.app_name)
    val appId = stringResource(R.string.app_id)

    // remember has no keys, so initialize runs once while this composable stays in composition;
    // its appId becomes the QR's device_id.
    val licenseSnapshot = remember {
        LicenseManager.initialize(context.applicationContext)
    }
    // Two-letter language code of the primary locale, "en" when missing or malformed
    val language = remember(context.resources.configuration) {
        // Examples: "EN " trims and lowercases to "en"; a three-letter code such as "fil" fails
        // the length check and falls back to "en"; an empty locale list also gives "en".
        context.resources.configuration.locales
            .takeIf { !it.isEmpty }
            ?.get(0)
            ?.language
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.length == 2 && it.all(Char::isLetter) }
            ?: "en"
    }
    // Every input is a key, so the URL is rebuilt only when one of them changes. Note that app_id
    // comes from a string resource while device_id is the license snapshot's appId.
    val qrUrl = remember(
        purchaseUrl,
        appName,
        appId,
        licenseSnapshot.appId,
        language,
    ) {
        buildPurchaseQrUrl(
            baseUrl = purchaseUrl,
            appName = appName,
            appId = appId,
            deviceId = licenseSnapshot.appId,
            language = language,
        )
    }
    // Filling a 720 by 720 bitmap means 518,400 pixel writes, so it is keyed on qrUrl alone rather
    // than redone on every recomposition.
    val qrBitmap = remember(qrUrl) {
        createQrBitmap(qrUrl, PURCHASE_QR_SIZE)
    }
    var checkingLicense by remember { mutableStateOf(false) }
    var checkButtonFocused by remember { mutableStateOf(false) }
    // The red frame below is drawn only when this returns true for the button's current focus
    // state.
    val focusFrameVisible = globalFocusFrameVisible(checkButtonFocused)
    // Read during composition so that a new value restarts the LaunchedEffect keyed on it at the
    // end of this function.
    val backgroundCloseRequest = AppDrawerController.closeRequest
    val checkButtonShape = RoundedCornerShape(28.dp)

    // onPreviewKeyEvent sees keys before the button does, and returning true consumes them. Only
    // KeyDown is handled; KeyUp events return false and pass through.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                // Left opens the drawer, other directions keep focus on the check button
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        Key.DirectionLeft -> {
                            AppDrawerController.requestOpen()
                            true
                        }

                        // The button is the only focusable element, so the other three directions
                        // just reassert focus on it instead of letting focus move elsewhere.
                        Key.DirectionUp,
                        Key.DirectionDown,
                        Key.DirectionRight,
                        -> {
                            checkButtonFocusRequester.requestFocus()
                            true
                        }

                        // Back is consumed here, so it only reaches onBackToSettings and is not
                        // handled further.
                        Key.Back -> {
                            onBackToSettings()
                            true
                        }

                        else -> false
                    }
                } else {
                    false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = stringResource(R.string.purchase_qr_instruction),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 760.dp)
                    .padding(horizontal = 24.dp),
            )
            Spacer(modifier = Modifier.height(24.dp))
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(420.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
            )
            Spacer(modifier = Modifier.height(28.dp))
            // The checkingLicense guard drops repeated clicks while a request is in flight. The
            // button stays enabled, so this flag is the only protection against parallel requests.
            Button(
                onClick = {
                    if (checkingLicense) return@Button
                    checkingLicense = true
                    coroutineScope.launch {
                        val appContext = context.applicationContext
                        // Reads the current snapshot rather than the remembered one, so the check
                        // uses the latest app id.
                        val snapshot = LicenseManager.current(appContext)
                        when (
                            val result = ServerApi.checkLicense(
                                context.applicationContext,
                                appName,
                                snapshot.appId,
                            )
                        ) {
                            is ServerResult.Success -> {
                                val nextState = LicenseManager.applyServerResponse(
                                    appContext,
                                    result.value,
                                )
                                checkingLicense = false
                                // A successful response whose mode is not FULL leaves the user on
                                // this screen with the button usable again.
                                if (nextState.mode == LicenseMode.FULL) {
                                    onPurchaseCompleted()
                                }
                            }

                            is ServerResult.Failure -> {
                                // A failure only clears the flag; nothing is shown, and the user
                                // can press the button again.
                                checkingLicense = false
                            }
                        }
                    }
                },
                enabled = true,
                modifier = Modifier
                    .focusRequester(checkButtonFocusRequester)
                    .onFocusChanged { checkButtonFocused = it.isFocused }
                    .border(
                        width = if (focusFrameVisible) 3.dp else 0.dp,
                        color = if (focusFrameVisible) IMRed else Color.Transparent,
                        shape = checkButtonShape,
                    )
                    .size(width = 280.dp, height = 64.dp),
                shape = checkButtonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = IMNearBlack,
                    contentColor = Color.White,
                    disabledContainerColor = IMNearBlack,
                    disabledContentColor = Color.White,
                ),
            ) {
                // While the check runs, the label swaps to a spinner plus the startup-check text.
                if (checkingLicense) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 3.dp,
                        color = Color.White,
                    )
                    Spacer(modifier = Modifier.size(12.dp))
                    Text(stringResource(R.string.startup_check_license))
                } else {
                    Text(stringResource(R.string.license_check_button))
                }
            }
        }
    }

    // Requests focus once after the first composition, so D-pad input reaches the button without a
    // prior key press.
    LaunchedEffect(Unit) {
        checkButtonFocusRequester.requestFocus()
    }
    // Take focus back once the drawer has been closed
    LaunchedEffect(backgroundCloseRequest) {
        // Zero means no close has been requested, so the initial launch does not repeat the focus
        // request above. Any later value waits 75 ms before pulling focus back to the button.
        if (backgroundCloseRequest > 0L) {
            delay(75)
            checkButtonFocusRequester.requestFocus()
        }
    }
}

/**
 * appendQueryParameter percent-encodes each value and keeps any query already in baseUrl. For
 * example, a base with path "/buy" and app name "My App" gives
 * "/buy?app_name=My%20App&app_id=…&device_id=…&lang=en".
 */
internal fun buildPurchaseQrUrl(
    baseUrl: String,
    appName: String,
    appId: String,
    deviceId: String,
    language: String,
): String {
    return Uri.parse(baseUrl)
        .buildUpon()
        .appendQueryParameter("app_name", appName)
        .appendQueryParameter("app_id", appId)
        .appendQueryParameter("device_id", deviceId)
        .appendQueryParameter("lang", language)
        .build()
        .toString()
}

/**
 * UTF-8 allows non-ASCII characters in the URL, level M error correction is chosen, and MARGIN 1
 * keeps a one-module quiet zone. The BitMatrix is indexed [x, y] while the pixel array is
 * row-major, so pixel (3, 2) at size 720 lands at index 2 * 720 + 3 = 1443.
 */
private fun createQrBitmap(content: String, size: Int): Bitmap {
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
    )
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        val offset = y * size
        for (x in 0 until size) {
            pixels[offset + x] = if (matrix[x, y]) {
                AndroidColor.BLACK
            } else {
                AndroidColor.WHITE
            }
        }
    }
    // Builds an ARGB_8888 bitmap straight from the color array; every pixel is opaque black or
    // white.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
