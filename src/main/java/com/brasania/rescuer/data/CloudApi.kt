/*
 * Wraps the cloud account service as suspend calls that each POST a JSON body to one path and turn
 * the reply into an ApiResult. Every public call goes through post, which sorts the HTTP reply
 * into Raw and maps thrown network errors to code 0. Each caller then maps Raw to Unauthorized,
 * QuotaExceeded, Fail with a readable message, or Ok with a decoded payload. Failure text comes
 * from the server's error field where a method reads it, else from friendlyOf by status code. The
 * aiQuota, aiCheckinStatus and aiCheckin helpers reduce me and checkin to plain values and drop
 * the reason on any failure.
 */
package com.brasania.rescuer.data

import com.brasania.rescuer.ai.AiEvents
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 云端账号、用量、签到、积分接口。 */
class CloudApi(
    private val http: OkHttpClient = defaultHttp(),
    private val baseUrl: String = CloudConfig.BASE_URL,
) {
    /**
     * Unknown keys are ignored, so extra fields in a reply never break decoding. With the defaults
     * on every response class, a reply missing a field still decodes, and one missing ok reads as
     * a failure because ok defaults to false.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Fires when a login token is refused (a 401 from the hosted AI): the session has expired. */
    val sessionExpired: Flow<Unit> get() = AiEvents.unauthorized

    /**
     * An empty inviteCode or installId is left out of the request body, since this Json does not
     * encode properties still at their defaults.
     */
    suspend fun register(
        username: String,
        password: String,
        inviteCode: String = "",
        installId: String = "",
    ): ApiResult<AuthPayload> =
        toAuth(post("/auth/register", json.encodeToString(AuthBody(username, password, inviteCode, installId)), null))

    suspend fun login(username: String, password: String): ApiResult<AuthPayload> =
        toAuth(post("/auth/login", json.encodeToString(AuthBody(username, password)), null))

    /**
     * Unlike redeem, a non-401 failure here ignores any server error text and uses only the status
     * code. A body that fails to decode ends in the generic read failure text.
     */
    suspend fun me(token: String?): ApiResult<MePayload> {
        val r = post("/me", "{}", token)
        return when (r) {
            is Raw.Unauthorized -> ApiResult.Unauthorized
            is Raw.HttpError -> {
                if (r.code == 402) ApiResult.QuotaExceeded
                else ApiResult.Fail(friendlyOf(r.code))
            }
            is Raw.Ok -> runCatching {
                val x = json.decodeFromString<MeResp>(r.body)
                // runCatching is inline, so this return leaves me directly with the server's error
                // text instead of passing through getOrElse.
                if (!x.ok) return ApiResult.Fail(x.error.ifBlank { "读取用量失败" })
                ApiResult.Ok(
                    MePayload(
                        x.username,
                        x.total_calls,
                        x.total_tokens,
                        x.month_calls,
                        x.month_tokens,
                        x.points,
                        x.checked_today,
                        x.checkin_reward,
                        x.invite_code,
                    ),
                )
            }.getOrElse { ApiResult.Fail("读取用量失败") }
        }
    }

    /** 每日签到领积分。 */
    suspend fun checkin(token: String?): ApiResult<CheckinPayload> {
        val r = post("/checkin", "{}", token)
        return when (r) {
            is Raw.Unauthorized -> ApiResult.Unauthorized
            is Raw.HttpError -> when {
                // This 404 text replaces the generic one friendlyOf would give.
                r.code == 404 -> ApiResult.Fail("服务端未更新（缺少签到接口），请先更新 Worker")
                r.code == 402 -> ApiResult.QuotaExceeded
                else -> ApiResult.Fail(friendlyOf(r.code))
            }
            is Raw.Ok -> runCatching {
                val x = json.decodeFromString<CheckinResp>(r.body)
                if (!x.ok) return ApiResult.Fail(x.error.ifBlank { "签到失败" })
                ApiResult.Ok(CheckinPayload(x.points, x.gained, x.already, x.message))
            }.getOrElse { ApiResult.Fail("签到失败") }
        }
    }

    /** Short forms of [me] and [checkin]: the points balance as [Quota.left], today's check-in (null when not yet), a check-in's tip (null on failure). */
    data class Quota(val left: Int)

    /**
     * Any failure of me, Unauthorized included, gives Quota(0), the same as an empty balance.
     */
    suspend fun aiQuota(token: String?): Quota = Quota((me(token) as? ApiResult.Ok)?.value?.points ?: 0)

    /**
     * Null both when today's check-in is not done and when me fails.
     */
    suspend fun aiCheckinStatus(token: String?): MePayload? = (me(token) as? ApiResult.Ok)?.value?.takeIf { it.checkedToday }

    /**
     * already picks the repeat-check-in text; otherwise gained is shown, so gained 5 yields a +5
     * message.
     */
    suspend fun aiCheckin(token: String?): String? =
        (checkin(token) as? ApiResult.Ok)?.value?.let { if (it.already) "今天已经签过啦" else "签到成功，+${it.gained} 积分" }

    /** 读积分 + 最近流水。 */
    suspend fun points(token: String?): ApiResult<PointsPayload> {
        val r = post("/points", "{}", token)
        return when (r) {
            is Raw.Unauthorized -> ApiResult.Unauthorized
            is Raw.HttpError -> {
                if (r.code == 402) ApiResult.QuotaExceeded
                else ApiResult.Fail(friendlyOf(r.code))
            }
            is Raw.Ok -> runCatching {
                val x = json.decodeFromString<PointsResp>(r.body)
                if (!x.ok) return ApiResult.Fail(x.error.ifBlank { "读取积分失败" })
                ApiResult.Ok(PointsPayload(x.points, x.checkedToday, x.checkinReward, x.history))
            }.getOrElse { ApiResult.Fail("读取积分失败") }
        }
    }

    /** 用兑换码换积分。 */
    suspend fun redeem(code: String, token: String?): ApiResult<CheckinPayload> {
        val r = post("/redeem", json.encodeToString(RedeemBody(code)), token)
        return when (r) {
            is Raw.Unauthorized -> ApiResult.Unauthorized
            is Raw.HttpError -> {
                // 404 = 服务端还没有 /redeem，给人话而不是裸 404
                if (r.code == 404) {
                    ApiResult.Fail("服务端未更新（缺少兑换接口）")
                } else {
                    // 402 gets no QuotaExceeded here. It goes through errorFrom like any other
                    // code and prefers the server's error text.
                    val msg = errorFrom(r)
                    ApiResult.Fail(msg.ifBlank { friendlyOf(r.code) })
                }
            }
            is Raw.Ok -> runCatching {
                val x = json.decodeFromString<RedeemResp>(r.body)
                if (!x.ok) return ApiResult.Fail(x.error.ifBlank { "兑换失败" })
                // A redemption never reports already, so it fits the check-in result type without
                // an already-claimed case.
                ApiResult.Ok(CheckinPayload(x.points, x.gained, false, x.message))
            }.getOrElse { ApiResult.Fail("兑换失败") }
        }
    }

    /**
     * Shared by register and login, so a 401 from either surfaces as Unauthorized rather than
     * Fail. With no early return, the if/else is the lambda's value.
     */
    private fun toAuth(r: Raw): ApiResult<AuthPayload> = when (r) {
        is Raw.Unauthorized -> ApiResult.Unauthorized
        is Raw.HttpError -> {
            if (r.code == 402) ApiResult.QuotaExceeded
            else ApiResult.Fail(errorFrom(r))
        }
        is Raw.Ok -> runCatching {
            val x = json.decodeFromString<RegisterResp>(r.body)
            if (!x.ok) ApiResult.Fail(x.error.ifBlank { "操作失败" })
            else ApiResult.Ok(AuthPayload(x.token, x.username, x.points))
        }.getOrElse { ApiResult.Fail("服务返回异常") }
    }

    /** 从失败响应里尽量取服务端 error 文案，没有就用通用友好文案。 */
    private fun errorFrom(r: Raw.HttpError): String {
        // The body is decoded as RegisterResp only to read its error field. An empty or non-JSON
        // body, as with code 0, throws, becomes null and falls back to friendlyOf, so a network
        // failure gives the unreachable text.
        val msg = runCatching { json.decodeFromString<RegisterResp>(r.body).error }.getOrNull()
        return if (!msg.isNullOrBlank()) msg else friendlyOf(r.code)
    }

    /** 统一拿响应：分清 401 / 其他失败 / 成功体。 */
    private sealed class Raw {
        object Unauthorized : Raw()
        /**
         * Code 0 never comes from a server reply; post uses it only for thrown exceptions.
         */
        data class HttpError(val code: Int, val body: String) : Raw()
        data class Ok(val body: String) : Raw()
    }

    private suspend fun post(path: String, body: String, token: String?): Raw {
        // Trimming trailing slashes keeps one slash at the join when the base ends in a slash and
        // the path starts with one, as with /me.
        val cleanBase = baseUrl.trimEnd('/')
        val builder = Request.Builder().url("$cleanBase$path")
            .header("Content-Type", "application/json")
        // A null or blank token sends no Authorization header, which register and login rely on by
        // passing null.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        val request = builder.post(body.toRequestBody("application/json".toMediaType())).build()
        val call = http.newCall(request)
        return try {
            // runInterruptible runs the blocking execute on the IO dispatcher and interrupts that
            // thread if the coroutine is cancelled. The CancellationException catch must stay
            // above the Exception catch, since it is itself an Exception subclass.
            runInterruptible(Dispatchers.IO) {
                // use closes the response on every path. The body is read before the status check,
                // so error bodies stay available to errorFrom.
                call.execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    when {
                        // 401 is tested before isSuccessful so it is never reported as an ordinary
                        // HttpError.
                        resp.code == 401 -> Raw.Unauthorized
                        !resp.isSuccessful -> Raw.HttpError(resp.code, text)
                        else -> Raw.Ok(text)
                    }
                }
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here instead of reporting a network failure.
            throw e
        } catch (e: Exception) {
            // Every other thrown exception, whether timeout or DNS failure, becomes code 0 with an
            // empty body, so callers show the "network unreachable" text from friendlyOf.
            Raw.HttpError(0, "")
        }
    }

    /**
     * Branches run in order, so 0 is matched before the range check. 401 never arrives here
     * because post turns it into Unauthorized. An unlisted code such as 418 gets the fallback text
     * with the number, while 502 falls in the 500-and-up busy case.
     */
    private fun friendlyOf(code: Int): String = when {
        code == 0 -> "网络连不上，检查一下网络再试"
        code == 400 -> "填写的内容不对，检查一下"
        code == 403 -> "没有权限"
        code == 404 -> "接口不存在（服务端可能未更新）"
        code == 409 -> "这个用户名已经有人用了"
        code >= 500 -> "服务繁忙，稍后再试"
        else -> "操作失败（$code）"
    }

    @Serializable
    private data class AuthBody(
        val username: String,
        val password: String,
        val inviteCode: String = "",
        val installId: String = "",
    )

    @Serializable
    private data class RedeemBody(val code: String)

    @Serializable
    private data class RegisterResp(
        val ok: Boolean = false,
        val token: String = "",
        val username: String = "",
        val points: Int = 0,
        val inviteCode: String = "",
        val error: String = "",
    )

    @Serializable
    private data class RedeemResp(
        val ok: Boolean = false,
        val gained: Int = 0,
        val points: Int = 0,
        val message: String = "",
        val error: String = "",
    )

    @Serializable
    private data class CheckinResp(
        val ok: Boolean = false,
        val points: Int = 0,
        val gained: Int = 0,
        val already: Boolean = false,
        val message: String = "",
        val error: String = "",
    )

    /**
     * Keys here are camelCase while MeResp uses snake_case names, so each class matches its own
     * endpoint's key style. checkinReward falls back to 5 when the field is absent.
     */
    @Serializable
    private data class PointsResp(
        val ok: Boolean = false,
        val points: Int = 0,
        val checkedToday: Boolean = false,
        val checkinReward: Int = 5,
        val history: List<PointEntry> = emptyList(),
        val error: String = "",
    )

    /**
     * points is nullable, so a missing or null balance stays distinct from 0 until the caller
     * decides.
     */
    @Serializable
    private data class MeResp(
        val ok: Boolean = false,
        val username: String = "",
        val total_calls: Int = 0,
        val total_tokens: Long = 0,
        val month_calls: Int = 0,
        val month_tokens: Long = 0,
        val points: Int? = null,
        val checked_today: Boolean = false,
        val checkin_reward: Int = 5,
        val invite_code: String = "",
        val error: String = "",
    )

    companion object {
        // callTimeout caps the whole call at 40 seconds across connect, write and read. Hitting
        // any timeout throws, which post reports as code 0.
        fun defaultHttp(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .build()
    }
}
