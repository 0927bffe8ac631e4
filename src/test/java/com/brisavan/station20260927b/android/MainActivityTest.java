/*
 * Drives MainActivity under Robolectric through its page bridge. Each request is an onJsPrompt
 * call whose message names a channel and whose default value is the JSON request, and each reply
 * is read back as JSON from the prompt result. The notice tests write packet files where
 * NoticeService looks for them, then configure, read, commit, erase, sync and clear through the
 * bridge. Other tests cover notification taps becoming page events, recording and camera capture,
 * and language switching. Each test gets a fresh activity, and tearDown forgets the ME account so
 * stored packets and counts don't carry over.
 */
package com.brisavan.station20260927b.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The account that is logged in; PEER is the sender of incoming packets.
     */
    private static final long ME = 10001L;
    private static final long PEER = 10002L;
    private Application app;
    private ActivityController<MainActivity> controller;
    private WebView web;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume, so the page is loaded and the service started
        // before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The page is the first view of the activity's root; update screens go over it.
        web = (WebView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Pausing afterwards also clears NoticeService.foreground, which is static.
     */
    @After public void tearDown() {
        NoticeService.forget(app, ME);
        controller.pause();
    }


    /**
     * The JsPromptResult callback does nothing; the reply is taken from getStringResult.
     * onJsPrompt must return true, meaning the bridge handled the prompt from the HOME page.
     */
    private JSONObject prompt(String channel, JSONObject request) throws Exception {
        JsPromptResult result = new JsPromptResult(done -> { });
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, MainActivity.HOME, "nicq:" + channel,
            request.toString(), result));
        return new JSONObject(result.getStringResult());
    }

    /**
     * The extra arguments alternate key and value. For example, notice("erase", "peer", PEER)
     * sends {"action":"erase","user":ME,"peer":PEER}. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private JSONObject notice(String action, Object... pairs) throws Exception {
        JSONObject request = new JSONObject().put("action", action).put("user", ME);
        for (int i = 0; i < pairs.length; i += 2) request.put((String) pairs[i], pairs[i + 1]);
        return prompt("notice", request);
    }

    private void configure() throws Exception {
        // Each test logs in anew: a forgotten session stays suppressed in the process.
        CookieManager.getInstance().setCookie(MainActivity.HOME, "nicq_session=bridge-" + System.nanoTime());
        // configure reads the session from the cookie set for HOME and must report ok before
        // packets can be read.
        assertTrue(notice("configure").getBoolean("ok"));
    }

    /**
     * Builds a version-3 message from the given sender to ME and writes it as UTF-8 JSON directly
     * into the file NoticeService reads for that id.
     */
    private void packet(String id, long from) throws Exception {
        JSONObject packet = new JSONObject().put("v", 3).put("id", id).put("from", from).put("to", ME)
            .put("sent_at", 1000).put("body", new JSONObject().put("kind", "message").put("text", "hi"));
        try (OutputStream out = new FileOutputStream(NoticeService.packetFile(app, ME, id))) {
            out.write(packet.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * While the activity is resumed, the service is started and the foreground flag is set;
     * pausing clears the flag.
     */
    @Test public void startsOnTheServerPageAndReceivesWhileShown() {
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(NoticeService.foreground);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NoticeService.class.getName(), started.getComponent().getClassName());
        controller.pause();
        assertFalse(NoticeService.foreground);
    }

    /**
     * A staged packet keeps coming back from "pending" and counts as unread until the page reports
     * it "committed".
     */
    @Test public void pendingPacketsReachThePageUntilCommitted() throws Exception {
        configure();
        packet("bridge-packet-0001", PEER);
        JSONArray packets = notice("pending").getJSONArray("packets");
        assertEquals("bridge-packet-0001", packets.getJSONObject(0).getString("id"));
        assertEquals(1, notice("accountCounts").getJSONObject("counts").getInt("message_unread"));
        assertTrue(notice("committed", "id", "bridge-packet-0001").getBoolean("ok"));
        assertEquals(0, notice("pending").getJSONArray("packets").length());
    }

    /**
     * The first "pending" stages both packets. erase then returns only the ids of PEER's packets,
     * and the packet from PEER + 1 stays pending.
     */
    @Test public void eraseRemovesOnlyThatPeer() throws Exception {
        configure();
        packet("bridge-packet-0002", PEER);
        packet("bridge-packet-0003", PEER + 1);
        notice("pending");
        assertEquals("bridge-packet-0002", notice("erase", "peer", PEER).getJSONArray("ids").getString(0));
        assertEquals("bridge-packet-0003", notice("pending").getJSONArray("packets").getJSONObject(0).getString("id"));
    }

    /**
     * The page's summary of 3 unread for PEER at revision 5 is accepted and becomes the stored
     * message_unread count.
     */
    @Test public void pageUnreadStateReplacesTheStoredOne() throws Exception {
        configure();
        JSONObject summary = new JSONObject().put(String.valueOf(PEER), 3);
        assertTrue(notice("syncUnread", "summary", summary, "unread", new JSONArray(), "revision", 5)
            .getBoolean("accepted"));
        assertEquals(3, notice("accountCounts").getJSONObject("counts").getInt("message_unread"));
    }

    @Test public void clearRemovesThePeersNotification() throws Exception {
        configure();
        // The notice is posted while the activity is paused, and the next assertion checks that it
        // is shown.
        controller.pause();
        NoticeService.notice(app, ME, PEER, "bridge-notice-0001", "title", "text", 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, manager.getActiveNotifications().length);
        controller.resume();
        // Clearing by peer through the bridge removes that peer's active notification.
        assertTrue(notice("clear", "peer", PEER).getBoolean("ok"));
        assertEquals(0, manager.getActiveNotifications().length);
    }

    /**
     * The v14 actions need configureV14 with the capabilities first. One imported message gives 1
     * unread. Pending from cursor 0 returns it, reading up to cursor 1 brings unread to 0, and
     * clearing history up to cursor 1 reports one cleared message.
     */
    @Test public void v14ConversationsImportReadAndClear() throws Exception {
        configure();
        JSONObject capabilities = new JSONObject().put("protocol", 14).put("anonymous", true).put("anytime", true);
        assertTrue(notice("configureV14", "capabilities", capabilities).getBoolean("ok"));
        JSONObject peer = new JSONObject().put("id", "anytime-visitor-0001").put("name", "Visitor")
            .put("avatar", "/anytime-avatar.png");
        JSONObject conversation = new JSONObject().put("id", "anytime-convers-0001").put("kind", "anytime")
            .put("peer", peer).put("role", "owner").put("readonly", false).put("visitor_status", "active");
        JSONObject message = new JSONObject().put("id", "anytime-message-0001").put("conversation_id",
            "anytime-convers-0001").put("cursor", 1).put("actor", peer).put("mine", false)
            .put("body", new JSONObject().put("kind", "text").put("text", "hello")).put("accepted_at", 1000);
        JSONObject imported = notice("importV14", "conversations", new JSONArray().put(conversation),
            "messages", new JSONArray().put(message)).getJSONObject("result");
        assertEquals("anytime-message-0001", imported.getJSONArray("message_ids").getString(0));
        assertEquals(1, notice("countsV14").getJSONObject("result").getInt("unread"));
        assertEquals(1, notice("pendingV14", "cursor", 0).getJSONObject("result").getJSONArray("messages").length());
        assertEquals(0, notice("readV14", "conversation", "anytime-convers-0001", "cursor", 1)
            .getJSONObject("result").getInt("unread"));
        assertEquals(1, notice("clearHistoryV14", "conversation", "anytime-convers-0001", "cursor", 1)
            .getJSONObject("result").getInt("cleared_count"));
    }

    @Test public void refusesUnknownAndOversizeNoticeActions() throws Exception {
        // An unknown action comes back as an error field, not an exception.
        assertEquals("未知通知操作", notice("nope").getString("error"));
        // A 4,000,001-character pad pushes the request over the bridge's size limit, so it is
        // refused before the action runs.
        JSONObject large = new JSONObject().put("action", "pending").put("pad", new String(new char[4_000_001]));
        assertEquals("通知操作过大", prompt("notice", large).getString("error"));
    }

    @Test public void tappedNotificationBecomesAPageEvent() {
        // The page must have finished loading before intent extras are delivered to it as script.
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.HOME);
        // The extras for user and peer turn into a call to the page's event handler with type
        // "open" and the peer id. The optional call in the script leaves the page unharmed if no
        // handler is defined.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("notice_user", ME).putExtra("notice_peer", PEER));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.nicqNoticeEvent?.("));
        assertTrue(script, script.contains("\"type\":\"open\"") && script.contains("\"peer\":" + PEER));
    }

    @Test public void secondRecordRequestLeavesTheRecordingRunning() throws Exception {
        // Without this grant, recording could not start and the first request would not be ok.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(prompt("media", new JSONObject().put("action", "record")).getBoolean("ok"));
        // A second record request is answered with an error. The next assertion checks that it
        // emitted no "cancelled" event, so the first recording continues; String.valueOf handles
        // the null that appears when no script has run.
        assertEquals("正在录音", prompt("media", new JSONObject().put("action", "record")).getString("error"));
        assertFalse(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("cancelled"));
        prompt("media", new JSONObject().put("action", "cancel"));
        assertEquals("window.nicqMediaEvent?.({\"type\":\"cancelled\"})", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void cameraCaptureHandsBackTheMediaProviderPhoto() throws Exception {
        // A holder the chooser lambda can write into.
        Uri[][] chosen = new Uri[1][];
        WebChromeClient.FileChooserParams capture = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            // Capture enabled together with an image type makes the activity start the camera
            // instead of the given GET_CONTENT intent.
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, capture);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera writes into the app's own ".media" provider, at the camera path.
        assertEquals("content://" + app.getPackageName() + ".media/camera", output.toString());
        // These 5 bytes stand for the photo the camera app would have written.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        // The result carries no data intent, so the photo's uri must come from the saved output
        // uri.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(output, chosen[0][0]);
        try (Cursor cursor = app.getContentResolver().query(output, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider reports a fixed display name and the real size of 5 bytes.
            assertEquals("NICQ-photo.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void languageFromThePageChangesNativeTexts() throws Exception {
        // Channels are created first so that their renaming can be observed.
        NoticeService.channels(app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Setting "en" changes NativeText lookups and the names of existing notification channels
        // at once. "zh-CN" changes them back.
        assertTrue(prompt("language", new JSONObject().put("action", "set").put("preference", "en")).getBoolean("english"));
        assertEquals("Cancel", NativeText.text(app, "取消"));
        assertEquals("New messages (sound)",
            manager.getNotificationChannel("nicq-station-20260927b-messages-sound").getName().toString());
        prompt("language", new JSONObject().put("action", "set").put("preference", "zh-CN"));
        assertEquals("新消息（有声音）",
            manager.getNotificationChannel("nicq-station-20260927b-messages-sound").getName().toString());
        // An unsupported preference is refused and leaves "zh-CN" stored, as the get request
        // shows.
        assertEquals("语言选项无效",
            prompt("language", new JSONObject().put("action", "set").put("preference", "fr")).getString("error"));
        assertEquals("zh-CN", prompt("language", new JSONObject().put("action", "get")).getString("preference"));
    }

    /**
     * refresh returns true only when the effective language changes. Switching the locale to
     * zh-rCN changes it once, the second refresh finds nothing new, and switching to en-rUS
     * changes it back.
     */
    @Test public void systemPreferenceFollowsTheSystemLocale() throws Exception {
        LanguagePreferences language = LanguagePreferences.get(app);
        language.set(app, "system");
        assertTrue(language.english());
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertTrue(language.refresh());
        assertFalse(language.english());
        assertFalse(language.refresh());
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertTrue(language.refresh());
    }
}
