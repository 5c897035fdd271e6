package it.selvitro.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** core's lenient decoding (ChatRecapOrNullSerializer, RigaCorsaSerializer) and ChildSeatText. */
class CoreDecodingTest {
    private fun card(recap: String) =
        bkJson.decodeFromString(ChatMessageCard.serializer(), """{"mine":true,"body":"ok","recap":$recap}""")

    @Test
    fun recapThatDoesNotDecodeBecomesNull() {
        val good = card("""{"id":"r1","title":"Tomorrow","extra":1}""").recap!!
        assertEquals("r1", good.id)
        assertEquals("pending", good.status)
        // Missing id, wrong shape, null: the message still decodes, with no recap.
        val bad = card("""{"title":"no id"}""")
        assertNull(bad.recap)
        assertEquals("ok", bad.body)
        assertTrue(bad.mine)
        assertNull(card("[1,2]").recap)
        assertNull(card("null").recap)
        assertNull(card("\"text\"").recap)
        // Round trip: a recap is written back and read again; a null recap is not written.
        val back = bkJson.encodeToString(ChatMessageCard.serializer(), ChatMessageCard(body = "x", recap = good))
        assertEquals(good, bkJson.decodeFromString(ChatMessageCard.serializer(), back).recap)
    }

    @Test
    fun rigaCorsaIsReadLeniently() {
        fun row(json: String) = bkJson.decodeFromString(RigaCorsa.serializer(), json)
        val derived = row("""{"label":"Km","value":"12","amount":"12.5","note":"  "}""")
        assertEquals("Km 12", derived.text)
        assertEquals("", derived.kind)
        assertEquals(12.5, derived.amount!!, 0.0)
        assertNull(derived.note)
        assertTrue(derived.isInOffer)
        assertEquals("Km", row("""{"label":"Km","text":null}""").text)
        assertEquals("Given", row("""{"label":"Km","value":"12","text":"Given"}""").text)
        // Non-string text fields count as absent; non-numeric amounts as null; non-objects as a default row.
        val odd = row("""{"kind":5,"label":true,"value":"3","amount":"n/a","pricing":"extra"}""")
        assertEquals("", odd.kind)
        assertEquals("3", odd.text)
        assertNull(odd.amount)
        assertFalse(odd.isInOffer)
        assertEquals(RigaCorsa(), row("[]"))
        assertEquals(RigaCorsa(), row("null"))
        // Written with all seven fields and read back the same.
        val full = RigaCorsa("extra", "Seat", "1", "Seat 1", "rear", "in_offer", 5.0)
        assertEquals(full, row(bkJson.encodeToString(RigaCorsa.serializer(), full)))
    }

    @Test
    fun childSeatText() {
        assertEquals("Seggiolino", ChildSeatText.title(null))
        assertEquals("Child seat", ChildSeatText.title(0, "en"))
        assertEquals("2 child seats", ChildSeatText.title(2, "en-GB"))
        assertEquals("3 Kindersitze", ChildSeatText.title(3, "de"))
        assertEquals("2 seggiolini", ChildSeatText.title(2, "pt"))
        assertEquals("Booster, 4 years", ChildSeatText.detail("  Booster, 4 years "))
        assertEquals("Type and age not given", ChildSeatText.detail("   ", "en"))
        assertEquals("Tipo ed età non indicati", ChildSeatText.detail(null))
    }
}
