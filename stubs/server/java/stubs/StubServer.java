// Stand-in for the cloud account service (auth, usage, check-in, points, redeem) and for the
// OpenAI-compatible chat API (POST .../chat/completions). Used by tests and by the README's start
// command. Everything is kept in memory; nothing here talks to any real service.
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers every request on one HTTP context, routing by path in handle. Account routes share
 * in-memory maps guarded by the instance lock, and every balance change goes through credit, so
 * points and history stay in step. Registration or login issues the stk_ tokens that the chat
 * route then charges CHAT_COST per answer. The test hooks registerRedeemCode, setPoints and
 * setClock change the same state the routes read.
 */
public final class StubServer {
    public static final int SIGNUP_BONUS = 30;     // history reason "signup"
    public static final int INVITE_BONUS = 20;     // reason "invite", to both inviter and invitee
    public static final int CHECKIN_REWARD = 5;    // reason "checkin" (PointsPayload's default is 5)
    public static final int CHAT_COST = 3;         // reason "consume"; RechargeScreen counts 3 points a question
    static final String TOKEN_PREFIX = "stk_";     // every token issued here; an unknown stk_ token gets 401
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> ACCOUNT_ROUTES =
        List.of("/auth/register", "/auth/login", "/me", "/checkin", "/points", "/redeem");

    private record Entry(int delta, String reason, long ts, String ref) {}
    private record Reply(int code, JsonObject body) {}

    private static final class Account {
        final String username, password, inviteCode, installId;
        int points;
        LocalDate lastCheckin;
        long totalCalls, totalTokens;
        final Map<YearMonth, long[]> monthly = new HashMap<>();  // {calls, tokens}
        final List<Entry> history = new ArrayList<>();          // oldest first
        Account(String username, String password, String inviteCode, String installId) {
            this.username = username; this.password = password; this.inviteCode = inviteCode; this.installId = installId;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();  // by username
    private final Map<String, Account> byInvite = new HashMap<>();  // by invite code
    private final Map<String, Account> tokens = new HashMap<>();    // by bearer token
    private final Map<String, Integer> redeemCodes = new HashMap<>();
    private final AtomicLong seq = new AtomicLong();
    private volatile Clock clock = Clock.systemDefaultZone();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:[port]; 0 picks a free port. */
    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new UncheckedIOException("cannot listen on port " + port, e); }
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Makes [code] redeemable once for [points]; /redeem refuses every code not registered here. */
    public synchronized void registerRedeemCode(String code, int points) {
        redeemCodes.put(code.trim().toUpperCase(Locale.ROOT), points);
    }

    /** Sets an account's balance (logged as an "adjust" history entry), e.g. to 0 to provoke 402. */
    public synchronized void setPoints(String username, int points) {
        Account a = account(username);
        if (points != a.points) credit(a, points - a.points, "adjust", "test");
    }

