package eu.dorretix.surveillancelauncher

import android.content.Context

/**
 * Локализованный текст ошибки обращения к серверу.
 */
fun serverFailureMessage(context: Context, reason: ServerFailureReason): String =
    context.getString(
        when (reason) {
            // This when has no else branch, so adding a ServerFailureReason value stops
            // compilation until it is mapped here.
            ServerFailureReason.SERVER_UNREACHABLE -> R.string.server_error_unreachable
            ServerFailureReason.NO_RESPONSE -> R.string.server_error_no_response
            ServerFailureReason.INVALID_RESPONSE -> R.string.server_error_invalid_response
        }
    )
