/*
 * Sends form-encoded POST requests to one server endpoint read from string resources and turns the
 * replies into typed results for license checks, legal texts and update checks. Every public call
 * goes through post, which adds the app id and a two-letter language code and runs on the IO
 * dispatcher. It reduces transport, HTTP, empty-body and JSON problems to a ServerFailureReason.
 * Each caller then reads the response, state and message fields of the returned JSON object and
 * applies its own acceptance rules, while logging happens only in debug builds.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локализованный текст ошибки обращения к серверу.
 */
fun serverFailureMessage(context: Context, reason: ServerFailureReason): String =
    context.getString(
        when (reason) {
            // The when must cover every reason to compile as an expression, so adding a
            // ServerFailureReason requires a matching string resource branch here.
            ServerFailureReason.SERVER_UNREACHABLE -> R.string.server_error_unreachable
            ServerFailureReason.NO_RESPONSE -> R.string.server_error_no_response
            ServerFailureReason.INVALID_RESPONSE -> R.string.server_error_invalid_response
        }
    )

object ServerApi {
    // Both timeouts are 8000 ms, so a stalled connect or read fails after eight seconds and
    // surfaces as SERVER_UNREACHABLE through the IOException branch of post.
    private const val CONNECT_TIMEOUT_MILLIS = 8000
    private const val READ_TIMEOUT_MILLIS = 8000
    private const val LOG_TAG = "ServerApi"

    // The full URL comes from a resource string; a malformed value makes URL throw
    // MalformedURLException, an IOException, which post reports as SERVER_UNREACHABLE.
    private fun endpoint(context: Context): String {
        val serverEndpoint = context.getString(R.string.server_endpoint_production)
        return serverEndpoint
    }

    // Transport failures are passed through unchanged, while any reply that does arrive becomes
    // Success: FULL only when response is "ok" and state is "FULL", ignoring case, and TRIAL for
    // every other combination, for example response "error" or state "TRIAL".
    suspend fun checkLicense(
        context: Context,
        appName: String,
        deviceId: String
    ): ServerResult<LicenseServerResponse> {
        val actionResult = post(
            context,
            mapOf(
                "action" to "check_lizenz",
                "app_name" to appName,
                "device_id" to deviceId
            )
        )

        // The Failure branch returns early, so only a parsed JSON object reaches the field checks
        // below.
        val action = when (actionResult) {
            is ServerResult.Success -> actionResult.value
            is ServerResult.Failure -> return actionResult
        }

        val response = action.optString("response")
        val state = action.optString("state")
        // A missing or whitespace-only pay_until becomes null rather than an empty string, and it
        // is passed on only in the FULL result.
        val payUntil = action.optString("pay_until").trim().ifBlank { null }

        return if (response.equals("ok", ignoreCase = true) && state.equals("FULL", ignoreCase = true)) {
            debugLog(
                "LICENSE_RESULT | response=$response | state=$state | mode=FULL"
            )

            ServerResult.Success(
                LicenseServerResponse(
                    appExists = true,
                    mode = LicenseServerMode.FULL,
                    payUntil = payUntil
                )
            )
        } else {
            debugLog(
                "LICENSE_RESULT | response=$response | state=$state | mode=TRIAL"
            )

            // The TRIAL result always has appExists false and no payUntil, even when the server
            // answered with a value.
            ServerResult.Success(
                LicenseServerResponse(
                    appExists = false,
                    mode = LicenseServerMode.TRIAL
                )
            )
        }
    }

    // The three legal-document calls differ only in the action name, and the document text comes
    // back in the message field.
    suspend fun getImpressum(context: Context, appName: String, deviceId: String): ServerResult<String> = requestLegalDocument(
        context = context,
        parameters = mapOf(
            "action" to "get_impressum",
            "app_name" to appName,
            "device_id" to deviceId
        )
    )

    suspend fun getPrivacyPolicy(context: Context, appName: String, deviceId: String): ServerResult<String> = requestLegalDocument(
        context = context,
        parameters = mapOf(
            "action" to "get_privacypolicy",
            "app_name" to appName,
            "device_id" to deviceId
        )
    )

    suspend fun getAgb(context: Context, appName: String, deviceId: String): ServerResult<String> = requestLegalDocument(
        context = context,
        parameters = mapOf(
            "action" to "get_agb",
            "app_name" to appName,
            "device_id" to deviceId
        )
    )

