/*
 * Stores the saved accounts as one JSON object in private SharedPreferences under "accounts",
 * keyed by the decimal user id, each holding a session pair or "" once invalidated. Every
 * read-modify-write holds one static lock, so all instances in the process take turns. Stored text
 * that fails to parse reads as no accounts.
 */
package com.brisavan.station20260927b.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The saved accounts, at most 10, each with the session cookie pair it last logged in with.
 */
final class AccountVault {
    static final String COOKIE = "nicq_session";
    /**
     * Static, so separate vault instances over the same preferences do not interleave their edits.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    AccountVault(Context context) {
        prefs = context.getSharedPreferences("nicq-station-20260927b-vault", Context.MODE_PRIVATE);
    }

    /**
     * The session pair of a Cookie header value, or "" when there is none or the text is unusable.
     */
    static String session(String cookie) {
        // Text with CR or LF gives "". Otherwise the first non-empty session pair is returned,
        // e.g. "a=1; nicq_session=xyz" gives "nicq_session=xyz", while "nicq_session=" alone gives
        // "".
        if (cookie == null || cookie.indexOf('\r') >= 0 || cookie.indexOf('\n') >= 0) return "";
        for (String part : cookie.split(";")) {
            String pair = part.trim();
            if (pair.startsWith(COOKIE + "=") && pair.length() > COOKIE.length() + 1) return pair;
        }
        return "";
    }

    private JSONObject accounts() {
        try {
            return new JSONObject(prefs.getString("accounts", "{}"));
        } catch (Exception broken) {
            return new JSONObject();
        }
    }

    Map<Long, String> sessions() {
        synchronized (LOCK) {
            Map<Long, String> result = new LinkedHashMap<>();
            JSONObject accounts = accounts();
            for (Iterator<String> keys = accounts.keys(); keys.hasNext();) {
                String key = keys.next();
                String value = accounts.optString(key);
                // Invalidated accounts, holding "", are left out of the sessions.
                if (!value.isEmpty()) result.put(Long.parseLong(key), value);
            }
            return result;
        }
    }

    void save(long user, String session) throws Exception {
        synchronized (LOCK) {
            JSONObject accounts = accounts();
            // The limit counts invalidated accounts too; an existing user can still be updated at
            // 10.
            if (!accounts.has(Long.toString(user)) && accounts.length() >= 10)
                throw new IOException("最多可添加 10 个号码，请先移除一个已保存号码");
            accounts.put(Long.toString(user), session);
            if (!prefs.edit().putString("accounts", accounts.toString()).commit())
                throw new IOException("账号操作无效");
        }
    }

    /**
     * Drops the account's saved session only while it is still the given one; the account stays.
     */
    void invalidate(long user, String cookie) throws Exception {
        synchronized (LOCK) {
            JSONObject accounts = accounts();
            // Only an exact match with the stored pair clears it; a newer session saved meanwhile
            // is kept.
            if (!cookie.equals(accounts.optString(Long.toString(user), null))) return;
            accounts.put(Long.toString(user), "");
            prefs.edit().putString("accounts", accounts.toString()).commit();
        }
    }

    void remove(long user) {
        synchronized (LOCK) {
            JSONObject accounts = accounts();
            accounts.remove(Long.toString(user));
            prefs.edit().putString("accounts", accounts.toString()).commit();
        }
    }
}
