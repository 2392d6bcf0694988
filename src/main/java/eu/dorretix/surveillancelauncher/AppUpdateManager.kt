/*
 * Checks a server for a newer APK build, downloads it into the app's cache directory, verifies it
 * and then hands it to the Android package installer. checkForUpdate compares the server's
 * versionCode with the installed one and yields an AppUpdateInfo only when the server's is higher.
 * downloadAndVerify then takes that info through downloadApk and verifyDownloadedApk and returns
 * the file. openInstaller should receive only that returned file. Progress moves through fixed
 * stages: 0.02 while preparing, 0.05 to 0.92 while downloading, 0.94 while verifying and 0.99 once
 * the installer can be opened.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prüft, lädt, verifiziert und startet APK-Updates.
 *
 * Mehrere Prüf-Strecken bestehen absichtlich nacheinander:
 * HTTPS/Redirect, Datenumfang, Paketname, versionCode, Signatur und Android-Installation.
 */
internal class AppUpdateManager(context: Context) {
    /**
     * The application context is kept rather than the caller's context, so a manager created from
     * an Activity does not keep that Activity alive.
     */
    private val applicationContext = context.applicationContext

    /** Fragt den Server nach einer neueren APK-Version und gibt Server-Fehler unverändert weiter. */
    suspend fun checkForUpdate(): ServerResult<AppUpdateCheckResult> {
        val installedVersion = installedVersionCode()
        debugLog("CHECK_START | installedVersionCode=$installedVersion")
        val appName = applicationContext.getString(R.string.app_name)
        // A server failure is returned unchanged, so callers see the server's own error instead of
        // an update result.
        return when (val result = ServerApi.checkUpdate(applicationContext, appName, "android_app")) {
            is ServerResult.Failure -> result
            is ServerResult.Success -> {
                val versionCode = result.value.versionCode
                debugLog("CHECK_RESULT | installed=$installedVersion | server=$versionCode | fileUrl=${result.value.fileUrl}")
                when {
                    // Only a strictly higher server code counts as an update: installed 41 and
                    // server 42 gives UpdateAvailable, while 41 against 41 or 40 gives UpToDate
                    // carrying the server's code.
                    versionCode > installedVersion -> ServerResult.Success(
                        AppUpdateCheckResult.UpdateAvailable(AppUpdateInfo(
                            versionCode = versionCode,
                            fileUrl = result.value.fileUrl,
                        ))
                    )
                    else -> ServerResult.Success(AppUpdateCheckResult.UpToDate(versionCode))
                }
            }
        }
    }

    /**
     * Lädt die APK vom Server und prüft anschließend Version, Paketname und Signatur.
     * Der Rückgabewert ist erst bei vollständig verifizierter APK vorhanden.
     */
    suspend fun downloadAndVerify(
        updateInfo: AppUpdateInfo,
        onStepChanged: suspend (AppUpdateDownloadStep) -> Unit,
        onProgressChanged: suspend (Float) -> Unit,
    ): File {
        onStepChanged(AppUpdateDownloadStep.PREPARING)
        onProgressChanged(0.02f)
        onStepChanged(AppUpdateDownloadStep.DOWNLOADING)
        // downloadApk switches to the IO dispatcher itself and reports progress between 0.05 and
        // 0.92, so this stage picks up after the 0.02 reported just before it.
        val apkFile = downloadApk(updateInfo, onProgressChanged)
        onStepChanged(AppUpdateDownloadStep.VERIFYING)
        onProgressChanged(0.94f)
        // Verification reads the APK archive through PackageManager, so it runs on the IO
        // dispatcher rather than in the caller's context.
        withContext(Dispatchers.IO) {
            verifyDownloadedApk(apkFile, updateInfo.versionCode)
        }
        onStepChanged(AppUpdateDownloadStep.PREPARING_INSTALLATION)
        onProgressChanged(0.99f)
        // The file is returned only after verifyDownloadedApk has finished without throwing, so
        // any failed check reaches the caller as an IOException.
        return apkFile
    }

    /** Prüft, ob Android dem Launcher das Installieren neuer Pakete erlaubt. */
    fun canInstallPackages(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the user grants "install unknown apps" per app. Below that level this
            // method returns true without asking the system.
            applicationContext.packageManager.canRequestPackageInstalls()
        } else true

