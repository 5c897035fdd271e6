/*
 * Checks, without the UI, the rules behind sign-in and deposit payment: email normalisation in
 * SignInFlow, the code-entry state that EmailCodeModel keeps over time, and how DepositPaymentFlow
 * turns each intent error, payment-sheet outcome and polled status into a DepositFlowResult. Times
 * are passed in as Instant values, so lock and resend windows are checked at exact seconds without
 * waiting. The deposit flow runs on fakes for the payments API and the payment sheet. Its strings
 * return "s" plus the resource id, so expected messages come from the same fake.
 */
package it.selvitro.customer.account

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.DepositIntent
import it.selvitro.customer.api.DepositPayments
import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.PaymentStatus
import it.selvitro.customer.api.PaymentsConfig
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.auth.EmailCodeModel
import it.selvitro.customer.features.auth.SignInFlow
import it.selvitro.customer.payments.DepositFlowResult
import it.selvitro.customer.payments.DepositPaymentFlow
import it.selvitro.customer.payments.PaymentOutcome
import it.selvitro.customer.payments.PaymentPresenting
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

/** The account rules the sign-in and deposit jobs rest on, as plain JUnit. */
class AccountRulesTest {

    @Test
    fun emailFormat() {
        // Trimmed and lower-cased before the check.
        assertEquals("giulia.rossi@example.com", SignInFlow.normalized("  Giulia.Rossi@Example.COM "))
        // An address that is already normalised comes back unchanged.
        assertEquals("a@b.de", SignInFlow.normalized("a@b.de"))
        // Each bad input must give null; the input itself is the failure message, so a failing
        // case names itself.
        for (bad in listOf("", "   ", "giulia", "a@b", "a@b.c", "a b@c.de", "a@@b.de", "@b.de", "a@b .de")) {
            assertNull(bad, SignInFlow.normalized(bad))
        }
    }

    @Test
    fun codeLengthAndLockAfterFailures() {
        // The length comes from config, clamped to 6..10 (8 by default).
        assertEquals(8, EmailCodeModel().length)
        // Lengths outside 6..10 are clamped: 4 becomes 6 and 12 becomes 10.
        assertEquals(6, EmailCodeModel(4).length)
        assertEquals(10, EmailCodeModel(12).length)
        val m = EmailCodeModel(8)
        // Only digits are kept, up to the length: this input has nine digits, and the first eight
        // remain.
        m.setCode("12 34-56 789x")
        assertEquals("12345678", m.code)
        assertTrue(m.canSubmit)
        // Seven digits fall short of length 8, so the code cannot be submitted.
        m.setCode("1234567")
        assertFalse(m.canSubmit)

        // Four wrong codes within the minute mark the code wrong; the fifth locks entry for 60 s.
        val t0 = Instant.parse("2026-06-01T10:00:00Z")
        // Four failures, at seconds 0 to 3.
        repeat(4) { m.recordFailure(t0.plusSeconds(it.toLong())) }
        assertEquals(EmailCodeModel.Phase.Invalid, m.phase)
        // The fifth failure, at second 4, starts the lock.
        m.recordFailure(t0.plusSeconds(4))
        assertTrue(m.isLocked(t0.plusSeconds(5)))
        m.setCode("12345678")
        // While the lock holds, even a full code cannot be submitted.
        assertFalse(m.canSubmit)
        // At the moment of locking, 60 seconds remain, so the lock ends at second 64.
        assertEquals(60, m.lockSecondsLeft(t0.plusSeconds(4)))
        m.unlockIfExpired(t0.plusSeconds(63))
        // At second 63, one second is still left, so the lock holds.
        assertTrue(m.isLocked(t0.plusSeconds(63)))
        m.unlockIfExpired(t0.plusSeconds(64))
        assertEquals(EmailCodeModel.Phase.Editing, m.phase)
        // The unlock forgets earlier failures: one more is only Invalid.
        m.recordFailure(t0.plusSeconds(65))
        assertEquals(EmailCodeModel.Phase.Invalid, m.phase)

        // Failures older than the window do not add up to a lock.
        val w = EmailCodeModel(6)
        // Failures at seconds 0, 20, 40, 60, 80 and 100: no 60-second span holds five of them, so
        // they never reach the lock.
        repeat(6) { w.recordFailure(t0.plusSeconds(it * 20L)) }
        assertEquals(EmailCodeModel.Phase.Invalid, w.phase)

        // A server rate limit locks until a new code is sent.
        val r = EmailCodeModel(6)
        r.setCode("123456")
        // A server-side lock that needs a new code stays in force after its 30 seconds until
        // markSent is called.
        r.lock(30, t0, needsNewCode = true)
        r.unlockIfExpired(t0.plusSeconds(30))
        assertFalse(r.canSubmit)
        r.markSent(t0.plusSeconds(31))
        assertTrue(r.canSubmit)
        // The send also starts a 60-second wait before another resend.
        assertEquals(60, r.resendSecondsLeft(t0.plusSeconds(31)))
    }

