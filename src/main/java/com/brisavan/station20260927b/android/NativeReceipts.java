package com.brisavan.station20260927b.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local receipt state per account (uid): packets staged on disk, ids already received, unread
 * counts, the page's last unread snapshot and the current friend requests.
 *
 * Unread is the page's counts from its last snapshot (peer_counts) plus one row per unread item
 * (unread). Unstaging leaves an item's row in place: a packet the page has taken is the page's to
 * count, and the page's next snapshot replaces every row that is no longer staged. Until then the
 * item keeps counting, so a message does not drop out of the badge between the page taking it and
 * the page reporting it.
 */
final class NativeReceipts {
    private static SQLiteDatabase database;
    private static String databasePath;

    /**
     * Opened lazily and shared by every caller. The handle is kept together with its file path
     * and opened again when the path differs or the handle was closed, so a handle left over from
     * another files directory is never reused.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        File file = new File(context.getNoBackupFilesDir(), "nicq-station-20260927b-receipts.db");
        if (database != null && database.isOpen() && file.getPath().equals(databasePath))
            return database;
        if (database != null && database.isOpen()) database.close();
        SQLiteDatabase store = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Opening fails unless SQLite confirms WAL mode. With synchronous=FULL, a committed
        // transaction is then durable.
        try (Cursor cursor = store.rawQuery("PRAGMA journal_mode=WAL", null)) {
            if (!cursor.moveToFirst() || !"wal".equalsIgnoreCase(cursor.getString(0)))
                throw new IllegalStateException("无法确认本机接收记录");
        }
        store.execSQL("PRAGMA synchronous=FULL");
        store.execSQL("CREATE TABLE IF NOT EXISTS staged(uid INTEGER,id TEXT,system INTEGER,peer INTEGER NOT NULL,bytes INTEGER NOT NULL,PRIMARY KEY(uid,id,system))");
        store.execSQL("CREATE TABLE IF NOT EXISTS receipts(uid INTEGER,id TEXT,system INTEGER,PRIMARY KEY(uid,id,system))");
        store.execSQL("CREATE TABLE IF NOT EXISTS unread(uid INTEGER,id TEXT,system INTEGER,peer INTEGER NOT NULL,v4 INTEGER NOT NULL,burn INTEGER NOT NULL,PRIMARY KEY(uid,id,system))");
        store.execSQL("CREATE TABLE IF NOT EXISTS peer_counts(uid INTEGER,peer INTEGER,count INTEGER NOT NULL,PRIMARY KEY(uid,peer))");
        store.execSQL("CREATE TABLE IF NOT EXISTS revisions(uid INTEGER PRIMARY KEY,revision INTEGER NOT NULL)");
        store.execSQL("CREATE TABLE IF NOT EXISTS requests(uid INTEGER,request TEXT,PRIMARY KEY(uid,request))");
        store.execSQL("CREATE TABLE IF NOT EXISTS migrated(uid INTEGER PRIMARY KEY)");
        database = store;
        databasePath = file.getPath();
        return store;
    }

    private static long single(Context c, String sql, String... values) {
        try (Cursor cursor = db(c).rawQuery(sql, values)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Whole numbers from low to high, given as JSON numbers; 3.5, NaN and numeric strings fail.
     */
    private static boolean number(Object value, double low, double high) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number) &&
            number >= low && number <= high;
    }

    private static boolean account(long value) {
        return value >= 10_000 && value <= 999_999_999_999L;
    }

    private static String identifier(String value) throws IOException {
        if (!value.matches("[-_A-Za-z0-9]{16,80}")) throw new IOException("无效消息编号");
        return value;
    }

    static void stage(Context c, long uid, JSONObject packet, long bytes) throws Exception {
        stage(c, uid, packet, bytes, false);
    }

    /**
     * Staging an id that is already staged only updates its size. An incoming packet counts as
     * unread the first time it is staged, so pending() and index() can stage it again freely. A
     * packet staged as durably read ends its count.
     */
    static void stage(Context c, long uid, JSONObject packet, long bytes, boolean durablyRead)
        throws Exception {
        String id = identifier(packet.getString("id"));
        boolean system = "system_message".equals(packet.optString("type"));
        // Notices count as peer 0, as in NoticeService.
        long peer = system ? 0 : MessageV4.peer(packet, uid);
        SQLiteDatabase store = db(c);
        store.beginTransaction();
        try {
            boolean fresh;
            try (Cursor cursor = store.rawQuery(
                "SELECT 1 FROM staged WHERE uid=? AND id=? AND system=?",
                new String[]{Long.toString(uid), id, system ? "1" : "0"})) {
                fresh = !cursor.moveToFirst();
            }
            store.execSQL("INSERT OR REPLACE INTO staged VALUES(?,?,?,?,?)",
                new Object[]{uid, id, system ? 1 : 0, peer, bytes});
            if (durablyRead)
                store.execSQL("DELETE FROM unread WHERE uid=? AND id=? AND system=?",
                    new Object[]{uid, id, system ? 1 : 0});
            else if (fresh && (system || !MessageV4.own(packet, uid))) {
                boolean v4 = !system && packet.optInt("v") == 4;
                store.execSQL("INSERT OR IGNORE INTO unread VALUES(?,?,?,?,?,?)",
                    new Object[]{uid, id, system ? 1 : 0, peer, v4 ? 1 : 0,
                        MessageV4.burn(packet) ? 1 : 0});
            }
            store.setTransactionSuccessful();
        } finally {
            store.endTransaction();
        }
    }

    /**
     * The file is gone. Its unread row stays until the page's next snapshot, a read or clearPeer.
     */
    static void unstage(Context c, long uid, String id, boolean system) {
        db(c).execSQL("DELETE FROM staged WHERE uid=? AND id=? AND system=?",
            new Object[]{uid, id, system ? 1 : 0});
    }

    static JSONArray indexed(Context c, long uid) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = db(c).rawQuery("SELECT id,system FROM staged WHERE uid=?",
            new String[]{Long.toString(uid)})) {
            while (cursor.moveToNext())
                result.put(new JSONObject().put("id", cursor.getString(0))
                    .put("system", cursor.getInt(1) == 1));
        }
        return result;
    }

    // uid 0 counts every account.
    static long stagedCount(Context c, long uid) {
        return uid == 0 ? single(c, "SELECT COUNT(*) FROM staged") :
            single(c, "SELECT COUNT(*) FROM staged WHERE uid=?", Long.toString(uid));
    }

    static long bytes(Context c, long uid) {
        return uid == 0 ? single(c, "SELECT COALESCE(SUM(bytes),0) FROM staged") :
            single(c, "SELECT COALESCE(SUM(bytes),0) FROM staged WHERE uid=?", Long.toString(uid));
    }

    /**
     * A recorded id counts as received for good, so persist acknowledges a redelivery without
     * storing it again.
     */
    static void record(Context c, long uid, String id, boolean system) {
        db(c).execSQL("INSERT OR IGNORE INTO receipts VALUES(?,?,?)",
            new Object[]{uid, id, system ? 1 : 0});
    }

    static boolean contains(Context c, long uid, String id, boolean system) {
        return single(c, "SELECT COUNT(*) FROM receipts WHERE uid=? AND id=? AND system=?",
            Long.toString(uid), id, system ? "1" : "0") > 0;
    }

    /**
     * Peer -1 totals every peer. Counts are capped at 9,999, like NativeV14Store's.
     */
    static int unread(Context c, long uid, long peer) {
        String user = Long.toString(uid);
        long count = peer == -1 ?
            single(c, "SELECT (SELECT COALESCE(SUM(count),0) FROM peer_counts WHERE uid=?)+(SELECT COUNT(*) FROM unread WHERE uid=?)", user, user) :
            single(c, "SELECT (SELECT COALESCE(SUM(count),0) FROM peer_counts WHERE uid=? AND peer=?)+(SELECT COUNT(*) FROM unread WHERE uid=? AND peer=?)",
                user, Long.toString(peer), user, Long.toString(peer));
        return (int) Math.min(9999, count);
    }

    static void clearPeer(Context c, long uid, long peer) {
        SQLiteDatabase store = db(c);
        store.beginTransaction();
        try {
            store.execSQL("DELETE FROM unread WHERE uid=? AND peer=?", new Object[]{uid, peer});
            store.execSQL("DELETE FROM peer_counts WHERE uid=? AND peer=?", new Object[]{uid, peer});
            store.setTransactionSuccessful();
        } finally {
            store.endTransaction();
        }
    }

    /**
     * Unread v4 items, staged or reported by the page, that state checks still follow.
     */
    static JSONArray v4Unread(Context c, long uid) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = db(c).rawQuery("SELECT id,peer,burn FROM unread WHERE uid=? AND v4=1",
            new String[]{Long.toString(uid)})) {
            while (cursor.moveToNext())
                result.put(new JSONObject().put("id", cursor.getString(0))
                    .put("peer", cursor.getLong(1)).put("burn", cursor.getInt(2) == 1));
        }
        return result;
    }

    /**
     * Read on another device: the message no longer counts, and with nothing unread left there is
     * nothing to follow. A staged packet is not counted again when it is staged again.
     */
    static void remoteRead(Context c, long uid, String id) {
        db(c).execSQL("DELETE FROM unread WHERE uid=? AND id=? AND system=0", new Object[]{uid, id});
    }

    /**
     * Ends the tracking of a v4 item, and with it its count. Every caller ends tracking because
     * the message was read, burned or expired.
     */
    static void clearV4Unread(Context c, long uid, String id) {
        db(c).execSQL("DELETE FROM unread WHERE uid=? AND id=? AND system=0 AND v4=1",
            new Object[]{uid, id});
    }

    /**
     * The page's unread state replaces the stored one unless revision is older than the stored
     * revision; an equal revision is accepted. summary maps peers to the page's counts, unread
     * lists the page's unread v4 items, and visible lists ids now read ("notice:" marks a notice).
     * Rows of packets still staged are kept and add to the summary, as the page does not have them
     * yet; a staged item the page lists is counted once. Everything is checked first, so a bad
     * snapshot writes nothing.
     */
    static boolean snapshot(Context c, long uid, JSONObject summary, JSONArray unread,
        long revision, JSONArray visible) throws Exception {
        Map<Long, Long> counts = new HashMap<>();
        for (Iterator<String> keys = summary.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.matches("0|[1-9][0-9]{4,11}") || !number(summary.opt(key), 0, Integer.MAX_VALUE))
                throw new IOException("无效未读号码");
            counts.put(Long.parseLong(key), summary.getLong(key));
        }
        Set<String> read = new HashSet<>();
        if (visible != null) for (int index = 0; index < visible.length(); index++) {
            String value = visible.getString(index);
            read.add(value.startsWith("notice:") ? "1:" + identifier(value.substring(7)) :
                "0:" + identifier(value));
        }
        Map<String, JSONObject> items = new LinkedHashMap<>();
        if (unread != null) for (int index = 0; index < unread.length(); index++) {
            JSONObject item = unread.getJSONObject(index);
            String id = identifier(item.optString("id"));
            if (!number(item.opt("peer"), 10_000, 999_999_999_999.0))
                throw new IOException("无效未读号码");
            if (!read.contains("0:" + id)) items.put(id, item);
        }
        SQLiteDatabase store = db(c);
        store.beginTransaction();
        try {
            if (revision < revision(c, uid)) return false;
            store.execSQL("DELETE FROM unread WHERE uid=? AND NOT EXISTS(SELECT 1 FROM staged s WHERE s.uid=unread.uid AND s.id=unread.id AND s.system=unread.system)",
                new Object[]{uid});
            for (String key : read)
                store.execSQL("DELETE FROM unread WHERE uid=? AND id=? AND system=?",
                    new Object[]{uid, key.substring(2), key.charAt(0) == '1' ? 1 : 0});
            for (JSONObject item : items.values())
                store.execSQL("INSERT OR REPLACE INTO unread VALUES(?,?,0,?,1,?)",
                    new Object[]{uid, item.getString("id"), item.getLong("peer"),
                        item.optBoolean("burn") ? 1 : 0});
            // The summary already counts the page's listed items, so only the rest is stored
            // as a page count.
            for (JSONObject item : items.values())
                counts.computeIfPresent(item.getLong("peer"), (peer, count) -> count - 1);
            store.execSQL("DELETE FROM peer_counts WHERE uid=?", new Object[]{uid});
            for (Map.Entry<Long, Long> entry : counts.entrySet())
                if (entry.getValue() > 0)
                    store.execSQL("INSERT INTO peer_counts VALUES(?,?,?)",
                        new Object[]{uid, entry.getKey(), entry.getValue()});
            store.execSQL("INSERT OR REPLACE INTO revisions VALUES(?,?)", new Object[]{uid, revision});
            store.setTransactionSuccessful();
            return true;
        } finally {
            store.endTransaction();
        }
    }

    // 0 before the page's first snapshot.
    static long revision(Context c, long uid) {
        return single(c, "SELECT revision FROM revisions WHERE uid=?", Long.toString(uid));
    }

    /**
     * Replaces the account's friend requests with the given list and returns the requests that
     * were not in the previous list. Every item is checked before anything is written.
     */
    static JSONArray requests(Context c, long uid, JSONArray requests) throws Exception {
        Map<String, JSONObject> current = new LinkedHashMap<>();
        for (int index = 0; index < requests.length(); index++) {
            JSONObject item = requests.getJSONObject(index);
            if (!number(item.opt("id"), 10_000, 999_999_999_999.0))
                throw new IOException("无效申请号码");
            if (!(item.opt("request_id") instanceof String) ||
                !item.getString("request_id").matches("[-_A-Za-z0-9]{16,80}"))
                throw new IOException("无效申请编号");
            current.put(requestKey(item), item);
        }
        JSONArray fresh = new JSONArray();
        SQLiteDatabase store = db(c);
        store.beginTransaction();
        try {
            Set<String> known = new HashSet<>();
            try (Cursor cursor = store.rawQuery("SELECT request FROM requests WHERE uid=?",
                new String[]{Long.toString(uid)})) {
                while (cursor.moveToNext()) known.add(cursor.getString(0));
            }
            store.execSQL("DELETE FROM requests WHERE uid=?", new Object[]{uid});
            for (Map.Entry<String, JSONObject> entry : current.entrySet()) {
                store.execSQL("INSERT INTO requests VALUES(?,?)", new Object[]{uid, entry.getKey()});
                if (!known.contains(entry.getKey())) fresh.put(entry.getValue());
            }
            store.setTransactionSuccessful();
        } finally {
            store.endTransaction();
        }
        return fresh;
    }

    static int requestCount(Context c, long uid) {
        return (int) Math.min(9999,
            single(c, "SELECT COUNT(*) FROM requests WHERE uid=?", Long.toString(uid)));
    }

    static String requestKey(JSONObject item) throws Exception {
        return "request-" + item.getLong("id") + "-" + item.getString("request_id");
    }

    static void clearRequests(Context c, long uid) {
        db(c).execSQL("DELETE FROM requests WHERE uid=?", new Object[]{uid});
    }

    /**
     * What is staged for me from one peer (0 for notices): count, bytes and ids, notices with the
     * "notice:" prefix that erase also uses.
     */
    static JSONObject metadata(Context c, long me, long account) throws Exception {
        JSONArray ids = new JSONArray();
        long bytes = 0;
        try (Cursor cursor = db(c).rawQuery(
            "SELECT id,system,bytes FROM staged WHERE uid=? AND peer=? ORDER BY id",
            new String[]{Long.toString(me), Long.toString(account)})) {
            while (cursor.moveToNext()) {
                ids.put((cursor.getInt(1) == 1 ? "notice:" : "") + cursor.getString(0));
                bytes += cursor.getLong(2);
            }
        }
        return new JSONObject().put("count", ids.length()).put("bytes", bytes).put("ids", ids);
    }

    /**
     * Runs once per account. The only receipt data the notices preferences hold is the
     * "count-<uid>-<peer>" notification counts of chats (peer 0 or an account number; requests
     * and retired tags are skipped). They become page counts, less the items already known for
     * the peer, unless the page has already sent a snapshot. "seen-<uid>" stays where it is:
     * notice() still reads it, and a seen id does not prove the packet reached the page.
     */
    static void migrateLegacy(Context c, long uid, SharedPreferences prefs) throws Exception {
        SQLiteDatabase store = db(c);
        store.beginTransaction();
        try {
            String user = Long.toString(uid);
            if (single(c, "SELECT COUNT(*) FROM migrated WHERE uid=?", user) > 0) return;
            if (single(c, "SELECT COUNT(*) FROM revisions WHERE uid=?", user) == 0) {
                String prefix = "count-" + uid + "-";
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    String key = entry.getKey();
                    if (!key.startsWith(prefix) || !(entry.getValue() instanceof Integer)) continue;
                    String peerText = key.substring(prefix.length());
                    if (!peerText.matches("0|[1-9][0-9]{4,11}")) continue;
                    long peer = Long.parseLong(peerText), count = (Integer) entry.getValue();
                    long known = single(c, "SELECT COUNT(*) FROM unread WHERE uid=? AND peer=?",
                        user, peerText);
                    if (Math.min(9999, count) > known)
                        store.execSQL("INSERT OR REPLACE INTO peer_counts VALUES(?,?,?)",
                            new Object[]{uid, peer, Math.min(9999, count) - known});
                }
            }
            store.execSQL("INSERT INTO migrated VALUES(?)", new Object[]{uid});
            store.setTransactionSuccessful();
        } finally {
            store.endTransaction();
        }
    }
}
