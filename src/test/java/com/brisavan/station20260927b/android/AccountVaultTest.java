package com.brisavan.station20260927b.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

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
import org.robolectric.android.controller.ServiceController;

/**
 * Saved accounts and the identity of native requests, against the stand-in server that
 * `stubs/run` starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountVaultTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private ServiceController<NoticeService> service;
    private WebView web;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The page is the first view of the activity's root; update screens go over it.
        web = (WebView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @After public void tearDown() {
        if (service != null) service.destroy();
        for (long user : new AccountVault(app).sessions().keySet()) NoticeService.forget(app, user);
        NoticeService.foreground = false;
    }

    private static JSONObject stub(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://web.messenger.example" + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        return new JSONObject(NoticeService.read(connection.getInputStream(), 1 << 24));
    }

    private JSONObject configure(long user, String cookie) throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.HOME, cookie);
        JsPromptResult result = new JsPromptResult(done -> { });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, MainActivity.HOME, "nicq:notice",
            new JSONObject().put("action", "configure").put("user", user).toString(), result);
        return new JSONObject(result.getStringResult());
    }

    private JSONObject login(long user) throws Exception {
        JSONObject cookie = stub("/stub/login", new JSONObject().put("user", user));
        assertTrue(configure(user, cookie.getString("cookie")).getBoolean("ok"));
        return cookie;
    }

    /** A new process: NoticeService's accounts live only in memory. */
    private void restart() throws Exception {
        for (String name : new String[]{"sessions", "suppressed"}) {
            Field field = NoticeService.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        service = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
    }

    private boolean until(long millis, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
        }
        return false;
    }

    @Test public void restartedServiceReceivesForEverySavedAccount() throws Exception {
        login(30001);
        login(30002);
        stub("/stub/login", new JSONObject().put("user", 30003));
        for (long to : new long[]{30001, 30002})
            stub("/stub/send", new JSONObject().put("from", 30003).put("to", to).put("v", 4).put("kind", "message").put("text", "hi"));
        controller.pause();
        restart();
        assertTrue(until(20_000, () -> stub("/stub/inbox?user=30001", null).getJSONArray("envelopes").length() == 0
            && stub("/stub/inbox?user=30002", null).getJSONArray("envelopes").length() == 0));
        assertEquals(1, NoticeService.accountCounts(app, 30001).getInt("message_unread"));
        assertEquals(1, NoticeService.accountCounts(app, 30002).getInt("message_unread"));
        // Every native request declares the client.
        JSONArray requests = stub("/stub/requests?path=/api/delivery/inbox", null).getJSONArray("requests");
        JSONObject headers = requests.getJSONObject(requests.length() - 1).getJSONObject("headers");
        assertEquals("330", headers.getString("X-NICQ-Client-Version"));
        assertEquals("tablet-station", headers.getString("X-NICQ-Login-Class"));
        assertFalse(headers.getString("X-NICQ-Device").isEmpty());
    }

    @Test public void failingPollWaitsOutItsBackoff() throws Exception {
        login(30041);
        stub("/stub/login", new JSONObject().put("user", 30042));
        // Two 6 MiB videos make the inbox page larger than the 15,000,000 bytes it may hold, so
        // every poll fails and waits 1, 2, 4 and then 8 seconds, over the 5-second reconcile.
        String video = Base64.getEncoder().encodeToString(new byte[6 << 20]);
        for (int i = 0; i < 2; i++)
            stub("/stub/send", new JSONObject().put("from", 30042).put("to", 30041).put("v", 4).put("kind", "video").put("data", video));
        controller.pause();
        JSONArray sent = stub("/stub/requests?path=/stub/send", null).getJSONArray("requests");
        String polls = "/stub/requests?path=/api/delivery/inbox&since=" + sent.getJSONObject(sent.length() - 1).getLong("seq");
        restart();
        assertTrue(until(40_000, () -> stub(polls, null).getJSONArray("requests").length() >= 5));
        JSONArray requests = stub(polls, null).getJSONArray("requests");
        assertTrue(requests.getJSONObject(4).getDouble("time") - requests.getJSONObject(3).getDouble("time") > 7);
    }

    @Test public void deactivatedAccountIsNotRestoredNorSwitchedTo() throws Exception {
        login(30011);
        login(30012);
        NoticeService.deactivate(app, 30011);
        assertTrue(until(20_000, () -> !new AccountVault(app).sessions().containsKey(30011L)));
        restart();
        assertTrue(until(20_000, () -> NoticeService.activeSession(30012)));
        assertFalse(NoticeService.activeSession(30011));
        JsPromptResult result = new JsPromptResult(done -> { });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, MainActivity.HOME, "nicq:notice",
            "{\"action\":\"cookie\",\"user\":30011}", result);
        assertEquals("登录状态已改变，请重新选择号码", new JSONObject(result.getStringResult()).getString("error"));
    }

    @Test public void eleventhAccountIsRefused() throws Exception {
        for (long user = 30021; user < 30031; user++)
            assertTrue(configure(user, "nicq_session=vault-" + user).getBoolean("ok"));
        assertEquals("最多可添加 10 个号码，请先移除一个已保存号码",
            configure(30031, "nicq_session=vault-30031").getString("error"));
    }
}