    public synchronized int points(String username) { return account(username).points; }
    /** Replaces the clock that decides "today" for check-in and the month for usage. */
    public void setClock(Clock clock) { this.clock = clock; }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("stub server listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8787).baseUrl());
        Thread.currentThread().join();  // runs until the process is killed
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            JsonObject b = parseObject(body);
            r = path.endsWith("/chat/completions")
                ? (post ? chat(bearer(ex), b) : chatError(405, "use POST", "invalid_request_error", "method_not_allowed"))
                : path.equals("/") || path.equals("/health") ? ok("service", "rescuer-stub")
                : !ACCOUNT_ROUTES.contains(path) ? fail(404, "接口不存在：" + path)
                : !post ? fail(405, "请用 POST")
                : b == null ? fail(400, "请求体不是 JSON 对象")
                : path.equals("/auth/register") ? register(b)
                : path.equals("/auth/login") ? login(b)
                : withAccount(bearer(ex), path, b);
        } catch (RuntimeException e) {
            r = fail(500, "stub error: " + e);
        }
        byte[] out = GSON.toJson(r.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.code(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized Reply withAccount(String token, String path, JsonObject b) {
        Account a = tokens.get(token);
        if (a == null) return fail(401, "登录已过期，请重新登录");
        return switch (path) {
            case "/me" -> me(a);
            case "/checkin" -> checkin(a);
            case "/points" -> pointsOf(a);
            default -> redeem(a, str(b, "code"));
        };
    }

    private synchronized Reply register(JsonObject b) {
        String username = str(b, "username").trim(), password = str(b, "password");
        String invite = str(b, "inviteCode").trim().toUpperCase(Locale.ROOT), installId = str(b, "installId").trim();
        if (username.length() < 2) return fail(400, "用户名至少 2 个字符");
        if (password.length() < 6) return fail(400, "密码至少 6 位");
        if (accounts.containsKey(username)) return fail(409, "这个用户名已经有人用了");
        Account inviter = invite.isEmpty() ? null : byInvite.get(invite);
        if (!invite.isEmpty() && inviter == null) return fail(400, "邀请码不存在");
        String code = "INV" + Long.toString(46656 + seq.incrementAndGet(), 36).toUpperCase(Locale.ROOT);
        Account a = new Account(username, password, code, installId);
        accounts.put(username, a);
        byInvite.put(code, a);
        credit(a, SIGNUP_BONUS, "signup", null);
        // Inviting yourself from the same install earns nothing; the registration still succeeds.
        if (inviter != null && (installId.isEmpty() || !installId.equals(inviter.installId))) {
            credit(inviter, INVITE_BONUS, "invite", username);
            credit(a, INVITE_BONUS, "invite", inviter.username);
        }
        return authReply(a);
    }

    private synchronized Reply login(JsonObject b) {
        Account a = accounts.get(str(b, "username").trim());
        if (a == null || !a.password.equals(str(b, "password"))) return fail(401, "用户名或密码不对");
        return authReply(a);
    }

    private Reply authReply(Account a) {
        String token = TOKEN_PREFIX + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return ok("token", token, "username", a.username, "points", a.points, "inviteCode", a.inviteCode);
    }

    private Reply me(Account a) {  // snake_case keys, as CloudApi.MeResp reads them
        long[] m = a.monthly.getOrDefault(YearMonth.now(clock), new long[2]);
        return ok("username", a.username, "total_calls", a.totalCalls, "total_tokens", a.totalTokens,
            "month_calls", m[0], "month_tokens", m[1], "points", a.points,
            "checked_today", today().equals(a.lastCheckin), "checkin_reward", CHECKIN_REWARD, "invite_code", a.inviteCode);
    }

    private Reply checkin(Account a) {
        boolean already = today().equals(a.lastCheckin);
        if (!already) {
            a.lastCheckin = today();
            credit(a, CHECKIN_REWARD, "checkin", a.lastCheckin.toString());
        }
        return ok("points", a.points, "gained", already ? 0 : CHECKIN_REWARD, "already", already,
            "message", already ? "今天已经签过啦" : "签到成功，+" + CHECKIN_REWARD + " 积分");
    }

    private Reply pointsOf(Account a) {  // camelCase keys, as CloudApi.PointsResp reads them
        JsonArray h = new JsonArray();
        for (int i = a.history.size() - 1; i >= 0 && h.size() < 50; i--) {  // newest first
            Entry e = a.history.get(i);
            h.add(obj("delta", e.delta(), "reason", e.reason(), "ts", e.ts(), "ref", e.ref()));
        }
        return ok("points", a.points, "checkedToday", today().equals(a.lastCheckin), "checkinReward", CHECKIN_REWARD, "history", h);
    }

    private Reply redeem(Account a, String raw) {
        String code = raw.trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) return fail(400, "先输入兑换码");
        Integer pts = redeemCodes.remove(code);  // each code works once
        if (pts == null) return fail(400, "兑换码无效或已被使用");
        credit(a, pts, "redeem", code);
        return ok("gained", pts, "points", a.points, "message", "兑换成功，+" + pts + " 积分");
    }

    private void credit(Account a, int delta, String reason, String ref) {
        a.points += delta;
        a.history.add(new Entry(delta, reason, clock.millis(), ref));
    }

    private Account account(String username) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("no such account: " + username);
        return a;
    }