    @Test
    fun depositOutcomes() = runBlocking {
        val strings = object : Strings {
            override val language = "en"
            override fun get(id: Int, vararg args: Any?) = "s$id"
        }
        val failed = strings[it.selvitro.customer.R.string.tours_short_err_pay]
        val offline = strings[it.selvitro.customer.R.string.system_offline_check]
        val setup = PaymentSetup("pay_1", "deposit", 50.0, 5000, "EUR", "automatic", "cus_1", "cuss_1", ref = "SV-1")
        val cfg = PaymentsConfig("pk", "Shop", "https://r.example")

        // Each parameter replaces one fake's answer. Polling every 1 ms for 3 ms ends the status
        // poll almost at once.
        fun flow(
            intent: () -> DepositIntent = { DepositIntent(setup) },
            outcome: PaymentOutcome = PaymentOutcome.Completed,
            status: String = "requires_payment_method",
            config: PaymentsConfig? = cfg,
        ) = DepositPaymentFlow(
            object : DepositPayments {
                override suspend fun depositIntent(ref: String) = intent()
                override suspend fun stripeIntent(paymentId: String) = "pi_secret"
                override suspend fun paymentStatus(paymentId: String) = PaymentStatus(paymentId, status, "SV-1", "awaiting_deposit")
            },
            object : PaymentPresenting {
                // The fake fetches the client secret before it answers, so that path runs in every
                // case.
                override suspend fun pay(setup: PaymentSetup, config: PaymentsConfig, clientSecret: suspend () -> String) =
                    outcome.also { clientSecret() }
            },
            { config }, strings, pollEveryMs = 1, pollForMs = 3,
        )

        // Without a payments config, the result is the generic payment-failed message.
        assertEquals(DepositFlowResult.Failed(failed), flow(config = null).run("SV-1"))
        // Conflicts and a processing payment from the deposit intent.
        assertEquals(DepositFlowResult.Booked("SV-1"), flow({ throw ApiError.Conflict("deposit:already_paid") }).run("SV-1"))
        assertEquals(DepositFlowResult.Expired, flow({ throw ApiError.Conflict("deposit:expired") }).run("SV-1"))
        assertEquals(DepositFlowResult.Unavailable, flow({ throw ApiError.Conflict("deposit:unavailable") }).run("SV-1"))
        // A payment still processing on the server is reported as pending, not failed.
        assertEquals(DepositFlowResult.Pending("SV-1"), flow({ throw ApiError.Unavailable("payment_processing") }).run("SV-1"))
        // Offline has its own message; other errors, such as NotFound, fall back to the generic
        // one.
        assertEquals(DepositFlowResult.Failed(offline), flow({ throw ApiError.Offline }).run("SV-1"))
        assertEquals(DepositFlowResult.Failed(failed), flow({ throw ApiError.NotFound }).run("SV-1"))
        // The sheet's answer, then the status poll.
        assertEquals(DepositFlowResult.Canceled, flow(outcome = PaymentOutcome.Canceled).run("SV-1"))
        // A failure message from the sheet is passed on; a null one becomes the generic message.
        assertEquals(DepositFlowResult.Failed("unpaid"), flow(outcome = PaymentOutcome.Failed("unpaid")).run("SV-1"))
        assertEquals(DepositFlowResult.Failed(failed), flow(outcome = PaymentOutcome.Failed(null)).run("SV-1"))
        // After a completed sheet, a polled status of succeeded means booked. The default status
        // never changes, so the poll runs out and the result is pending.
        assertEquals(DepositFlowResult.Booked("SV-1"), flow(status = "succeeded").run("SV-1"))
        assertEquals(DepositFlowResult.Pending("SV-1"), flow().run("SV-1"))
    }
}