    // Returns Success with versionCode 0 and an empty fileUrl when the server reports no file, and
    // Success with a positive version and an https URL when an update exists. Every other reply
    // gives INVALID_RESPONSE.
    internal suspend fun checkUpdate(
        context: Context,
        fileName: String,
        platform: String
    ): ServerResult<AppUpdateServerResponse> {
        val response = post(
            context,
            mapOf(
                "action" to "check_update",
                "file_name" to fileName,
                "platform" to platform
            )
        )

        val json = when (response) {
            is ServerResult.Success -> response.value
            is ServerResult.Failure -> return response
        }

        val responseValue = json.optString("response")
        val stateValue = json.optString("state")
        val messageValue = json.optString("message").trim()
        // The version may arrive as a JSON number or a numeric string, and readPositiveInt returns
        // -1 when neither gives a positive value.
        val version = readPositiveInt(json, "version")
        val rawFileUrl = json.optString("file_url").trim()

        debugLog(
            "CHECK_UPDATE_PARSED | response=$responseValue | state=$stateValue | message=$messageValue | version=$version | file_url=$rawFileUrl"
        )

        if (!responseValue.equals("ok", ignoreCase = true)) {
            return ServerResult.Failure(ServerFailureReason.INVALID_RESPONSE)
        }

        // This check must come before the state "ok" test, because the no-file reply carries state
        // "error" and would otherwise be rejected as invalid.
        if (stateValue.equals("error", ignoreCase = true) && messageValue.equals("no file", ignoreCase = true)) {
            debugLog("CHECK_UPDATE_NO_FILE | no update available")
            return ServerResult.Success(
                AppUpdateServerResponse(
                    versionCode = 0,
                    fileUrl = ""
                )
            )
        }

        if (!stateValue.equals("ok", ignoreCase = true)) {
            return ServerResult.Failure(ServerFailureReason.INVALID_RESPONSE)
        }

        // For example, a version of "0" or an empty file_url fails here even though response and
        // state are both "ok".
        if (version <= 0 || rawFileUrl.isBlank()) {
            return ServerResult.Failure(ServerFailureReason.INVALID_RESPONSE)
        }

        // Only spaces are percent-encoded, so a file name such as app v2.apk becomes app%20v2.apk;
        // other illegal characters still make URI throw, which runCatching turns into null.
        val fileUrl = rawFileUrl.replace(" ", "%20")
        val parsedFileUrl = runCatching { URI(fileUrl) }.getOrNull()

        // Only absolute https URLs with a non-blank host pass; a relative path has no scheme, and
        // an http link fails the scheme test.
        if (parsedFileUrl == null || !parsedFileUrl.scheme.equals("https", ignoreCase = true) || parsedFileUrl.host.isNullOrBlank()) {
            debugError(
                "CHECK_UPDATE_INVALID_URL | original=$rawFileUrl | normalized=$fileUrl"
            )
            return ServerResult.Failure(ServerFailureReason.INVALID_RESPONSE)
        }

        debugLog(
            "CHECK_UPDATE_URL_OK | original=$rawFileUrl | normalized=$fileUrl"
        )

        return ServerResult.Success(
            AppUpdateServerResponse(
                versionCode = version,
                fileUrl = fileUrl
            )
        )
    }

    // Succeeds only when response and state are both "ok" and message is non-blank, and it returns
    // the message without trimming.
    private suspend fun requestLegalDocument(
        context: Context,
        parameters: Map<String, String>
    ): ServerResult<String> {
        val response = post(context, parameters)
        val json = when (response) {
            is ServerResult.Success -> response.value
            is ServerResult.Failure -> return response
        }

        val responseValue = json.optString("response")
        val stateValue = json.optString("state")
        val messageValue = json.optString("message")

        return if (
            responseValue.equals("ok", ignoreCase = true) &&
            stateValue.equals("ok", ignoreCase = true) &&
            messageValue.isNotBlank()
        ) {
            ServerResult.Success(messageValue)
        } else {
            ServerResult.Failure(ServerFailureReason.INVALID_RESPONSE)
        }
    }

    // IOException and other Exception cases are caught, so callers receive a Failure value rather
    // than a thrown error for network, HTTP or parsing problems.
    private suspend fun post(
        context: Context,
        parameters: Map<String, String>
    ): ServerResult<JSONObject> = withContext(Dispatchers.IO) {
        val endpoint = endpoint(context)
        // The map plus puts app_id and lang after the caller's parameters, so they would replace a
        // caller entry that uses the same key.
        val requestParameters = parameters + mapOf(
            "app_id" to context.getString(R.string.app_id),
            "lang" to currentLanguageCode(context)
        )
        val action = requestParameters["action"].orEmpty()
        // This string exists only for the debug log; the body actually sent is built separately
        // below with URL encoding.
        val requestParams = requestParameters
            .entries
            .joinToString(prefix = "{", postfix = "}") { (key, value) -> "$key=$value" }
        debugLog("REQUEST | url=$endpoint | action=$action | params=$requestParams")

        var connection: HttpURLConnection? = null

        try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
            }

