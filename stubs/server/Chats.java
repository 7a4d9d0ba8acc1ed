/*
 * The local server replacement's chat (part of LocalServer): text and file messages between accounts, with the paid
 * chat rules (forced VIP, a first gift, chat coins), gift requests, the first-chat gift, and contacts unlocked for
 * gold. Messages reach the receiver over the message socket. All from the accounts' state.
 */
package server;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Chats {
    /** Paid chat rules for a man writing to a woman: VIP needed; a gift sent to her first. */
    public boolean forceVip;
    public boolean forceGift;
    /** 1: each message costs messageCoins chat coins once the free messages are used; 0: messages are free. */
    public int msgCostType;
    public int messageCoins = 1;
    public int freeMessages;
    /** 1: a man without VIP is offered VIP instead of a call (call_force_vip; register_call_force_vip in his fields). */
    public int callForceVip;
    /** 1: the chat shows its report button; tipoffAfterVipShow 1: not to VIP users. */
    public int tipoffShow;
    public int tipoffAfterVipShow;
    /** Gold to see a contact of each kind. */
    public final Map<String, Integer> contactPrices = new HashMap<>(Map.of("phone", 100, "whatsapp", 100, "twitter", 80, "facebook", 80));

    private final LocalServer owner;
    private final Map<Integer, LocalServer.Account> accounts;
    /** "sender>receiver" pairs where a gift was sent; "viewer>target:kind" contacts unlocked. */
    private final Set<String> gifted = new HashSet<>();
    private final Set<String> unlocked = new HashSet<>();
    private final Map<Integer, Integer> sent = new HashMap<>();
    /** Charged photos by id, and the ids of those their receiver has unlocked. */
    private final Map<Integer, ChargedPhoto> photos = new HashMap<>();
    private final Set<Integer> unlockedPhotos = new HashSet<>();

    /** A charged photo: its sender, its receiver, and the gift (with its count) that unlocks it for the receiver. */
    private record ChargedPhoto(int from, int to, Map<String, Object> gift) {
    }

    Chats(LocalServer owner, Map<String, LocalServer.Route> routes, Map<Integer, LocalServer.Account> accounts) {
        this.owner = owner;
        this.accounts = accounts;
        routes.put("/app/mailbox/send_message.php", new LocalServer.Route(true, (p, a) -> send(p, a, 1, p.get("content"))));
        routes.put("/app/mailbox/send_file_msg.php", new LocalServer.Route(true,
                (p, a) -> send(p, a, LocalServer.intParam(p, "content_type", 3), p.get("file_url"))));
        routes.put("/app/earn/demand_gift.php", new LocalServer.Route(true, this::demandGift));
        routes.put("/app/paycall/first_chat_gift.php", new LocalServer.Route(true, (p, a) -> {
            Map<String, Object> gift = owner.calls.cheapestGift();
            return LocalServer.ok(map("result", 1, "msg", map("id", String.valueOf(gift.get("id")), "name", gift.get("name"),
                    "img", gift.get("img"), "price", String.valueOf(gift.get("price")), "count", 1)));
        }));
        routes.put("/app/index/user_check_weixin.php", new LocalServer.Route(true, this::checkContact));
        routes.put("/app/paycall/charge.php", new LocalServer.Route(true, this::charge));
    }

    /** Adds the chat settings the app reads from info_config. */
    Map<String, Object> config(Map<String, Object> infoConfig) {
        infoConfig.putAll(map("msg_cost_type", msgCostType, "contact_price", contactPrices, "call_force_vip", callForceVip,
                "tipoff_show", tipoffShow, "tipoff_after_vip_show", tipoffAfterVipShow));
        return infoConfig;
    }

    /** A message to user_id, after the paid chat rules; the receiver gets it over the message socket. */
    private Map<String, Object> send(Map<String, String> params, LocalServer.Account sender, int type, String content) {
        LocalServer.Account receiver = accounts.get(LocalServer.intParam(params, "user_id", 0));
        if (receiver == null || receiver == sender || content == null || content.isEmpty()) {
            return LocalServer.reply(400, "unknown user or empty message", null);
        }
        boolean paid = sender.sex == 1 && receiver.sex == 2;
        if (paid && forceVip && !vip(sender)) {
            return LocalServer.reply(201, "Become VIP to chat with her", "force_vip");
        }
        if (paid && forceGift && !gifted.contains(sender.id + ">" + receiver.id)) {
            return LocalServer.reply(201, "Send her a gift to start chatting", "force_gift");
        }
        int count = sent.getOrDefault(sender.id, 0);
        if (paid && msgCostType == 1 && count >= freeMessages) {
            if (sender.chatCoin < messageCoins) {
                return LocalServer.reply(201, "Not enough chat coins", "chat_coin_not_enough");
            }
            sender.chatCoin -= messageCoins;
        }
        sent.put(sender.id, count + 1);
        int photoType = LocalServer.intParam(params, "charge_photo", 0);
        Map<String, Object> message = map("content", content, "content_type", type,
                "voice_time", LocalServer.intParam(params, "audio_time", 0), "photo_type", photoType);
        if (type == 3 && photoType == 1) message.putAll(chargedPhoto(sender, receiver));
        deliver(sender, receiver, message);
        return LocalServer.ok(map("result", 1, "msg", map("gift_count", sender.giftCount,
                "chat_coin", String.valueOf(sender.chatCoin), "chat_key", Math.max(0, freeMessages - count - 1))));
    }

    /**
     * A new charged photo from sender to receiver: its id (pid) and the gift that unlocks it (present): one of the
     * cheapest.
     */
    private Map<String, Object> chargedPhoto(LocalServer.Account sender, LocalServer.Account receiver) {
        Map<String, Object> gift = owner.calls.cheapestGift();
        gift.put("count", 1);
        int pid = photos.size() + 1;
        photos.put(pid, new ChargedPhoto(sender.id, receiver.id, gift));
        return map("pid", pid, "present", gift);
    }

    /** Whether num of the gift, from viewer to target, unlocks the charged photo pid that target sent viewer. */
    boolean unlocks(int pid, LocalServer.Account viewer, LocalServer.Account target, Map<String, Object> gift,
            int num) {
        ChargedPhoto photo = photos.get(pid);
        return photo != null && photo.to == viewer.id && photo.from == target.id
                && photo.gift.get("id").equals(gift.get("id")) && num >= (Integer) photo.gift.get("count");
    }

    /** The gift of the charged photo pid was sent: its receiver sees it. */
    void unlock(int pid) {
        unlockedPhotos.add(pid);
    }

    /** Whether the receiver of the charged photo pid has unlocked it. */
    public boolean photoUnlocked(int pid) {
        return unlockedPhotos.contains(pid);
    }

    /** Pushes a chat message from sender to receiver: {type: message, user, content, content_type, ...}. */
    void deliver(LocalServer.Account sender, LocalServer.Account receiver, Map<String, Object> message) {
        message.put("type", "message");
        message.put("time", System.currentTimeMillis());
        message.put("user", map("id", sender.id, "nickname", sender.nickname, "sex", sender.sex, "level", sender.level,
                "video_price", sender.videoPrice, "audio_price", sender.audioPrice));
        owner.calls.push(receiver.id, message);
    }

    /** A gift sent outside a call: it opens a forced-gift chat and shows in the chat as a gift line. */
    void giftSent(LocalServer.Account sender, LocalServer.Account receiver, Map<String, Object> present) {
        gifted.add(sender.id + ">" + receiver.id);
        deliver(sender, receiver, map("content_type", 6,
                "content", present.get("name") + "x" + present.get("count") + "<nu>" + present.get("img")));
    }

    private Map<String, Object> demandGift(Map<String, String> params, LocalServer.Account account) {
        LocalServer.Account target = accounts.get(LocalServer.intParam(params, "user_id", 0));
        Map<String, Object> gift = owner.calls.gift(LocalServer.intParam(params, "gid", 0));
        if (target == null || gift == null) return LocalServer.reply(400, "unknown gift or user", null);
        deliver(account, target, map("content_type", 7, "content", LocalServer.toJson(map("tip", params.get("content"),
                "count", LocalServer.intParam(params, "num", 1), "id", gift.get("id"), "name", gift.get("name"),
                "price", gift.get("price"), "img", owner.calls.image(gift), "hits", 0))));
        return LocalServer.ok(map("result", 1));
    }

    /**
     * The target's contact of the type (1 phone, 5 WhatsApp, 6 Twitter, 7 Facebook): result 1 with it once unlocked,
     * 3 (to pay) with it masked, 0 when the target gave none.
     */
    private Map<String, Object> checkContact(Map<String, String> params, LocalServer.Account viewer) {
        LocalServer.Account target = accounts.get(LocalServer.intParam(params, "user_id", 0));
        String kind = kind(LocalServer.intParam(params, "type", 0));
        if (target == null || kind == null) return LocalServer.reply(400, "unknown user or contact", null);
        String contact = contact(target, kind);
        int result = contact.isEmpty() ? 0 : unlocked.contains(viewer.id + ">" + target.id + ":" + kind) ? 1 : 3;
        String shown = result == 3 ? contact.charAt(0) + "*".repeat(contact.length() - 1) : contact;
        return LocalServer.ok(map("result", result, "msg", map(kind.equals("whatsapp") ? "whatsApp" : kind, shown)));
    }

    /** Pays a contact's price (sub_type 38 phone, 106 WhatsApp, 102 Twitter, 104 Facebook): 1 unlocked, 6 short of gold. */
    private Map<String, Object> charge(Map<String, String> params, LocalServer.Account viewer) {
        LocalServer.Account target = accounts.get(LocalServer.intParam(params, "user_id", 0));
        String kind = switch (LocalServer.intParam(params, "sub_type", 0)) {
            case 38 -> "phone";
            case 106 -> "whatsapp";
            case 102 -> "twitter";
            case 104 -> "facebook";
            default -> null;
        };
        if (target == null || kind == null) return LocalServer.reply(400, "unknown user or contact", null);
        int price = contactPrices.get(kind);
        if (viewer.giftCount < price) return LocalServer.reply(200, "Not enough gold", map("result", 6));
        if (unlocked.add(viewer.id + ">" + target.id + ":" + kind)) {
            viewer.giftCount -= price;
        }
        return LocalServer.ok(map("result", 1, "msg", map("gift_count", viewer.giftCount)));
    }

    private static String kind(int type) {
        return switch (type) {
            case 1 -> "phone";
            case 5 -> "whatsapp";
            case 6 -> "twitter";
            case 7 -> "facebook";
            default -> null;
        };
    }

    private static String contact(LocalServer.Account account, String kind) {
        Object value = kind.equals("phone") ? account.phone : account.identity == null ? null : account.identity.get(kind);
        return value == null ? "" : value.toString();
    }

    static boolean vip(LocalServer.Account account) {
        LocalDate today = LocalDate.now();
        return account.vipUntil != null && !account.vipUntil.isBefore(today)
                || account.superVipUntil != null && !account.superVipUntil.isBefore(today);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        return LocalServer.map(keysAndValues);
    }
}
