/*
 * Checks JSON message records of version 4: whether the given account sent a record, who the other
 * party is, whether it is a burn record, and full schema validation. valid() requires exactly the
 * expected keys at each level, range-checked JSON numbers and canonical Base64. The body is either
 * a plain body (message, photo, voice or video) with burn null, or a body tagged ephemeral and
 * A256GCM whose burn object has consistent expiry times.
 */
package com.brisavan.station20260927b.android;

import android.util.Base64;

import java.util.Arrays;

import org.json.JSONObject;

final class MessageV4 {
    /**
     * optInt and optLong return 0 for missing fields, so a record without v is never own.
     */
    static boolean own(JSONObject record, long account) {
        return record.optInt("v") == 4 && record.optLong("from") == account;
    }

    /**
     * Gives the recipient for own records and the sender otherwise, or 0 if that field is missing.
     */
    static long peer(JSONObject record, long account) {
        return record.optLong(own(record, account) ? "to" : "from");
    }

    static boolean burn(JSONObject record) {
        return record.optInt("v") == 4 && record.optJSONObject("burn") != null;
    }

    /**
     * Requires exactly these keys and no others. has() counts keys whose value is JSON null, which
     * lets burn and read_at pass while null.
     */
    private static boolean keys(JSONObject object, String... names) {
        if (object == null || object.length() != names.length) return false;
        for (String name : names) if (!object.has(name)) return false;
        return true;
    }

    /**
     * Only real JSON numbers pass, so the string "5" fails. With integer set, 3.0 passes and 3.5
     * fails. Callers pass Double.MIN_VALUE as minimum to mean strictly positive.
     */
    private static boolean number(JSONObject object, String key, double minimum, double maximum, boolean integer) {
        Object value = object.opt(key);
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= minimum && number <= maximum
            && (!integer || number == Math.rint(number));
    }

