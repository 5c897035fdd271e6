package it.selvitro.customer.messages

import it.selvitro.customer.push.PushTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** PushTarget.of: the screen forms, the refCode fallback and the id pattern. */
class PushTargetTest {
    private fun of(vararg pairs: Pair<String, String?>) = PushTarget.of(mapOf(*pairs))

    @Test
    fun screenForms() {
        assertEquals(PushTarget.Chat(null), of("screen" to "messages"))
        assertEquals(PushTarget.Chat("cv_12"), of("screen" to " messages/cv_12 "))
        assertEquals(PushTarget.Trip("AB-12"), of("screen" to "trip/AB-12", "refCode" to "ZZ-1"))
        assertEquals(PushTarget.Tender("job_9"), of("screen" to "tender/job_9"))
        assertEquals(PushTarget.Privacy, of("screen" to "privacy"))
        // refCode fallback: screen missing, blank or unknown; or a trip screen with a bad id.
        assertEquals(PushTarget.Trip("SV-1"), of("refCode" to " SV-1 "))
        assertEquals(PushTarget.Trip("SV-1"), of("screen" to "  ", "refCode" to "SV-1"))
        assertEquals(PushTarget.Trip("SV-1"), of("screen" to "offers/x", "refCode" to "SV-1"))
        assertEquals(PushTarget.Trip("SV-1"), of("screen" to "trip/bad id", "refCode" to "SV-1"))
        assertNull(of("screen" to "offers/x"))
        assertNull(of("type" to "trip_update"))
        assertNull(of("screen" to "tender/"))
        assertNull(of("screen" to "trip/"))
    }

    @Test
    fun idPattern() {
        val longest = "a".repeat(80)
        assertEquals(PushTarget.Tender(longest), of("screen" to "tender/$longest"))
        assertNull(of("screen" to "tender/" + "a".repeat(81)))
        assertNull(of("screen" to "tender/job.9"))
        assertNull(of("screen" to "tender/job%2F9"))
        assertNull(of("refCode" to "SV 1"))
        assertNull(of("refCode" to "SV/1"))
        assertNull(of("refCode" to ""))
        // A chat with a bad id still opens the chat list.
        assertEquals(PushTarget.Chat(null), of("screen" to "messages/bad id"))
    }
}
