/*
 * Stand-in for the app's own server, which cannot be had. A small HTTP server (JDK only) bound to
 * 127.0.0.1 that answers the paths the app calls in the app's {code, desc, data} shape. Everything it
 * answers comes from state it keeps in memory (accounts, sessions, balances, sign records, the help
 * list, photos, videos, identity and payout details, uploaded files) and the request's values; nothing is
 * kept after it stops.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LocalServer {

    /** One account of the app, as the server keeps it. */
    public static class Account {
        public int id;
        public String password;
        public String sessionId;
        public String nickname;
        /** 1 male, 2 female. */
        public int sex;
        /** Gold balance. */
        public int giftCount;
        public int remainShareAwardTimes;
        public int superFreeVideoTime;
        /** Signs in the current 7-day cycle. */
        public int signTotal;
        public LocalDate lastSignDate;

        // ---- sign-up ----
        public String birthday;
        public int country;
        public String inviteUid;
        /** Comma-separated interest ids. */
        public String interest;
        public String phone;
        /** Chosen labels; null until chosen. */
        public String labels;
        public int freeVideo;
        /** The third-party login the account was made with (4 Facebook, 5 Google; 0 none) and its user id there. */
        public int loginType;
        public String openId;
        /** A female account whose verification has been accepted. */
        public boolean verified;
        // ---- verification (helper VERIFY) ----
        public final List<Map<String, Object>> photos = new ArrayList<>();
        public final List<Map<String, Object>> videos = new ArrayList<>();
        /** The identity and payout details last submitted, with their review statuses; null before any. */
        public Map<String, Object> identity;
        // ---- memberships and recharge ----
        public int chatCoin;
        /** The last day of each membership tier (null: never had it) and the good it was last bought with. */
        public LocalDate vipUntil;
        public LocalDate superVipUntil;
        public String vipProductId;
        public String superVipProductId;
        // ---- drive mall ----
        /** The ids of the accounts this one follows. */
        public final Set<Integer> follows = new HashSet<>();
        /** Mounts owned: id, mall_id, days and price last bought, expiry (epoch seconds), use (1 in use). */
        public final List<Map<String, Object>> goods = new ArrayList<>();
        /** Chat messages received: from, type (60 for a sent mount, the app's ChatType.SEND_MOUNT), content. */
        public final List<Map<String, Object>> messages = new ArrayList<>();
        /** Asks for a mount made of this account, and mounts given to it, not yet seen. */
        public int sendUnread;
        public int goodsUnread;
        // ---- calls (helper CALLS) ----
        /** Gold a minute that the paying side is charged for a call with this account (video, voice). */
        public int videoPrice;
        public int audioPrice;
        public int level;
        // ---- profile pages ----
        public String headImage;
        public String signature;
        public String height;
        public String income;
        public String marry;
        public String weight;
        public String bust;
        public Integer education;
        public Integer job;
        public String facebook;
        public String twitter;
        public String whatsApp;
        public String phoneShow;
        /** Review of each contact: 0 under review, 1 approved; null while the contact is empty. */
        public Integer facebookStatus;
        public Integer twitterStatus;
        public Integer whatsappStatus;
        /** The ids of who opened this account's details, latest first. */
        public final List<Integer> visitors = new ArrayList<>();
        /** When the account last listed its visitors (0: never). */
        public long visitorsSeenAt;
    }

    /** Answers one path; account is the caller's account, or null where no login is needed. */
    interface Handler {
        Map<String, Object> handle(Map<String, String> params, Account account);
    }

    record Route(boolean loginNeeded, Handler handler) {
    }

    private static final int SIGN_CYCLE_DAYS = 7;

    private final int requestedPort;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final List<Map<String, Object>> helpEntries = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;
    // ---- verification (helper VERIFY) ----
    /** The identity and payout fields the app submits and reads back. */
    private static final String[] IDENTITY_KEYS = {"real_name", "ID_number", "video_url", "payee_country",
            "payee_address", "bank_country", "swift_code", "account_number", "whatsapp", "twitter", "phone",
            "weixin", "qq"};
    private final Set<String> uploadTokens = new HashSet<>();
    /** Uploaded files by key, served under /upload/. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextItemId = 1;
    /** The feedback sent from the feedback screen, with its sender. */
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    private HttpServer http;
    /** Calls, gifts and the message socket (helper CALLS). */
    public final Calls calls = new Calls(this, routes, accounts);
    /** Chat messages, paid chat rules and contacts (helper CHAT). */
    public final Chats chats = new Chats(this, routes, accounts);
    /** Scripted messages accounts set for the users who open their chats. */
    public final Scripts scripts = new Scripts(routes, accounts);

    public LocalServer(int port) {
        this.requestedPort = port;
        routes.put("/app/misc/help.php", new Route(false, this::help));
        routes.put("/app/misc/feedback.php", new Route(true, (p, a) -> {
            feedback.add(map("uid", a.id, "content", p.get("content")));
            return ok(map("result", 1));
        }));
        routes.put("/app/user/sign_list.php", new Route(true, this::signList));
        routes.put("/app/user/sign.php", new Route(true, this::sign));
        routes.put("/app/user/my_info.php", new Route(true, this::myInfo));
        addSignUpRoutes();
        addPayRoutes();
        addProfileRoutes();
        // verification (helper VERIFY)
        routes.put("/app/user/photos.php", new Route(true, this::photos));
        routes.put("/app/paycall/user_identity.php", new Route(true, this::userIdentity));
        routes.put("/app/paycall/user_identity_auth.php", new Route(true, this::userIdentityAuth));
        routes.put("/app/paycall/user_register_identity.php", new Route(false, this::registerIdentity));
        routes.put("/app/mailbox/video_list.php", new Route(false, this::videoList));
        routes.put("/app/mailbox/video_upload.php", new Route(true, this::videoUpload));
        routes.put("/app/upload/token.php", new Route(false, this::uploadToken));
        addMallRoutes();
        addHelp("How do I get gold?",
                "Sign in every day from the sign dialog, or recharge from the membership page.");
        addHelp("How does the daily sign work?",
                "Each day you sign you get that day's gold; the rewards rise over a 7-day cycle and then start again.");
        addHelp("How do I change my profile?",
                "Open your personal page and edit the fields you want to change.");
    }

    public LocalServer start() {
        try {
            http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::exchange);
        http.start();
        calls.openSocket();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        calls.closeSocket();
    }

    public int getPort() {
        return http != null ? http.getAddress().getPort() : requestedPort;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized Account createAccount(String nickname, int sex) {
        Account account = new Account();
        account.id = nextId++;
        account.password = Long.toHexString(random.nextLong());
        account.sessionId = UUID.randomUUID().toString();
        account.nickname = nickname;
        account.sex = sex;
        accounts.put(account.id, account);
        return account;
    }

    public synchronized Account account(int id) {
        return accounts.get(id);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                String name = path.substring("/img/".length(), path.length() - ".png".length());
                send(ex, 200, "image/png", png(name));
                return;
            }
            if (path.startsWith("/svga/")) {
                send(ex, 200, "application/octet-stream", ("placeholder animation " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/upload/")) {
                byte[] file = uploadedFile(path.substring("/upload/".length()));
                send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            if (path.equals("/service") || path.equals("/pay/agent")) {
                send(ex, 200, "text/html; charset=utf-8", contactPage(path.equals("/pay/agent")));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (path.equals("/app/upload/file.php")) {
                send(ex, 200, "application/json; charset=utf-8",
                        toJson(upload(params, ex.getRequestBody().readAllBytes())).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            Map<String, Object> reply = dispatch(path, params);
            int status = reply == null ? 404 : 200;
            if (reply == null) {
                reply = reply(404, "unknown path", null);
            }
            send(ex, status, "application/json; charset=utf-8",
                    toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The reply for a path, or null when no handler knows the path. */
    private synchronized Map<String, Object> dispatch(String path, Map<String, String> params) {
        Route route = routes.get(path);
        if (route == null) {
            return null;
        }
        Account account = null;
        if (route.loginNeeded()) {
            account = loggedIn(params);
            if (account == null) {
                return reply(401, "not logged in", null);
            }
        }
        return route.handler().handle(params, account);
    }

    /** The account whose uid and session_id both match the request's, or null. */
    Account loggedIn(Map<String, String> params) {
        try {
            Account account = accounts.get(Integer.parseInt(params.getOrDefault("uid", "")));
            if (account != null && account.sessionId.equals(params.get("session_id"))) {
                return account;
            }
        } catch (NumberFormatException e) {
            // no valid uid: not logged in
        }
        return null;
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 64x64 solid PNG whose colour comes from the name, so each image looks the same every time. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- handlers ----

    private Map<String, Object> help(Map<String, String> params, Account account) {
        return ok(map("result", 1, "msg", helpEntries));
    }

    private Map<String, Object> signList(Map<String, String> params, Account account) {
        List<Object> rewards = new ArrayList<>();
        for (int day = 1; day <= SIGN_CYCLE_DAYS; day++) {
            rewards.add(map("day", day, "name", rewardName(day)));
        }
        return ok(map("result", 1, "msg", map(
                "sign_total", account.signTotal,
                "is_sign_today", signedToday(account) ? 1 : 0,
                "reward", rewards)));
    }

    private Map<String, Object> sign(Map<String, String> params, Account account) {
        if (signedToday(account)) {
            return reply(200, "already signed today", map("result", 0));
        }
        account.signTotal = account.signTotal >= SIGN_CYCLE_DAYS ? 1 : account.signTotal + 1;
        account.lastSignDate = LocalDate.now();
        account.giftCount += rewardGold(account.signTotal);
        return ok(map("result", 1, "msg", map(
                "reward", map("name", rewardName(account.signTotal), "photo_url", goldPhotoUrl()),
                "gift_count", account.giftCount)));
    }

    private Map<String, Object> myInfo(Map<String, String> params, Account account) {
        return ok(map("result", 1, "msg", map(
                "gift_count", account.giftCount,
                "super_free_video_time", account.superFreeVideoTime,
                "nickname", account.nickname,
                "sex", account.sex,
                "id", account.id)));
    }

    // ---- verification handlers (helper VERIFY) ----

    private Map<String, Object> photos(Map<String, String> params, Account account) {
        switch (params.getOrDefault("action", "")) {
            case "view":
                return ok(map("result", 1, "msg", account.photos));
            case "insert": {
                String url = params.getOrDefault("image_url", "");
                if (url.isEmpty()) {
                    return reply(400, "image_url is required", null);
                }
                Map<String, Object> photo = map("id", String.valueOf(nextItemId++),
                        "name", url.substring(url.lastIndexOf('/') + 1), "path", url, "thumb", url,
                        "ctime", String.valueOf(System.currentTimeMillis() / 1000), "hits", "0", "status", "0");
                account.photos.add(photo);
                return ok(map("result", 1, "msg", photo));
            }
            case "delete":
                if (!account.photos.removeIf(p -> p.get("id").equals(params.get("id")))) {
                    return reply(404, "photo not found", null);
                }
                return ok(map("result", 1));
            default:
                return reply(400, "unknown action", null);
        }
    }

    private Map<String, Object> userIdentity(Map<String, String> params, Account account) {
        return account.identity == null ? ok(map("result", 4)) : ok(map("result", 1, "msg", account.identity));
    }

    private Map<String, Object> userIdentityAuth(Map<String, String> params, Account account) {
        String missing = missingIdentityField(params);
        if (missing != null) {
            return reply(400, missing + " is required", null);
        }
        account.identity = identity(params);
        return ok(map("result", 1));
    }

    private Map<String, Object> registerIdentity(Map<String, String> params, Account none) {
        if (!registerSignatureValid(params)) {
            return reply(403, "invalid signature", null);
        }
        String missing = missingIdentityField(params);
        if (missing != null) {
            return reply(400, missing + " is required", null);
        }
        if (thirdPartyTaken(params)) {
            return reply(400, "this account is already registered", null);
        }
        Account account = signUp(params, params.getOrDefault("nickname", ""), 2);
        account.identity = identity(params);
        return ok(map("result", 1, "msg", signIn(account)));
    }

    private Map<String, Object> videoList(Map<String, String> params, Account none) {
        Account account = null;
        try {
            account = accounts.get(Integer.parseInt(params.getOrDefault("user_id", "")));
        } catch (NumberFormatException e) {
            // no valid user id
        }
        return account == null ? reply(404, "no such user", null) : ok(map("result", 1, "msg", account.videos));
    }

    private Map<String, Object> videoUpload(Map<String, String> params, Account account) {
        String url = params.getOrDefault("video_url", "");
        if (url.isEmpty()) {
            return reply(400, "video_url is required", null);
        }
        Map<String, Object> video = map("id", nextItemId++, "url", url,
                "ctime", String.valueOf(System.currentTimeMillis() / 1000));
        account.videos.add(video);
        return ok(map("result", 1, "msg", video));
    }

    private Map<String, Object> uploadToken(Map<String, String> params, Account none) {
        String token = UUID.randomUUID().toString();
        uploadTokens.add(token);
        return ok(map("token", token));
    }

    /** Stores the bytes under the key (letters, digits, '/', '.', '_', '-') and answers their URL. */
    private synchronized Map<String, Object> upload(Map<String, String> params, byte[] body) {
        String key = params.getOrDefault("key", "");
        if (!uploadTokens.contains(params.get("token"))) {
            return reply(401, "invalid upload token", null);
        }
        if (!key.matches("[A-Za-z0-9._/-]+") || key.contains("..") || body.length == 0) {
            return reply(400, "bad key or empty file", null);
        }
        uploads.put(key, body);
        return ok(map("url", baseUrl() + "/upload/" + key));
    }

    public synchronized byte[] uploadedFile(String key) {
        return uploads.get(key);
    }

    /** The submitted identity: the fields given, status 0 (pending review), and each given contact pending. */
    private static Map<String, Object> identity(Map<String, String> params) {
        Map<String, Object> identity = new LinkedHashMap<>();
        for (String key : IDENTITY_KEYS) {
            identity.put(key, params.getOrDefault(key, ""));
        }
        identity.put("status", 0);
        identity.put("wx_status", params.getOrDefault("weixin", "").isEmpty() ? -1 : 0);
        identity.put("qq_status", params.getOrDefault("qq", "").isEmpty() ? -1 : 0);
        identity.put("whatsapp_status", params.getOrDefault("whatsapp", "").isEmpty() ? -1 : 0);
        identity.put("twitter_status", params.getOrDefault("twitter", "").isEmpty() ? -1 : 0);
        return identity;
    }

    /** The first of real_name, ID_number and video_url that is empty, or null. */
    private static String missingIdentityField(Map<String, String> params) {
        for (String key : new String[]{"real_name", "ID_number", "video_url"}) {
            if (params.getOrDefault(key, "").isEmpty()) {
                return key;
            }
        }
        return null;
    }

    /**
     * A register request is signed with the server time from timestamp.php: the signature is the SHA-256
     * (lower-case hex) of the timestamp followed by the app's salt, and the timestamp is recent.
     */
    private static boolean registerSignatureValid(Map<String, String> params) {
        long timestamp;
        try {
            timestamp = Long.parseLong(params.getOrDefault("timestamp", ""));
        } catch (NumberFormatException e) {
            return false;
        }
        return Math.abs(System.currentTimeMillis() / 1000 - timestamp) <= SIGNATURE_WINDOW_SECONDS
                && sha256(timestamp + REGISTER_SALT).equals(params.get("signature"));
    }

    private static boolean signedToday(Account account) {
        return LocalDate.now().equals(account.lastSignDate);
    }

    /** Gold for a day of the sign cycle: 10 on day 1, rising by 10 each day. */
    private static int rewardGold(int day) {
        return day * 10;
    }

    private static String rewardName(int day) {
        return rewardGold(day) + " Gold";
    }

    private String goldPhotoUrl() {
        return baseUrl() + "/img/gold.png";
    }

    private void addHelp(String title, String content) {
        helpEntries.add(map("id", helpEntries.size() + 1, "title", title, "content", content));
    }

    // ---- start, log-in and sign-up ----

    /** The register paths' signature is SHA-256 of the timestamp and this salt (as the app signs it). */
    private static final String REGISTER_SALT = "evnolio-register";
    private static final long SIGNATURE_WINDOW_SECONDS = 300;

    /** verify.php's flag: 1 while the app is under store review. */
    public int pushVerify;
    /** Policy: an account must bind a phone (login result 5) or choose labels (result 8) before it goes home. */
    public boolean requirePhone;
    public boolean requireLabels;
    /** Switches the session reply carries (the real server's admin side sets them). */
    public int freeVideoSwitch;
    public int shareFreeCall = 1;
    public int matchSwitch = 1;
    public int defaultTab = 1;
    public int bottomDefaultTab;
    public int dynamicVideoListSwitch;
    public int showPhoneLogin;
    public int ratio = 100;
    /** The install referrers reported to user_invite.php. */
    public final List<Map<String, Object>> installs = new ArrayList<>();
    private final List<String> labels = List.of("Humorous", "Gentle", "Cheerful", "Romantic", "Patient");
    private final List<Map<String, Object>> countries = new ArrayList<>();
    private final List<Map<String, Object>> interests = new ArrayList<>();

    private void addSignUpRoutes() {
        routes.put("/app/push/verify.php", new Route(false, (p, a) -> ok(map("verify", pushVerify))));
        routes.put("/app/user/session.php", new Route(false, this::session));
        routes.put("/app/user/login.php", new Route(false, this::login));
        routes.put("/app/user/nickname.php", new Route(false, this::nickname));
        routes.put("/app/user/timestamp.php", new Route(false,
                (p, a) -> ok(map("timestamp", System.currentTimeMillis() / 1000))));
        routes.put("/app/user/register.php", new Route(false, this::register));
        routes.put("/app/user/user_invite.php", new Route(false, this::userInvite));
        routes.put("/app/user/edit_info.php", new Route(true, this::editInfo));
        routes.put("/app/misc/interest_config.php", new Route(false, (p, a) -> ok(interests)));
        routes.put("/app/misc/country_list.php", new Route(false, (p, a) -> ok(map("result", 1, "msg", countries))));
        routes.put("/app/misc/server_list.php", new Route(false, (p, a) -> ok(map("list", List.of(baseUrl())))));
        String[][] countryRows = {{"United States", "1"}, {"India", "91"}, {"Philippines", "63"}, {"Indonesia", "62"},
                {"Brazil", "55"}, {"Saudi Arabia", "966"}, {"United Kingdom", "44"}};
        for (String[] row : countryRows) {
            countries.add(map("id", countries.size() + 1, "country_name", row[0], "num", row[1]));
        }
        for (String name : List.of("Music", "Movies", "Travel", "Sports", "Cooking", "Reading", "Games", "Dancing")) {
            interests.add(map("id", interests.size() + 1, "name", name));
        }
    }

    /** The session's login (result 1 with the user when uid and session_id match, else 0) and the app's settings. */
    private Map<String, Object> session(Map<String, String> params, Account ignored) {
        Account account = loggedIn(params);
        Map<String, Object> login = account == null ? map("result", 0) : userFields(account, map("result", 1));
        return ok(map("login", login,
                "evaluate", labels,
                "info_config", chats.config(infoConfig()),
                "other", map("default_tab", defaultTab, "bottom_default_tab", bottomDefaultTab,
                        "match_switch", matchSwitch, "dynamic_video_list_switch", dynamicVideoListSwitch,
                        "show_phone_login", showPhoneLogin),
                "share", share(account),
                "call", map("free_video_switch", freeVideoSwitch)));
    }

    /**
     * Type 1 (guest) logs in the account of the request's session, 4 (Facebook) and 5 (Google) the account made with
     * that token. No account: result 6 (sign up). Otherwise the user with 7 (female, not verified), 5 (must bind a
     * phone), 8 (must choose labels) or 1 (home).
     */
    private Map<String, Object> login(Map<String, String> params, Account ignored) {
        int type = intParam(params, "type", 0);
        Account account;
        if (type == 1) {
            account = loggedIn(params);
        } else if (type == 4 || type == 5) {
            account = byOpenId(type, params.get("token"));
        } else {
            return reply(400, "unknown login type", null);
        }
        if (account == null) {
            return ok(map("result", 6));
        }
        int result = account.sex == 2 && !account.verified ? 7
                : requirePhone && account.phone == null ? 5
                : requireLabels && account.labels == null ? 8 : 1;
        return ok(userFields(account, map("result", result)));
    }

    /** The caller's country: every caller of this replacement is on loopback, so this server's own (the first of its list). */
    private Map<String, Object> nickname(Map<String, String> params, Account ignored) {
        return ok(map("result", 1, "msg", map("current_country", countries.get(0))));
    }

    /** Checks the signature and the profile, then creates the account (linked to a third-party token if given). */
    private Map<String, Object> register(Map<String, String> params, Account ignored) {
        if (!registerSignatureValid(params)) {
            return reply(200, "invalid signature", map("result", 0, "msg", map()));
        }
        String nickname = params.get("nickname");
        String birthday = params.get("birthday");
        int country = intParam(params, "country", 0);
        if (blank(nickname) || blank(birthday) || country < 1 || country > countries.size()) {
            return reply(200, "nickname, birthday and country are needed", map("result", 0, "msg", map()));
        }
        if (thirdPartyTaken(params)) {
            return reply(200, "this account is already registered", map("result", 0, "msg", map()));
        }
        Account account = signUp(params, nickname, "2".equals(params.get("sex")) ? 2 : 1);
        return ok(map("result", 1, "msg", signIn(account)));
    }

    /** A Facebook or Google sign-up whose token is missing or already has an account. */
    private boolean thirdPartyTaken(Map<String, String> params) {
        int type = intParam(params, "type", 0);
        String token = params.get("token");
        return (type == 4 || type == 5) && (blank(token) || byOpenId(type, token) != null);
    }

    /** A new account with the sign-up fields the request holds, linked to its Facebook or Google login if any. */
    private Account signUp(Map<String, String> params, String nickname, int sex) {
        Account account = createAccount(nickname, sex);
        account.birthday = blank(params.get("birthday")) ? null : params.get("birthday");
        account.country = intParam(params, "country", 0);
        account.inviteUid = blank(params.get("inviteUid")) ? null : params.get("inviteUid");
        account.phone = blank(params.get("phone")) ? null : params.get("phone");
        int type = intParam(params, "type", 0);
        if (type == 4 || type == 5) {
            account.loginType = type;
            account.openId = params.get("token");
        }
        return account;
    }

    private static Map<String, Object> signIn(Account account) {
        return map("id", account.id, "password", account.password, "session_id", account.sessionId);
    }

    private Map<String, Object> userInvite(Map<String, String> params, Account ignored) {
        installs.add(map("referrer_url", params.get("referrer_url"),
                "referrer_click_time", params.get("referrer_click_time"),
                "appInstall_time", params.get("appInstall_time"),
                "instant_experience_launched", params.get("instant_experience_launched")));
        return ok(map("result", 1));
    }

    /** Takes the profile fields the request holds and answers with the user. */
    private Map<String, Object> editInfo(Map<String, String> params, Account account) {
        if (params.containsKey("nickname") && !blank(params.get("nickname"))) {
            account.nickname = params.get("nickname");
        }
        if (params.containsKey("birthday")) {
            account.birthday = params.get("birthday");
        }
        if (params.containsKey("country")) {
            account.country = intParam(params, "country", account.country);
        }
        if (params.containsKey("interest")) {
            account.interest = params.get("interest");
        }
        editProfile(params, account);
        return ok(userFields(account, new LinkedHashMap<>()));
    }

    // ---- memberships, subscriptions and recharge ----

    /** How the app contacts customer service (1 QQ, 2 phone, 3 the service page) and the service's numbers. */
    public int shopSwitch = 3;
    public String servicePhone = "";
    public String serviceQq = "";
    /** How the store replaces a subscription on a change of tier or term. */
    public int prorationMode = 1;

    /** A good for sale; kind is what it gives: gold, chat_coin (amount coins), vip or super_vip (amount days). */
    private record Good(int consumeType, String productId, String name, String price, String originalPrice,
                        String kind, int amount) {
    }

    private static final class Order {
        final String id;
        final Account account;
        final Good good;
        boolean paid;

        Order(String id, Account account, Good good) {
            this.id = id;
            this.account = account;
            this.good = good;
        }
    }

    private final List<Good> goods = new ArrayList<>();
    private final Map<Integer, String[]> payWays = new LinkedHashMap<>();
    private final List<String> banners = List.of("banner_vip", "banner_super_vip");
    private final List<String> chatCoinPowers = List.of("Send messages to anyone", "Send photos and voice messages",
            "Your messages are shown first");
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Order> paidOrders = new ArrayList<>();

    private void addPayRoutes() {
        routes.put("/app/pay/pay_switch.php", new Route(true, this::paySwitch));
        routes.put("/app/index/recharge_list.php", new Route(true, this::rechargeList));
        routes.put("/app/pay/create_order.php", new Route(true, this::createOrder));
        routes.put("/app/pay/verify.php", new Route(true, this::verifyOrder));
        routes.put("/app/pay/my_subscription.php", new Route(true, this::mySubscription));
        payWays.put(4, new String[]{"Google Play", ""});
        payWays.put(1, new String[]{"Card", "payermax"});
        payWays.put(2, new String[]{"Local payment", "payssion"});
        addGood("gold", 100, "100 Gold", "$0.99", "$1.49");
        addGood("gold", 550, "550 Gold", "$4.99", "$6.99");
        addGood("gold", 1200, "1200 Gold", "$9.99", "$13.99");
        addGood("gold", 2500, "2500 Gold", "$19.99", "$27.99");
        addGood("vip", 30, "1 month VIP", "$9.99", "$12.99");
        addGood("vip", 90, "3 months VIP", "$24.99", "$38.99");
        addGood("vip", 365, "12 months VIP", "$79.99", "$155.99");
        addGood("super_vip", 30, "1 month Super VIP", "$19.99", "$25.99");
        addGood("super_vip", 90, "3 months Super VIP", "$49.99", "$77.99");
        addGood("chat_coin", 100, "100 chat coins", "$0.99", "$1.49");
        addGood("chat_coin", 600, "600 chat coins", "$4.99", "$8.99");
    }

    private void addGood(String kind, int amount, String name, String price, String originalPrice) {
        int consumeType = goods.size() + 1;
        goods.add(new Good(consumeType, kind + "_" + amount, name, price, originalPrice, kind, amount));
    }

    /** The pay menu (each pay way with the goods of each kind), the agent page, banners and chat-coin powers. */
    private Map<String, Object> paySwitch(Map<String, String> params, Account account) {
        List<Object> menu = new ArrayList<>();
        for (Map.Entry<Integer, String[]> way : payWays.entrySet()) {
            Map<String, Object> item = map("pay_type", way.getKey(), "pay_name", way.getValue()[0],
                    "pay_icon", baseUrl() + "/img/pay" + way.getKey() + ".png", "desc", way.getValue()[1]);
            for (String kind : List.of("gold", "vip", "super_vip", "chat_coin")) {
                List<Object> prices = new ArrayList<>();
                for (Good good : goods) {
                    if (good.kind().equals(kind)) {
                        prices.add(map("consume_type", good.consumeType(), "product_id", good.productId(),
                                "name", good.name(), "from_price", good.price(), "original_price", good.originalPrice()));
                    }
                }
                item.put(kind + "_prices", prices);
            }
            menu.add(item);
        }
        List<Object> bannerUrls = new ArrayList<>();
        for (String banner : banners) {
            bannerUrls.add(baseUrl() + "/img/" + banner + ".png");
        }
        return ok(map("pay_menu", menu, "agent_information_href", baseUrl() + "/pay/agent",
                "gold_banner", bannerUrls, "chat_coin_power", chatCoinPowers));
    }

    /** The latest paid orders, newest first: of memberships for type=vip, else of gold and chat coins. */
    private Map<String, Object> rechargeList(Map<String, String> params, Account account) {
        boolean vip = "vip".equals(params.get("type"));
        List<Object> lines = new ArrayList<>();
        for (int i = paidOrders.size() - 1; i >= 0 && lines.size() < 20; i--) {
            Order order = paidOrders.get(i);
            if (vip == order.good.kind().contains("vip")) {
                lines.add(order.account.nickname + " bought " + order.good.name());
            }
        }
        return ok(map("msg", lines));
    }

    private Map<String, Object> createOrder(Map<String, String> params, Account account) {
        Good good = null;
        for (Good g : goods) {
            if (g.consumeType() == intParam(params, "consume_type", 0)) {
                good = g;
            }
        }
        if (good == null || !payWays.containsKey(intParam(params, "pay_type", 0))) {
            return reply(400, "unknown good or pay way", null);
        }
        Order order = new Order("O" + nextItemId++, account, good);
        orders.put(order.id, order);
        return ok(map("order_id", order.id, "product_id", good.productId()));
    }

    /** Credits an unpaid order of the caller once the payment's token is shown. */
    private Map<String, Object> verifyOrder(Map<String, String> params, Account account) {
        Order order = orders.get(params.getOrDefault("order_id", ""));
        if (order == null || order.account != account || blank(params.get("token"))) {
            return reply(400, "no such order", null);
        }
        if (order.paid) {
            return reply(400, "order already paid", null);
        }
        order.paid = true;
        paidOrders.add(order);
        Good good = order.good;
        LocalDate today = LocalDate.now();
        switch (good.kind()) {
            case "gold" -> account.giftCount += good.amount();
            case "chat_coin" -> account.chatCoin += good.amount();
            case "vip" -> {
                account.vipUntil = laterOf(account.vipUntil, today).plusDays(good.amount());
                account.vipProductId = good.productId();
            }
            default -> {
                account.superVipUntil = laterOf(account.superVipUntil, today).plusDays(good.amount());
                account.superVipProductId = good.productId();
            }
        }
        return ok(map("gift_count", account.giftCount, "chat_coin", account.chatCoin,
                "vip", isActive(account.vipUntil) || isActive(account.superVipUntil),
                "noble", isActive(account.vipUntil) || isActive(account.superVipUntil) ? 1 : 0,
                "super_vip", isActive(account.superVipUntil)));
    }

    /** The caller's running subscription of a tier (1 vip, 2 super vip), or none. */
    private Map<String, Object> mySubscription(Map<String, String> params, Account account) {
        boolean superVip = intParam(params, "type", 1) == 2;
        LocalDate until = superVip ? account.superVipUntil : account.vipUntil;
        String productId = superVip ? account.superVipProductId : account.vipProductId;
        return ok(map("subscription", isActive(until) ? map("productId", productId) : null,
                "subscriptionSetting", map("replaceSkusProrationMode", prorationMode)));
    }

    /** The customer service page, or the agent payment page: both name the service's phone and QQ. */
    private synchronized byte[] contactPage(boolean agent) {
        return ("<html><body><h3>" + (agent ? "Pay through an agent: contact customer service" : "Customer service")
                + "</h3><p>Phone: " + servicePhone + "</p><p>QQ: " + serviceQq + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static LocalDate laterOf(LocalDate date, LocalDate today) {
        return date != null && date.isAfter(today) ? date : today;
    }

    private static boolean isActive(LocalDate until) {
        return until != null && !until.isBefore(LocalDate.now());
    }

    private Map<String, Object> userFields(Account account, Map<String, Object> into) {
        into.putAll(map("id", account.id, "session_id", account.sessionId, "nickname", account.nickname,
                "sex", account.sex, "gift_count", account.giftCount, "free_video", account.freeVideo,
                "birthday", account.birthday, "country", account.country, "interest", account.interest,
                "super_free_video_time", account.superFreeVideoTime,
                "remain_share_award_times", account.remainShareAwardTimes));
        into.putAll(map("chat_coin", account.chatCoin, "is_binding", account.phone != null ? "1" : "0",
                "vip", isActive(account.vipUntil) || isActive(account.superVipUntil),
                "noble", isActive(account.vipUntil) || isActive(account.superVipUntil) ? 1 : 0,
                "video_price", account.videoPrice, "audio_price", account.audioPrice, "level", account.level,
                "register_call_force_vip", account.sex == 1 ? chats.callForceVip : 0,
                "is_identity", account.verified ? 1 : 0));
        profileFields(account, into);
        return into;
    }

    private Account byOpenId(int type, String token) {
        for (Account account : accounts.values()) {
            if (account.loginType == type && account.openId != null && account.openId.equals(token)) {
                return account;
            }
        }
        return null;
    }

    static int intParam(Map<String, String> params, String key, int fallback) {
        try {
            return Integer.parseInt(params.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- drive mall ----

    private static final int MALL_PAGE_SIZE = 4;
    private static final long DAY_SECONDS = 24 * 60 * 60;
    /** The shop's goods (its configuration, like a gift list): id, name, and gold by days. */
    private final List<Map<String, Object>> mounts = new ArrayList<>();
    /** Asks for a mount: id, from, to (account ids), mall_id, days; an ask goes once a send answers it. */
    private final List<Map<String, Object>> mountAsks = new ArrayList<>();

    private void addMallRoutes() {
        routes.put("/app/mall/list.php", new Route(true, (p, a) -> ok(map("result", 1, "msg", page(mallItems(), p)))));
        routes.put("/app/mall/user_goods.php", new Route(true, this::userGoods));
        routes.put("/app/mall/purchase.php", new Route(true, this::purchase));
        routes.put("/app/mall/send.php", new Route(true, this::sendMount));
        routes.put("/app/mall/ask.php", new Route(true, this::askMount));
        routes.put("/app/mall/ask_list.php", new Route(true, (p, a) -> ok(map("result", 1, "msg", asks(a, true)))));
        routes.put("/app/mall/send_list.php", new Route(true, (p, a) -> {
            a.sendUnread = 0;
            return ok(map("result", 1, "msg", asks(a, false)));
        }));
        routes.put("/app/mall/unread.php", new Route(true,
                (p, a) -> ok(map("result", 1, "send_unread", a.sendUnread, "goods_unread", a.goodsUnread))));
        routes.put("/app/mall/use.php", new Route(true, this::useMount));
        routes.put("/app/user/follow_list.php", new Route(true, this::followList));
        String[] names = {"Scooter", "Sports car", "White horse", "Dragon", "Rocket", "Yacht"};
        for (int i = 0; i < names.length; i++) {
            int gold = 100 * (i + 1);
            mounts.add(map("id", String.valueOf(i + 1), "name", names[i], "price", List.of(
                    map("days", "7", "price", gold, "original_price", gold * 3 / 2),
                    map("days", "30", "price", gold * 3, "original_price", gold * 4))));
        }
    }

    /** The mounts with the addresses of their picture and (placeholder) animation on this server. */
    private List<Map<String, Object>> mallItems() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> mount : mounts) {
            Map<String, Object> item = new LinkedHashMap<>(mount);
            item.put("preview_url", baseUrl() + "/img/mount" + mount.get("id") + ".png");
            item.put("dynamic_url", baseUrl() + "/svga/mount" + mount.get("id") + ".svga");
            items.add(item);
        }
        return items;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> params) {
        int from = Math.max(0, intParam(params, "page", 1) - 1) * MALL_PAGE_SIZE;
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + MALL_PAGE_SIZE, list.size())));
    }

    private Map<String, Object> mount(String mallId) {
        for (Map<String, Object> mount : mounts) {
            if (mount.get("id").equals(mallId)) {
                return mount;
            }
        }
        return null;
    }

    /** The price entry of the mount for the days, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> price(Map<String, Object> mount, String days) {
        for (Map<String, Object> price : (List<Map<String, Object>>) mount.get("price")) {
            if (price.get("days").equals(days)) {
                return price;
            }
        }
        return null;
    }

    /** The days' price of the mount, taken from the payer's gold; a reply when that cannot be done, else null. */
    private Map<String, Object> pay(Account payer, Map<String, Object> mount, Map<String, Object> price) {
        if (mount == null || price == null) {
            return reply(400, "unknown mount or days", map("result", 0));
        }
        int gold = (int) price.get("price");
        if (payer.giftCount < gold) {
            return reply(400, "Not enough gold", map("result", 10));
        }
        payer.giftCount -= gold;
        return null;
    }

    /** Gives the mount for the days: a new one, or the owned one's time extended. Answers its seconds left. */
    private long give(Account owner, Map<String, Object> mount, Map<String, Object> price) {
        long now = System.currentTimeMillis() / 1000;
        long add = Long.parseLong((String) price.get("days")) * DAY_SECONDS;
        for (Map<String, Object> goods : owner.goods) {
            if (goods.get("mall_id").equals(mount.get("id")) && (long) goods.get("expiry") > now) {
                goods.put("expiry", (long) goods.get("expiry") + add);
                goods.put("days", price.get("days"));
                goods.put("price", price.get("price"));
                return (long) goods.get("expiry") - now;
            }
        }
        owner.goods.add(map("id", String.valueOf(nextItemId++), "mall_id", mount.get("id"), "days", price.get("days"),
                "price", price.get("price"), "expiry", now + add, "use", 0));
        return add;
    }

    private Map<String, Object> purchase(Map<String, String> params, Account account) {
        Map<String, Object> mount = mount(params.get("mall_id"));
        Map<String, Object> price = mount == null ? null : price(mount, params.get("days"));
        Map<String, Object> refused = pay(account, mount, price);
        if (refused != null) {
            return refused;
        }
        long countDown = give(account, mount, price);
        return reply(200, "Bought " + mount.get("name"),
                map("result", 1, "gift_count", account.giftCount, "count_down", countDown));
    }

    /** Gives a mount to another account, answering its ask when send_id names one. */
    private Map<String, Object> sendMount(Map<String, String> params, Account account) {
        Account to = accounts.get(intParam(params, "user_id", 0));
        if (to == null) {
            return reply(404, "no such user", map("result", 0));
        }
        Map<String, Object> mount = mount(params.get("mall_id"));
        Map<String, Object> price = mount == null ? null : price(mount, params.get("days"));
        Map<String, Object> refused = pay(account, mount, price);
        if (refused != null) {
            return refused;
        }
        give(to, mount, price);
        to.goodsUnread++;
        to.messages.add(map("from", account.id, "type", 60, "content", mount.get("name")));
        mountAsks.removeIf(ask -> ask.get("id").equals(params.get("send_id")) && ask.get("to").equals(account.id));
        return reply(200, "Sent " + mount.get("name") + " to " + to.nickname,
                map("result", 1, "gift_count", account.giftCount));
    }

    private Map<String, Object> askMount(Map<String, String> params, Account account) {
        Account to = accounts.get(intParam(params, "user_id", 0));
        Map<String, Object> mount = mount(params.get("mall_id"));
        if (to == null || mount == null || price(mount, params.get("days")) == null) {
            return reply(400, "unknown user, mount or days", map("result", 0));
        }
        mountAsks.add(map("id", String.valueOf(nextItemId++), "from", account.id, "to", to.id,
                "mall_id", mount.get("id"), "days", params.get("days")));
        to.sendUnread++;
        return reply(200, "Asked " + to.nickname, map("result", 1));
    }

    /** The asks the account made (mine) or that were made of it, each with the other account. */
    private List<Map<String, Object>> asks(Account account, boolean mine) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> ask : mountAsks) {
            if (ask.get(mine ? "from" : "to").equals(account.id)) {
                Account other = accounts.get((Integer) ask.get(mine ? "to" : "from"));
                Map<String, Object> mount = mount((String) ask.get("mall_id"));
                list.add(map("id", ask.get("id"), "user_id", String.valueOf(other.id), "nickname", other.nickname,
                        "mall_id", ask.get("mall_id"), "name", mount.get("name"), "days", ask.get("days"),
                        "price", price(mount, (String) ask.get("days")).get("price"), "is_initiative", mine ? 1 : 0));
            }
        }
        return list;
    }

    /** The account's mounts with time left, a page at a time; seeing them clears the unread gifts. */
    private Map<String, Object> userGoods(Map<String, String> params, Account account) {
        account.goodsUnread = 0;
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> goods : account.goods) {
            long left = (long) goods.get("expiry") - now;
            if (left > 0) {
                list.add(map("id", goods.get("id"), "mall_id", goods.get("mall_id"),
                        "name", mount((String) goods.get("mall_id")).get("name"), "days", goods.get("days"),
                        "price", goods.get("price"), "count_down", left, "use", goods.get("use")));
            }
        }
        return ok(map("result", 1, "msg", page(list, params)));
    }

    /** Type 1 puts the mount in use (and no other), type 0 stops using mounts. */
    private Map<String, Object> useMount(Map<String, String> params, Account account) {
        boolean use = "1".equals(params.get("type"));
        Map<String, Object> chosen = null;
        for (Map<String, Object> goods : account.goods) {
            if (goods.get("id").equals(params.get("user_goods_id"))) {
                chosen = goods;
            }
        }
        if (chosen == null) {
            return reply(404, "no such mount", map("result", 0));
        }
        for (Map<String, Object> goods : account.goods) {
            goods.put("use", use && goods == chosen ? 1 : 0);
        }
        return reply(200, use ? "Mount in use" : "Mount no longer in use", map("result", 1));
    }

    private Map<String, Object> followList(Map<String, String> params, Account account) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : account.follows) {
            list.add(map("id", String.valueOf(id), "nickname", accounts.get(id).nickname));
        }
        return ok(map("result", 1, "msg", list));
    }

    // ---- profile pages ----

    /** Visitors a visitor_list.php page holds. */
    public int visitorPageSize = 20;
    /** Gold an inviter earns for each account made with the invite. */
    public int inviteAward = 100;
    private static final List<String> INCOMES = List.of("Under $500", "$500-$1000", "$1000-$3000", "$3000-$5000", "Over $5000");
    private static final List<String> MARRIAGES = List.of("Single", "Married", "Divorced", "Widowed");
    private static final List<String> EDUCATIONS = List.of("Primary school", "High school", "College", "Bachelor", "Master", "Doctor");
    private static final List<String> JOBS = List.of("Student", "Teacher", "Engineer", "Doctor", "Artist", "Business", "Other");

    private void addProfileRoutes() {
        routes.put("/app/user/user_detail.php", new Route(true, this::userDetail));
        routes.put("/app/user/visitor_list.php", new Route(true, this::visitorList));
        routes.put("/app/paycall/invite_list.php", new Route(true, this::inviteList));
        routes.put("/app/user/share.php", new Route(true, this::share));
    }

    /** The options of the profile fields: a value is its option's 1-based position; height is a range in cm. */
    private Map<String, Object> infoConfig() {
        return map("ratio", ratio, "income", INCOMES, "marry", MARRIAGES, "education", EDUCATIONS, "job", JOBS,
                "height", map("min", 140, "max", 210), "shop_switch", shopSwitch, "service_phone", servicePhone,
                "service_qq", serviceQq, "service_url", baseUrl() + "/service");
    }

    /** The invite share: the link names the inviter when the request is logged in; the poster is an image here. */
    private Map<String, Object> share(Account account) {
        String link = baseUrl() + "/invite" + (account == null ? "" : "?uid=" + account.id);
        return map("share_free_call", shareFreeCall, "title", "Evnolio Live",
                "desc", "Chat and video call with new friends", "url", link, "image", baseUrl() + "/img/poster.png");
    }

    private void editProfile(Map<String, String> params, Account account) {
        account.signature = params.getOrDefault("signature", account.signature);
        account.height = params.getOrDefault("height", account.height);
        account.income = params.getOrDefault("income", account.income);
        account.marry = params.getOrDefault("marry", account.marry);
        account.weight = params.getOrDefault("weight", account.weight);
        account.bust = params.getOrDefault("bust", account.bust);
        account.education = params.containsKey("education") ? (Integer) intParam(params, "education", 0) : account.education;
        account.job = params.containsKey("job") ? (Integer) intParam(params, "job", 0) : account.job;
        account.phone = params.getOrDefault("phone", account.phone);
        account.phoneShow = params.getOrDefault("phone_show", account.phoneShow);
        account.facebookStatus = contactStatus(account.facebook, params.get("facebook"), account.facebookStatus);
        account.facebook = params.getOrDefault("facebook", account.facebook);
        account.twitterStatus = contactStatus(account.twitter, params.get("twitter"), account.twitterStatus);
        account.twitter = params.getOrDefault("twitter", account.twitter);
        account.whatsappStatus = contactStatus(account.whatsApp, params.get("whatsApp"), account.whatsappStatus);
        account.whatsApp = params.getOrDefault("whatsApp", account.whatsApp);
    }

    /** A changed contact goes to review (0); an emptied one has none. */
    private static Integer contactStatus(String old, String given, Integer status) {
        if (given == null || given.equals(old)) {
            return status;
        }
        return given.isEmpty() ? null : 0;
    }

    private void profileFields(Account account, Map<String, Object> into) {
        into.put("country", account.country >= 1 && account.country <= countries.size()
                ? countries.get(account.country - 1).get("country_name") : null);
        into.put("interest", blank(account.interest) ? List.of() : List.of(account.interest.split(",")));
        into.putAll(map("head_image", account.headImage, "head_image_new", account.headImage,
                "head_image_status", account.headImage == null ? "0" : "3",
                "age", age(account.birthday), "signature", account.signature, "height", account.height,
                "income", account.income, "marry", account.marry, "bust", account.bust, "phone", account.phone,
                "phone_show", account.phoneShow, "facebook", account.facebook, "twitter", account.twitter,
                "whatsApp", account.whatsApp, "facebook_status", account.facebookStatus,
                "twitter_status", account.twitterStatus, "whatsapp_status", account.whatsappStatus,
                "ext", map("education", account.education, "job", account.job, "weight", account.weight,
                        "birthday", account.birthday)));
    }

    private static int age(String birthday) {
        try {
            return java.time.Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Another user's public details; the caller's opening them counts as a visit (the latest per visitor). */
    private Map<String, Object> userDetail(Map<String, String> params, Account viewer) {
        Account user = accounts.get(intParam(params, "user_id", 0));
        if (user == null) {
            return reply(404, "no such user", null);
        }
        if (user != viewer) {
            user.visitors.remove((Integer) viewer.id);
            user.visitors.add(0, viewer.id);
        }
        return ok(map("id", user.id, "nickname", user.nickname, "sex", user.sex, "head_image", user.headImage,
                "signature", user.signature, "age", age(user.birthday), "level", user.level,
                "video_price", user.videoPrice, "audio_price", user.audioPrice));
    }

    /** A page of the caller's visitors (latest first), their number, and when the caller last looked before. */
    private Map<String, Object> visitorList(Map<String, String> params, Account account) {
        int page = Math.max(1, intParam(params, "page", 1));
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * visitorPageSize; i < Math.min(account.visitors.size(), page * visitorPageSize); i++) {
            Account visitor = accounts.get(account.visitors.get(i));
            items.add(map("id", visitor.id, "nickname", visitor.nickname, "head_image", visitor.headImage,
                    "sex", visitor.sex));
        }
        long seenAt = account.visitorsSeenAt;
        account.visitorsSeenAt = System.currentTimeMillis() / 1000;
        return ok(map("visit_time", seenAt, "msg", map("total", account.visitors.size(), "data", items)));
    }

    /** The accounts made with the caller's invite and the gold they earned the caller. */
    private Map<String, Object> inviteList(Map<String, String> params, Account account) {
        List<Object> invites = new ArrayList<>();
        for (Account invited : accounts.values()) {
            if (String.valueOf(account.id).equals(invited.inviteUid)) {
                invites.add(map("id", invited.id, "nickname", invited.nickname, "award", inviteAward));
            }
        }
        return ok(map("msg", invites, "total", invites.size() * inviteAward));
    }

    /** A completed share: while the share switch is on and awards are left, it earns a free call. */
    private Map<String, Object> share(Map<String, String> params, Account account) {
        if (shareFreeCall == 1 && account.remainShareAwardTimes > 0) {
            account.remainShareAwardTimes--;
            account.freeVideo = 1;
        }
        return ok(userFields(account, new LinkedHashMap<>()));
    }

    // ---- JSON ----

    static Map<String, Object> ok(Object data) {
        return reply(200, "success", data);
    }

    static Map<String, Object> reply(int code, String desc, Object data) {
        return map("code", code, "desc", desc, "data", data);
    }

    /** An ordered map from alternating keys and values. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String s) {
            writeString(s, out);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(String.valueOf(e.getKey()), out);
                out.append(':');
                writeJson(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                writeJson(list.get(i), out);
            }
            out.append(']');
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8090);
        LocalServer server = new LocalServer(port).start();
        System.out.println(server.baseUrl());
    }
}
