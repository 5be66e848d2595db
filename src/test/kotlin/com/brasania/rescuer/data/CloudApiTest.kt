/*
 * Drives CloudApi's account flow against a StubServer: registration, login, reading the profile,
 * daily check-in, point history and redeem codes. It also checks how HTTP errors and a dead
 * connection map to ApiResult values. Setup sets the base URL property before it builds CloudApi,
 * and teardown clears it. One test builds CloudApi with an explicit baseUrl instead, to reach a
 * path without the newer routes and a closed port.
 */
package com.brasania.rescuer.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The cloud account through CloudApi, against the stand-in server that CloudConfig points at. */
@RunWith(RobolectricTestRunner::class)
class CloudApiTest {
    private lateinit var server: StubServer
    private lateinit var api: CloudApi

    @Before fun start() {
        server = StubServer.start(0)
        System.setProperty("rescuer.cloud.baseUrl", server.baseUrl())
        api = CloudApi()
    }

    @After fun stop() {
        System.clearProperty("rescuer.cloud.baseUrl")
        server.stop()
    }

    /**
     * Casts to Ok, so a Fail or Unauthorized result shows up as a ClassCastException naming the
     * actual result.
     */
    private fun <T> ok(r: ApiResult<T>): T = (r as ApiResult.Ok<T>).value

    @Test fun registerLogInAndReadMe() = runBlocking {
        val reg = ok(api.register("alice", "secret1", installId = "dev1"))
        assertEquals(StubServer.SIGNUP_BONUS, reg.points)
        val token = ok(api.login("alice", "secret1")).token
        val me = ok(api.me(token))
        assertEquals("alice", me.username)
        assertEquals(StubServer.SIGNUP_BONUS, me.points)
        assertFalse(me.checkedToday)
    }

    @Test fun checkInTwiceADayThenReadTheHistory() = runBlocking {
        val token = ok(api.register("bob", "secret1")).token
        val first = ok(api.checkin(token))
        // A first check-in gains 5 points.
        assertEquals(5, first.gained)
        // A second check-in on the same day reports already instead of adding points; aiCheckin
        // then returns that as text.
        assertTrue(ok(api.checkin(token)).already)
        assertEquals("今天已经签过啦", api.aiCheckin(token))
        val pts = ok(api.points(token))
        assertTrue(pts.checkedToday)
        // History comes newest first, so the check-in is listed before the signup bonus.
        assertEquals(listOf("每日签到", "注册赠送"), pts.history.map { it.label })
        // The AI quota left equals the point balance after the check-in.
        assertEquals(first.points, api.aiQuota(token).left)
    }

    @Test fun redeemOfAnUnregisteredCodeIsRefused() = runBlocking {
        val token = ok(api.register("carol", "secret1")).token
        assertEquals(ApiResult.Fail("兑换码无效或已被使用"), api.redeem("CK-NOPE", token))
        server.registerRedeemCode("CK-GOOD", 100)
        // The code was registered in upper case and redeemed in lower case, so matching ignores
        // case. The balance becomes the signup bonus plus 100.
        assertEquals(StubServer.SIGNUP_BONUS + 100, ok(api.redeem("ck-good", token)).points)
    }

    @Test fun errorsMapToResults() = runBlocking {
        ok(api.register("dave", "secret1"))
        // The server's own error text wins over the generic one.
        assertEquals(ApiResult.Fail("这个用户名已经有人用了"), api.register("dave", "secret2"))
        assertEquals(ApiResult.Unauthorized, api.login("dave", "wrong-pw"))
        assertEquals(ApiResult.Unauthorized, api.me("stk_unknown"))
        // A server without the routes: the check-in and redeem 404s name the missing route.
        val old = CloudApi(baseUrl = server.baseUrl() + "/old")
        assertEquals(ApiResult.Fail("服务端未更新（缺少签到接口），请先更新 Worker"), old.checkin("t"))
        assertEquals(ApiResult.Fail("服务端未更新（缺少兑换接口）"), old.redeem("CK-1", "t"))
        // Points has no route-specific text, so it falls back to the generic missing-route
        // message.
        assertEquals(ApiResult.Fail("接口不存在（服务端可能未更新）"), old.points("t"))
        val port = server.port()
        // After stop the port is closed, so the call cannot connect and maps to the network
        // message.
        server.stop()
        assertEquals(ApiResult.Fail("网络连不上，检查一下网络再试"), CloudApi(baseUrl = "http://127.0.0.1:$port").me("t"))
        // A new server is started so the @After stop has a live server to stop.
        server = StubServer.start(0)
    }
}
