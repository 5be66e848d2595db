// Stand-in for the cloud account service (auth, usage, check-in, points, redeem) and for the
// OpenAI-compatible chat API (POST .../chat/completions). Used by tests and by the README's start
// command. Everything is kept in memory; nothing here talks to any real service.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class StubServer {
    public static final int SIGNUP_BONUS = 30;     // reason "signup"
    public static final int INVITE_BONUS = 20;     // reason "invite", to inviter and invitee
    public static final int CHECKIN_REWARD = 5;    // reason "checkin" (PointsPayload default is 5)
    public static final int CHAT_COST = 3;         // reason "consume"; RechargeScreen: 3 points a question
    static final String TOKEN_PREFIX = "stk_";     // tokens issued here; unknown stk_ tokens get 401

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private record Entry(int delta, String reason, long ts, String ref) {}

    private static final class Account {
        final String username, password, inviteCode, installId;
        int points;
        LocalDate lastCheckin;
        long totalCalls, totalTokens;
        final Map<YearMonth, long[]> monthly = new HashMap<>(); // {calls, tokens}
        final List<Entry> history = new ArrayList<>();           // oldest first

        Account(String username, String password, String inviteCode, String installId) {
            this.username = username; this.password = password;
            this.inviteCode = inviteCode; this.installId = installId;
        }
    }

    private record Reply(int code, JsonObject body) {}

    private final Map<String, Account> accounts = new HashMap<>();   // by username
    private final Map<String, Account> byInvite = new HashMap<>();   // by invite code
    private final Map<String, Account> tokens = new HashMap<>();     // by bearer token
    private final Map<String, Integer> redeemCodes = new HashMap<>();
    private final AtomicLong seq = new AtomicLong();
    private volatile Clock clock = Clock.systemDefaultZone();
    private final HttpServer server;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:[port]; 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Makes [code] redeemable once for [points]. /redeem refuses every code not registered here. */
    public synchronized void registerRedeemCode(String code, int points) {
        redeemCodes.put(code.trim().toUpperCase(Locale.ROOT), points);
    }

    /** Sets an account's balance (recorded as an "adjust" history entry), e.g. 0 to provoke 402. */
    public synchronized void setPoints(String username, int points) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("no such account: " + username);
        if (points != a.points) credit(a, points - a.points, "adjust", "test");
    }

    public synchronized int points(String username) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("no such account: " + username);
        return a.points;
    }

    /** Replaces the clock that decides "today" for check-in and the month for usage. */
    public void setClock(Clock clock) { this.clock = clock; }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        StubServer s = start(port);
        System.out.println("stub server listening on " + s.baseUrl());
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { s.stop(); done.countDown(); }));
        done.await();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (path.endsWith("/chat/completions")) {
                r = post ? chat(bearer(ex), body) : chatError(405, "use POST", "invalid_request_error", "method_not_allowed");
            } else if (path.equals("/") || path.equals("/health")) {
                JsonObject o = new JsonObject();
                o.addProperty("ok", true);
                o.addProperty("service", "rescuer-stub");
                r = new Reply(200, o);
            } else if (!List.of("/auth/register", "/auth/login", "/me", "/checkin", "/points", "/redeem").contains(path)) {
                r = fail(404, "接口不存在：" + path);
            } else if (!post) {
                r = fail(405, "请用 POST");
            } else {
                JsonObject b = parseObject(body);
                if (b == null) {
                    r = fail(400, "请求体不是 JSON 对象");
                } else {
                    r = switch (path) {
                        case "/auth/register" -> register(b);
                        case "/auth/login" -> login(b);
                        default -> withAccount(bearer(ex), path, b);
                    };
                }
            }
        } catch (RuntimeException e) {
            r = fail(500, "stub error: " + e);
        }
        byte[] out = GSON.toJson(r.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.code(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized Reply withAccount(String token, String path, JsonObject b) {
        Account a = token == null ? null : tokens.get(token);
        if (a == null) return fail(401, "登录已过期，请重新登录");
        return switch (path) {
            case "/me" -> me(a);
            case "/checkin" -> checkin(a);
            case "/points" -> pointsOf(a);
            default -> redeem(a, str(b, "code"));
        };
    }

    // ---------------------------------------------------------------- account routes

    private synchronized Reply register(JsonObject b) {
        String username = str(b, "username").trim();
        String password = str(b, "password");
        String invite = str(b, "inviteCode").trim().toUpperCase(Locale.ROOT);
        String installId = str(b, "installId").trim();
        if (username.length() < 2) return fail(400, "用户名至少 2 个字符");
        if (password.length() < 6) return fail(400, "密码至少 6 位");
        if (accounts.containsKey(username)) return fail(409, "这个用户名已经有人用了");
        Account inviter = null;
        if (!invite.isEmpty()) {
            inviter = byInvite.get(invite);
            if (inviter == null) return fail(400, "邀请码不存在");
        }
        Account a = new Account(username, password, "INV" + Long.toString(1000 + seq.incrementAndGet(), 36).toUpperCase(Locale.ROOT), installId);
        accounts.put(username, a);
        byInvite.put(a.inviteCode, a);
        credit(a, SIGNUP_BONUS, "signup", null);
        // Inviting yourself from the same install earns nothing; registration still succeeds.
        boolean sameDevice = inviter != null && !installId.isEmpty() && installId.equals(inviter.installId);
        if (inviter != null && !sameDevice) {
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
        JsonObject o = ok();
        o.addProperty("token", token);
        o.addProperty("username", a.username);
        o.addProperty("points", a.points);
        o.addProperty("inviteCode", a.inviteCode);
        return new Reply(200, o);
    }

    private Reply me(Account a) {
        long[] m = a.monthly.getOrDefault(YearMonth.now(clock), new long[2]);
        JsonObject o = ok();   // snake_case keys, as CloudApi.MeResp reads them
        o.addProperty("username", a.username);
        o.addProperty("total_calls", a.totalCalls);
        o.addProperty("total_tokens", a.totalTokens);
        o.addProperty("month_calls", m[0]);
        o.addProperty("month_tokens", m[1]);
        o.addProperty("points", a.points);
        o.addProperty("checked_today", today().equals(a.lastCheckin));
        o.addProperty("checkin_reward", CHECKIN_REWARD);
        o.addProperty("invite_code", a.inviteCode);
        return new Reply(200, o);
    }

    private Reply checkin(Account a) {
        LocalDate today = today();
        boolean already = today.equals(a.lastCheckin);
        if (!already) {
            a.lastCheckin = today;
            credit(a, CHECKIN_REWARD, "checkin", today.toString());
        }
        JsonObject o = ok();
        o.addProperty("points", a.points);
        o.addProperty("gained", already ? 0 : CHECKIN_REWARD);
        o.addProperty("already", already);
        o.addProperty("message", already ? "今天已经签过啦" : "签到成功，+" + CHECKIN_REWARD + " 积分");
        return new Reply(200, o);
    }

    private Reply pointsOf(Account a) {
        JsonObject o = ok();   // camelCase keys, as CloudApi.PointsResp reads them
        o.addProperty("points", a.points);
        o.addProperty("checkedToday", today().equals(a.lastCheckin));
        o.addProperty("checkinReward", CHECKIN_REWARD);
        JsonArray h = new JsonArray();
        for (int i = a.history.size() - 1; i >= 0 && h.size() < 50; i--) {   // newest first
            Entry e = a.history.get(i);
            JsonObject j = new JsonObject();
            j.addProperty("delta", e.delta());
            j.addProperty("reason", e.reason());
            j.addProperty("ts", e.ts());
            if (e.ref() != null) j.addProperty("ref", e.ref());
            h.add(j);
        }
        o.add("history", h);
        return new Reply(200, o);
    }

    private Reply redeem(Account a, String raw) {
        String code = raw.trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) return fail(400, "先输入兑换码");
        Integer pts = redeemCodes.remove(code);   // one use only
        if (pts == null) return fail(400, "兑换码无效或已被使用");
        credit(a, pts, "redeem", code);
        JsonObject o = ok();
        o.addProperty("gained", pts);
        o.addProperty("points", a.points);
        o.addProperty("message", "兑换成功，+" + pts + " 积分");
        return new Reply(200, o);
    }

    private void credit(Account a, int delta, String reason, String ref) {
        a.points += delta;
        a.history.add(new Entry(delta, reason, clock.millis(), ref));
    }

    private LocalDate today() { return LocalDate.now(clock); }

    // ---------------------------------------------------------------- chat route

    private Reply chat(String key, String body) {
        if (key == null || key.isBlank()) return chatError(401, "missing API key", "invalid_request_error", "missing_api_key");
        if (key.startsWith("expired") || key.equals("invalid")) {
            return chatError(401, "invalid or expired API key", "invalid_request_error", "invalid_api_key");
        }
        Account a;
        synchronized (this) { a = tokens.get(key); }
        if (a == null && key.startsWith(TOKEN_PREFIX)) {
            return chatError(401, "登录已过期，请重新登录", "invalid_request_error", "invalid_api_key");
        }
        JsonObject req = parseObject(body);
        if (req == null || !(req.get("messages") instanceof JsonArray msgs) || msgs.isEmpty()) {
            return chatError(400, "body must be a JSON object with a non-empty messages array", "invalid_request_error", "bad_request");
        }
        List<String> images = new ArrayList<>();
        String prompt = ChatResponder.collect(msgs, images);
        String content = ChatResponder.reply(prompt, images);
        int promptTokens = estimateTokens(prompt) + 85 * images.size();
        int completionTokens = estimateTokens(content);
        String id = "chatcmpl-stub-" + seq.incrementAndGet();
        if (a != null) {
            synchronized (this) {
                if (a.points < CHAT_COST) {
                    return chatError(402, "积分不足，请签到或充值", "insufficient_quota", "insufficient_points");
                }
                credit(a, -CHAT_COST, "consume", id);
                long[] m = a.monthly.computeIfAbsent(YearMonth.now(clock), k -> new long[2]);
                a.totalCalls++; m[0]++;
                a.totalTokens += promptTokens + completionTokens; m[1] += promptTokens + completionTokens;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("object", "chat.completion");
        o.addProperty("created", clock.millis() / 1000);
        o.addProperty("model", req.has("model") && req.get("model").isJsonPrimitive() ? req.get("model").getAsString() : "stub");
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        msg.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", msg);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        o.add("choices", choices);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", completionTokens);
        usage.addProperty("total_tokens", promptTokens + completionTokens);
        o.add("usage", usage);
        return new Reply(200, o);
    }

    private static int estimateTokens(String s) { return Math.max(1, (s.length() + 1) / 2); }

    /** OpenAI-style error body; "ok"/"error" string are not used here because chat clients read error.message. */
    private static Reply chatError(int code, String message, String type, String errCode) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", type);
        e.addProperty("code", errCode);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return new Reply(code, o);
    }

    // ---------------------------------------------------------------- helpers

    /** JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    private static Reply ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("ok", true);
        return new Reply(200, o);
    }

    /** Account-route error: {"ok":false,"error":"..."}; CloudApi.errorFrom reads "error". */
    private static Reply fail(int code, String error) { return new Reply(code, obj("ok", false, "error", error)); }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        h = h.trim();
        return h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : h;
    }

    private static JsonObject parseObject(String body) {
        if (body == null || body.isBlank()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(body);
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
