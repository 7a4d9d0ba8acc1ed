/*
 * The local server replacement's calls (part of LocalServer): call signalling (call, answer, roger, alive, hang up with
 * the bill; a call not connected within the apps' wait ends), group call invitations, follows, the gift list, gifts
 * sent in a call and the gift rank, screenshots and reports of a call, the media channels the RTC stand-in joins, and
 * the message socket that pushes incoming calls, gifts and typing notices. All from the accounts' state. It also plays
 * the translation service (a cloud service, not rebuilt): it knows no language and answers every text with error 411,
 * no translation.
 */
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Calls {

    /** One call between two accounts. */
    public static class Call {
        public int id;
        public int callerId;
        public int calleeId;
        /** 1 video, 2 voice. */
        public int type;
        public String channelKey;
        public boolean answered;
        /** When it was placed, in ms. */
        public long placedAt = System.currentTimeMillis();
        /** When the media first flowed (roger), in ms; 0 before. Billing counts from here. */
        public long connectedAt;
        /** The paying side's super free seconds when the call connected. */
        public int freeAtStart;
        /** Gold charged so far, and gold of the gifts sent in the call. */
        public int charged;
        public int giftAmount;
        public boolean ended;
        public int totalTime;
        public String endDesc;
        /** The screenshots uploaded during the call. */
        public final List<String> screenshots = new ArrayList<>();
    }

    /** How long the apps wait for a call to connect (the placing side closes at 65 s); the server ends it then. */
    public static final long CONNECT_WAIT = 65_000;

    /** Share of a call's or gift's gold that the earning side gets. */
    public double giftDivideRate = 0.5;
    /** Seconds between the screenshots a video call's sides upload; 0: none. */
    public int screenshotInterval = 60;
    /** Whether a host is shown tips during a call (anchor_tips). */
    public int anchorTips;
    /** The reports sent, and the copies of in-call messages sent to the IM service. */
    public final List<Map<String, Object>> reports = new ArrayList<>();
    public final List<Map<String, Object>> imMessages = new ArrayList<>();

    private final LocalServer owner;
    private final Map<Integer, LocalServer.Account> accounts;
    private final Map<Integer, Call> calls = new HashMap<>();
    private final Map<String, Set<Integer>> channels = new HashMap<>();
    /** Who waits for a group call: the accounts whose invitation is out. */
    public final Set<Integer> massCalling = new LinkedHashSet<>();
    /** Gold of the gifts each account received, by sender. */
    private final Map<Integer, Map<Integer, Integer>> giftsReceived = new HashMap<>();
    private final List<Map<String, Object>> normalGifts = new ArrayList<>();
    private final List<Map<String, Object>> specialGifts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final MessageSocket socket;
    private int nextCallId = 1;

    Calls(LocalServer owner, Map<String, LocalServer.Route> routes, Map<Integer, LocalServer.Account> accounts) {
        this.owner = owner;
        this.accounts = accounts;
        socket = new MessageSocket(new MessageSocket.Listener() {
            @Override
            public int login(Map<String, String> params) {
                synchronized (owner) {
                    LocalServer.Account account = owner.loggedIn(params);
                    return account == null ? 0 : account.id;
                }
            }

            @Override
            public void text(int uid, Map<String, String> params) {
                if ("inputing".equals(params.get("action"))) {
                    socket.push(LocalServer.intParam(params, "user_id", 0),
                            LocalServer.toJson(LocalServer.map("type", "inputing", "user_id", uid)));
                }
            }
        });
        routes.put("/app/im/socket.php", new LocalServer.Route(false, (p, a) -> LocalServer.ok(map("url", socket.url()))));
        routes.put("/app/paycall/call.php", new LocalServer.Route(true, this::call));
        routes.put("/app/paycall/answer.php", new LocalServer.Route(true, this::answer));
        routes.put("/app/paycall/roger.php", new LocalServer.Route(true, this::roger));
        routes.put("/app/paycall/alive.php", new LocalServer.Route(true, this::alive));
        routes.put("/app/paycall/hangup.php", new LocalServer.Route(true, this::hangup));
        routes.put("/app/user/follow.php", new LocalServer.Route(true, this::follow));
        routes.put("/app/paycall/gifts.php", new LocalServer.Route(false, (p, a) -> LocalServer.ok(map("result", 1,
                "msg", map("normal", withImages(normalGifts), "special", withImages(specialGifts))))));
        routes.put("/app/paycall/send_gift.php", new LocalServer.Route(true, this::sendGift));
        routes.put("/rtc/channel.php", new LocalServer.Route(false, this::channel));
        routes.put("/app/paycall/call_mass.php", new LocalServer.Route(true, this::callMass));
        routes.put("/app/user/call_mass_reject.php", new LocalServer.Route(true, (p, a) -> {
            massCalling.remove(a.id);
            return LocalServer.ok(map("result", 1));
        }));
        routes.put("/app/paycall/anchor_tips.php", new LocalServer.Route(true,
                (p, a) -> LocalServer.ok(map("result", 1, "msg", map("switch", anchorTips)))));
        routes.put("/app/paycall/gift_rank.php", new LocalServer.Route(true, this::giftRank));
        routes.put("/app/paycall/upload_screen.php", new LocalServer.Route(true, (p, a) -> {
            Call call = own(p, a);
            if (call == null) return refuse(101, "The call has ended");
            call.screenshots.add(p.get("image_url"));
            return LocalServer.ok(map("result", 1));
        }));
        routes.put("/app/user/report.php", new LocalServer.Route(true, (p, a) -> keep(reports, p, a, "user_id", "image_url")));
        routes.put("/app/im/send.php", new LocalServer.Route(true, (p, a) -> keep(imMessages, p, a, "user_id", "content")));
        routes.put("/translate/api", new LocalServer.Route(false, (p, a) -> map("errorCode", "411")));
        String[][] gifts = {{"Rose", "10"}, {"Kiss", "20"}, {"Teddy", "50"}, {"Ring", "100"}};
        for (String[] g : gifts) addGift(normalGifts, g[0], Integer.parseInt(g[1]));
        addGift(specialGifts, "Castle", 500);
    }

    public Call call(int id) {
        synchronized (owner) {
            return calls.get(id);
        }
    }

    /** Whether the account's message socket is connected and logged in. */
    public boolean online(int uid) {
        return socket.isOnline(uid);
    }

    void openSocket() {
        try {
            socket.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void closeSocket() {
        socket.close();
    }

    private void addGift(List<Map<String, Object>> list, String name, int price) {
        int id = normalGifts.size() + specialGifts.size() + 1;
        list.add(map("id", id, "name", name, "price", price, "hits", 0));
    }

    /** The gifts with their image addresses on this server. */
    private List<Map<String, Object>> withImages(List<Map<String, Object>> gifts) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : gifts) {
            Map<String, Object> copy = new java.util.LinkedHashMap<>(g);
            copy.put("img", image(g));
            out.add(copy);
        }
        return out;
    }

    // ---- signalling ----

    /** The caller rings user_id for a call of the type; the callee must be on the message socket and free. */
    private Map<String, Object> call(Map<String, String> params, LocalServer.Account caller) {
        LocalServer.Account callee = accounts.get(LocalServer.intParam(params, "user_id", 0));
        int type = LocalServer.intParam(params, "type", 1);
        if (callee == null || callee == caller || !socket.isOnline(callee.id)) {
            return refuse(103, "The user is offline");
        }
        if (inCall(callee.id) || inCall(caller.id)) {
            return refuse(103, "The user is busy, please call later");
        }
        Call call = new Call();
        call.id = nextCallId++;
        call.callerId = caller.id;
        call.calleeId = callee.id;
        call.type = type;
        call.channelKey = Long.toHexString(random.nextLong());
        LocalServer.Account payer = payer(call);
        if (payer.superFreeVideoTime == 0 && payer.giftCount < price(call)) {
            return refuse(104, "Your balance is not enough for a call");
        }
        calls.put(call.id, call);
        socket.push(callee.id, LocalServer.toJson(map("type", "call", "call_id", call.id, "call_type", type,
                "call_mass", massCalling.contains(callee.id) ? 1 : 0,
                "user", map("id", caller.id, "nickname", caller.nickname, "sex", caller.sex,
                        "level", caller.level, "video_price", caller.videoPrice, "audio_price", caller.audioPrice))));
        return LocalServer.ok(map("result", 1, "msg", callInfo(call, caller, callee)));
    }

    private Map<String, Object> answer(Map<String, String> params, LocalServer.Account account) {
        Call call = calls.get(LocalServer.intParam(params, "call_id", 0));
        if (call == null || call.calleeId != account.id || expired(call)) {
            return refuse(101, "The call has ended");
        }
        call.answered = true;
        return LocalServer.ok(map("result", 1, "msg", callInfo(call, account, accounts.get(call.callerId))));
    }

    /** The media flows: the call is billed from now on. */
    private Map<String, Object> roger(Map<String, String> params, LocalServer.Account account) {
        Call call = own(params, account);
        if (call == null) return refuse(101, "The call has ended");
        if (!call.ended && call.connectedAt == 0) {
            call.connectedAt = System.currentTimeMillis();
            call.freeAtStart = payer(call).superFreeVideoTime;
        }
        return LocalServer.ok(map("result", 1));
    }

    /** Keep-alive: charges the minutes begun; ends the call when the paying side cannot pay them. */
    private Map<String, Object> alive(Map<String, String> params, LocalServer.Account account) {
        Call call = own(params, account);
        if (call == null) return refuse(101, "The call has ended");
        settle(call);
        LocalServer.Account peer = accounts.get(call.callerId == account.id ? call.calleeId : call.callerId);
        Map<String, Object> msg = map("state", call.ended ? 0 : 1, "gold", String.valueOf(peer.giftCount));
        if (call.ended) msg.put("bill", bill(call));
        return LocalServer.reply(200, call.ended ? call.endDesc : "success", map("result", 1, "msg", msg));
    }

    private Map<String, Object> hangup(Map<String, String> params, LocalServer.Account account) {
        Call call = own(params, account);
        if (call == null) return refuse(101, "The call has ended");
        settle(call);
        end(call, "The call has ended");
        return LocalServer.reply(200, call.endDesc, map("result", 1, "msg", bill(call)));
    }

    private void settle(Call call) {
        if (call.ended || call.connectedAt == 0) return;
        int elapsed = (int) ((System.currentTimeMillis() - call.connectedAt) / 1000);
        call.totalTime = elapsed;
        LocalServer.Account payer = payer(call);
        int freeUsed = Math.min(elapsed, call.freeAtStart);
        payer.superFreeVideoTime = call.freeAtStart - freeUsed;
        int paidSeconds = elapsed - freeUsed;
        int due = (paidSeconds + 59) / 60 * price(call);
        if (due > call.charged) {
            if (payer.giftCount < due - call.charged) {
                end(call, "The balance is not enough, the call has ended");
                return;
            }
            payer.giftCount -= due - call.charged;
            call.charged = due;
        }
    }

    /** Ends the call when it has not connected within the apps' wait; whether it has ended. */
    private static boolean expired(Call call) {
        if (call.connectedAt == 0 && System.currentTimeMillis() - call.placedAt >= CONNECT_WAIT) {
            end(call, "The call was not answered");
        }
        return call.ended;
    }

    private static void end(Call call, String desc) {
        if (!call.ended) {
            call.ended = true;
            call.endDesc = desc;
        }
    }

    private Map<String, Object> bill(Call call) {
        return map("total_time", call.totalTime, "price", price(call), "amount", call.charged,
                "account", payer(call).giftCount, "gift_amount", call.giftAmount);
    }

    /** What one side is told of the call: the channel, whether it follows the other side, the paying side's free time. */
    private Map<String, Object> callInfo(Call call, LocalServer.Account me, LocalServer.Account other) {
        return map("call_id", call.id, "channelKey", call.channelKey, "is_concern", me.follows.contains(other.id) ? 1 : 0,
                "super_free_video_time", payer(call).superFreeVideoTime, "gift_divide_rate", giftDivideRate,
                "price", price(call), "screenshot_interval", call.type == 1 ? screenshotInterval : 0);
    }

    /** The male side pays when the call is between a man and a woman; otherwise the caller. */
    private LocalServer.Account payer(Call call) {
        LocalServer.Account caller = accounts.get(call.callerId);
        LocalServer.Account callee = accounts.get(call.calleeId);
        return caller.sex == 2 && callee.sex == 1 ? callee : caller;
    }

    /** The earning side's price a minute for the call's type. */
    private int price(Call call) {
        LocalServer.Account payer = payer(call);
        LocalServer.Account earner = accounts.get(payer.id == call.callerId ? call.calleeId : call.callerId);
        return call.type == 2 ? earner.audioPrice : earner.videoPrice;
    }

    private boolean inCall(int uid) {
        for (Call c : calls.values()) {
            if (!expired(c) && (c.callerId == uid || c.calleeId == uid)) return true;
        }
        return false;
    }

    /** The request's call, when the account is one of its sides. */
    private Call own(Map<String, String> params, LocalServer.Account account) {
        Call call = calls.get(LocalServer.intParam(params, "call_id", 0));
        if (call == null || call.callerId != account.id && call.calleeId != account.id) return null;
        expired(call);
        return call;
    }

    private static Map<String, Object> refuse(int error, String desc) {
        return LocalServer.reply(200, desc, map("result", 0, "error", error));
    }

    // ---- follows and gifts ----

    private Map<String, Object> follow(Map<String, String> params, LocalServer.Account account) {
        LocalServer.Account target = accounts.get(LocalServer.intParam(params, "user_id", 0));
        if (target == null || !"concern".equals(params.get("action"))) {
            return LocalServer.reply(400, "unknown user", null);
        }
        account.follows.add(target.id);
        return LocalServer.reply(200, "Followed", map("result", 1));
    }

    /** Sends num of gift gid to user_id; in a call, the gift counts towards its bill and the receiver is told. */
    private Map<String, Object> sendGift(Map<String, String> params, LocalServer.Account sender) {
        LocalServer.Account receiver = accounts.get(LocalServer.intParam(params, "user_id", 0));
        Map<String, Object> gift = gift(LocalServer.intParam(params, "gid", 0));
        int num = LocalServer.intParam(params, "num", 1);
        if (receiver == null || gift == null || num < 1) {
            return LocalServer.reply(400, "unknown gift or user", null);
        }
        // with pid, the gift unlocks the charged photo pid that user_id sent the sender
        int pid = LocalServer.intParam(params, "pid", 0);
        if (pid != 0 && !owner.chats.unlocks(pid, sender, receiver, gift, num)) {
            return LocalServer.reply(400, "not the gift of this photo", null);
        }
        int cost = (Integer) gift.get("price") * num;
        if (sender.giftCount < cost) {
            return LocalServer.reply(200, "Your balance is not enough, recharge now?", map("result", 3));
        }
        sender.giftCount -= cost;
        int callId = LocalServer.intParam(params, "call_id", 0);
        Call call = calls.get(callId);
        if (call != null) call.giftAmount += cost;
        giftsReceived.computeIfAbsent(receiver.id, k -> new HashMap<>()).merge(sender.id, cost, Integer::sum);
        Map<String, Object> present = withImages(List.of(gift)).get(0);
        present.put("count", num);
        present.put("senderUid", sender.id);
        socket.push(receiver.id, LocalServer.toJson(map("type", "present", "call_id", callId, "present", present)));
        if (call == null) owner.chats.giftSent(sender, receiver, present);
        if (pid != 0) owner.chats.unlock(pid);
        return LocalServer.ok(map("result", 1, "msg", map("gift_count", sender.giftCount)));
    }

    String image(Map<String, Object> gift) {
        return owner.baseUrl() + "/img/" + String.valueOf(gift.get("name")).toLowerCase() + ".png";
    }

    /**
     * Who gave the woman of the pair (the asking account and user_id) the most gold in gifts, so both sides of a call
     * see her senders: {list: [{id, nickname, amount}]}, highest first.
     */
    private Map<String, Object> giftRank(Map<String, String> params, LocalServer.Account account) {
        LocalServer.Account other = accounts.get(LocalServer.intParam(params, "user_id", 0));
        LocalServer.Account her = account.sex == 2 && (other == null || other.sex != 2) ? account : other;
        List<Map<String, Object>> list = new ArrayList<>();
        giftsReceived.getOrDefault(her == null ? 0 : her.id, Map.of()).entrySet().stream()
                .sorted((x, y) -> y.getValue() - x.getValue())
                .forEach(e -> list.add(map("id", e.getKey(), "nickname", accounts.get(e.getKey()).nickname,
                        "amount", e.getValue())));
        return LocalServer.ok(map("list", list));
    }

    // ---- group calls ----

    /**
     * The caller's video invitation goes to the men on the message socket (with is_vip=1, only the VIP ones), who
     * may call her; their calls are offered to her as group calls. receive_num: how many it reached.
     */
    private Map<String, Object> callMass(Map<String, String> params, LocalServer.Account caller) {
        massCalling.add(caller.id);
        boolean vipOnly = LocalServer.intParam(params, "is_vip", 0) == 1;
        int reached = 0;
        for (LocalServer.Account a : accounts.values()) {
            if (a.sex == 1 && a != caller && socket.isOnline(a.id) && (!vipOnly || Chats.vip(a))) {
                push(a.id, map("type", "call_mass", "user", map("id", caller.id, "nickname", caller.nickname,
                        "video_price", caller.videoPrice)));
                reached++;
            }
        }
        return LocalServer.ok(map("result", 1, "msg", map("receive_num", reached)));
    }

    /** Keeps the request's values of the keys, with who sent them. */
    private static Map<String, Object> keep(List<Map<String, Object>> list, Map<String, String> params,
                                            LocalServer.Account account, String... keys) {
        Map<String, Object> kept = map("uid", account.id);
        for (String k : keys) kept.put(k, params.get(k));
        list.add(kept);
        return LocalServer.ok(map("result", 1));
    }

    /** Pushes a message to the account over the message socket. */
    void push(int uid, Map<String, Object> message) {
        socket.push(uid, LocalServer.toJson(message));
    }

    /** The cheapest normal gift, with its image. */
    Map<String, Object> cheapestGift() {
        Map<String, Object> cheapest = normalGifts.get(0);
        for (Map<String, Object> g : normalGifts) {
            if ((Integer) g.get("price") < (Integer) cheapest.get("price")) cheapest = g;
        }
        return withImages(List.of(cheapest)).get(0);
    }

    Map<String, Object> gift(int id) {
        for (List<Map<String, Object>> list : List.of(normalGifts, specialGifts)) {
            for (Map<String, Object> g : list) {
                if ((Integer) g.get("id") == id) return g;
            }
        }
        return null;
    }

    // ---- media channels (the RTC stand-in's) ----

    /** Joins or leaves uid to channel; answers the channel's members. */
    private Map<String, Object> channel(Map<String, String> params, LocalServer.Account none) {
        String name = params.getOrDefault("channel", "");
        Set<Integer> members = channels.computeIfAbsent(name, k -> new LinkedHashSet<>());
        int uid = LocalServer.intParam(params, "uid", 0);
        if ("join".equals(params.get("action"))) members.add(uid);
        if ("leave".equals(params.get("action"))) members.remove(uid);
        return LocalServer.ok(map("members", new ArrayList<>(members)));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        return LocalServer.map(keysAndValues);
    }
}
