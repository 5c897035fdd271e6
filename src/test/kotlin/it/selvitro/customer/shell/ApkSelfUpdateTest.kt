/*
 * Drives ApkUpdateInstaller end to end under Robolectric, with the test doing the system's part by
 * hand. update calls start, finds the one queued request in the shadow DownloadManager and writes
 * the bytes where the download lands. It then marks the request successful, registers package info
 * for that path, broadcasts completion and pumps the main looper until a callback sets the
 * outcome. Both tests first give the installed app the same signer as the archive, so only the
 * digest passed to start differs between them.
 */
package it.selvitro.customer.shell

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.update.ApkUpdateInstaller
import it.selvitro.core.update.ApkUpdatePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File

/**
 * Job 5, the APK self-updater: ApkUpdateInstaller.start enqueues the download; the test plays the
 * system's part (DownloadManager writes the file, marks it successful and broadcasts completion,
 * the package manager parses the archive), and the updater opens the installer or fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApkSelfUpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built on the policy's allowed prefix, so the URL lies under the address the policy accepts.
     */
    private val url = ApkUpdatePolicy.ALLOWED_PREFIX + "app-1.7.apk"
    /**
     * These bytes are not a real archive; the package info the updater reads comes from the shadow
     * package manager instead.
     */
    private val apk = "PK-not-really-an-apk".toByteArray()
    /**
     * The same Signature signs both the archive's package info and the installed app.
     */
    private val signer = Signature("3082010a0282010100c0ffee")

    /**
     * Builds package info whose signing info holds only signer; the signatures are set through the
     * shadow of a shadow-made SigningInfo.
     */
    private fun signed(packageName: String) = PackageInfo().apply {
        this.packageName = packageName
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer))
        }
    }

    /** Runs start, completes the download as the system would, and returns the outcome. */
    private fun update(sha256: String?): String {
        // Stays "pending" until one of the two callbacks passed to start overwrites it.
        var outcome = "pending"
        ApkUpdateInstaller.start(app, url, sha256, "Selvitro", "app-1.7.apk", { outcome = "installer" }, { outcome = "failed" })
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java)) as ShadowDownloadManager
        // Exactly one request is queued by start.
        assertEquals(1, manager.requestCount)
        // Probes ids 0 to 9 for the one the shadow assigned; first throws if none of them holds a
        // request.
        val id = (0L..9L).first { manager.getRequest(it) != null }
        // Same directory and file name as given to start, so the updater finds these bytes once
        // told the download is done.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-1.7.apk")
        file.parentFile!!.mkdirs()
        file.writeBytes(apk)
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // The package manager returns this signed info when the archive at that path is parsed.
        shadowOf(app.packageManager).setPackageArchiveInfo(file.absolutePath, signed(app.packageName))
        // The completion broadcast carries the request id found above, which lets the updater
        // match it to its own download.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The outcome may need several rounds of main-looper work, so the loop idles and sleeps
        // for up to 5 seconds before giving up.
        val deadline = System.currentTimeMillis() + 5_000
        while (outcome == "pending" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome
    }

    @Test
    fun verifiedDownloadOpensTheInstaller() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            signed(app.packageName).signingInfo
        // The digest computed from the same bytes matches, so the installer callback runs.
        assertEquals("installer", update(ApkUpdatePolicy.sha256Hex(apk.inputStream())))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data?.scheme)
        // The mask isolates the read-grant bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun badDigestFailsAndDiscardsTheDownload() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            signed(app.packageName).signingInfo
        // A digest of the right length that does not match the written bytes leads to the failure
        // callback.
        assertEquals("failed", update("0".repeat(64)))
        // No activity was started, so no installer was opened.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // On failure the downloaded file is deleted and the request leaves the download manager.
        assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-1.7.apk").exists())
        assertEquals(0, (shadowOf(app.getSystemService(DownloadManager::class.java)) as ShadowDownloadManager).requestCount)
    }
}