    private static boolean base64(String value, int minimum, int maximum) {
        try {
            // maximum bytes take at most (maximum+2)/3*4 characters, so 12 bytes gives 16 and
            // 524,288 gives 699,052. Longer strings are rejected before decoding.
            if (value == null || value.length() > (maximum + 2) / 3 * 4 || value.length() % 4 != 0
                || !value.matches("[A-Za-z0-9+/]*={0,2}")) return false;
            // Re-encoding must give the same string, so forms with non-zero leftover bits fail.
            byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
            return bytes.length >= minimum && bytes.length <= maximum
                && Base64.encodeToString(bytes, Base64.NO_WRAP).equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean ordinary(JSONObject value) {
        String type = value.optString("kind");
        if ("message".equals(type)) {
            Object text = value.opt("text");
            // Length is counted in code points, so an emoji made of a surrogate pair counts once
            // toward the 1 to 4,000 limit.
            return keys(value, "kind", "text") && text instanceof String
                && ((String) text).codePointCount(0, ((String) text).length()) >= 1
                && ((String) text).codePointCount(0, ((String) text).length()) <= 4000;
        }
        if ("photo".equals(type)) {
            // The photo must be a JPEG of 4 to 524,288 bytes with integer width and height from 1
            // to 2048.
            return keys(value, "kind", "mime", "data", "width", "height")
                && "image/jpeg".equals(value.optString("mime"))
                && value.opt("data") instanceof String
                && base64(value.optString("data"), 4, 524_288)
                && number(value, "width", 1, 2048, true)
                && number(value, "height", 1, 2048, true);
        }
        if ("voice".equals(type)) {
            // Duration may be fractional, from 0.25 to 61.
            return keys(value, "kind", "mime", "data", "duration")
                && "audio/aac".equals(value.optString("mime"))
                && value.opt("data") instanceof String
                && base64(value.optString("data"), 8, 524_288)
                && number(value, "duration", .25, 61, false);
        }
        if (!"video".equals(type)) return false;
        // Video allows 16 to 10,485,760 bytes in one of four container types, and sha256 must be
        // 64 lowercase hex characters.
        if (!keys(value, "kind", "mime", "data", "size", "sha256")
                || !Arrays.asList("video/mp4", "video/webm", "video/quicktime", "video/3gpp")
                .contains(value.optString("mime"))
                || !(value.opt("data") instanceof String)
                || !number(value, "size", 16, 10_485_760, true)
                || !base64(value.optString("data"), 16, 10_485_760)
                || !value.optString("sha256").matches("[0-9a-f]{64}")) return false;
        return true;
    }

    static boolean valid(JSONObject record, long account) {
        // from and to must differ, lie in 10,000 to 999,999,999,999, and include account as
        // recipient or sender. id must be 16 to 80 characters from letters, digits, '-' and '_'.
        if (!keys(record, "v", "id", "from", "to", "sent_at", "body", "burn", "accepted_at")
                || !number(record, "v", 4, 4, true) || !(record.opt("id") instanceof String)
                || !record.optString("id").matches("[-_A-Za-z0-9]{16,80}")
                || !number(record, "from", 10_000, 999_999_999_999.0, true)
                || !number(record, "to", 10_000, 999_999_999_999.0, true)
                || record.optLong("from") == record.optLong("to")
                || (record.optLong("to") != account && !own(record, account))
                || !number(record, "sent_at", 0, Double.MAX_VALUE, false)
                || !number(record, "accepted_at", Double.MIN_VALUE, Double.MAX_VALUE, false)) return false;
        JSONObject body = record.optJSONObject("body");
        JSONObject burn = record.optJSONObject("burn");
        if (body == null) return false;
        // optJSONObject returns null both for JSON null and for non-object values, so isNull tells
        // the allowed plain case apart.
        if (burn == null) return record.isNull("burn") && ordinary(body);
        // revision is capped at 9,007,199,254,740,991, the largest integer a double holds exactly.
        // unread_expires_at must equal accepted_at + 604,800, so accepted_at 1,000 needs 605,800.
        if (!keys(burn, "mode", "content_kind", "unread_expires_at", "read_at", "expires_at", "revision")
                || !"after_read".equals(burn.optString("mode"))
                || !Arrays.asList("message", "photo", "voice").contains(burn.optString("content_kind"))
                || !number(burn, "revision", 1, 9_007_199_254_740_991.0, true)
                || !number(burn, "expires_at", Double.MIN_VALUE, Double.MAX_VALUE, false)
                || !number(burn, "unread_expires_at", Double.MIN_VALUE, Double.MAX_VALUE, false)
                || burn.optDouble("unread_expires_at") != record.optDouble("accepted_at") + 604_800) return false;
        double unread = burn.optDouble("unread_expires_at");
        double expires = burn.optDouble("expires_at");
        // Unread, expires_at must equal unread_expires_at. Read, read_at must be at least
        // accepted_at and expires_at must equal min(read_at + 30, unread_expires_at). For example,
        // read_at 605,790 with unread 605,800 gives 605,800, not 605,820.
        if (burn.isNull("read_at")) {
            if (expires != unread) return false;
        } else if (!number(burn, "read_at", record.optDouble("accepted_at"), Double.MAX_VALUE, false)
                || expires != Math.min(burn.optDouble("read_at") + 30, unread)) return false;
        // A burn record's body must have exactly kind, alg, iv and ciphertext, with a 12-byte iv
        // and 16 to 1,048,576 bytes of ciphertext.
        return keys(body, "kind", "alg", "iv", "ciphertext") && "ephemeral".equals(body.optString("kind"))
            && "A256GCM".equals(body.optString("alg")) && body.opt("iv") instanceof String
            && body.opt("ciphertext") instanceof String && base64(body.optString("iv"), 12, 12)
            && base64(body.optString("ciphertext"), 16, 1_048_576);
    }

    private MessageV4() {}
}