    private LocalDate today() { return LocalDate.now(clock); }

    private Reply chat(String key, JsonObject req) {
        if (key.isBlank()) return chatError(401, "missing API key", "invalid_request_error", "missing_api_key");
        Account a;
        synchronized (this) { a = tokens.get(key); }
        // Any other key passes: only a blank key, "invalid", a key starting with "expired" or an
        // unknown stk_ token is refused. The real OpenAI API refuses every key it did not issue
        // with 401 invalid_api_key.
        if (key.startsWith("expired") || key.equals("invalid") || (a == null && key.startsWith(TOKEN_PREFIX))) {
            return chatError(401, "API key 无效或登录已过期", "invalid_request_error", "invalid_api_key");
        }
        if (req == null || !(req.get("messages") instanceof JsonArray msgs) || msgs.isEmpty()) {
            return chatError(400, "body must be a JSON object with a non-empty messages array", "invalid_request_error", "bad_request");
        }
        List<String> images = new ArrayList<>();
        String prompt = ChatResponder.collect(msgs, images);
        String content = ChatResponder.reply(prompt, images);
        // Token counts are estimates here, not tokenizer output: half the character count (at
        // least 1), plus 85 per image. For example, a 10-character prompt with one image gives 5 +
        // 85 = 90 prompt tokens.
        int promptTokens = Math.max(1, prompt.length() / 2) + 85 * images.size(), completionTokens = Math.max(1, content.length() / 2);
        String id = "chatcmpl-stub-" + seq.incrementAndGet();
        if (a != null) synchronized (this) {  // account tokens are charged; any other key is a user's own key, free here
            // An empty balance gives status 402 here. OpenAI reports insufficient_quota with
            // status 429 instead.
            if (a.points < CHAT_COST) return chatError(402, "积分不足，请签到或充值", "insufficient_quota", "insufficient_points");
            credit(a, -CHAT_COST, "consume", id);
            long[] m = a.monthly.computeIfAbsent(YearMonth.now(clock), k -> new long[2]);
            a.totalCalls++; m[0]++;
            a.totalTokens += promptTokens + completionTokens; m[1] += promptTokens + completionTokens;
        }
        JsonArray choices = new JsonArray();
        choices.add(obj("index", 0, "message", obj("role", "assistant", "content", content), "finish_reason", "stop"));
        // A missing or non-primitive model falls back to "stub" here. OpenAI rejects a request
        // without a model with 400 invalid_request_error.
        String model = req.get("model") != null && req.get("model").isJsonPrimitive() ? req.get("model").getAsString() : "stub";
        return new Reply(200, obj("id", id, "object", "chat.completion", "created", clock.millis() / 1000, "model", model,
            "choices", choices, "usage", obj("prompt_tokens", promptTokens, "completion_tokens", completionTokens,
                "total_tokens", promptTokens + completionTokens)));
    }

    /** OpenAI-style error body {"error":{"message","type","code"}}. */
    private static Reply chatError(int code, String message, String type, String errCode) {
        return new Reply(code, obj("error", obj("message", message, "type", type, "code", errCode)));
    }

    /** JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean bool) o.addProperty(k, bool);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    private static Reply ok(Object... kv) {
        JsonObject o = obj("ok", true);
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return new Reply(200, o);
    }

    /** Account-route error {"ok":false,"error":"..."}; CloudApi.errorFrom shows "error". */
    private static Reply fail(int code, String error) { return new Reply(code, obj("ok", false, "error", error)); }

    private static String bearer(HttpExchange ex) {
        String h = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "").trim();
        return h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : h;
    }

    /** Blank body reads as {}; anything but a JSON object gives null. */
    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
