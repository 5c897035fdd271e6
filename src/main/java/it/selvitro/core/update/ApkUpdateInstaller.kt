/*
 * Self-update flow: start checks the URL with ApkUpdatePolicy, deletes any earlier file of the
 * same name in the app's external Downloads directory, and enqueues a DownloadManager request into
 * it. A receiver on the application context waits for the completion broadcast with this request's
 * id, unregisters itself, and moves verification to a background thread. There, downloadedFile
 * confirms the download succeeded inside the expected directory, and verify checks the optional
 * hash, the package name and the signer digests against the installed app. Only when every check
 * passes is the installer opened on the main thread; otherwise the file and its DownloadManager
 * entry are removed and onFailed is posted.
 */
package it.selvitro.core.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File
import java.security.MessageDigest

/**
 * Downloads a validated APK with DownloadManager, then hands the completed file to the
 * system installer through the content URI that DownloadManager reports. Security checks are
 * delegated to [ApkUpdatePolicy]; callbacks are always posted to the main thread.
 */
object ApkUpdateInstaller {
    /**
     * Set on both the request and the installer intent, so the system resolves a package installer
     * for the content URI.
     */
    private const val APK_MIME = "application/vnd.android.package-archive"

    fun start(
        context: Context,
        apkUrl: String,
        sha256: String?,
        title: String,
        fileName: String,
        onInstallerOpened: () -> Unit,
        onFailed: () -> Unit,
    ) {
        // The receiver and worker thread outlive this call, so they hold the application context
        // rather than a caller context that may be destroyed.
        val appContext = context.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())

        // Every failure, including those found on the worker thread, goes through this, so
        // onFailed always runs on the main thread and is posted even from the early returns below.
        fun fail() {
            mainHandler.post(onFailed)
        }

        if (!ApkUpdatePolicy.isAllowedApkUrl(apkUrl)) {
            fail()
            return
        }

        val downloadManager = appContext.getSystemService(DownloadManager::class.java)
        if (downloadManager == null) {
            fail()
            return
        }

        val downloadDirectory = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (downloadDirectory == null) {
            fail()
            return
        }

        // Remove any earlier download with the same name so it can never be accepted as current.
        runCatching { File(downloadDirectory, fileName).delete() }

        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle(title)
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
            )
        // Any exception from enqueue becomes a failure callback, and no receiver is registered in
        // that case.
        val downloadId = runCatching { downloadManager.enqueue(request) }.getOrElse {
            fail()
            return
        }

        val completionReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // The completion action is broadcast for every download; a missing extra reads as
                // -1, and any other id is ignored while the receiver stays registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                // The receiver is removed on its first matching broadcast, so a result is produced
                // once per request; errors from unregistering are ignored.
                runCatching { appContext.unregisterReceiver(this) }

                // Hashing and parsing the APK read the whole file, so this work runs off the main
                // thread on which onReceive is called.
                Thread {
                    val expectedFile = File(downloadDirectory, fileName)
                    val verifiedFile = downloadedFile(downloadManager, downloadId, expectedFile)
                    // The installer gets this content URI, not the file path; if it is null,
                    // installation is refused even when the file checks pass.
                    val contentUri = downloadManager.getUriForDownloadedFile(downloadId)
                    // Short-circuit order keeps verify from running unless both the file and the
                    // URI are present.
                    val canInstall = verifiedFile != null && contentUri != null &&
                        verify(appContext, verifiedFile, sha256)

                    if (canInstall) {
                        val viewIntent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(contentUri, APK_MIME)
                            .addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                            )
                        // If startActivity throws, for example because no activity handles the
                        // intent, onFailed runs instead of onInstallerOpened.
                        mainHandler.post {
                            runCatching {
                                appContext.startActivity(viewIntent)
                            }.onSuccess { onInstallerOpened() }
                                .onFailure { onFailed() }
                        }
                    } else {
                        // Never retain or expose a download that failed any validation step.
                        runCatching { verifiedFile?.delete() }
                        // Removing the entry also covers the case where downloadedFile returned
                        // null and there was no file reference to delete.
                        runCatching { downloadManager.remove(downloadId) }
                        fail()
                    }
                }.start()
            }
        }

        // Registered after enqueue so the receiver can compare incoming broadcasts against the
        // known downloadId.
        val completionFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        ContextCompat.registerReceiver(
            appContext,
            completionReceiver,
            completionFilter,
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /** Returns the exact file reported by this request, after verifying its scope and state. */
    internal fun downloadedFile(
        manager: DownloadManager,
        id: Long,
        expected: File,
    ): File? {
        // An empty cursor, for example after the entry was removed, or any status other than
        // successful yields null.
        val query = DownloadManager.Query().setFilterById(id)
        val cursor = runCatching { manager.query(query) }.getOrElse { return null }
        cursor.use {
            if (!it.moveToFirst()) return null
            val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            if (it.getInt(statusIndex) != DownloadManager.STATUS_SUCCESSFUL) return null
            // The local URI column is parsed as a URI and its path becomes the file to check; if
            // the column cannot be read, the expected file is used.
            val actual = runCatching {
                it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
            }.getOrNull()
                ?.let { uri -> Uri.parse(uri).path }
                ?.let(::File)
                ?: expected
            // Both sides are canonicalised, so a reported path like Download/../x.apk resolves to
            // a parent outside the Downloads directory and returns null; isFile also rejects
            // directories and missing files.
            val expectedParent = expected.parentFile?.canonicalFile ?: return null
            return actual.takeIf { file ->
                file.isFile && file.canonicalFile.parentFile == expectedParent
            }
        }
    }

    /**
     * Checks run in order: file hash, then package name from the parsed archive, then signer sets.
     * Any exception thrown along the way becomes false.
     */
    internal fun verify(context: Context, file: File, sha256: String?): Boolean = runCatching {
        if (!ApkUpdatePolicy.sha256Accepted(sha256, ApkUpdatePolicy.sha256Hex(file))) return false

        val packageManager = context.packageManager
        // A file that cannot be parsed as an APK yields null here, which fails verification.
        val downloadedInfo = archiveInfo(packageManager, file.absolutePath) ?: return false
        // Only an archive for this same application id is accepted.
        if (downloadedInfo.packageName != context.packageName) return false

        val installedInfo = installedInfo(packageManager, context.packageName) ?: return false
        ApkUpdatePolicy.sameSigners(
            installed = signerDigests(installedInfo),
            archive = signerDigests(downloadedInfo),
        )
    }.getOrDefault(false)

    private fun archiveInfo(packageManager: PackageManager, path: String): PackageInfo? {
        // From API 28 the signing certificates come from GET_SIGNING_CERTIFICATES and signingInfo;
        // older releases use GET_SIGNATURES and signatures. signerDigests reads the field that
        // matches.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageArchiveInfo(
                path,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)
        }
    }

    private fun installedInfo(
        packageManager: PackageManager,
        packageName: String,
    ): PackageInfo? = runCatching {
        // getPackageInfo throws when the package is not found; runCatching turns that into null,
        // which makes verify fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        }
    }.getOrNull()

    /**
     * Each certificate is reduced to a lowercase hex SHA-256 of its encoded bytes. The set makes
     * the comparison independent of order. A null or empty signer list returns null, which
     * sameSigners rejects.
     */
    private fun signerDigests(info: PackageInfo): Set<String>? {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: return null
        if (signatures.isEmpty()) return null
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }
}
