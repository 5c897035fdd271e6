/*
 * Tests ApkUpdatePolicy's two gates. isAllowedApkUrl accepts only a file name straight after
 * ALLOWED_PREFIX. It rejects null, a URL without that prefix, a subfolder, an encoded parent step,
 * a fragment and the bare prefix. sha256Accepted passes an absent digest and compares without
 * regard to case or surrounding spaces.
 */
package it.selvitro.core.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The gate the self-updater applies to a download URL and to the digest that comes with it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApkUpdatePolicyTest {

    @Test
    fun onlyAFileDirectlyUnderThePublicAppFolderIsAllowed() {
        val ok = ApkUpdatePolicy.ALLOWED_PREFIX + "app-1.7.apk"
        assertTrue(ApkUpdatePolicy.isAllowedApkUrl(ok))
        listOf(
            null,
            "http://updates.example/storage/v1/object/public/android-apps/app.apk",
            ApkUpdatePolicy.ALLOWED_PREFIX + "sub/app.apk",
            ApkUpdatePolicy.ALLOWED_PREFIX + "..%2Fapp.apk",
            ApkUpdatePolicy.ALLOWED_PREFIX + "app.apk#frag",
            ApkUpdatePolicy.ALLOWED_PREFIX,
        ).forEach { assertFalse(it.toString(), ApkUpdatePolicy.isAllowedApkUrl(it)) }
    }

    @Test
    fun anAbsentDigestPassesAndAMalformedOneFails() {
        // The expected digest comes from the class's own sha256Hex, so no hash is written into the
        // test.
        val hex = ApkUpdatePolicy.sha256Hex("apk".byteInputStream())
        assertTrue(ApkUpdatePolicy.sha256Accepted(null, hex))
        assertTrue(ApkUpdatePolicy.sha256Accepted("  ${hex.uppercase()} ", hex))
        assertFalse(ApkUpdatePolicy.sha256Accepted("abc", hex))
        // A well-formed 64-character digest that differs still fails; passing takes a match, not
        // just the right form.
        assertFalse(ApkUpdatePolicy.sha256Accepted("0".repeat(64), hex))
        // Right length but non-hex characters normalize to null.
        assertNull(ApkUpdatePolicy.normalizedSha256("g".repeat(64)))
        assertEquals(64, hex.length)
    }
}
