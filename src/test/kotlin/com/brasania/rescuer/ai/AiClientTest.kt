/*
 * Checks AiClient end to end against a StubServer on a free port, whose address reaches the cloud
 * code through the rescuer.cloud.baseUrl system property. Each test sets that property before it
 * runs and clears it after. A hosted client registers a user on the server and carries the
 * returned token, so each chat charges that user's points, which the server reports back. Other
 * tests cover the refusal events raised when points run out or a key is dead, JSON parsing of
 * model replies that hold LaTeX, and the AES-GCM cipher used for stored keys.
 */
package com.brasania.rescuer.ai

import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.CloudConfig
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.importing.ImportPrompts
import com.brasania.rescuer.ui.AiHelpers
import com.brasania.rescuer.util.UsageMeter
import javax.crypto.KeyGenerator
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** AiClient against the stand-in chat API (hosted proxy with a login token), and the AI rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class AiClientTest {
    private lateinit var server: StubServer
    /**
     * Because of Kotlin escapes, the text holds literal $ signs and backslashes. The limit of
     * sin(3x)/x at 0 is 3, the answer the chat test expects.
     */
    private val LIMIT = "求 \$\\lim_{x \\to 0} \\frac{\\sin(3x)}{x}\$"

    @Before fun start() {
        // Port 0 lets the server pick a free port, so baseUrl() is read only after start.
        server = StubServer.start(0)
        System.setProperty("rescuer.cloud.baseUrl", server.baseUrl())
    }

    @After fun stop() {
        System.clearProperty("rescuer.cloud.baseUrl")
        server.stop()
    }

    /**
     * The cast to Ok throws if registration fails, for example when the same user name is
     * registered twice in one test.
     */
    private suspend fun hostedClient(user: String): AiClient {
        val token = (CloudApi().register(user, "secret1") as ApiResult.Ok).value.token
        return AiClient(AiConfig("proxy", CloudConfig.AI_PROXY_URL, "deepseek-flash", token, true))
    }

    @Test fun chatWithLoginTokenIsParsedChargedAndMetered() = runBlocking {
        val ai = hostedClient("erin")
        // UsageMeter is shared process-wide, so the test compares against the count read before
        // the call rather than a fixed number.
        val calls = UsageMeter.value.calls
        val resp = ai.chat(listOf(ChatModels.text(ImportPrompts.solveForAnswer(LIMIT))), "", 256)
        assertEquals("3", AiJson.parseAnswer(AiJson.parseAssistantContent(resp)))
        // The balance is the signup bonus minus one chat's cost: one chat, one charge.
        assertEquals(StubServer.SIGNUP_BONUS - StubServer.CHAT_COST, server.points("erin"))
        assertEquals(calls + 1, UsageMeter.value.calls)
        assertTrue(UsageMeter.value.totalTokens > 0)
        // Built on the tree's prompts: hints and the exam-sheet steps come back parsed.
        val q = Question(stemLatex = LIMIT)
        val (h1, h2) = ai.regenerateHints(q)
        assertTrue(h1.isNotBlank() && h2.isNotBlank())
        assertTrue(ai.generateStandard(q).isNotBlank())
        // Cross-verified solving asks twice and keeps the agreed answer.
        assertEquals("3", AiHelpers.solveAnswer(ai, crossVerify = true, times = 2)(LIMIT))
    }

    private suspend fun refused(events: Flow<Unit>, ai: AiClient) = kotlinx.coroutines.coroutineScope {
        // Starting undispatched runs events.first() until it suspends, so the collector is already
        // waiting when chat fails. If it subscribed later, an event from a flow with no replay
        // would be missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { events.first() }
        // The refusal must surface as an IOException; any other outcome, including a normal reply,
        // fails the test.
        try { ai.chat(listOf(ChatModels.text("你好")), "", 64); fail("no refusal") } catch (e: java.io.IOException) { }
        // The wait is capped at 2000 ms, so a missing event fails the test instead of hanging.
        withTimeout(2000) { event.await() }
    }

    @Test fun noPointsRaisesTheQuotaEventAndAnExpiredKeyTheSessionEnd() = runBlocking {
        val ai = hostedClient("frank")
        server.setPoints("frank", 0)
        refused(AiEvents.quotaExhausted, ai)
        // The refused chat leaves the balance at 0: no charge and no negative balance.
        assertEquals(0, server.points("frank"))
        // The expired key goes straight to the server's /v1 path with no login token. The event is
        // read from a fresh CloudApi instance, so the test expects sessionExpired to be shared
        // across instances.
        refused(CloudApi().sessionExpired, AiClient(AiConfig(baseUrl = server.baseUrl() + "/v1", apiKey = "expired-1")))
    }

    @Test fun latexAndUnicodeEscapesInsideJson() {
        // The string is triple-quoted, so every backslash reaches the parser as written. The reply
        // is also wrapped in a json code fence, which parseQuestions must strip.
        val raw = """```json
            {"questions":[{"stem":"\u8bbe $\frac{1}{x}$，求 $\underline{f'(1)}$ 与 $\nabla f$","answer":"\sqrt{2}","hint1":"\\times 2"}]}
            ```"""
        val q = AiJson.parseQuestions(raw).single()
        assertEquals("设 \$\\frac{1}{x}\$，求 \$\\underline{f'(1)}\$ 与 \$\\nabla f\$", q.stem)
        // \s has no JSON meaning, so \sqrt stays with its single backslash.
        assertEquals("\\sqrt{2}", q.answer)
        // The hint was already escaped as \\ in the JSON, and comes out with one backslash.
        assertEquals("\\times 2", q.hint1)
        // parseAnswer finds the JSON object after the leading prose and reads its answer field.
        assertEquals("\\frac{1}{2}", AiJson.parseAnswer("答案：{\"answer\":\"\\frac{1}{2}\"}"))
    }

    @Test fun cipherRoundTripUsesAFreshIvAndRejectsOtherKeys() {
        val gen = KeyGenerator.getInstance("AES").apply { init(256) }
        val c = AesGcmCipher(gen.generateKey())
        // Each encrypt draws a new IV, so the same plaintext gives a different ciphertext, as the
        // next line checks.
        val a = c.encrypt("sk-测试-key")
        assertNotEquals(a, c.encrypt("sk-测试-key"))
        assertEquals("sk-测试-key", c.decrypt(a))
        // GCM authenticates the ciphertext, so decrypting with another key throws instead of
        // returning garbage.
        assertTrue(runCatching { AesGcmCipher(gen.generateKey()).decrypt(a) }.isFailure)
    }
}
