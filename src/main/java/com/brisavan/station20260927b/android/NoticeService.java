/*
 * Runs an Android service that keeps one HTTPS long-poll loop alive per signed-in account. It
 * stores the packets it receives as JSON files in app storage, then posts, renumbers and cancels
 * message notifications and the launcher badge. Static methods called elsewhere with a Context
 * share the static sessions and suppressed maps and the LOCK monitor. The instance held in
 * liveService owns the executors, one Receiver per account and the acknowledgement queue. Inbox
 * data goes from request() through acceptPage() and persist() to disk and notice(), and accepted
 * ids go through enqueueAcks() to drainAcks(). A separate V14 path feeds NativeV14Store through
 * pollV14() and notifies through dispatchV14().
 */
package com.brisavan.station20260927b.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoticeService extends Service {
    /**
     * Single monitor taken by nearly every static and instance method. Holding it serialises
     * session changes, packet-file moves and deletes, preference edits, burn timers and ack-queue
     * edits. Java monitors are reentrant, so methods that already hold it (dispatchV14 calling
     * noticeV14, persist calling notice) can lock it again.
     */
    private static final Object LOCK = new Object();
    /**
     * Account number to session value for every account allowed to receive. An account leaves this
     * map when it is deactivated, forgotten or missing from the map passed to updateSessions.
     * Network loops check it through sameSession before and after each request.
     */
    private static final ConcurrentHashMap<Long, String> sessions = new ConcurrentHashMap<>();
    /**
     * Session values that deactivate or forget removed, per account. updateSessions and configure
     * refuse to put back a value equal to the suppressed one, so a revoked cookie handed in again
     * stays out until a different value arrives.
     */
    private static final ConcurrentHashMap<Long, String> suppressed = new ConcurrentHashMap<>();
    /**
     * Cap on queued acknowledgement jobs per account. enqueueAcks stops adding at this count, and
     * poll waits 250 ms instead of fetching once more than MAX_ACKS - 8, that is 248, jobs are
     * queued.
     */
    private static final int MAX_ACKS = 256;
    /**
     * 128 MiB budget for stored packets, checked against NativeReceipts.bytes for account 0.
     * persist also caps each account at a quarter of it, 32 MiB.
     */
    private static final long TOTAL_BYTES = 128L * 1024L * 1024L;
    /**
     * While true, the service drops its foreground notification, and the selected account counts
     * as on screen. Its notifications are skipped, and sameSession rejects it, so background loops
     * idle for that account.
     */
    static volatile boolean foreground = false;
    /**
     * Set in onCreate and cleared in onDestroy. Static methods copy it into a local once, because
     * it can change between two reads.
     */
    private static volatile NoticeService liveService;
    /**
     * Runs the per-account poll loops, burn timers and the 5-second reconcile tick.
     */
    private final ScheduledExecutorService worker = Executors.newScheduledThreadPool(12);
    /**
     * Runs index and refreshState work, the initial session load and the vault invalidation
     * started by deactivate.
     */
    private final ScheduledExecutorService stateWorker = Executors.newScheduledThreadPool(2);
    /**
     * Runs pollV14 tasks and the 5-second wakeV14 tick.
     */
    private final ScheduledExecutorService v14Worker = Executors.newScheduledThreadPool(4);
    /**
     * One thread for drainAcks. Together with ackRunning, this keeps at most one acknowledgement
     * batch in flight.
     */
    private final ScheduledExecutorService ackWorker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Fair semaphore that lets two threads at a time read inbox response bodies, which can reach
     * 15,000,000 bytes each. This bounds the memory held by large downloads.
     */
    private final Semaphore bodyReaders = new Semaphore(2, true);
    /**
     * Pending burn deletions keyed by account:id. They are read and written only under LOCK,
     * because scheduleBurn runs inside reconcileStates' lock and the timer task locks too.
     */
    private final Map<String, BurnTimer> burnTimers = new HashMap<>();
    /**
     * Set per thread by poll and refreshState. The first inbox permit that request acquires then
     * becomes a lease and stays held until releaseBody.
     */
    private final ThreadLocal<Boolean> retainBody = ThreadLocal.withInitial(() -> false);
    /**
     * True while this thread holds a bodyReaders permit across requests. request neither acquires
     * again nor releases while it is set.
     */
    private final ThreadLocal<Boolean> bodyLease = ThreadLocal.withInitial(() -> false);
    /**
     * Insertion-ordered queue of acknowledgements keyed by AckJob.key. A second job with the same
     * key is skipped instead of queued.
     */
    private final LinkedHashMap<String, AckJob> ackJobs = new LinkedHashMap<>();
    /**
     * One Receiver per account with a session. reconcile swaps in a new one when the session value
     * changes.
     */
    private final ConcurrentHashMap<Long, Receiver> receivers = new ConcurrentHashMap<>();
    /**
     * The scheduled drainAcks run. scheduleAcks cancels and replaces it whenever it recomputes the
     * earliest ready time.
     */
    private ScheduledFuture<?> ackTask;
    /**
     * True while drainAcks sends a batch outside the lock. scheduleAcks and new drains do nothing
     * meanwhile, and the finishing drain reschedules.
     */
    private boolean ackRunning = false;
    /**
     * Open connections with their account. disconnect and wakeConnection use it to abort blocking
     * reads from another thread.
     */
    private final ConcurrentHashMap<HttpsURLConnection, Long> connections = new ConcurrentHashMap<>();
    /**
     * Set once in onDestroy. Loops, timers and scheduling check it and stop.
     */
    private volatile boolean destroyed = false;
    /**
     * Set by the first onStartCommand. It guards one-time setup, and reconcile and schedulePoll
     * return while it is false.
     */
    private boolean started = false;
    private ConnectivityManager connectivity;
    /**
     * A newly available default network aborts current requests and restarts polls right away,
     * rather than letting them wait out their retry delays.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { wakeConnection(); }
    };

    /**
     * One private preferences file holds the selected user, the enabled and sound flags, the
     * per-account names-, busy-, seen- and count- keys, and cleanup markers.
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("nicq-station-20260927b-notices", Context.MODE_PRIVATE); }
    static NotificationManager manager(Context c) { return c.getSystemService(NotificationManager.class); }
    /**
     * Creates the connection channel and the two message channels. Creating a channel whose id
     * already exists only refreshes its name and description, so notice and noticeV14 call this
     * before every post to keep the texts in the current language.
     */
    static void channels(Context c) {
        NotificationChannel foregroundChannel = new NotificationChannel("nicq-station-20260927b-connection", NativeText.text(c, "后台消息接收"), NotificationManager.IMPORTANCE_LOW);
        // The connection channel is silent and shows no badge, so the ongoing notice does not add
        // to the launcher count.
        foregroundChannel.setSound(null, null);
        foregroundChannel.setShowBadge(false);
        manager(c).createNotificationChannel(foregroundChannel);
        // Two passes make a sound channel and a quiet one that differ only in sound. Apps cannot
        // change a channel's sound after creation, so the sound preference picks a channel
        // instead.
        for (boolean sound : new boolean[]{true, false}) {
            NotificationChannel messages = new NotificationChannel(
                sound ? "nicq-station-20260927b-messages-sound" : "nicq-station-20260927b-messages-quiet",
                NativeText.text(c, sound ? "新消息（有声音）" : "新消息（静音）"),
                NotificationManager.IMPORTANCE_HIGH
            );
            messages.setDescription(NativeText.text(c, "好友消息、语音、图片和好友申请"));
            messages.setShowBadge(true);
            messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            messages.setSound(sound ? Settings.System.DEFAULT_NOTIFICATION_URI : null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            messages.enableVibration(false);
            manager(c).createNotificationChannel(messages);
        }
    }
    /**
     * Re-runs channels for the new language and reposts notification id 1 with new text. This
     * happens only while a service instance exists, the app is in the background and the update
     * gate is open.
     */
    static void languageChanged(Context c) {
        channels(c);
        if (liveService != null && !foreground && !AndroidUpdates.gateClosed(c)) manager(c).notify(1, connectionNotice(c));
    }
    /**
     * Ongoing notice shown while the service runs in the background. Tapping it opens the main
     * screen for the selected user with peer -2.
     */
    private static Notification connectionNotice(Context c) {
        return new Notification.Builder(c, "nicq-station-20260927b-connection")
            .setSmallIcon(R.drawable.ic_notice)
            .setContentTitle("NICQ")
            .setContentText(NativeText.text(c, "接收已添加号码的消息"))
            .setOnlyAlertOnce(true)
            .setContentIntent(open(c, prefs(c).getLong("user", 0L), -2))
            .setOngoing(true)
            .build();
    }
    /**
     * Builds the tap action for a notification. All calls use request code 0, and PendingIntents
     * are matched by action, not extras. Putting both numbers into the action gives each account
     * and peer pair its own PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite one
     * shared intent's extras.
     */
    static PendingIntent open(Context c, long me, long peer) {
        Intent i = new Intent(c, MainActivity.class)
            .setAction("nicq.open." + me + "." + peer)
            .putExtra("notice_user", me)
            .putExtra("notice_peer", peer)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE stops the receiving side from filling in or changing the intent.
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Same as open for a V14 conversation. The account and the conversation id must pass
     * V14Message's checks, because the id becomes part of the action string.
     */
    static PendingIntent openV14(Context c, long me, String conversation) {
        if (!V14Message.account(me) || !V14Message.opaque(conversation))
            throw new IllegalArgumentException("新通道通知地址无效");
        Intent i = new Intent(c, MainActivity.class)
            .setAction("nicq.open." + me + ".v14." + conversation)
            .putExtra("notice_user", me)
            .putExtra("notice_conversation", conversation)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
            c,
            0,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Enables the V14 store only when the session derived from the cookie equals the value held in
     * sessions for this account. A call that races an account switch therefore throws. After the
     * lock, it starts the service and asks the live instance for an immediate V14 round.
     */
    static void configureV14(Context c, long me, String cookie, JSONObject data)
        throws Exception {
        synchronized (LOCK) {
            String value = AccountVault.session(cookie);
            if (value.isEmpty() || !value.equals(sessions.get(me)))
                throw new IOException("新通道账号会话已改变");
            NativeV14Store.enable(c, me, value, data);
        }
        startReceiving(c);
        NoticeService service = liveService;
        if (service != null)
            service.wakeV14();
    }

    static JSONObject pendingV14(Context c, long me, long cursor)
        throws Exception {
        synchronized (LOCK) {
            return NativeV14Store.pending(c, me, cursor);
        }
    }

    /**
     * Treats the import as live delivery.
     */
    static JSONObject importV14(
        Context c,
        long me,
        JSONArray conversations,
        JSONArray messages
    ) throws Exception {
        return importV14(c, me, conversations, messages, "live");
    }

    /**
     * Accepts only the sources live and history. The account must still hold a session with the
     * store enabled, and accept gets true only for live. Notification dispatch and badge refresh
     * run after the lock is released, and dispatchV14 takes the lock again itself.
     */
    static JSONObject importV14(
        Context c,
        long me,
        JSONArray conversations,
        JSONArray messages,
        String source
    ) throws Exception {
        if (!"live".equals(source) && !"history".equals(source))
            throw new IOException("新通道收件来源无效");
        JSONObject result;
        synchronized (LOCK) {
            String cookie = sessions.get(me);
            if (cookie == null)
                throw new IOException("新通道账号会话已改变");
            if (!NativeV14Store.enabled(c, me, cookie))
                throw new IOException("新通道尚未启用");
            result = NativeV14Store.accept(
                c,
                me,
                conversations,
                messages,
                "live".equals(source));
        }
        dispatchV14(c, me);
        accountsChanged(c);
        return result;
    }

    /**
     * Walks the store's notification work list. Each item is claimed as attempted or suppressed,
     * depending on whether it should be shown. An item is posted only when claimNotification
     * returns true and the show test holds. A failure while posting one item is caught per item.
     * Any other exception ends the walk silently, so callers never see it.
     */
    static void dispatchV14(Context c, long me) {
        synchronized (LOCK) {
            try {
                String cookie = sessions.get(me);
                if (cookie == null || !NativeV14Store.enabled(c, me, cookie))
                    return;
                JSONArray work = NativeV14Store.notificationWork(c, me);
                for (int index = 0; index < work.length(); index++) {
                    JSONObject item = work.getJSONObject(index);
                    JSONObject conversation = item.optJSONObject("conversation");
                    JSONObject message = item.optJSONObject("message");
                    SharedPreferences p = prefs(c);
                    // Own messages are not shown. Neither are messages for the account on screen
                    // while in the foreground, busy accounts, or accounts with notifications
                    // turned off in the app or by the system.
                    boolean show =
                        message != null &&
                        V14Message.valid(message, conversation, me) &&
                        !message.getBoolean("mine") &&
                        (!foreground || p.getLong("user", 0) != me) &&
                        !p.getBoolean("busy-" + me, false) &&
                        p.getBoolean("enabled", true) &&
                        manager(c).areNotificationsEnabled();
                    // The claim is made even when show is false, and it records which outcome the
                    // item got.
                    if (!NativeV14Store.claimNotification(
                        c,
                        me,
                        item.getString("id"),
                        show ? "attempted" : "suppressed"
                    ) || !show)
                        continue;
                    try {
                        noticeV14(c, me, conversation, message);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Marks the conversation read under the lock, then cancels its notification and refreshes
     * counts outside it.
     */
    static JSONObject readV14(
        Context c,
        long me,
        String conversationId,
        long cursor
    ) throws Exception {
        JSONObject result;
        synchronized (LOCK) {
            result = NativeV14Store.read(c, me, conversationId, cursor);
        }
        clearV14(c, me, conversationId);
        accountsChanged(c);
        return result;
    }

    static JSONObject countsV14(Context c, long me) throws Exception {
        synchronized (LOCK) {
            return NativeV14Store.counts(c, me);
        }
    }

    /**
     * Clears history under the lock, then removes the conversation's notification and refreshes
     * counts, like readV14.
     */
    static JSONObject clearHistoryV14(
        Context c,
        long me,
        String conversationId,
        long cursor
    ) throws Exception {
        JSONObject result;
        synchronized (LOCK) {
            result = NativeV14Store.clear(
                c,
                me,
                conversationId,
                cursor);
        }
        clearV14(c, me, conversationId);
        accountsChanged(c);
        return result;
    }

    /**
     * The tag and id 2 match what noticeV14 posts. An account or conversation id that fails
     * V14Message's checks skips the cancel, but the badge still refreshes.
     */
    static void clearV14(Context c, long me, String conversationId) {
        if (V14Message.account(me) && V14Message.opaque(conversationId))
            manager(c).cancel(
                "nicq-station-20260927b-" + me + "-v14-" + conversationId,
                2);
        badge(c);
    }

    /**
     * Posts or replaces one notification per V14 conversation, tagged with account and
     * conversation id and using id 2. Invalid and own messages are dropped before locking. The
     * session, on-screen, busy and enabled checks run again inside the lock, because callers can
     * reach this directly as well as through dispatchV14.
     */
    static void noticeV14(
        Context c,
        long me,
        JSONObject conversation,
        JSONObject message
    ) throws Exception {
        if (
            !V14Message.valid(message, conversation, me) ||
            message.getBoolean("mine")
        )
            return;
        synchronized (LOCK) {
            SharedPreferences p = prefs(c);
            // The same filter as dispatchV14's show test, plus the requirement that the account
            // still holds a session.
            if (!activeSession(me) || (foreground && p.getLong("user", 0) == me) ||
                p.getBoolean("busy-" + me, false) ||
                !p.getBoolean("enabled", true) ||
                !manager(c).areNotificationsEnabled())
                return;
            boolean english = LanguagePreferences.get(c).english();
            boolean sound = p.getBoolean("sound", true);
            JSONObject body = message.getJSONObject("body");
            // For the recipient of an anonymous conversation, a fixed label replaces the peer
            // name.
            String name = "anonymous".equals(conversation.getString("kind")) &&
                "recipient".equals(conversation.getString("role"))
                    ? (english ? "Anonymous user" : "匿名用户")
                    : conversation.getJSONObject("peer").getString("name");
            String kind = body.getString("kind");
            // Every kind other than text, image and video is shown with the sticker label.
            String text = "text".equals(kind)
                ? body.getString("text")
                : "image".equals(kind)
                    ? (english ? "[Photo]" : "[图片]")
                    : "video".equals(kind)
                        ? (english ? "[Video]" : "[视频]")
                        : (english ? "[Sticker]" : "[表情]");
            String conversationId = conversation.getString("id");
            // The number shown is the conversation's unread count from countsV14, or 1 when the
            // conversation is missing from it.
            int count = countsV14(c, me).getJSONObject("conversations")
                .optInt(conversationId, 1);
            channels(c);
            Notification notification = new Notification.Builder(
                c,
                sound
                    ? "nicq-station-20260927b-messages-sound"
                    : "nicq-station-20260927b-messages-quiet")
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(name)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setNumber(count)
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(openV14(c, me, conversationId))
                .build();
            manager(c).notify(
                "nicq-station-20260927b-" + me + "-v14-" + conversationId,
                2,
                notification);
            badge(c);
        }
    }

    /**
     * Store failures are swallowed, so account teardown carries on.
     */
    private static void retireV14Notifications(Context c, long me) {
        try {
            NativeV14Store.retireNotifications(c, me);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Replaces the session map with next, skipping empty values and values equal to that account's
     * suppressed one. The selected account keeps its previous session when next omits it, unless
     * that session is suppressed. For example, previous {10001:a, 10002:b}, selected 10001 and
     * next {10002:b} still leave both accounts active. Accounts that do drop out get their V14
     * notices retired, connections aborted and notifications cancelled.
     */
    static void updateSessions(Context c, Map<Long, String> next) {
        synchronized (LOCK) {
            long selected = prefs(c).getLong("user", 0L);
            String selectedCookie = sessions.get(selected);
            Set<Long> previous = new HashSet<>(sessions.keySet());
            sessions.clear();
            for (Map.Entry<Long, String> e : next.entrySet())
                if (!e.getValue().isEmpty() && !e.getValue().equals(suppressed.get(e.getKey())))
                    sessions.put(e.getKey(), e.getValue());
            // Account 0, the value when no user is selected, is excluded by the selected > 0 test.
            if (selected > 0 && selectedCookie != null &&
                !selectedCookie.equals(suppressed.get(selected)))
                sessions.putIfAbsent(selected, selectedCookie);
            // Only accounts held before this call and missing now are torn down.
            for (long account : previous)
                if (!sessions.containsKey(account)) {
                    retireV14Notifications(c, account);
                    NoticeService service = liveService;
                    if (service != null) service.disconnect(account);
                    cancelAccount(c, account);
                }
        }
        accountsChanged(c);
        startReceiving(c);
        NoticeService service = liveService;
        if (service != null) service.reconcile();
    }

    /**
     * Drops the account's session regardless of its value.
     */
    static void deactivate(Context c, long me) { deactivate(c, me, null); }
    private static void deactivate(Context c, long me, String expectedCookie) {
        String cookie; NoticeService service = liveService;
        synchronized (LOCK) {
            cookie = sessions.get(me);
            // With an expected cookie, nothing happens unless it still matches. A failure seen by
            // an old receiver therefore cannot log out a newer session of the same account.
            if (cookie == null || expectedCookie != null && !expectedCookie.equals(cookie)) return;
            sessions.remove(me);
            // Recording the value as suppressed keeps updateSessions and configure from restoring
            // it.
            suppressed.put(me, cookie);
            NativeReceipts.clearRequests(c, me);
            retireV14Notifications(c, me);
            if (service != null) service.disconnect(me);
        }
        cancelAccount(c, me);
        // The vault call runs off the caller's thread: on stateWorker while a service exists,
        // otherwise on a new thread. Its failures are ignored.
        if (service != null) service.stateWorker.execute(() -> {
            try { new AccountVault(c).invalidate(me, cookie); } catch (Exception ignored) {}
        });
        else new Thread(() -> {
            try { new AccountVault(c).invalidate(me, cookie); } catch (Exception ignored) {}
        }, "nicq-revoke-local").start();
        accountsChanged(c);
    }

    /**
     * Like deactivate but without invalidating the session in the vault. Requests, V14 notices,
     * connections and notifications are cleared even when no session was held.
     */
    static void forget(Context c, long me) {
        synchronized (LOCK) {
            String current = sessions.remove(me);
            if (current != null) suppressed.put(me, current);
            NativeReceipts.clearRequests(c, me);
            retireV14Notifications(c, me);
            NoticeService service = liveService;
            if (service != null) service.disconnect(me);
        }
        cancelAccount(c, me);
        accountsChanged(c);
    }

    /**
     * Applies settings sent by the app. For a real account, me above 0, the number must lie in
     * 10000..999999999999 and the cookie must yield a non-empty session, or it throws before
     * changing anything. me 0 records that no user is selected. The legacy cleanup, service start
     * and connection wake run after the lock.
     */
    static void configure(Context c, JSONObject data, String cookie) throws Exception {
        synchronized (LOCK) {
            long me = data.optLong("user", 0L);
            SharedPreferences p = prefs(c);
            // Both checks run before any preference write, so a rejected call leaves the stored
            // state unchanged.
            if (me > 0 && (me < 10000 || me > 999_999_999_999L || AccountVault.session(cookie).isEmpty()))
                throw new IOException("登录状态尚未就绪");
            if (me > 0) {
                String value = AccountVault.session(cookie);
                if (!value.equals(suppressed.get(me))) sessions.put(me, value);
                p.edit().putString("names-" + me,
                    data.optJSONObject("names") == null ? "{}" : data.getJSONObject("names").toString())
                    .putBoolean("busy-" + me, data.optBoolean("busy", false))
                    .apply();
            }
            // The cookie key is removed from preferences on every call. Session values are held in
            // the sessions map instead.
            p.edit().remove("cookie").putLong("user", me)
                .putBoolean("enabled", data.optBoolean("enabled", true))
                .putBoolean("sound", data.optBoolean("sound", true))
                .apply();
            // Turning notifications off cancels every notification this app has posted.
            if (!data.optBoolean("enabled", true)) manager(c).cancelAll();
            if (me > 0 && data.has("requests"))
                requests(c, me, data.getJSONArray("requests"));
            badge(c);
        }
        // Reads the user from data again, because me is scoped to the locked block.
        retireLegacyNotices(c, data.optLong("user", 0L));
        startReceiving(c);
        NoticeService service = liveService;
        if (service != null) service.wakeConnection();
    }

    /**
     * True for a negative integer string of -1001 or below, such as -1001 or -5000. The request
     * peer -1 and -2 return false, and so does a number too long for a long, through the catch.
     */
    static boolean retiredDestination(String raw) {
        try { return raw.matches("-[0-9]+") && Long.parseLong(raw) <= -1001L; }
        catch (NumberFormatException ignored) { return false; }
    }

    /**
     * One-time cleanup per account, run only for the selected account and marked done with a
     * preference flag. It cancels notifications whose tag suffix is a retired destination and
     * removes count- keys with such suffixes. It also drops seen- ids matching the room pattern.
     * Any failure leaves the marker unset, so a later call tries again.
     */
    static void retireLegacyNotices(Context c, long me) {
        synchronized (LOCK) {
            SharedPreferences p = prefs(c);
            String marker = "v330-retired-notices-" + me;
            // Accounts below 10000 include the 0 used when no user is selected.
            if (me < 10000 || p.getLong("user", 0L) != me || p.getBoolean(marker, false)) return;
            try {
                String prefix = "nicq-station-20260927b-" + me + "-";
                // The tag suffix after the account prefix is the peer, so retired suffixes like
                // -1001 are cancelled and ordinary peers stay.
                for (StatusBarNotification n : manager(c).getActiveNotifications()) {
                    String tag = n.getTag();
                    if (tag != null && tag.startsWith(prefix) && retiredDestination(tag.substring(prefix.length())))
                        manager(c).cancel(tag, n.getId());
                }
                SharedPreferences.Editor editor = p.edit();
                String countPrefix = "count-" + me + "-";
                for (String key : p.getAll().keySet())
                    if (key.startsWith(countPrefix) &&
                        retiredDestination(key.substring(countPrefix.length())))
                        editor.remove(key);
                String seenKey = "seen-" + me;
                JSONArray seen = new JSONArray(p.getString(seenKey, "[]"));
                JSONArray kept = new JSONArray();
                for (int index = 0; index < seen.length(); index++) {
                    String value = seen.getString(index);
                    // Drops ids like room-12-x or room-notice-12-x, whose number does not start
                    // with 0. All other ids are kept.
                    if (!value.matches("room-(?:notice-)?[1-9][0-9]*-.+")) kept.put(value);
                }
                if (kept.length() != seen.length()) editor.putString(seenKey, kept.toString());
                // commit writes synchronously, so the marker is stored before the method returns.
                editor.putBoolean(marker, true).commit();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * In the foreground a plain startService is enough. In the background the service has to start
     * as a foreground service, so startBackground is used. Platform refusals to start are
     * swallowed.
     */
    static void startReceiving(Context c) {
        if (AndroidUpdates.gateClosed(c)) return;
        try {
            if (foreground) c.startService(new Intent(c, NoticeService.class));
            else startBackground(c);
        } catch (RuntimeException ignored) {
        }
    }
    /**
     * Does not start while notifications are off in the app or the system. The service would
     * otherwise hold an ongoing notice without being able to deliver any.
     */
    static void startBackground(Context c) {
        if (AndroidUpdates.gateClosed(c)) return;
        if (!prefs(c).getBoolean("enabled", true) || !manager(c).areNotificationsEnabled()) return;
        try { c.startForegroundService(new Intent(c, NoticeService.class)); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Every notification of this account shares the prefix: peer tags, the -1 request tag, the 0
     * system tag and V14 tags all match.
     */
    static void cancelAccount(Context c, long user) {
        for (StatusBarNotification n : manager(c).getActiveNotifications())
            if (n.getTag() != null && n.getTag().startsWith("nicq-station-20260927b-" + user + "-"))
                manager(c).cancel(n.getTag(), n.getId());
        badge(c);
    }
    /**
     * Adds the unread count across all peers (-1), pending requests and V14 unread, capped at
     * 9999. For example, 9000 + 500 + 800 gives 9999.
     */
    static int accountUnread(Context c, long user) {
        synchronized (LOCK) {
            return Math.min(9999,
                NativeReceipts.unread(c, user, -1L) +
                NativeReceipts.requestCount(c, user) +
                NativeV14Store.unread(c, user));
        }
    }
    /**
     * Only the combined unread is capped. message_unread and request_count are reported as
     * returned.
     */
    static JSONObject accountCounts(Context c, long user) throws Exception {
        synchronized (LOCK) {
            int messages = NativeReceipts.unread(c, user, -1L);
            int requests = NativeReceipts.requestCount(c, user);
            return new JSONObject()
                .put("message_unread", messages)
                .put("request_count", requests)
                .put("unread", Math.min(9999, messages + requests +
                    NativeV14Store.unread(c, user)));
        }
    }
    static boolean activeSession(long user) { return sessions.containsKey(user); }
    /**
     * Empty for an account V14Message.account rejects and for one without a session.
     */
    static String cookie(Context c, long user) {
        return V14Message.account(user) ? sessions.getOrDefault(user, "") : "";
    }
    /**
     * Refreshes the launcher badge and tells the activity that unread counts changed.
     */
    static void accountsChanged(Context c) {
        badge(c);
        MainActivity.accountUnreadChanged();
    }
    /**
     * Plays the default notification sound and stops it after 1,600 ms on the main thread. Any
     * failure, such as no ringtone being available, is ignored.
     */
    static void sound(Context c) {
        try {
            Ringtone tone = RingtoneManager.getRingtone(c, Settings.System.DEFAULT_NOTIFICATION_URI);
            tone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            tone.play(); new Handler(Looper.getMainLooper()).postDelayed(tone::stop, 1600);
        } catch (Exception ignored) {}
    }
    /**
     * Posts one notification per account and peer, replacing the previous one. The peer is -1 for
     * friend requests and 0 for system notices. An id already on the seen- list returns early, so
     * a message is announced once. The id is marked seen before the enabled check, so it is not
     * announced later either.
     */
    static void notice(Context c, long me, long peer, String id, String title, String body, int countValue)
        throws Exception {
        synchronized (LOCK) {
            SharedPreferences p = prefs(c);
            // Accounts without a session or marked busy get nothing, not even a seen- entry.
            if (!sessions.containsKey(me) || p.getBoolean("busy-" + me, false)) return;
            String key = "seen-" + me;
            JSONArray seen = new JSONArray(p.getString(key, "[]"));
            // Linear search over at most 1999 stored ids.
            for (int i = 0; i < seen.length(); i++) if (id.equals(seen.getString(i))) return;
            JSONArray kept = new JSONArray();
            // Copies at most the newest 1998 old ids, so the list holds 1999 with the new one.
            // With 2000 stored ids, copying starts at index 2.
            for (int i = Math.max(0, seen.length() - 1998); i < seen.length(); i++) kept.put(seen.get(i));
            kept.put(id);
            p.edit().putString(key, kept.toString()).apply();
            boolean enabled = p.getBoolean("enabled", true), sound = p.getBoolean("sound", true);
            // With notifications off, a foreground app with sound on only plays the sound, and the
            // method returns either way.
            if (!enabled || !manager(c).areNotificationsEnabled()) {
                if (foreground && sound) sound(c); return;
            }
            channels(c);
            String tag = "nicq-station-20260927b-" + me + "-" + peer;
            String countKey = "count-" + me + "-" + peer;
            // A positive countValue is shown as is. Otherwise the account's total unread is shown,
            // at least 1.
            int displayCount = countValue > 0 ? countValue : Math.max(1, accountUnread(c, me));
            p.edit().putInt(countKey, displayCount).apply();
            Notification n = new Notification.Builder(c,
                sound ? "nicq-station-20260927b-messages-sound" :
                    "nicq-station-20260927b-messages-quiet")
                .setSmallIcon(R.drawable.ic_notice).setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setNumber(displayCount).setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open(c, me, peer)).build();
            manager(c).notify(tag, 2, n);
            badge(c);
        }
    }
    /**
     * Cancels the peer's notification and forgets its stored count.
     */
    static void clear(Context c, long me, long peer) {
        manager(c).cancel("nicq-station-20260927b-" + me + "-" + peer, 2);
        prefs(c).edit().remove("count-" + me + "-" + peer).apply(); badge(c);
    }

    /**
     * Sums accountUnread over every held session, capping at 9999 after each step. Passes 0 when
     * notifications are off in the app or by the system.
     */
    static void badge(Context c) {
        int sum = 0;
        if (prefs(c).getBoolean("enabled", true) && manager(c).areNotificationsEnabled()) {
            synchronized (LOCK) {
                for (Long me : sessions.keySet())
                    sum = Math.min(9999, sum + accountUnread(c, me));
            }
        }
        LauncherBadge.set(c, sum);
    }


    static JSONObject pendingMetadata(Context c, long me, long account) throws Exception {
        synchronized (LOCK) { return NativeReceipts.metadata(c, me, account); }
    }

    static boolean syncUnread(Context c, long me, JSONObject summary,
        JSONArray unread, long revision) throws Exception {
        return syncUnread(c, me, summary, unread, revision, null);
    }
    /**
     * Applies a server unread snapshot only while the app is in the foreground on this account. It
     * returns false otherwise, or when NativeReceipts.snapshot rejects it. It then walks the
     * account's notifications: a peer whose unread is now 0, or notifications being disabled,
     * cancels it, and a changed count reposts it silently with the new number.
     */
    static boolean syncUnread(Context c, long me, JSONObject summary,
        JSONArray unread, long revision, JSONArray visible) throws Exception {
        boolean changed;
        synchronized (LOCK) {
            // Background snapshots are refused, because the count comes from the screen the user
            // is looking at.
            if (!foreground || me != prefs(c).getLong("user", 0)) return false;
            int previous = NativeReceipts.unread(c, me, -1);
            if (!NativeReceipts.snapshot(c, me, summary, unread, revision, visible))
                return false;
            changed = previous != NativeReceipts.unread(c, me, -1);
            for (StatusBarNotification n : manager(c).getActiveNotifications()) {
                String tag = n.getTag();
                String prefix = "nicq-station-20260927b-" + me + "-";
                if (tag == null || !tag.startsWith(prefix)) continue;
                String peerText = tag.substring(prefix.length());
                // Only numeric peers are touched. Request (-1), V14 and other non-numeric suffixes
                // are skipped.
                if (!peerText.matches("[0-9]+")) continue;
                int count = NativeReceipts.unread(c, me, Long.parseLong(peerText));
                // Reposting through recoverBuilder keeps the title, text and intent, and
                // setOnlyAlertOnce stops a second sound.
                if (count == 0 || !prefs(c).getBoolean("enabled", true))
                    manager(c).cancel(tag, n.getId());
                else if (n.getNotification().number != count)
                    manager(c).notify(tag, n.getId(),
                        Notification.Builder.recoverBuilder(c, n.getNotification())
                            .setNumber(count)
                            .setOnlyAlertOnce(true)
                            .build());
            }
        }
        // changed reflects only the overall unread. Renumbering notifications alone does not
        // trigger accountsChanged.
        if (changed) accountsChanged(c);
        return true;
    }

    /**
     * Applies the summary with an empty unread list and the current revision only when
     * NativeReceipts.stagedCount reports nothing staged.
     */
    static void syncUnread(Context c, long me, JSONObject summary) throws Exception {
        synchronized (LOCK) {
            if (NativeReceipts.stagedCount(c, me) == 0) {
                syncUnread(c, me, summary, new JSONArray(),
                    NativeReceipts.revision(c, me));
            }
        }
    }

    /**
     * Per-account folder under the app's files directory. Numbers outside 10000..999999999999 are
     * rejected before anything touches the disk.
     */
    static File directory(Context c, long me) throws IOException {
        if (me < 10000 || me > 999_999_999_999L) throw new IOException("无效账号");
        File d = new File(c.getFilesDir(), "nicq-station-20260927b-received-" + me);
        // mkdir makes one level only, which is enough because the parent is the files directory.
        if (!d.exists() && !d.mkdir()) throw new IOException("无法保存消息");
        return d;
    }
    static File packetFile(Context c, long me, String id) throws IOException {
        return packetFile(c, me, id, false);
    }
    /**
     * Messages are stored as m.<id>.json and system notices as s.<id>.json. Ids must be 16 to 80
     * letters, digits, - or _, which keeps path separators out of file names.
     */
    static File packetFile(Context c, long me, String id, boolean notice) throws IOException {
        if (!id.matches("[-_A-Za-z0-9]{16,80}")) throw new IOException("无效消息编号");
        return new File(directory(c, me), (notice ? "s." : "m.") + id + ".json");
    }
    /**
     * Returns up to 8 stored packets and stages each with its size. Each file is first moved to
     * the name its contents imply. listFiles returns no defined order, so which packets come first
     * is not fixed.
     */
    static JSONArray pending(Context c, long me) throws Exception {
        synchronized (LOCK) {
            JSONArray result = new JSONArray();
            File[] files = directory(c, me).listFiles((d, n) -> n.endsWith(".json"));
            if (files == null) return result;
            long bytes = 0;
            for (File f : files) {
                // Stops before a packet that would push the total past 2,000,000 bytes, unless the
                // result is still empty. A single large packet therefore still gets through. With
                // sizes 1.5 MB then 0.8 MB, only the first is returned.
                if (result.length() >= 8 || result.length() > 0 && bytes + f.length() > 2_000_000) break;
                bytes += f.length();
                JSONObject packet = new JSONObject(read(new FileInputStream(f), 14 * 1024 * 1024));
                File expected = packetFile(c, me, packet.getString("id"),
                    "system_message".equals(packet.optString("type")));
                if (!expected.equals(f)) {
                    // If the expected name already exists, the misplaced copy is deleted.
                    // Otherwise it is renamed. A failure of either aborts the whole call.
                    if (expected.exists() ? !f.delete() : !f.renameTo(expected))
                        throw new IOException("无法迁移本机记录");
                }
                NativeReceipts.stage(c, me, packet, expected.length());
                result.put(packet);
            }
            return result;
        }
    }
    /**
     * Deletes every stored packet belonging to the peer and returns their ids, with system notices
     * prefixed notice:. A system notice counts as peer 0, so erase with peer 0 removes notices.
     * Afterwards the peer's receipt data, its notification and the counts are cleared.
     */
    static JSONArray erase(Context c, long me, long peer) throws Exception {
        synchronized (LOCK) {
            JSONArray ids = new JSONArray();
            File[] files = directory(c, me).listFiles((d, n) -> n.endsWith(".json"));
            if (files != null) for (File f : files) {
                JSONObject packet = new JSONObject(read(new FileInputStream(f), 14 * 1024 * 1024));
                boolean notice = "system_message".equals(packet.optString("type"));
                // MessageV4.peer picks the other party, so both sent and received messages of the
                // conversation match.
                long other = notice ? 0L : MessageV4.peer(packet, me);
                if (other != peer) continue;
                String id = packet.getString("id");
                // The id is recorded before the file is deleted and unstaged after it.
                NativeReceipts.record(c, me, id, notice);
                if (!f.delete()) throw new IOException("无法删除本机记录");
                NativeReceipts.unstage(c, me, id, notice);
                ids.put((notice ? "notice:" : "") + id);
            }
            NativeReceipts.clearPeer(c, me, peer);
            clear(c, me, peer); accountsChanged(c);
            return ids;
        }
    }
    static void committed(Context c, long me, String id) throws Exception {
        committed(c, me, id, false);
    }
    /**
     * Records the id and deletes the file when it exists. The id is unstaged in every case, so a
     * missing file only unstages.
     */
    static void committed(Context c, long me, String id, boolean notice) throws Exception {
        synchronized (LOCK) {
            File f = packetFile(c, me, id, notice);
            if (f.exists()) {
                NativeReceipts.record(c, me, id, notice);
                if (!f.delete()) throw new IOException("无法确认本机记录");
            }
            NativeReceipts.unstage(c, me, id, notice);
            accountsChanged(c);
        }
    }
    /**
     * Unlike committed, this records the id even when no file exists and does not refresh counts.
     */
    static void localReceipt(Context c, long me, String id, boolean notice) throws Exception {
        synchronized (LOCK) {
            File file = packetFile(c, me, id, notice);
            NativeReceipts.record(c, me, id, notice);
            if (file.exists() && !file.delete())
                throw new IOException("无法确认本机记录");
            NativeReceipts.unstage(c, me, id, notice);
        }
    }
    /**
     * Reads the whole stream into memory as UTF-8 and closes it in all cases. It throws as soon as
     * the total would pass max.
     */
    static String read(InputStream source, int max) throws IOException {
        try (InputStream in = source; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = in.read(buffer)) != -1) {
                // Counts before writing, so with max 16384 a second full 16,384-byte chunk throws
                // before being stored.
                if (out.size() + count > max) throw new IOException("内容过大");
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
    /**
     * True while the service lives, the cookie is still the account's session, and the account
     * should be received in the background. In the foreground that means any account except the
     * selected one. In the background it means notifications are enabled. Loops call it around
     * each request to drop the results of a switched account.
     */
    private boolean sameSession(long user, String cookie) {
        if (destroyed || user <= 0 || !cookie.equals(sessions.get(user))) return false;
        SharedPreferences preferences = prefs(this);
        return foreground ? preferences.getLong("user", 0) != user :
            preferences.getBoolean("enabled", true);
    }

    /**
     * Performs one HTTPS call and returns the parsed JSON. It sends a POST with a JSON body when
     * input is given, and a GET otherwise. 401 and 403 become SecurityException, which callers
     * turn into deactivation. Other non-200 codes become HttpFailure. Redirects are not followed.
     */
    private JSONObject request(long user, String cookie, String path, JSONObject input)
        throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://web.messenger.example" + path).openConnection();
        synchronized (LOCK) {
            // The connection is registered under LOCK right after the session check. A disconnect
            // racing a switch will then either find it, or this check will already fail.
            if (!sameSession(user, cookie)) throw new InterruptedIOException("账号已切换");
            connections.put(connection, user);
        }
        boolean acquiredBody = false;
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-NICQ-Release", "nicq-station-20260927b");
        ClientIdentity.headers(this, connection);
        connection.setRequestProperty("X-NICQ-Notice-Version", "3");
        connection.setConnectTimeout(12_000);
        // Long polls with wait=25 get a 35 s read timeout, so the server's 25 s wait fits with
        // room to spare.
        connection.setReadTimeout(path.contains("wait=25") ? 35_000 : 15_000);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Origin", "https://web.messenger.example");
        // Only inbox responses need a bodyReaders permit.
        boolean responseBody = path.startsWith("/api/delivery/inbox");
        try {
            if (input != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(input.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new SecurityException("登录已失效");
            if (status != 200) throw new HttpFailure(status);
            // A thread that already holds a lease reuses it. With retainBody set, the newly taken
            // permit becomes the lease and stays held until releaseBody.
            if (responseBody && !bodyLease.get()) {
                bodyReaders.acquire();
                acquiredBody = true;
                if (retainBody.get()) bodyLease.set(true);
            }
            // Rechecked after the possibly long wait for a permit.
            if (!sameSession(user, cookie)) throw new InterruptedIOException("账号已切换");
            // Size limits: 15,000,000 bytes for the inbox, 64 KiB for notification paths, 16,384
            // for other ack paths and 2,400,000 otherwise. The notification test comes first, so
            // /api/notifications/ack gets 64 KiB.
            JSONObject result = new JSONObject(read(connection.getInputStream(),
                responseBody ? 15_000_000 :
                path.startsWith("/api/notifications") ? 64 * 1024 :
                path.endsWith("/ack") ? 16_384 : 2_400_000));
            if (!sameSession(user, cookie)) throw new InterruptedIOException("账号已切换");
            return result;
        } finally {
            // A permit held as a lease stays held here and is given back by releaseBody. A one-off
            // permit is returned now.
            if (acquiredBody && !bodyLease.get()) bodyReaders.release();
            connections.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Ends the per-thread lease taken during a poll or refreshState run, and clears retainBody so
     * later calls on this pooled thread start fresh. Both callers run it in finally blocks.
     */
    private void releaseBody() {
        if (bodyLease.get()) {
            bodyLease.set(false);
            bodyReaders.release();
        }
        retainBody.set(false);
    }

    /**
     * Collects the ids whose remote state should be checked: every V4 unread id NativeReceipts
     * knows, plus stored message files (m.*) holding burn messages. The LinkedHashSet drops
     * duplicates and keeps order.
     */
    private JSONArray stateIds(Receiver receiver) throws Exception {
        synchronized (LOCK) {
            Set<String> ids = new LinkedHashSet<>();
            JSONArray known = NativeReceipts.v4Unread(this, receiver.user);
            for (int index = 0; index < known.length(); index++)
                ids.add(known.getJSONObject(index).getString("id"));
            File[] files = directory(this, receiver.user).listFiles(
                (folder, name) -> name.startsWith("m.") && name.endsWith(".json"));
            if (files == null) {
                JSONArray result = new JSONArray();
                for (String id : ids) result.put(id);
                return result;
            }
            for (File file : files) {
                JSONObject packet = new JSONObject(read(
                    new FileInputStream(file), 14 * 1024 * 1024));
                // Non-burn files are read but not added.
                if (MessageV4.burn(packet)) ids.add(packet.getString("id"));
            }
            JSONArray result = new JSONArray();
            for (String id : ids) result.put(id);
            return result;
        }
    }

    /**
     * Applies a delivery state response. It returns with no effect when states or a numeric
     * server_now is missing. It throws for more than 200 states or a non-finite or negative
     * server_elapsed. received estimates the local elapsed-realtime instant that matches
     * server_now.
     */
    private void reconcileStates(Receiver receiver, JSONObject data, long sent) throws Exception {
        JSONArray states = data.optJSONArray("states");
        Object serverNowValue = data.opt("server_now");
        if (states == null || !(serverNowValue instanceof Number)) return;
        double serverNow = ((Number) serverNowValue).doubleValue();
        if (!Double.isFinite(serverNow) || states.length() > 200)
            throw new IOException("消息状态错误");
        Object elapsedValue = data.opt("server_elapsed");
        // A missing server_elapsed means 0. A present non-number becomes NaN, so the check below
        // throws.
        double elapsed = elapsedValue == null ? 0 :
            elapsedValue instanceof Number
                ? ((Number) elapsedValue).doubleValue() : Double.NaN;
        if (!Double.isFinite(elapsed) || elapsed < 0)
            throw new IOException("消息状态错误");
        // received is sent plus the round trip so far, but no more than server_elapsed. For
        // example, sent 10,000 ms, now 10,800 and server_elapsed 0.3 give 10,300.
        long received = sent + Math.min(Math.max(0, SystemClock.elapsedRealtime() - sent),
            (long) (elapsed * 1000));
        synchronized (LOCK) {
            if (!sameSession(receiver.user, receiver.cookie)) return;
            Map<String, JSONObject> unread = new HashMap<>();
            JSONArray known = NativeReceipts.v4Unread(this, receiver.user);
            for (int index = 0; index < known.length(); index++) {
                JSONObject item = known.getJSONObject(index);
                unread.put(item.getString("id"), item);
            }
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.getJSONObject(i);
                String id = state.optString("id");
                if (!id.matches("[-_A-Za-z0-9]{16,80}")) continue;
                String status = state.optString("status");
                JSONObject previous = unread.get(id);
                JSONObject burn = state.optJSONObject("burn");
                boolean read = state.opt("read_at") instanceof Number ||
                    burn != null && burn.opt("read_at") instanceof Number;
                // An unread id is cleared in two cases. The server reports it active, addressed to
                // this account from the expected peer, and read. Or it is a burn message whose
                // state is unknown, or expired with matching addresses.
                if (previous != null && (("active".equals(status) &&
                    state.optLong("to") == receiver.user &&
                    state.optLong("from") == previous.getLong("peer") && read) ||
                    previous.getBoolean("burn") &&
                    ("unknown".equals(status) || "expired".equals(status) &&
                    state.optLong("to") == receiver.user &&
                    state.optLong("from") == previous.getLong("peer")))) {
                    NativeReceipts.remoteRead(this, receiver.user, id);
                    NativeReceipts.clearV4Unread(this, receiver.user, id);
                    clear(this, receiver.user, previous.getLong("peer"));
                }
                // An unread burn message that is still active schedules its deletion from the
                // server's expiry.
                if (previous != null && previous.getBoolean("burn") &&
                    "active".equals(status) &&
                    state.optLong("to") == receiver.user &&
                    state.optLong("from") == previous.getLong("peer") &&
                    burn != null && burn.opt("expires_at") instanceof Number &&
                    Double.isFinite(burn.optDouble("expires_at"))) {
                    scheduleBurn(receiver, id, previous.getLong("peer"),
                        burn.getDouble("expires_at"), serverNow, received);
                }
                // The rest applies only while the message file is still on disk.
                File f = packetFile(this, receiver.user, id, false);
                if (!f.exists()) continue;
                JSONObject packet = new JSONObject(read(
                    new FileInputStream(f), 14 * 1024 * 1024));
                if (packet.optInt("v") != 4) continue;
                // Expired with matching from and to, or unknown, removes the stored packet, but
                // only for burn messages.
                if ("expired".equals(status) &&
                        state.optLong("from") == packet.optLong("from") &&
                        state.optLong("to") == packet.optLong("to") ||
                    "unknown".equals(status)) {
                    if (MessageV4.burn(packet)) {
                        committed(this, receiver.user, id, false);
                        NativeReceipts.clearV4Unread(this, receiver.user, id);
                        clear(this, receiver.user, MessageV4.peer(packet, receiver.user));
                    }
                } else if ("active".equals(status) &&
                    state.optLong("from") == packet.optLong("from") &&
                    state.optLong("to") == packet.optLong("to")) {
                    if (read) NativeReceipts.remoteRead(this, receiver.user, id);
                    // Uses the earlier of the server's and the packet's expiry.
                    if (MessageV4.burn(packet) && burn != null &&
                        burn.opt("expires_at") instanceof Number) {
                        double expires = Math.min(burn.getDouble("expires_at"),
                            packet.getJSONObject("burn").getDouble("expires_at"));
                        if (Double.isFinite(expires)) scheduleBurn(receiver, id,
                            MessageV4.peer(packet, receiver.user), expires, serverNow, received);
                    }
                }
            }
            accountsChanged(this);
        }
    }

    /**
     * Turns a server expiry into a local elapsed-realtime deadline: received plus the remaining
     * seconds, but not before received. For example, received 50,000, expires 120.5 and server now
     * 100 give 70,500 ms.
     */
    private void scheduleBurn(
        Receiver receiver,
        String id,
        long peer,
        double expiresAt,
        double serverNow,
        long received
    ) {
        // A server expiry already past gives a deadline of received, so the task runs at once.
        long deadline = received + (long) Math.max(0, (expiresAt - serverNow) * 1000);
        String key = receiver.user + ":" + id;
        BurnTimer old = burnTimers.get(key);
        // An existing timer with the same or an earlier deadline is kept. A later one is cancelled
        // and replaced.
        if (old != null && old.deadline <= deadline) return;
        if (old != null) old.task.cancel(false);
        BurnTimer timer = new BurnTimer(deadline);
        // The task checks under LOCK that it is still the registered timer, so a replaced timer
        // that already started does nothing. A stored packet that is not a burn message is left
        // alone. Otherwise the packet is committed, and the id is recorded and cleared even when
        // no file remains.
        timer.task = worker.schedule(() -> {
            synchronized (LOCK) {
                if (burnTimers.get(key) != timer) return;
                burnTimers.remove(key);
                if (destroyed) return;
                try {
                    File file = packetFile(this, receiver.user, id, false);
                    if (file.exists()) {
                        JSONObject packet = new JSONObject(read(
                            new FileInputStream(file), 14 * 1024 * 1024));
                        if (!MessageV4.burn(packet)) return;
                        committed(this, receiver.user, id, false);
                    }
                    NativeReceipts.record(this, receiver.user, id, false);
                    NativeReceipts.clearV4Unread(this, receiver.user, id);
                    clear(this, receiver.user, peer);
                    accountsChanged(this);
                } catch (Exception ignored) {
                }
            }
        }, Math.max(0, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        // The caller holds LOCK, so even a zero-delay task cannot pass its identity check before
        // this put.
        burnTimers.put(key, timer);
    }
    /**
     * Stores a friend request list for an account with a session. It notifies each request
     * NativeReceipts.requests returns as fresh, under peer -1, with the new total as the number.
     * With no requests left, the -1 notification is cleared. Otherwise an existing one is
     * renumbered silently.
     */
    static void requests(Context c, long me, JSONArray requests) throws Exception {
        synchronized (LOCK) {
            if (!sessions.containsKey(me)) return;
            int before = NativeReceipts.requestCount(c, me);
            JSONArray fresh = NativeReceipts.requests(c, me, requests);
            int after = NativeReceipts.requestCount(c, me);
            for (int i = 0; i < fresh.length(); i++) {
            JSONObject item = fresh.getJSONObject(i);
            notice(c, me, -1, NativeReceipts.requestKey(item),
                "[" + me + "] " + NativeText.text(c, "新的好友申请"),
                NativeText.friendRequest(c,
                    item.optString("nickname", NativeText.text(c, "NICQ 用户")),
                    item.getLong("id")), after);
            }
            // The tag for peer -1 ends in a double dash, -<account>--1.
            if (after == 0) clear(c, me, -1);
            else for (StatusBarNotification n : manager(c).getActiveNotifications())
                if (("nicq-station-20260927b-" + me + "--1").equals(n.getTag()) &&
                    n.getNotification().number != after)
                    manager(c).notify(n.getTag(), n.getId(),
                        Notification.Builder.recoverBuilder(c, n.getNotification())
                            .setNumber(after)
                            .setOnlyAlertOnce(true)
                            .build());
            if (after != before) accountsChanged(c);
        }
    }

    /**
     * NaN for a missing or non-numeric value, so equality tests with it fail.
     */
    private static double numeric(JSONObject source, String name) {
        Object value = source.opt(name); return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }
    private void invalidate(long user, String cookie) { deactivate(this, user, cookie); }

    /**
     * Aborts every registered connection of the account, whichever thread is using it.
     */
    private void disconnect(long user) {
        for (Map.Entry<HttpsURLConnection, Long> live : connections.entrySet()) if (live.getValue() == user) live.getKey().disconnect();
    }

    /**
     * Brings the disk files and NativeReceipts staging into line once per receiver. Staged entries
     * whose file is gone are unstaged. Untracked files are checked, moved to their expected name
     * and staged, and legacy preference data is migrated.
     */
    private void index(Receiver receiver) throws Exception {
        // Fast path without the lock; the check under LOCK below decides.
        if (receiver.indexed) return;
        synchronized (LOCK) {
            if (receiver.indexed) return;
            Set<String> tracked = new HashSet<>();
            JSONArray stages = NativeReceipts.indexed(this, receiver.user);
            for (int index = 0; index < stages.length(); index++) {
                JSONObject item = stages.getJSONObject(index);
                String id = item.getString("id");
                boolean system = item.optBoolean("system");
                File file = packetFile(this, receiver.user, id, system);
                if (!file.exists()) NativeReceipts.unstage(this, receiver.user, id, system);
                else tracked.add(file.getName());
            }
            File[] files = directory(this, receiver.user).listFiles((d, n) -> n.endsWith(".json"));
            if (files != null) for (File file : files) {
                if (tracked.contains(file.getName())) continue;
                JSONObject packet = new JSONObject(read(new FileInputStream(file), 14 * 1024 * 1024));
                // A file neither addressed to nor sent by this account throws. indexed then stays
                // false, so the next poll tries again.
                if (packet.optLong("to") != receiver.user &&
                    !MessageV4.own(packet, receiver.user))
                    throw new IOException("本机消息地址错误");
                if (packet.optInt("v") == 4 && !MessageV4.valid(packet, receiver.user))
                    throw new IOException("本机消息格式错误");
                File expected = packetFile(this, receiver.user, packet.getString("id"),
                    "system_message".equals(packet.optString("type")));
                if (!expected.equals(file) && (expected.exists() ?
                        !file.delete() : !file.renameTo(expected)))
                    throw new IOException("无法迁移本机记录");
                NativeReceipts.stage(this, receiver.user, packet, expected.length());
            }
            // Runs only after every file has passed, and indexed is set last.
            NativeReceipts.migrateLegacy(this, receiver.user, prefs(this));
            receiver.indexed = true;
        }
    }
    /**
     * True for a finite whole number within low..high. For example, 10000.0 passes a 10000 lower
     * bound and 10000.5 fails.
     */
    private static boolean number(JSONObject data, String name, double low, double high) {
        Object value = data.opt(name);
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number) &&
            number >= low && number <= high;
    }
    /**
     * Measures length in UTF-16 units or in code points. An emoji outside the basic plane counts
     * as 2 units but 1 code point.
     */
    private static boolean textField(
        JSONObject data,
        String name,
        int low,
        int high,
        boolean codePoints
    ) {
        Object value = data.opt(name);
        if (!(value instanceof String)) return false;
        String text = (String) value;
        int length = codePoints ? text.codePointCount(0, text.length()) : text.length();
        return length >= low && length <= high;
    }
    /**
     * Validates a durable system notice addressed to user. friend_rejected needs only a note of up
     * to 120 code points. The three market subtypes need a market object with whole-number ids
     * from 1 to 9,007,199,254,740,991, distinct buyer and seller in the account range, and a
     * listing title. Any other subtype fails.
     */
    static boolean validSystemNotice(JSONObject data, long user) {
        if (!"system_message".equals(data.optString("type")) ||
            !Boolean.TRUE.equals(data.opt("durable")) ||
            !textField(data, "id", 16, 80, false) ||
            !data.optString("id").matches("[-_A-Za-z0-9]{16,80}") ||
            !textField(data, "text", 1, 2_000, false) ||
            !number(data, "to", 10_000, 999_999_999_999.0) ||
            data.optLong("to") != user ||
            !number(data, "from", 10_000, 999_999_999_999.0) ||
            !textField(data, "from_name", 0, 64, false) ||
            !(data.opt("sent_at") instanceof Number) ||
            !Double.isFinite(((Number) data.opt("sent_at")).doubleValue()))
            return false;
        String subtype = data.optString("subtype");
        if ("friend_rejected".equals(subtype))
            return textField(data, "note", 0, 120, true);
        boolean accepted = "market_offer_accepted".equals(subtype);
        boolean paid = "market_order_paid".equals(subtype);
        boolean offer = "market_offer_received".equals(subtype);
        if (!accepted && !paid && !offer) return false;
        JSONObject market = data.optJSONObject("market");
        if (market == null) return false;
        // Paid orders check order_id and order_version. Offers check offer_id and offer_version.
        for (String name : new String[]{
            paid ? "order_id" : "offer_id", "listing_id", "amount_minor",
            paid ? "order_version" : "offer_version"
        }) if (!number(market, name, 1, 9_007_199_254_740_991.0)) return false;
        if (!number(market, "buyer_id", 10_000, 999_999_999_999.0) ||
            !number(market, "seller_id", 10_000, 999_999_999_999.0) ||
            market.optLong("buyer_id") == market.optLong("seller_id") ||
            !textField(market, "listing_title", 1, 80, true) ||
            data.optLong("to") != market.optLong(accepted ? "buyer_id" : "seller_id") ||
            data.optLong("from") != market.optLong(accepted ? "seller_id" : "buyer_id"))
            return false;
        // Offers received and orders paid go from buyer to seller. An accepted offer goes the
        // other way and needs the time checks below.
        if (!accepted) return true;
        Object acceptedAt = market.opt("accepted_at");
        Object expiresAt = market.opt("expires_at");
        if (!(acceptedAt instanceof Number) || !(expiresAt instanceof Number)) return false;
        double acceptedValue = ((Number) acceptedAt).doubleValue();
        double expiresValue = ((Number) expiresAt).doubleValue();
        // expires_at must be exactly accepted_at + 43,200, and accepted_at must be positive.
        return Double.isFinite(acceptedValue) && acceptedValue > 0 &&
            Double.isFinite(expiresValue) && expiresValue == acceptedValue + 43_200;
    }
    private boolean persist(Receiver receiver, JSONObject packet, boolean notice)
        throws Exception {
        return persist(receiver, packet, notice, false, Long.MAX_VALUE);
    }

    /**
     * Validates and stores one packet, then announces it. Returns true when stored or already
     * recorded. Returns false when this account's 5,000-packet or 32 MiB quota, or the 128 MiB
     * total, would be exceeded; callers then stop and retry later. durablyRead and burnExpiresAt
     * come from verified server state.
     */
    private boolean persist(
        Receiver receiver,
        JSONObject packet,
        boolean notice,
        boolean durablyRead,
        long burnExpiresAt
    ) throws Exception {
        String id = packet.getString("id");
        long user = receiver.user;
        if (packet.optLong("to") != user && !MessageV4.own(packet, user))
            throw new IOException("消息地址错误");
        if (notice) {
            if (!validSystemNotice(packet, user)) throw new IOException("通知格式不正确，暂未签收");
        } else if (packet.getInt("v") == 4) {
            if (!MessageV4.valid(packet, user)) throw new IOException("消息地址错误");
        } else if (packet.getLong("from") < 10000 || packet.getLong("from") > 999_999_999_999L || packet.getInt("v") != 3)
            throw new IOException("消息地址错误");
        synchronized (LOCK) {
            if (!sameSession(user, receiver.cookie))
                throw new InterruptedIOException("账号已切换");
            File target = packetFile(this, user, id, notice);
            // An id NativeReceipts already holds counts as success, without rewriting.
            if (NativeReceipts.contains(this, user, id, notice)) return true;
            byte[] encoded = packet.toString().getBytes(StandardCharsets.UTF_8);
            // The same 14 MiB limit that the file readers enforce.
            if (encoded.length > 14 * 1024 * 1024) throw new IOException("消息过大");
            if (!target.exists()) {
                // Quotas are checked only when a new file would be written. A file that already
                // exists is staged again without them.
                if (NativeReceipts.stagedCount(this, user) >= 5_000 ||
                    NativeReceipts.bytes(this, user) + encoded.length > TOTAL_BYTES / 4 ||
                    NativeReceipts.bytes(this, 0) + encoded.length > TOTAL_BYTES)
                    return false;
                // The packet is written to a .part file, synced and renamed, so the final name
                // only ever appears on a fully written file.
                File temporary = new File(target.getPath() + ".part");
                try (FileOutputStream writer = new FileOutputStream(temporary)) {
                    writer.write(encoded); writer.getFD().sync();
                }
                if (!temporary.renameTo(target)) throw new IOException("无法保存消息");
            }
            NativeReceipts.stage(this, user, packet, encoded.length, durablyRead);
            // A burn message whose expiry has already passed is deleted right after staging and
            // not announced.
            if (MessageV4.burn(packet) && burnExpiresAt <= SystemClock.elapsedRealtime()) {
                committed(this, user, id, false);
                NativeReceipts.clearV4Unread(this, user, id);
                clear(this, user, MessageV4.peer(packet, user));
                return true;
            }
            // Messages already read elsewhere, and this account's own sent messages, are stored
            // without a notification.
            if (durablyRead || !notice && MessageV4.own(packet, user)) {
                accountsChanged(this);
                return true;
            }
            long peer = notice ? 0 : packet.getLong("from");
            JSONObject names = new JSONObject(prefs(this).getString("names-" + user, "{}"));
            String text;
            if (notice) text = NativeText.systemNotice(
                    packet, LanguagePreferences.get(this).english());
            else if (MessageV4.burn(packet)) text = NativeText.text(this, "该信息为阅后即焚信息");
            else {
                JSONObject body = packet.getJSONObject("body");
                String type = body.getString("kind");
                text = type.equals("video") ? NativeText.text(this, "[视频]") :
                    type.equals("photo") ? NativeText.text(this, "[图片]") :
                    type.equals("voice") ? NativeText.voice(this, Math.round(body.optDouble("duration"))) :
                    body.optString("text");
            } if (text.length() > 180) text = text.substring(0, 180) + "…";
            // The title is the account number in brackets plus either the system label or the
            // saved friend name with the peer number. Text longer than 180 characters has been cut
            // to 180 plus an ellipsis. The number is the peer's unread count, at least 1.
            notice(this, user, peer, (notice ? "notice:" : "") + id,
                "[" + user + "] " + (notice ? NativeText.text(this, "系统消息") :
                    names.optString(String.valueOf(peer), NativeText.text(this, "好友")) + "(" + peer + ")"), text, Math.max(1, NativeReceipts.unread(this, user, peer)));
            accountsChanged(this);
            return true;
        }
    }
    /**
     * Parses one state response into states keyed by id. Each entry keeps the whole response, the
     * request start and an anchor computed like reconcileStates' received. Unlike reconcileStates,
     * a missing state list or server_now throws here. A later response overwrites an earlier entry
     * for the same id.
     */
    private void addStates(Map<String, VerifiedState> states, JSONObject data, long sent)
        throws Exception {
        JSONArray values = data.optJSONArray("states"); double now = numeric(data, "server_now");
        double elapsed = data.has("server_elapsed") ? numeric(data, "server_elapsed") : 0;
        if (values == null || values.length() > 200 || !Double.isFinite(now) ||
            !Double.isFinite(elapsed) || elapsed < 0) throw new IOException("消息状态错误");
        long anchor = sent + Math.min(Math.max(0, SystemClock.elapsedRealtime() - sent),
            (long) (elapsed * 1000));
        for (int i = 0; i < values.length(); i++) {
            JSONObject state = values.getJSONObject(i);
            states.put(state.optString("id"), new VerifiedState(state, data, sent, anchor, now));
        }
    }
    /**
     * Encodes a string as a JSON literal in one fixed form for hashing. It uses the short escapes
     * for backslash, quote and the five control characters. Other characters below 0x20 and
     * unpaired surrogates become a u-escape with four lowercase hex digits. Valid surrogate pairs
     * are copied unchanged.
     */
    private static String canonicalString(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\' -> out.append("\\\\"); case '"' -> out.append("\\\"");
                case '\b' -> out.append("\\b"); case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n"); case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // A surrogate is kept only when it is a high surrogate followed by a low one,
                    // or a low one preceded by a high one.
                    if (ch < 0x20 || Character.isSurrogate(ch) &&
                        !(Character.isHighSurrogate(ch) && i + 1 < value.length() &&
                            Character.isLowSurrogate(value.charAt(i + 1))) &&
                        !(Character.isLowSurrogate(ch) && i > 0 &&
                            Character.isHighSurrogate(value.charAt(i - 1)))) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    } else out.append(ch);
                }
            }
        } return out.append('"').toString();
    }

    /**
     * Hashes a flat body object to SHA-256 hex over canonical JSON. Keys are sorted, strings go
     * through canonicalString, and whole numbers are written without a fraction. Nested objects,
     * arrays, booleans and null throw. The result is compared with the server's content_sha256, so
     * it matches only when both sides encode the same bytes.
     */
    private static String bodyHash(JSONObject body) throws Exception {
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); names.add(keys.next()));
        Collections.sort(names);
        StringBuilder json = new StringBuilder("{");
        for (String name : names) {
            if (json.length() > 1) json.append(',');
            Object value = body.opt(name);
            String encoded;
            if (value instanceof String) encoded = canonicalString((String) value);
            else if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if (!Double.isFinite(number)) throw new IOException("消息状态错误");
                // Whole numbers go through long, so 3.0 becomes 3, while 2.5 stays 2.5.
                encoded = number == Math.rint(number) ?
                    Long.toString((long) number) : Double.toString(number);
            } else throw new IOException("消息状态错误");
            json.append(canonicalString(name)).append(':').append(encoded);
        }
        json.append('}');
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }
    /**
     * Verifies and stores one inbox page. If any envelope is V4, every V4 envelope must match a
     * server state before anything is stored, or the whole page throws. Envelopes are then
     * persisted in order until one returns false, and the ids stored are returned for
     * acknowledgement. Last, each distinct state response is reconciled once.
     */
    private JSONArray acceptPage(Receiver receiver, JSONObject data, long sent) throws Exception {
        JSONArray envelopes = data.getJSONArray("envelopes");
        JSONArray result = new JSONArray();
        Map<String, VerifiedState> states = new HashMap<>();
        boolean hasV4 = false;
        for (int i = 0; i < envelopes.length(); i++) hasV4 |= envelopes.getJSONObject(i).optInt("v") == 4;
        if (hasV4) {
            if (data.optJSONArray("states") != null) addStates(states, data, sent);
            JSONArray missing = new JSONArray();
            for (int i = 0; i < envelopes.length(); i++) {
                JSONObject envelope = envelopes.getJSONObject(i);
                if (envelope.optInt("v") == 4 &&
                    !states.containsKey(envelope.optString("id")))
                    missing.put(envelope.getString("id"));
            }
            // States that the page did not carry are fetched 200 ids per request, each batch timed
            // from its own start.
            for (int index = 0; index < missing.length(); index += 200) {
                JSONArray batch = new JSONArray();
                for (int i = index; i < Math.min(index + 200, missing.length()); i++)
                    batch.put(missing.getString(i));
                long requestStarted = SystemClock.elapsedRealtime();
                addStates(states, request(receiver.user, receiver.cookie,
                    "/api/delivery/state", new JSONObject().put("ids", batch)),
                    requestStarted);
            }
            for (int i = 0; i < envelopes.length(); i++) {
                JSONObject envelope = envelopes.getJSONObject(i);
                if (envelope.optInt("v") != 4) continue;
                VerifiedState verified = states.get(envelope.optString("id"));
                JSONObject state = verified == null ? null : verified.state;
                // The state must be active and agree with the envelope on from, to, accepted_at,
                // body hash and whether a burn object exists. A missing state also throws.
                if (!MessageV4.valid(envelope, receiver.user) || state == null ||
                    !"active".equals(state.optString("status")) ||
                    numeric(state, "from") != envelope.getLong("from") ||
                    numeric(state, "to") != envelope.getLong("to") ||
                    numeric(state, "accepted_at") != envelope.getDouble("accepted_at") ||
                    !bodyHash(envelope.getJSONObject("body")).equals(state.optString("content_sha256")) ||
                    (state.optJSONObject("burn") == null) != !MessageV4.burn(envelope))
                    throw new IOException("消息状态错误");
                // A burn envelope is validated again with the server's burn object in place of its
                // own.
                if (MessageV4.burn(envelope)) {
                    JSONObject publicEnvelope = new JSONObject(envelope.toString())
                        .put("burn", state.getJSONObject("burn"));
                    if (!MessageV4.valid(publicEnvelope, receiver.user))
                        throw new IOException("消息状态错误");
                }
            }
        }
        for (int i = 0; i < envelopes.length(); i++) {
            JSONObject envelope = envelopes.getJSONObject(i);
            boolean durablyRead = false;
            long burnExpiresAt = Long.MAX_VALUE;
            VerifiedState verified = envelope.optInt("v") == 4
                ? states.get(envelope.getString("id")) : null;
            if (verified != null) {
                JSONObject state = verified.state;
                // Parsing a copy keeps the page's own array unchanged when burn is replaced.
                envelope = new JSONObject(envelope.toString());
                JSONObject activeBurn = state.optJSONObject("burn");
                if (activeBurn != null) {
                    envelope.put("burn", activeBurn);
                }
                durablyRead = state.opt("read_at") instanceof Number ||
                    activeBurn != null && activeBurn.opt("read_at") instanceof Number;
                if (activeBurn != null) {
                    // The local deadline at which the burn message expires, computed from the
                    // anchor like scheduleBurn's deadline.
                    burnExpiresAt = verified.anchor + (long) Math.max(
                        0, (activeBurn.getDouble("expires_at") -
                            verified.serverNow) * 1000);
                }
            }
            // Stops at the first packet over quota, so later envelopes stay unacknowledged and
            // come again.
            if (!persist(receiver, envelope, false, durablyRead, burnExpiresAt)) break;
            result.put(envelope.getString("id"));
        }
        // Many ids share one response object. An identity set makes each response reconcile once.
        Set<JSONObject> responses = Collections.newSetFromMap(
            new IdentityHashMap<JSONObject, Boolean>());
        for (VerifiedState verified : states.values())
            if (responses.add(verified.data))
                reconcileStates(receiver, verified.data, verified.started);
        // A page without V4 envelopes still applies any states the inbox response carries.
        if (!hasV4) reconcileStates(receiver, data, sent);
        return result;
    }

    /**
     * Reloads account state: friend names, the busy flag and friend requests. It then stores and
     * acknowledges system notices page by page, up to 8 pages per run, and schedules another run
     * after 250 ms when more remain. stateRunning keeps one run per receiver. A SecurityException
     * deactivates the session; other errors end the run, and the 30-second tick retries.
     */
    private void refreshState(Receiver receiver) {
        synchronized (LOCK) {
            if (receiver.stateRunning || !sameSession(receiver.user, receiver.cookie)) return;
            receiver.stateRunning = true;
        } retainBody.set(true);
        try {
            index(receiver);
            JSONObject state = request(receiver.user, receiver.cookie, "/api/state", null);
            if (state.getJSONObject("user").getLong("id") != receiver.user)
                throw new SecurityException("账号已切换");
            JSONObject names = new JSONObject(); JSONArray friends = state.getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject item = friends.getJSONObject(i);
                // A non-empty remark is used as the name; otherwise the nickname.
                names.put(String.valueOf(item.getLong("id")),
                    item.getString(item.optString("remark", "").isEmpty() ? "nickname" : "remark"));
            }
            synchronized (LOCK) {
                if (sameSession(receiver.user, receiver.cookie)) {
                    prefs(this).edit().putString("names-" + receiver.user, names.toString())
                        .putBoolean("busy-" + receiver.user,
                        "busy".equals(state.getJSONObject("user").optString("status")))
                        .apply();
                    requests(this, receiver.user, state.getJSONArray("requests"));
                } else return;
            }
            JSONArray noticeItems = state.optJSONArray("notices");
            boolean more = state.optBoolean("notices_has_more");
            String cursor = state.optString("notices_next_cursor");
            for (int page = 0; noticeItems != null && page < 8; page++) {
                JSONArray acknowledged = new JSONArray();
                for (int i = 0; i < noticeItems.length(); i++) {
                    JSONObject item = noticeItems.getJSONObject(i);
                    // A notice over quota ends the run without acknowledging that page.
                    if (!persist(receiver, item, true)) return;
                    acknowledged.put(item.getString("id"));
                }
                // Notices are acknowledged as system jobs, so they reach the notifications ack
                // path.
                enqueueAcks(receiver.user, receiver.cookie, acknowledged, true);
                if (!more) break;
                JSONObject result = request(receiver.user, receiver.cookie,
                    "/api/notifications?limit=20&cursor=" + URLEncoder.encode(
                        cursor, StandardCharsets.UTF_8.name()), null);
                noticeItems = result.getJSONArray("notices");
                more = result.optBoolean("has_more");
                cursor = result.optString("next_cursor");
            }
            // More pages remain after 8 pages, so another run is scheduled.
            if (more) stateWorker.schedule(() -> refreshState(receiver),
                250, TimeUnit.MILLISECONDS);
        } catch (SecurityException ignored) {
            // A rejected session is deactivated only if the receiver's cookie still matches.
            invalidate(receiver.user, receiver.cookie);
        } catch (Exception ignored) {
        } finally {
            releaseBody();
            synchronized (LOCK) {
                receiver.stateRunning = false;
            }
        }
    }


    private void acknowledge(long user, String cookie, JSONArray ids)
        throws Exception {
        acknowledge(user, cookie, ids, false);
    }
    /**
     * Sends all ids in one request. On 400, 404 or 405, it falls back to one request per id with
     * an id field. Any other failure goes back to drainAcks for retry.
     */
    private void acknowledge(long user, String cookie, JSONArray ids, boolean notice)
        throws Exception {
        if (ids.length() == 0) return;
        String path = notice ? "/api/notifications/ack" : "/api/delivery/ack";
        try {
            request(user, cookie, path, new JSONObject().put("ids", ids));
        } catch (HttpFailure e) {
            // Any other HTTP status is rethrown unchanged.
            if (e.status != 400 && e.status != 404 && e.status != 405) throw e;
            for (int i = 0; i < ids.length(); i++)
                request(user, cookie, path, new JSONObject().put("id", ids.getString(i)));
        }
    }

    private boolean enqueueAcks(long user, String cookie, JSONArray ids)
        throws Exception {
        return enqueueAcks(user, cookie, ids, false);
    }
    /**
     * Queues ids for acknowledgement while the session is current. Duplicates are skipped. Once
     * the account holds MAX_ACKS jobs, the rest are dropped and false is returned; poll then
     * resets its cursor so those messages come again. A session that is no longer current also
     * returns false.
     */
    private boolean enqueueAcks(long user, String cookie, JSONArray ids, boolean notice)
        throws Exception {
        synchronized (LOCK) {
            if (!sameSession(user, cookie)) return false;
            int owned = 0;
            for (AckJob job : ackJobs.values()) if (job.user == user) owned++;
            boolean queued = true;
            for (int i = 0; i < ids.length(); i++) {
                AckJob job = new AckJob(user, cookie, ids.getString(i), notice);
                // A duplicate neither counts toward the cap nor makes the result false.
                if (ackJobs.containsKey(job.key())) continue;
                if (owned >= MAX_ACKS) { queued = false; break; }
                ackJobs.put(job.key(), job); owned++;
            }
            scheduleAcks();
            return queued;
        }
    }

    /**
     * Replaces any pending drain with one timed for the earliest readyAt. New jobs have readyAt 0,
     * so they drain at once. Rejection after shutdown is ignored.
     */
    private void scheduleAcks() {
        synchronized (LOCK) {
            if (destroyed || ackRunning || ackJobs.isEmpty()) return;
            if (ackTask != null) ackTask.cancel(false);
            long next = Long.MAX_VALUE;
            for (AckJob job : ackJobs.values()) next = Math.min(next, job.readyAt);
            try {
                ackTask = ackWorker.schedule(this::drainAcks,
                    Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Takes up to 32 ready jobs sharing the first ready job's account, cookie and kind, and sends
     * them outside the lock. Jobs of sessions no longer current are dropped on the way. On success
     * the taken jobs leave the queue; on failure they are requeued.
     */
    private void drainAcks() {
        final ArrayList<AckJob> jobs = new ArrayList<>();
        final JSONArray ids = new JSONArray();
        synchronized (LOCK) {
            ackTask = null;
            if (destroyed || ackRunning) return;
            long now = System.currentTimeMillis();
            AckJob representative = null;
            for (Iterator<AckJob> iterator = ackJobs.values().iterator(); iterator.hasNext(); ) {
                AckJob job = iterator.next();
                if (!sameSession(job.user, job.cookie)) { iterator.remove(); continue; }
                // Jobs that are not ready, over the batch size or of another account, cookie or
                // kind stay queued for a later drain.
                if (job.readyAt > now || jobs.size() >= 32 ||
                    representative != null && (representative.user != job.user ||
                        !representative.cookie.equals(job.cookie) ||
                        representative.system != job.system)) continue;
                if (representative == null) representative = job;
                jobs.add(job);
                ids.put(job.id);
            }
            if (jobs.isEmpty()) { scheduleAcks(); return; }
            ackRunning = true;
        }
        AckJob job = jobs.get(0);
        boolean acknowledged = false;
        try {
            acknowledge(job.user, job.cookie, ids, job.system);
            acknowledged = true;
        } catch (SecurityException invalid) {
            invalidate(job.user, job.cookie);
        } catch (Exception ignored) {
        } finally {
            synchronized (LOCK) {
                for (AckJob done : jobs) {
                    // A job removed or replaced meanwhile, for example by onDestroy clearing the
                    // queue, is left alone.
                    if (ackJobs.get(done.key()) != done) continue;
                    ackJobs.remove(done.key());
                    // Failed jobs of a still valid session are retried with backoff.
                    if (acknowledged || !sameSession(done.user, done.cookie)) continue;
                    done.failures++;
                    // The first failure waits 250 ms, the second 500 ms, and the third and later
                    // 30 s.
                    done.readyAt = System.currentTimeMillis() + (done.failures >= 3 ? 30000 : (250L << done.failures - 1));
                    ackJobs.put(done.key(), done);
                }
                ackRunning = false; scheduleAcks();
            }
        }
    }
    /**
     * Schedules the next poll only for the receiver currently registered for its account. Any
     * earlier scheduled task is cancelled first.
     */
    private void schedulePoll(Receiver receiver, long delay) {
        synchronized (LOCK) {
            if (destroyed || !started || receivers.get(receiver.user) != receiver) return;
            if (receiver.task != null) receiver.task.cancel(false);
            try {
                receiver.task = worker.schedule(() -> poll(receiver), delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }
    /**
     * Aborts every open request and cancels waiting polls. Blocked threads fail and reschedule
     * themselves, and reconcile starts the others at once.
     */
    private void wakeConnection() {
        if (destroyed) return;
        for (HttpsURLConnection connection : connections.keySet()) connection.disconnect();
        // Polls waiting out a retry delay are cancelled, so reconcile starts them at once.
        for (Receiver receiver : receivers.values()) if (receiver.task != null) receiver.task.cancel(false);
        reconcile();
    }
    /**
     * Stops the service when no sessions remain, or when it runs in the background with
     * notifications off. Otherwise it replaces receivers whose session changed, creates receivers
     * for new sessions and makes sure each has a poll.
     */
    private void reconcile() {
        if (destroyed || !started) return;
        if (sessions.isEmpty() || !foreground && !prefs(this).getBoolean("enabled", true)) { stopSelf(); return; }
        synchronized (LOCK) {
            for (Receiver receiver : receivers.values()) {
                // A receiver whose cookie no longer matches is removed, its scheduled poll
                // cancelled and its requests aborted.
                if (receiver.cookie.equals(sessions.get(receiver.user))) continue;
                receivers.remove(receiver.user, receiver);
                if (receiver.task != null) receiver.task.cancel(false);
                disconnect(receiver.user);
            }
            for (Map.Entry<Long, String> account : sessions.entrySet()) {
                Receiver receiver = receivers.get(account.getKey());
                if (receiver == null) {
                    receiver = new Receiver(account.getKey(), account.getValue());
                    receivers.put(account.getKey(), receiver);
                    Receiver created = receiver;
                    stateWorker.execute(() -> {
                        try { index(created); } catch (Exception ignored) {}
                        refreshState(created);
                    });
                }
                // A poll already waiting out its retry delay keeps it.
                if (!receiver.running && (receiver.task == null || receiver.task.isDone()))
                    schedulePoll(receiver, 0);
            }
        }
    }
    /**
     * One long-poll cycle for an account. The finally block schedules the next cycle with the
     * computed retry while the session is unchanged, so the loop runs until the session goes away.
     * Each cycle indexes, checks the ack queue, refreshes tracked ids' states, fetches the inbox,
     * verifies and stores the page, and queues acknowledgements.
     */
    private void poll(Receiver receiver) {
        synchronized (LOCK) {
            if (receiver.running || destroyed || receivers.get(receiver.user) != receiver) return;
            receiver.running = true;
            receiver.task = null;
        } retainBody.set(true);
        long retry = 0;
        try {
            // This also fails while the account is on screen in the foreground, so the loop idles
            // at 1 s rather than ending.
            if (!sameSession(receiver.user, receiver.cookie)) {
                retry = 1000;
                return;
            }
            index(receiver);
            synchronized (LOCK) {
                int owned = 0;
                for (AckJob job : ackJobs.values()) if (job.user == receiver.user) owned++;
                // Let queued acknowledgements drain before fetching more messages.
                if (owned > MAX_ACKS - 8) {
                    retry = 250;
                    return;
                }
            }
            // State requests are sent 200 ids at a time, each batch timed from its own start.
            JSONArray ids = stateIds(receiver);
            for (int index = 0; index < ids.length(); index += 200) {
                JSONArray batch = new JSONArray();
                for (int i = index; i < Math.min(index + 200, ids.length()); i++)
                    batch.put(ids.getString(i));
                long requestStarted = SystemClock.elapsedRealtime();
                reconcileStates(receiver, request(receiver.user, receiver.cookie,
                    "/api/delivery/state", new JSONObject().put("ids", batch)), requestStarted);
            }
            // At most 8 envelopes per page. The server may hold the request up to the wait time
            // when nothing is queued.
            String path = "/api/delivery/inbox?wait=25&limit=8" +
                    (receiver.cursor.isEmpty() ? "" : "&cursor=" +
                    URLEncoder.encode(receiver.cursor, StandardCharsets.UTF_8.name()));
            long requestStarted = SystemClock.elapsedRealtime();
            JSONObject data = request(receiver.user, receiver.cookie, path, null);
            JSONArray envelopes = data.getJSONArray("envelopes");
            if (!data.optBoolean("verified"))
                throw new IOException("消息状态错误");
            // A state change on the server triggers a separate refresh, so this poll is not held
            // up.
            if (data.optBoolean("state_changed")) stateWorker.execute(() -> refreshState(receiver));
            JSONArray accepted = acceptPage(receiver, data, requestStarted);
            // A partly stored page, because a quota was hit, waits 30 s.
            retry = accepted.length() < envelopes.length() ? 30000 : 0;
            boolean queuedAcks = enqueueAcks(receiver.user, receiver.cookie, accepted);
            receiver.failures = 0;
            // The cursor moves on only when the page was fully stored, every ack was queued, the
            // page was not empty and has_more is present. Otherwise the next request starts
            // without a cursor.
            receiver.cursor = retry == 0 && queuedAcks && envelopes.length() > 0 &&
                    data.has("has_more") ? data.optString("next_cursor", "") : "";
            // Dropped acks wait at least 250 ms, letting the queue drain.
            if (!queuedAcks) retry = Math.max(retry, 250);
            // A response without has_more waits 1 s when empty and 250 ms otherwise.
            if (!data.has("has_more"))
                retry = Math.max(retry, envelopes.length() == 0 ? 1000 : 250);
        } catch (SecurityException ignored) {
            receiver.cursor = "";
            invalidate(receiver.user, receiver.cookie);
        } catch (Exception ignored) {
            receiver.cursor = "";
            // Consecutive failures wait 1, 2, 4, 8 and 16 s, then 30 s. failures is reset after a
            // successful page.
            retry = Math.min(30000, 1000L << Math.min(5, receiver.failures++));
        } finally {
            releaseBody();
            synchronized (LOCK) {
                receiver.running = false;
                if (!destroyed && receiver.cookie.equals(sessions.get(receiver.user)))
                    schedulePoll(receiver, retry);
            }
        }
    }

    /**
     * For each receiver, dispatches pending V14 notifications and starts one pollV14 if none is
     * running and the account is still current and V14-enabled. v14Running is set under LOCK
     * before submitting and cleared by pollV14, so each receiver has at most one V14 poll.
     */
    private void wakeV14() {
        if (destroyed) return;
        for (Receiver receiver : receivers.values()) synchronized (LOCK) {
            try {
                dispatchV14(this, receiver.user);
                if (receiver.v14Running || receivers.get(receiver.user) != receiver ||
                    !sameSession(receiver.user, receiver.cookie) ||
                    !NativeV14Store.enabled(this, receiver.user, receiver.cookie))
                    continue;
                receiver.v14Running = true;
                v14Worker.execute(() -> pollV14(receiver));
            } catch (Exception ignored) {
                receiver.v14Running = false;
            }
        }
    }

    /**
     * Fetches conversations and the inbox, then stores the merged result under LOCK only if the
     * receiver is still current. It posts notifications and acknowledges the message ids the store
     * returns. The flag is cleared in finally, so the next tick can start another round.
     */
    private void pollV14(Receiver receiver) {
        try {
            synchronized (LOCK) {
                if (receivers.get(receiver.user) != receiver ||
                    !sameSession(receiver.user, receiver.cookie) ||
                    !NativeV14Store.enabled(this, receiver.user, receiver.cookie))
                    return;
            }
            JSONObject list = request(receiver.user, receiver.cookie,
                "/api/v14/conversations", null);
            JSONObject inbox = request(receiver.user, receiver.cookie,
                "/api/v14/inbox", null);
            JSONObject accepted;
            synchronized (LOCK) {
                if (receivers.get(receiver.user) != receiver ||
                    !sameSession(receiver.user, receiver.cookie) ||
                    !NativeV14Store.enabled(this, receiver.user, receiver.cookie))
                    throw new InterruptedIOException("新通道账号已改变");
                // Conversations from both responses are merged before accept.
                accepted = NativeV14Store.accept(this, receiver.user,
                    NativeV14Store.merge(list.getJSONArray("conversations"),
                        inbox.optJSONArray("conversations")),
                    inbox.getJSONArray("messages"));
            }
            dispatchV14(this, receiver.user);
            if (accepted.getJSONArray("fresh").length() > 0) accountsChanged(this);
            JSONArray acknowledged = accepted.getJSONArray("message_ids");
            // Acknowledges only after the store has accepted the messages.
            if (acknowledged.length() > 0)
                request(receiver.user, receiver.cookie, "/api/v14/ack",
                    new JSONObject().put("message_ids", acknowledged));
        } catch (SecurityException ignored) {
            invalidate(receiver.user, receiver.cookie);
        } catch (Exception ignored) {
        } finally {
            synchronized (LOCK) {
                receiver.v14Running = false;
            }
        }
    }

    /**
     * Channels exist before any notification is posted, and liveService becomes visible to static
     * callers.
     */
    @Override public void onCreate() {
        super.onCreate(); channels(this); liveService = this;
    }
    /**
     * A closed update gate stops the service. The first start loads sessions from AccountVault and
     * schedules the periodic tasks and the network callback. Later starts only wake connections.
     * START_STICKY asks the system to recreate the service after it has been killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (AndroidUpdates.gateClosed(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // In the foreground the ongoing notice is removed; otherwise the service promotes itself
        // with notification id 1.
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            manager(this).cancel(1);
        } else {
            Notification notice = connectionNotice(this);
            // Android 14 and later require a declared foreground service type, here remote
            // messaging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(1, notice,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            else startForeground(1, notice);
        }
        if (!started) {
            started = true;
            stateWorker.execute(() -> {
                try { updateSessions(this, new AccountVault(this).sessions()); }
                catch (Exception ignored) {}
                reconcile();
            });
            // Every 5 s, reconcile picks up session changes and restarts stalled polls.
            worker.scheduleWithFixedDelay(this::reconcile, 2, 5, TimeUnit.SECONDS);
            stateWorker.scheduleWithFixedDelay(() -> {
                for (Receiver receiver : receivers.values())
                    stateWorker.execute(() -> refreshState(receiver));
            }, 30, 30, TimeUnit.SECONDS);
            v14Worker.scheduleWithFixedDelay(this::wakeV14, 1, 5,
                TimeUnit.SECONDS);
            try {
                connectivity = getSystemService(ConnectivityManager.class);
                connectivity.registerDefaultNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
        } else wakeConnection();
        return START_STICKY;
    }
    /**
     * Sets destroyed under LOCK so every loop and timer sees it, aborts connections and empties
     * the ack queue. It then interrupts all executors with shutdownNow.
     */
    @Override public void onDestroy() {
        synchronized (LOCK) {
            destroyed = true; if (liveService == this) liveService = null;
            for (HttpsURLConnection connection : connections.keySet()) connection.disconnect();
            connections.clear();
            ackJobs.clear();
        }
        if (connectivity != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) {}
        }
        worker.shutdownNow();
        stateWorker.shutdownNow();
        v14Worker.shutdownNow();
        ackWorker.shutdownNow();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Per-account polling state. user and cookie identify the session it was made for, and
     * reconcile replaces it once sessions holds another value. cursor is the inbox position,
     * failures counts consecutive poll errors, and the flags keep one poll, one state refresh and
     * one V14 poll running at a time and make indexing happen once.
     */
    private static final class Receiver {
        final long user; final String cookie;
        String cursor = "";
        ScheduledFuture<?> task;
        int failures;
        boolean running = false, stateRunning = false,
            v14Running = false, indexed = false;
        Receiver(long user, String cookie) { this.user = user; this.cookie = cookie; }
    }

    /**
     * Carries the HTTP status of a response other than 200, 401 and 403, so acknowledge can choose
     * its per-id fallback.
     */
    private static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status) {
            super("接收暂不可用"); this.status = status;
        }
    }

    /**
     * A queued acknowledgement. failures and readyAt drive the backoff in drainAcks, and readyAt 0
     * means ready at once.
     */
    private static final class AckJob {
        final long user; final String cookie; final String id;
        final boolean system; int failures; long readyAt;
        AckJob(long user, String cookie, String id, boolean system) {
            this.user = user; this.cookie = cookie; this.id = id;
            this.system = system;
        }
        /**
         * The notice: part keeps a message and a system notice with the same id apart.
         */
        String key() {
            return user + ":" + (system ? "notice:" : "") + id;
        }
    }

    /**
     * A deadline in elapsed-realtime milliseconds and its scheduled task. scheduleBurn compares
     * deadlines to keep the earliest.
     */
    private static final class BurnTimer {
        long deadline; ScheduledFuture<?> task;
        BurnTimer(long deadline) { this.deadline = deadline; }
    }

    /**
     * One server state entry with the response it came from, its request start and the local
     * anchor matching serverNow. acceptPage uses anchor and serverNow for burn expiry, and data
     * and started to reconcile each response once.
     */
    private static final class VerifiedState {
        final JSONObject state;
        final JSONObject data;
        final long started;
        final long anchor;
        final double serverNow;

        VerifiedState(
            JSONObject state,
            JSONObject data,
            long started,
            long anchor,
            double serverNow) {
            this.state = state;
            this.data = data;
            this.started = started;
            this.anchor = anchor;
            this.serverNow = serverNow;
        }
    }
}
