// Stand-in for the publisher platform (account, task, payment and settings hosts) that cannot be had here.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves {@code version/GAME/VERSION.json} unsigned and the signed calls under {@code v2/GAME/} (or
 * {@code v2-test/GAME/}). All state lives in memory; the data file gives game code, secret, the demo
 * account, token lifetimes, settings values, mail config and the server-group table.
 */
public final class PlatformServer {

    public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "platform.properties");

    // Error codes in "code" (status 0). 1006 and 1363 are the ones the SDK acts on.
    static final int INVALID_SIGNATURE = 1001, UNKNOWN_GAME = 1002, MISSING_PARAMETER = 1003, TOKEN_EXPIRED = 1006,
            INVALID_REFRESH_TOKEN = 1007, WRONG_LOGIN = 1102, INVALID_EMAIL = 1201, EMAIL_TAKEN = 1202,
            ALREADY_BOUND = 1203, BAD_CODE = 1204, UNKNOWN_GROUP = 1301, NO_ROLE = 1302, BAD_PURCHASE = 1361,
            DUPLICATE_PURCHASE = 1363;

    private static final Pattern PLAYER_ID = Pattern.compile("\"playerId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PURCHASE_TOKEN = Pattern.compile("\"purchaseToken\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Properties data = new Properties();
    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();       // by platform_uid
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Mail> mails = new HashMap<>();             // by lower-case e-mail
    private final Map<String, String> purchases = new LinkedHashMap<>(); // purchaseToken -> record
    private final List<String> events = new ArrayList<>();
    private int nextUid = 100001;

    private static final class User {
        String uid, source, username, email, password; // password: md5 hex; null = data file's
        boolean playedGame;
        int logins;
        final Map<String, String> roles = new LinkedHashMap<>(); // server_code -> role_name
    }

    private static final class Token {
        final String uid;
        long expiresAt; // epoch ms

        Token(String uid, long expiresAt) { this.uid = uid; this.expiresAt = expiresAt; }
    }

    private static final class Mail {
        final String code;
        final long expiresAt; // epoch s

        Mail(String code, long expiresAt) { this.code = code; this.expiresAt = expiresAt; }
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code, httpStatus;

        ApiError(int code, String message) { this(code, message, 200); }

        ApiError(int code, String message, int httpStatus) { super(message); this.code = code; this.httpStatus = httpStatus; }
    }

    private PlatformServer(int port, Path dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(in);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "platform-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- public API for tests and main ----

    /** Reads stubs/server/platform.properties relative to the working directory. */
    public static PlatformServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static PlatformServer start(int port, Path dataFile) throws IOException {
        return new PlatformServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PlatformServer server = start(port, args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA);
        System.out.println("PlatformServer (game " + server.setting("game.code") + ") listening on " + server.url());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized String setting(String key) {
        return data.getProperty(key);
    }

    /** Changes a data-file value in memory (e.g. "settings.env", "token.access_lifetime", "group.s3"). */
    public synchronized void setSetting(String key, String value) {
        data.setProperty(key, value);
    }

    /** Makes every access token issued so far expired; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        for (Token t : accessTokens.values()) {
            t.expiresAt = 0;
        }
    }

    /** The code of the last mail sent to that address, or null. */
    public synchronized String lastMailCode(String email) {
        Mail m = mails.get(email.trim().toLowerCase());
        return m == null ? null : m.code;
    }

    /** Recorded events, oldest first, each {@code "event=value server=SERVER_CODE uid=PLATFORM_UID"}. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** Recorded purchase tokens, in order, mapped to {@code "product=ID server=CODE uid=UID guest=GUEST_ID"}. */
    public synchronized Map<String, String> purchases() {
        return new LinkedHashMap<>(purchases);
    }

    /** Roles of one user: server_code to role_name. Empty for an unknown uid. */
    public synchronized Map<String, String> roles(String platformUid) {
        User u = users.get(platformUid);
        return u == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<>(u.roles);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int httpStatus = 200;
        String body;
        try {
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    seg.add(decode(s));
                }
            }
            String first = seg.isEmpty() ? "" : seg.get(0);
            if (seg.size() == 3 && first.equals("version") && seg.get(2).endsWith(".json")) {
                String version = seg.get(2).substring(0, seg.get(2).length() - ".json".length());
                body = settings(seg.get(1), version);
                if (body == null) {
                    httpStatus = 404;
                    body = "{\"message\":\"settings not found\"}";
                }
            } else if (seg.size() >= 3 && (first.equals("v2") || first.equals("v2-test"))) {
                Map<String, String> params = new LinkedHashMap<>();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type == null || type.contains("x-www-form-urlencoded")) {
                    collectWg(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
                }
                collectWg(ex.getRequestURI().getRawQuery(), params); // query last, as the SDK signs it
                try {
                    Object result = signed(seg.get(1), String.join("/", seg.subList(2, seg.size())), params);
                    body = reply(1, 0, "", result);
                } catch (ApiError e) {
                    httpStatus = e.httpStatus;
                    body = reply(0, e.code, e.getMessage(), null);
                }
            } else {
                httpStatus = 404;
                body = reply(0, 404, "not found", null);
            }
        } catch (Exception e) {
            httpStatus = 500;
            body = reply(0, 500, String.valueOf(e), null);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + httpStatus + " "
                + (body.length() > 160 ? body.substring(0, 160) + "..." : body));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String settings(String game, String version) {
        if (!game.equals(data.getProperty("game.code"))) {
            return null;
        }
        String env = setting("settings.env");
        if ("debug".equals(env)) {
            env = md5(version + "." + setting("game.secret") + ".dev"); // what WGSDK.isDebugEnv accepts
        }
        Map<String, Object> cache = obj(
                "role_id_map", Long.parseLong(setting("settings.cache.role_id_map").trim()),
                "purchase", Long.parseLong(setting("settings.cache.purchase").trim()));
        return json(obj(
                "env", env,
                "log", Boolean.parseBoolean(setting("settings.log").trim()),
                "policy_version", Integer.parseInt(setting("settings.policy_version").trim()),
                "bulletin_version", Integer.parseInt(setting("settings.bulletin_version").trim()),
                "cache", cache));
    }

    /** Checks game code and wg_sig, then runs the endpoint. params hold the wg_ fields, prefix stripped. */
    private synchronized Object signed(String game, String endpoint, Map<String, String> params) throws ApiError {
        String gameCode = setting("game.code");
        if (!game.equals(gameCode) || !gameCode.equals(params.get("game_code"))) {
            throw new ApiError(UNKNOWN_GAME, "unknown game code");
        }
        TreeMap<String, String> sorted = new TreeMap<>(params);
        String sig = sorted.remove("sig");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        if (sig == null || !md5(query + setting("game.secret")).equalsIgnoreCase(sig)) {
            throw new ApiError(INVALID_SIGNATURE, "invalid signature");
        }
        switch (endpoint) {
            case "platform/login": return login(params);
            case "platform/refresh-token": return refresh(params);
            case "third-party/register": return register(params);
            case "mail/get-config": return obj(
                    "expired", intSetting("mail.expired"),
                    "interval_time", intSetting("mail.interval_time"),
                    "limit_per_day", intSetting("mail.limit_per_day"),
                    "try_limit", intSetting("mail.try_limit"));
            case "mail/send": return sendMail(params);
            case "third-party/bind-account": return bind(params);
            case "member/get-server-code": {
                user(params);
                String group = required(params, "server_group");
                String code = setting("group." + group);
                if (code == null) {
                    throw new ApiError(UNKNOWN_GROUP, "unknown server group: " + group);
                }
                return obj("server_code", code);
            }
            case "member/set-role": {
                User u = user(params);
                String server = required(params, "server_code");
                u.roles.put(server, params.containsKey("role_name") ? params.get("role_name") : "");
                u.playedGame = true;
                return obj("server_code", server, "role_name", u.roles.get(server), "game_uid", params.get("game_uid"));
            }
            case "member/delete-role": {
                User u = user(params);
                String server = required(params, "server_code");
                if (u.roles.remove(server) == null) {
                    throw new ApiError(NO_ROLE, "no role on server " + server);
                }
                return obj("server_code", server);
            }
            case "event/send": {
                User u = user(params);
                String event = required(params, "event");
                events.add(event + "=" + str(params.get("value")) + " server=" + str(params.get("server_code")) + " uid=" + u.uid);
                return obj("event", event);
            }
            case "payment/google": return payGoogle(params);
            default:
                throw new ApiError(404, "unknown endpoint " + endpoint, 404);
        }
    }

    // ---- endpoints ----

    private Object login(Map<String, String> p) throws ApiError {
        String email = required(p, "email").trim();
        String password = required(p, "password");
        User u = byEmail(email);
        if (u == null && email.equalsIgnoreCase(setting("account.email"))) {
            u = newUser("account", email);
            u.email = email;
        }
        String expected = u == null ? null : u.password != null ? u.password : md5(setting("account.password"));
        if (expected == null || !expected.equalsIgnoreCase(password)) {
            throw new ApiError(WRONG_LOGIN, "Incorrect e-mail or password.");
        }
        return session(u, true);
    }

    private Object refresh(Map<String, String> p) throws ApiError {
        Token t = refreshTokens.remove(str(p.get("refresh_token"))); // spent: each refresh issues a new one
        if (t == null || t.expiresAt <= System.currentTimeMillis()) {
            throw new ApiError(INVALID_REFRESH_TOKEN, "invalid or expired refresh token");
        }
        return session(users.get(t.uid), true);
    }

    private Object register(Map<String, String> p) throws ApiError {
        String source = required(p, "source");
        Matcher m = PLAYER_ID.matcher(str(p.get("auth_data")));
        if (!m.find() || m.group(1).isEmpty()) {
            throw new ApiError(MISSING_PARAMETER, "auth_data has no playerId");
        }
        String playerId = m.group(1);
        User u = null;
        for (User x : users.values()) {
            if (source.equals(x.source) && playerId.equals(x.username)) {
                u = x;
            }
        }
        boolean exist = u != null;
        if (u == null) {
            u = newUser(source, playerId);
        }
        return session(u, exist);
    }

    private Object sendMail(Map<String, String> p) throws ApiError {
        user(p);
        String email = required(p, "email").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(INVALID_EMAIL, "invalid e-mail address");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        long now = System.currentTimeMillis() / 1000;
        long expired = now + intSetting("mail.expired");
        mails.put(email.toLowerCase(), new Mail(code, expired));
        System.out.println("MAIL to " + email + ": code " + code);
        return obj("email", email, "sendTime", now, "expired", expired, "hash", md5(email + code));
    }

    private Object bind(Map<String, String> p) throws ApiError {
        User u = user(p);
        String email = required(p, "email").trim();
        String password = required(p, "password");
        Mail m = mails.get(email.toLowerCase());
        if (m == null || !m.code.equals(str(p.get("code")).trim()) || m.expiresAt <= System.currentTimeMillis() / 1000) {
            throw new ApiError(BAD_CODE, "invalid or expired verification code");
        }
        if (u.email != null) {
            throw new ApiError(ALREADY_BOUND, "account already bound to an e-mail");
        }
        if (byEmail(email) != null || email.equalsIgnoreCase(setting("account.email"))) {
            throw new ApiError(EMAIL_TAKEN, "e-mail already bound to another account");
        }
        mails.remove(email.toLowerCase());
        u.email = email;
        u.password = password.toLowerCase();
        return null;
    }

    private Object payGoogle(Map<String, String> p) throws ApiError {
        User u = str(p.get("access_token")).isEmpty() ? null : user(p); // guest payments carry no token
        Matcher m = PURCHASE_TOKEN.matcher(str(p.get("inapp_purchase_data")));
        if (!m.find() || m.group(1).isEmpty()) {
            throw new ApiError(BAD_PURCHASE, "inapp_purchase_data has no purchaseToken");
        }
        String token = m.group(1);
        if (purchases.containsKey(token)) {
            throw new ApiError(DUPLICATE_PURCHASE, "purchase already processed");
        }
        purchases.put(token, "product=" + str(p.get("inapp_product_id")) + " server=" + str(p.get("server_code"))
                + " uid=" + (u == null ? "" : u.uid) + " guest=" + str(p.get("guest_id")));
        return obj("purchase_token", token, "product_id", str(p.get("inapp_product_id")));
    }

    // ---- users and tokens ----

    private User newUser(String source, String username) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.source = source;
        u.username = username;
        users.put(u.uid, u);
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The user of the access_token param; 1006 when it is missing, unknown or expired. */
    private User user(Map<String, String> p) throws ApiError {
        Token t = accessTokens.get(str(p.get("access_token")));
        if (t == null || t.expiresAt <= System.currentTimeMillis()) {
            throw new ApiError(TOKEN_EXPIRED, "token expired");
        }
        return users.get(t.uid);
    }

    /** Issues a new access/refresh token pair and answers the login-shaped data. */
    private Map<String, Object> session(User u, boolean exist) {
        long accessLife = Long.parseLong(setting("token.access_lifetime").trim());
        long refreshLife = Long.parseLong(setting("token.refresh_lifetime").trim());
        long now = System.currentTimeMillis();
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, new Token(u.uid, now + accessLife * 1000));
        refreshTokens.put(refresh, new Token(u.uid, now + refreshLife * 1000));
        u.logins++;
        return obj(
                "platform_uid", u.uid,
                "username", u.username,
                "email", u.email,
                "source", u.source,
                "accessToken", access,
                "refreshToken", refresh,
                "accessTokenExpired", accessLife,
                "refreshTokenExpired", refreshLife,
                "account_bind", u.email != null,
                "exist", exist,
                "first_login", u.logins == 1,
                "played_game", u.playedGame);
    }

    // ---- helpers ----

    private int intSetting(String key) {
        return Integer.parseInt(setting(key).trim());
    }

    private static String required(Map<String, String> p, String key) throws ApiError {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiError(MISSING_PARAMETER, "missing parameter " + key);
        }
        return v;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /** Adds the wg_-prefixed pairs of a url-encoded string to params, prefix stripped; later keys win. */
    private static void collectWg(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (key.startsWith("wg_")) {
                params.put(key.substring(3), value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reply(int status, int code, String message, Object data) {
        return json(obj("status", status, "code", code, "message", message,
                "responseTime", System.currentTimeMillis() / 1000, "data", data));
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Maps, strings, numbers, booleans and null; strings escaped per RFC 8259. */
    static String json(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        String s = v.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
