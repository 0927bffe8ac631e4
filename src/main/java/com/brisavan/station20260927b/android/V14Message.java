/*
 * Validates version 14 JSON payloads: conversations, messages with their actors and bodies, and
 * the server capability object. Each check returns false rather than throwing, and most use
 * fields() to demand an exact key set, so unknown keys fail. valid() combines the others. It
 * checks the account id and the conversation first, then the message's own fields. It then
 * cross-checks the message against the conversation: matching ids, a cursor within a closed
 * conversation's final cursor, and an actor equal to the peer for messages not marked mine.
 * Anonymous identity is enforced where the role requires it, and only then is a text or media body
 * accepted.
 */
package com.brisavan.station20260927b.android;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

final class V14Message {
    /**
     * Opaque ids are 16 to 80 characters taken from letters, digits, '-' and '_'; non-strings,
     * including numbers, fail.
     */
    static boolean opaque(Object value) {
        return value instanceof String && ((String) value).matches("[-_A-Za-z0-9]{16,80}");
    }

    /**
     * Every required key must be present and no key outside required plus optional may appear; a
     * null object fails. The values of optional keys are not checked here.
     */
    private static boolean fields(JSONObject object, String[] required, String... optional) {
        if (object == null) return false;
        Set<String> allowed = new HashSet<>(Arrays.asList(required));
        allowed.addAll(Arrays.asList(optional));
        for (String key : required) if (!object.has(key)) return false;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) return false;
        return true;
    }

    private static boolean text(Object value, int minimum, int maximum) {
        if (!(value instanceof String)) return false;
        // Counts code points, not UTF-16 units, so an emoji made of a surrogate pair counts once
        // toward the limit.
        int length = ((String) value).codePointCount(0, ((String) value).length());
        return length >= minimum && length <= maximum;
    }

    static boolean integer(Object value, long minimum, long maximum) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        // Accepts whole values only: 3.0 passes, but 3.5 fails because longValue gives 3. NaN and
        // infinities fail isFinite. Both bounds are inclusive.
        return Double.isFinite(number) && number == ((Number) value).longValue()
                && number >= minimum && number <= maximum;
    }
    /**
     * Account numbers run from 10000 to 999999999999 inclusive, which is five to twelve digits.
     */
    static boolean account(long number) {
        return number >= 10000 && number <= 999999999999L;
    }

    /**
     * The name may be empty (0 to 64 code points) and the avatar must be 1 to 256. The number is
     * optional but, when present, must be in the account range.
     */
    private static boolean actor(JSONObject actor) {
        if (!fields(actor, new String[] { "id", "name", "avatar" }, "number"))
            return false;
        if (!opaque(actor.opt("id"))) return false;
        if (!text(actor.opt("name"), 0, 64) || !text(actor.opt("avatar"), 1, 256))
            return false;
        return !actor.has("number")
                || integer(actor.opt("number"), 10000, 999999999999L);
    }

    static boolean conversation(JSONObject conversation) {
        if (!fields(conversation, new String[] { "id", "kind", "peer", "role",
                    "readonly" }, "visitor_status", "initiator_exited", "closed",
                "close_reason", "final_cursor") || !opaque(conversation.opt("id")))
            return false;
        if (!actor(conversation.optJSONObject("peer"))
                || !(conversation.opt("readonly") instanceof Boolean))
            return false;
        JSONObject peer = conversation.optJSONObject("peer");
        String kind = conversation.optString("kind");
        String role = conversation.optString("role");
        // If any of the three closing keys appears, closed and readonly must both be true and
        // final_cursor must be an integer from 0 to 9007199254740991.
        if (conversation.has("closed") || conversation.has("close_reason")
                || conversation.has("final_cursor")) {
            if (!Boolean.TRUE.equals(conversation.opt("closed"))
                    || !Boolean.TRUE.equals(conversation.opt("readonly"))
                    || !integer(conversation.opt("final_cursor"), 0, 9007199254740991L))
                return false;
            // A missing close_reason matches none of the allowed reasons, so it is effectively
            // required once the conversation is closed.
            String reason = conversation.optString("close_reason");
            // Anonymous conversations close only because the initiator exited or went offline.
            // Anytime ones close only when the visitor left, and then visitor_status must not be
            // "active".
            boolean validReason =
                    "anonymous".equals(kind)
                            ? Arrays.asList("initiator_exited", "initiator_offline").contains(reason)
                            : "anytime".equals(kind)
                                    && "visitor_left".equals(reason)
                                    && !"active".equals(conversation.opt("visitor_status"));
            if (!validReason)
                return false;
        }
        // initiator_exited is allowed only on anonymous conversations and must be a boolean; true
        // also requires readonly to be true.
        if (conversation.has("initiator_exited")
                && (!"anonymous".equals(kind)
                        || !(conversation.opt("initiator_exited") instanceof Boolean)
                        || (conversation.optBoolean("initiator_exited")
                                && !conversation.optBoolean("readonly"))))
            return false;
        // A recipient must see the peer as the fixed anonymous identity: no number, the fixed name
        // and /anonymous-avatar.png. An initiator may see any valid peer.
        if ("anonymous".equals(kind)) {
            return ("initiator".equals(role) || "recipient".equals(role))
                    && (!"recipient".equals(role)
                            || (!peer.has("number")
                                    && "匿名用户".equals(peer.optString("name"))
                                    && "/anonymous-avatar.png".equals(peer.optString("avatar"))));
        }
        // Any other conversation must be an anytime one with role owner, whose peer has no number
        // and uses /anytime-avatar.png, and whose visitor_status is active, expired or revoked.
        return "anytime".equals(kind) && "owner".equals(role) && !peer.has("number")
                && "/anytime-avatar.png".equals(peer.optString("avatar"))
                && Arrays.asList("active", "expired", "revoked").contains(conversation.optString("visitor_status"));
    }

    private static boolean media(JSONObject media, String kind) {
        // url must be /api/v14/media/ followed by the media_id; for example, media_id
        // abcdefghijklmnop requires /api/v14/media/abcdefghijklmnop. Size is 1 to 10,485,760 and
        // each side is 1 to 4096.
        if (!fields(media, new String[] { "media_id", "url", "mime", "size", "width", "height" }, "duration")
                || !opaque(media.opt("media_id")) || !(media.opt("url") instanceof String)
                || !("/api/v14/media/" + media.optString("media_id")).equals(media.opt("url"))
                || !integer(media.opt("size"), 1, 10_485_760)
                || !integer(media.opt("width"), 1, 4_096)
                || !integer(media.opt("height"), 1, 4_096)) return false;
        long width = media.optLong("width");
        long height = media.optLong("height");
        Object duration = media.opt("duration");
        // A video must be MP4, fit 1920x1080 in either orientation, and have a finite duration
        // above 0 and at most 60.
        if ("video".equals(kind)) {
            return "video/mp4".equals(media.opt("mime"))
                    && Math.max(width, height) <= 1_920
                    && Math.min(width, height) <= 1_080
                    && duration instanceof Number && Double.isFinite(((Number) duration).doubleValue())
                    && ((Number) duration).doubleValue() > 0
                    && ((Number) duration).doubleValue() <= 60;
        }
        // Images and stickers must be PNG, JPEG or WebP with at most 16,000,000 pixels; 4000x4000
        // passes, but 4096x4096 (16,777,216) fails. Any duration present must be zero.
        return Arrays.asList("image", "sticker").contains(kind)
                && Arrays.asList("image/png", "image/jpeg", "image/webp").contains(media.opt("mime"))
                && width * height <= 16_000_000
                && (!media.has("duration")
                        || (duration instanceof Number && ((Number) duration).doubleValue() == 0));
    }

    /**
     * Returns true only when the account, the conversation and the message all pass. In a closed
     * conversation, a message cursor above final_cursor is rejected.
     */
    static boolean valid(JSONObject message, JSONObject conversation, long accountId) {
        if (!account(accountId) || !conversation(conversation)) return false;
        if (!fields(message, new String[] { "id", "conversation_id", "cursor", "actor", "mine",
                    "body", "accepted_at" }) || !opaque(message.opt("id"))
                || !conversation.optString("id").equals(message.optString("conversation_id"))
                || !integer(message.opt("cursor"), 1, 9007199254740991L)
                || (Boolean.TRUE.equals(conversation.opt("closed"))
                        && message.optLong("cursor")
                                > conversation.optLong("final_cursor"))
                || !actor(message.optJSONObject("actor"))
                || !(message.opt("mine") instanceof Boolean)
                || !(message.opt("accepted_at") instanceof Number)
                || !Double.isFinite(message.optDouble("accepted_at"))
                || message.optDouble("accepted_at") <= 0)
            return false;
        JSONObject actor = message.optJSONObject("actor");
        JSONObject peer = conversation.optJSONObject("peer");
        boolean mine = message.optBoolean("mine");
        // Messages from the other side must carry exactly the peer's id, name, avatar and number,
        // and if one lacks a number the other must lack it too.
        if (!mine && (!actor.optString("id").equals(peer.optString("id"))
                || !actor.optString("name").equals(peer.optString("name"))
                || !actor.optString("avatar").equals(peer.optString("avatar"))
                || actor.has("number") != peer.has("number")
                || actor.has("number")
                        && actor.optLong("number") != peer.optLong("number")))
            return false;
        // In anonymous chats the initiator's side is always anonymous. Peer messages seen by a
        // recipient, and the user's own messages as initiator, need the fixed name, the anonymous
        // avatar and no number.
        if ("anonymous".equals(conversation.optString("kind"))
                && (("recipient".equals(conversation.optString("role")) && !mine)
                        || ("initiator".equals(conversation.optString("role")) && mine))
                && (actor.has("number")
                        || !"匿名用户".equals(actor.opt("name"))
                        || !"/anonymous-avatar.png".equals(actor.opt("avatar")))) return false;
        JSONObject body = message.optJSONObject("body");
        // Text bodies of 1 to 4000 code points are allowed in any conversation kind. Otherwise
        // only anonymous conversations accept media, and the body's kind selects the media rules.
        if (fields(body, new String[] { "kind", "text" })
                && "text".equals(body.optString("kind"))
                && text(body.opt("text"), 1, 4_000)) return true;
        return "anonymous".equals(conversation.optString("kind"))
                && fields(body, new String[] { "kind", "media" })
                && media(body.optJSONObject("media"), body.optString("kind"));
    }

    static boolean capabilities(JSONObject value) {
        // Only protocol 14 with both anonymous and anytime set to true passes, and any extra key
        // fails.
        return fields(value, new String[] { "protocol", "anonymous", "anytime" })
                && integer(value.opt("protocol"), 14, 14)
                && Boolean.TRUE.equals(value.opt("anonymous"))
                && Boolean.TRUE.equals(value.opt("anytime"));
    }
}