    /**
     * Übergibt eine geprüfte APK über einen FileProvider-Link an Android.
     * Vor dem Öffnen werden Existenz, Dateigröße und Installationsrecht erneut geprüft.
     */
    fun openInstaller(apkFile: File) {
        // A file that was deleted or truncated after verification is rejected here, before the
        // installer is started.
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            throw IOException(applicationContext.getString(R.string.app_update_error_file_missing))
        }
        if (!canInstallPackages()) {
            throw AppUpdateInstallPermissionRequiredException(
                applicationContext.getString(R.string.app_update_error_install_permission),
            )
        }
        // The authority string must match the FileProvider authority declared for this package, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            applicationContext,
            "${applicationContext.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is required because the activity is started from an application context and
            // not from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the installer read access to the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        applicationContext.startActivity(intent)
    }

    /** Liest die aktuell installierte Version als vergleichbare Ganzzahl. */
    fun installedVersionCode(): Int {
        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode is capped so it can be compared as an Int, for example 3_000_000_000
            // becomes 2_147_483_647.
            packageInfo.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }

    /**
     * Führt den eigentlichen HTTPS-Download aus. Datenzugriff bleibt auf dem IO-Dispatcher;
     * Fortschrittsmeldungen werden auf dem Main-Dispatcher ausgeliefert.
     */
    private suspend fun downloadApk(
        updateInfo: AppUpdateInfo,
        onProgressChanged: suspend (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val updateDirectory = File(applicationContext.cacheDir, UPDATE_DIRECTORY_NAME)
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            throw IOException(applicationContext.getString(R.string.app_update_error_folder))
        }
        val targetFile = File(updateDirectory, UPDATE_FILE_NAME)
        // The fixed file name means every download replaces the previous APK. If the old file
        // cannot be removed, the download stops instead of writing over stale content.
        if (targetFile.exists() && !targetFile.delete()) {
            throw IOException(applicationContext.getString(R.string.app_update_error_replace_old))
        }
        debugLog("DOWNLOAD_START | url=${updateInfo.fileUrl} | expectedVersionCode=${updateInfo.versionCode}")
        // Opening the connection sends no request yet. Reading responseCode below sends it and
        // follows any redirects.
        val connection = (URL(updateInfo.fileUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream")
        }
        try {
            val statusCode = connection.responseCode
            debugLog("DOWNLOAD_RESPONSE | status=$statusCode | finalUrl=${connection.url} | contentLength=${connection.contentLengthLong}")
            // After the response arrives, connection.url holds the final address after redirects.
            // A final address that is not HTTPS is rejected before any byte of the body is stored.
            if (connection.url.protocol.equals("https", ignoreCase = true).not()) {
                throw IOException(applicationContext.getString(R.string.app_update_error_insecure_redirect))
            }
            // Any status outside 2xx aborts the download, and the status code is placed in the
            // error message.
            if (statusCode !in 200..299) {
                throw IOException(applicationContext.getString(R.string.app_update_error_http, statusCode))
            }
            // contentLengthLong is -1 when the server sends no length. That case falls through to
            // the fixed 0.5 fraction below.
            val totalBytes = connection.contentLengthLong
            var downloadedBytes = 0L
            var lastReportedPercent = -1
            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    while (true) {
                        val readBytes = input.read(buffer)
                        if (readBytes < 0) break
                        // A zero-byte read writes nothing and changes no progress, so the loop
                        // simply reads again.
                        if (readBytes == 0) continue
                        output.write(buffer, 0, readBytes)
                        downloadedBytes += readBytes
                        val fraction = if (totalBytes > 0L) {
                            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                        } else {
                            0.5f
                        }
                        // Maps the download fraction onto 0.05 to 0.92. For example, 500,000 of
                        // 1,000,000 bytes gives 0.05 + 0.5 × 0.87 = 0.485, which is reported as 48
                        // percent.
                        val progress = DOWNLOAD_PROGRESS_START + fraction * DOWNLOAD_PROGRESS_RANGE
                        val reportedPercent = (progress * 100f).toInt()
                        // The callback fires only when the whole-number percent changes, which
                        // limits it to about 88 calls. With an unknown length the value stays at
                        // 0.485, so it is reported once.
                        if (reportedPercent != lastReportedPercent) {
                            lastReportedPercent = reportedPercent
                            // Progress callbacks are switched to the Main dispatcher, while the
                            // read loop itself stays on IO.
                            withContext(Dispatchers.Main) { onProgressChanged(progress) }
                        }
                    }
                    output.flush()
                }
            }
        } finally {
            // The connection is disconnected whether the download completed or threw.
            connection.disconnect()
        }
        // Catches a 2xx response that delivered no body.
        if (!targetFile.isFile || targetFile.length() <= 0L) {
            throw IOException(applicationContext.getString(R.string.app_update_error_empty))
        }
        debugLog("DOWNLOAD_OK | file=${targetFile.absolutePath} | size=${targetFile.length()}")
        return@withContext targetFile
    }

    /**
     * Prüft das heruntergeladene APK-Archiv gegen Paketname, Ziel-versionCode und installierte Signatur.
     */
    @Suppress("DEPRECATION")
    fun verifyDownloadedApk(apkFile: File, expectedVersionCode: Int) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        // Returns null when the file cannot be parsed as an APK, and that null is turned into an
        // error.
        val archiveInfo = applicationContext.packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
            ?: throw IOException(applicationContext.getString(R.string.app_update_error_invalid_apk))
        // The checks run in a fixed order: package name, then exact versionCode, then signature.
        // The first mismatch throws, so the later checks are never reached.
        if (archiveInfo.packageName != applicationContext.packageName) {
            debugLog("VERIFY_PACKAGE_MISMATCH | installed=${applicationContext.packageName} | archive=${archiveInfo.packageName}")
            throw IOException(applicationContext.getString(R.string.app_update_error_wrong_package, applicationContext.getString(R.string.app_name)))
        }
        val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            @Suppress("DEPRECATION") archiveInfo.versionCode
        }
        // The archive must carry exactly the version the server announced. A newer or older
        // archive is rejected as well.
        if (archiveVersionCode != expectedVersionCode) {
            debugLog("VERIFY_VERSION_MISMATCH | expected=$expectedVersionCode | archive=$archiveVersionCode")
            throw IOException(applicationContext.getString(R.string.app_update_error_wrong_version))
        }
        // The installed package is read with the same certificate flags as the archive, so both
        // signature sets come from the same API.
        val installedInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, flags)
        val installedSignatures = signatureByteArrays(installedInfo)
        val archiveSignatures = signatureByteArrays(archiveInfo)
        // At least one certificate must appear in both sets. If either set is empty, the check
        // fails.
        if (installedSignatures.isEmpty() || archiveSignatures.isEmpty() ||
            installedSignatures.intersect(archiveSignatures).isEmpty()
        ) {
            debugLog("VERIFY_SIGNATURE_MISMATCH | installedCount=${installedSignatures.size} | archiveCount=${archiveSignatures.size}")
            throw IOException(applicationContext.getString(R.string.app_update_error_signature))
        }
        debugLog("VERIFY_OK | package=${archiveInfo.packageName} | versionCode=$archiveVersionCode")
    }

    /** Wandelt Android-Signaturen in vergleichbare Base64-Zeichenketten um. */
    @Suppress("DEPRECATION")
    private fun signatureByteArrays(packageInfo: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return emptySet()
            // With several signers all current signers are compared. With a single signer the
            // rotation history is used, which also includes earlier certificates.
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners else signingInfo.signingCertificateHistory
        } else {
            packageInfo.signatures
        } ?: emptyArray()
        // The certificates are encoded as Base64 strings because ByteArray equality compares
        // identity. Strings compare by content, so intersect matches identical certificates.
        return signatures.mapTo(linkedSetOf()) { signature ->
            Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP)
        }
    }

    /** Die ausführliche Update-Diagnose ist stumm geschaltet. */
    private fun debugLog(message: String) {
    }

    private companion object {
        const val LOG_TAG = "AppUpdate"
        const val UPDATE_DIRECTORY_NAME = "app_update"
        const val UPDATE_FILE_NAME = "im-security-surveillance-update.apk"
        /**
         * The connection timeout is 20 seconds and the timeout between reads is 60 seconds, both
         * in milliseconds.
         */
        const val CONNECT_TIMEOUT_MILLIS = 20_000
        const val READ_TIMEOUT_MILLIS = 60_000
        const val DOWNLOAD_BUFFER_SIZE = 16 * 1024
        /**
         * The download occupies 0.05 to 0.92 (0.05 + 0.87) of the overall progress, leaving room
         * for the later steps at 0.94 and 0.99.
         */
        const val DOWNLOAD_PROGRESS_START = 0.05f
        const val DOWNLOAD_PROGRESS_RANGE = 0.87f
    }
}