            // Keys and values are URL-encoded as UTF-8, so a value such as "a b&c" is sent as
            // "a+b%26c".
            val query = requestParameters.entries.joinToString(separator = "&") { (key, value) ->
                "${encode(key)}=${encode(value)}"
            }

            // Closing the stream finishes the request body, and reading responseCode below then
            // waits for the reply within the read timeout.
            connection.outputStream.use { outputStream ->
                outputStream.write(query.toByteArray(Charsets.UTF_8))
                outputStream.flush()
            }

            val httpStatusCode = connection.responseCode
            // errorStream can be null for a non-2xx reply, and the safe calls turn that into an
            // empty body.
            val stream = if (httpStatusCode in 200..299) connection.inputStream else connection.errorStream
            val rawResponse = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            }.orEmpty().trim()

            debugLog("RESPONSE | url=$endpoint | action=$action | http=$httpStatusCode | body=$rawResponse")

            // Any non-2xx status is reported as SERVER_UNREACHABLE even when a body was read; that
            // body is only logged.
            if (httpStatusCode !in 200..299) {
                debugError("HTTP_ERROR | url=$endpoint | action=$action | http=$httpStatusCode")
                return@withContext ServerResult.Failure(ServerFailureReason.SERVER_UNREACHABLE)
            }

            if (rawResponse.isBlank()) {
                debugError("NO_RESPONSE | url=$endpoint | action=$action")
                return@withContext ServerResult.Failure(ServerFailureReason.NO_RESPONSE)
            }

            // A reply that is neither an object nor an array starting with an object comes back as
            // null here.
            val json = parseJsonObject(rawResponse)

            if (json == null) {
                debugError("INVALID_JSON | url=$endpoint | action=$action | body=$rawResponse")
                return@withContext ServerResult.Failure(ServerFailureReason.INVALID_RESPONSE)
            }

            ServerResult.Success(json)
        } catch (ioException: IOException) {
            debugError("NETWORK_ERROR | url=$endpoint | action=$action | message=${ioException.message.orEmpty()}", ioException)

            ServerResult.Failure(ServerFailureReason.SERVER_UNREACHABLE)
        } catch (otherException: Exception) {
            debugError("REQUEST_ERROR | url=$endpoint | action=$action | message=${otherException.message.orEmpty()}", otherException)

            ServerResult.Failure(ServerFailureReason.INVALID_RESPONSE)
        } finally {
            // The disconnect runs on every path, including the early returns inside withContext.
            connection?.disconnect()
        }
    }

    // Accepts an object, or an array whose first element is an object: "[{\"response\":\"ok\"}]"
    // yields that object. By contrast, "[]", "[1]", plain text or malformed JSON yield null, which
    // post reports as INVALID_RESPONSE.
    private fun parseJsonObject(rawResponse: String): JSONObject? {
        return runCatching {
            when {
                rawResponse.startsWith("{") -> JSONObject(rawResponse)
                rawResponse.startsWith("[") -> {
                    val jsonArray = JSONArray(rawResponse)
                    if (jsonArray.length() > 0) jsonArray.optJSONObject(0) else null
                }
                else -> null
            }
        }.getOrNull()
    }

    // A value counts when optInt yields a positive number or when the trimmed string parses to a
    // positive Int. Zero, negative numbers, a missing key and non-numeric text all give -1.
    private fun readPositiveInt(json: JSONObject, key: String): Int {
        val directValue = json.optInt(key, -1)
        if (directValue > 0) {
            return directValue
        }
        return json.optString(key).trim().toIntOrNull()?.takeIf { it > 0 } ?: -1
    }

    // Uses the first configured locale on API 24 and later, and the deprecated single locale
    // before that. Anything other than two lowercase ASCII letters, such as a three-letter code
    // like "fil" or an empty value, falls back to "en".
    private fun currentLanguageCode(context: Context): String {
        val languageCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0)?.language
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale?.language
        }.orEmpty().lowercase()

        return if (languageCode.length == 2 && languageCode.all { it in 'a'..'z' }) {
            languageCode
        } else {
            "en"
        }
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    // Both log helpers write only when BuildConfig.DEBUG is true, so release builds log nothing
    // from this object, including request parameters and response bodies.
    private fun debugLog(message: String) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, message)
        }
    }

    private fun debugError(message: String, throwable: Throwable? = null) {
        if (BuildConfig.DEBUG) {
            Log.e(LOG_TAG, message, throwable)
        }
    }
}
