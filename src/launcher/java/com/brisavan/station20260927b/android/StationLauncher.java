/*
 * Runs the app under Robolectric as a single JUnit test and plays the device, the page and the
 * person around it. run() gives the installed package its signature, registers the badge provider
 * and builds MainActivity. It then reads command lines and hands each one to command(). settle()
 * runs before and after every command. It moves the main looper on to real time, starts or
 * destroys NoticeService as the app asks, and prints new toasts, started activities and changed
 * notifications. The nested shadows stand in for the WebView, the signature-checking archive
 * parser, the recorder, the player and the file chooser's result parsing.
 */
package com.brisavan.station20260927b.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.CodeSigner;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's host here: Robolectric plays Android. It creates the application and MainActivity,
 * runs the services the app starts, and takes the page's and the person's part from typed
 * commands (see README). Commands come from the file named by -Dstation.input (default /dev/tty).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StationLauncher.PageShadow.class, StationLauncher.Packages.class, StationLauncher.Microphone.class,
    StationLauncher.Speaker.class, StationLauncher.Picker.class})
public class StationLauncher {
    // Set in run() before the first settle(); settle() and command() both dereference it, so
    // neither may run earlier.
    private ActivityController<MainActivity> activity;
    // Null while no NoticeService runs; settle() creates it on the first start request and
    // destroys and clears it once the service stops itself.
    private ServiceController<NoticeService> service;
    // The last line printed per notification tag/id, so settle() prints a notification only when
    // it is new or its title, text or number changed.
    private final Map<String, String> shown = new HashMap<>();
    // Start ids handed to startCommand; pre-incremented, so the first start gets id 1.
    private int started;
    // How many toasts have already been reported; settle() compares it with the shadow's running
    // count.
    private int toasts;
    /** Real time and the app's clock when the launcher began; settle keeps the app's clock with real time. */
    private final long bootNanos = System.nanoTime();
    // The app's uptimeMillis captured at the start of run(), paired with bootNanos for settle()'s
    // catch-up.
    private long bootClock;
    /** The key this installed app is signed with; an update must be signed with it too. */
    static final File RELEASE_KEY = new File("target/station/release.p12");

    /** The page: it hears the native events the app evaluates in it. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Prints each script before the normal shadow records it, so every native event the app
         * sends the page shows in the output.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page event: " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The system's package parser, which also reads an archive's signer: Robolectric's parser
     * cannot, so the JDK verifies the APK's JAR (v1) signature here.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Packages extends ShadowApplicationPackageManager {
        /**
         * The super call runs without GET_SIGNING_CERTIFICATES, and the signer is filled in here.
         * Every non-directory entry outside META-INF/ must carry exactly one signer, and all of
         * them the same certificate. Otherwise, or on any exception, the archive is refused with
         * null.
         */
        @Implementation
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            Certificate signer = null;
            try (JarFile jar = new JarFile(path, true)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    // The JDK only reports an entry's code signers after its data has been read to
                    // the end, so each entry is drained first.
                    try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                    CodeSigner[] signers = entry.getCodeSigners();
                    // An unsigned entry (null) or one with several signers refuses the whole
                    // archive.
                    if (signers == null || signers.length != 1) return null;
                    // The first certificate of a signer's path is the signer's own.
                    Certificate next = signers[0].getSignerCertPath().getCertificates().get(0);
                    if (signer != null && !signer.equals(next)) return null;
                    signer = next;
                }
                // An archive holding only directories and META-INF/ files has no signer and is
                // refused.
                if (signer == null) return null;
                info.signingInfo = signing(signer);
                return info;
            } catch (Exception unsigned) {
                return null;
            }
        }
    }

    /** The sampling rates that an ADTS header's frequency index names. */
    static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

    /** The microphone: a stopped recording holds silent mono AAC-LC, in ADTS frames, for the time recorded. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * elapsedRealtime at start(); stop() turns the time since then into the recording's
         * length.
         */
        private long began;

        @Implementation
        protected void start() {
            super.start();
            began = SystemClock.elapsedRealtime();
        }

        @Implementation
        protected void stop() {
            super.stop();
            // Finds the frequency index of the recorder's sampling rate in ADTS_RATES, e.g. 16000
            // Hz gives index 8.
            int index = 0;
            while (ADTS_RATES[index] != getAudioSamplingRate()) index++;
            // A 7-byte header (AAC-LC, one channel, frame length 11), then a raw block holding one
            // SCE (gain 0, long window, max_sfb 0, no tools) and END.
            long header = 0xFFF1L << 40 | 1L << 38 | (long) index << 34 | 1L << 30 | 11L << 13 | 0x7FFL << 2;
            // Bytes 7 to 9 stay zero; the loop below takes the 56-bit header eight bits at a time
            // from bit 48 down, so frame[0] is 0xFF and frame[1] is 0xF1.
            byte[] frame = new byte[11];
            for (int i = 0; i < 7; i++) frame[i] = (byte) (header >>> (48 - 8 * i));
            frame[10] = 7;
            // Each frame stands for 1024 samples, e.g. 2000 ms at 16000 Hz is 32000 samples, and
            // the loop writes 32 frames (done = 0, 1024, …, 31744). A zero-length recording writes
            // an empty file.
            long samples = (SystemClock.elapsedRealtime() - began) * getAudioSamplingRate() / 1000;
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                for (long done = 0; done < samples; done += 1024) out.write(frame);
            } catch (IOException error) {
                // stop() cannot throw a checked exception, so a write failure is wrapped.
                throw new IllegalStateException(error);
            }
        }
    }

    /** The speaker: it plays an ADTS file for as long as its frames last, and cannot decode other files. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        /**
         * Walks the file frame by frame with each header's frame length, adding 1024 samples'
         * worth of time per frame, e.g. 1024 × 1000 / 16000 = 64 ms at 16000 Hz. The total is
         * registered as the source's duration before the shadow's own setDataSource.
         */
        @Implementation
        protected void setDataSource(String path) throws IOException {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            long millis = 0;
            for (int at = 0, length; at + 7 <= bytes.length; at += length) {
                // The 13-bit frame length spans the low 2 bits of byte 3, all of byte 4 and the
                // top 3 bits of byte 5 (11 for the recorder's frames); the frequency index is bits
                // 5 to 2 of byte 2.
                length = (bytes[at + 3] & 3) << 11 | (bytes[at + 4] & 0xff) << 3 | (bytes[at + 5] & 0xff) >> 5;
                int index = bytes[at + 2] >> 2 & 15;
                // Needs the 12-bit sync word and a length of at least the 7-byte header, which
                // also keeps the walk moving forward, and an index the table names. A trailing
                // piece shorter than 7 bytes ends the walk unchecked.
                if ((bytes[at] & 0xff) != 0xff || (bytes[at + 1] & 0xf0) != 0xf0 || length < 7 || index >= ADTS_RATES.length)
                    throw new IOException("not an ADTS stream");
                millis += 1024 * 1000L / ADTS_RATES[index];
            }
            // An empty file, or one too short to hold a single header, is refused too.
            if (millis == 0) throw new IOException("not an ADTS stream");
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) millis, 0));
            super.setDataSource(path);
        }
    }

    /** The WebView provider's part of the file chooser: the picker's result holds the chosen URI. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Picker {
        /**
         * Only RESULT_OK with a data URI yields a one-element array; any other case gives the page
         * null.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    // Wraps the certificate's encoded form as the only signature, for both the installed package
    // and a parsed archive, so both sides built from one certificate compare equal.
    static SigningInfo signing(Certificate certificate) throws Exception {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(certificate.getEncoded())});
        return signing;
    }

    /** The app as installed: signed with target/station/release.p12 (made on the first start). */
    private static void install(Application application) throws Exception {
        // The key store is generated once and reused, so the installed signature stays the same
        // from run to run.
        if (!RELEASE_KEY.exists()) {
            RELEASE_KEY.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", RELEASE_KEY.getPath(),
                "-storetype", "PKCS12", "-storepass", "station", "-alias", "release", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=NICQ station release").inheritIO().start();
            // A non-zero keytool exit aborts the run before the app starts.
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(RELEASE_KEY)) { store.load(in, "station".toCharArray()); }
        // Writes the signing info straight into the package manager's own PackageInfo for this
        // package, so later reads of the installed package see it.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
            .signingInfo = signing(store.getCertificate("release"));
    }

    /** The installer installs what the app handed it, read through the app's content URI. */
    private static void installUpdate(Activity app, Uri uri) throws Exception {
        // The archive parser needs a file path, so the content URI's bytes are first copied into a
        // temporary APK.
        File apk = File.createTempFile("installer-", ".apk");
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // A null from the Packages shadow (unsigned, several signers or mixed signers) refuses the
        // install by throwing.
        if (archive == null) throw new IllegalStateException("the installer refused the package");
        // Only the version code and name are copied onto the installed package's PackageInfo;
        // later reads of the installed version see the new code.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.setLongVersionCode(archive.getLongVersionCode());
        installed.versionName = archive.versionName;
        System.out.println("installed version " + archive.versionName + " (" + archive.getLongVersionCode() + ")");
    }

    /** The launcher's badge provider, which the app calls on launchers that take a count. */
    public static class Badge extends ContentProvider {
        /**
         * Prints the count the app passes in extras and answers with an empty bundle; the other
         * overrides do nothing.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            System.out.println("badge: " + extras.getInt("app_badge_count"));
            return new Bundle();
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void run() throws Exception {
        // Taken first, so settle()'s catch-up counts real time from here.
        bootClock = SystemClock.uptimeMillis();
        // Set before the app or activity is created, so anything that reads the manufacturer sees
        // it from launch.
        ShadowBuild.setManufacturer("OPPO");
        // Signing info must exist before the activity is built and the app can read it.
        install(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(Badge.class, "com.android.badge");
        // setup() drives the activity through create, start and resume with a launcher intent, as
        // a home-screen tap would.
        activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        // The WebView's part: the page the app opened has loaded.
        WebView web = find(activity.get().getWindow().getDecorView(), WebView.class);
        // The page is never really loaded here, so the client is told by hand that the last
        // requested URL finished; nothing is sent if the app loaded no URL.
        if (shadowOf(web).getLastLoadedUrl() != null) shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        System.out.println("started; type commands (help for the list)");
        try (BufferedReader input = new BufferedReader(new FileReader(System.getProperty("station.input", "/dev/tty")))) {
            for (String line; (line = input.readLine()) != null;) {
                line = line.trim();
                // Blank lines and # comments are skipped and do not settle.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Time passed while the person typed.
                settle();
                System.out.println("> " + line);
                // At most three words: the command, its first argument and the rest of the line
                // with its spaces kept, e.g. prompt send {"a": 1} gives the JSON as words[2].
                String[] words = line.split("\\s+", 3);
                try {
                    // Only quit returns false. A missing argument (ArrayIndexOutOfBoundsException)
                    // or any other failure is printed, and reading goes on.
                    if (!command(words)) break;
                } catch (Exception error) {
                    System.out.println("failed: " + error);
                }
                settle();
            }
        }
        // A service still running when input ends is destroyed.
        if (service != null) service.destroy();
    }

    // Returns false only to end the session. Each case plays one outside party: the server, the
    // page, the person, the system or another app.
    private boolean command(String[] words) throws Exception {
        Activity app = activity.get();
        switch (words[0]) {
            case "quit": return false;
            case "login": {
                // words[1] is pasted into the JSON unquoted, so login 42 sends {"user":42}. The
                // reply must hold a cookie string, or getString throws.
                JSONObject answer = stub("/stub/login", "{\"user\":" + words[1] + "}");
                // The cookie is set for the app's home URL with Path=/ and Secure, as a login by
                // the page would leave it.
                CookieManager.getInstance().setCookie(MainActivity.HOME, answer.getString("cookie") + "; Path=/; Secure");
                System.out.println("logged in: " + answer);
                break;
            }
            case "cookie": CookieManager.getInstance().setCookie(MainActivity.HOME, words[1] + "; Path=/; Secure"); break;
            // With a JSON body the request goes out as a POST, without one as a GET.
            case "stub": System.out.println(stub(words[1], words.length > 2 ? words[2] : null)); break;
            case "prompt": {
                // The result's receiver sets the flag once the app confirms or cancels the prompt.
                boolean[] answered = new boolean[1];
                JsPromptResult result = new JsPromptResult(done -> answered[0] = true);
                WebView web = find(app.getWindow().getDecorView(), WebView.class);
                // The channel is sent as the prompt message with a nicq: prefix, and the JSON, {}
                // by default, as the default value. onJsPrompt's return says whether the app took
                // the prompt.
                boolean taken = shadowOf(web).getWebChromeClient().onJsPrompt(web, MainActivity.HOME,
                    "nicq:" + words[1], words.length > 2 ? words[2] : "{}", result);
                // Some replies come after work on other threads.
                for (int i = 0; taken && !answered[0] && i < 300; i++) { settle(); Thread.sleep(100); }
                System.out.println("reply: " + (taken ? result.getStringResult() : "(not a bridge channel)"));
                break;
            }
            case "tap": {
                // The split collapsed runs of whitespace between the first two words, so the two
                // are rejoined with one space.
                String shows = words.length > 2 ? words[1] + " " + words[2] : words[1];
                // Only a shown TextView whose trimmed text equals the whole string matches.
                View view = text(app.getWindow().getDecorView(), shows);
                // An open popup menu is a window of its own, above the activity's.
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                MenuItem item = null;
                // Only the most recent popup counts, and only while it shows. If several items
                // match, the last one wins, and a matching item is taken before any view.
                for (int i = 0; menu != null && shadowOf(menu).isShowing() && i < menu.getMenu().size(); i++)
                    if (shows.equals(String.valueOf(menu.getMenu().getItem(i).getTitle()))) item = menu.getMenu().getItem(i);
                if (item != null) {
                    // Dismissed before the listener runs, as a real tap closes the menu first.
                    menu.dismiss();
                    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                } else if (view == null) System.out.println("no visible view shows that text");
                else view.performClick();
                break;
            }
            case "choose": {
                // The page's <input type="file" capture> (camera) or <input type="file"> (file).
                boolean capture = "camera".equals(words[1]);
                WebView web = find(app.getWindow().getDecorView(), WebView.class);
                // The chooser's callback goes to chosen(), which prints what the page's input
                // would receive.
                shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen(app, uris), new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{capture ? "image/*" : ""}; }
                    @Override public boolean isCaptureEnabled() { return capture; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    }
                });
                break;
            }
            case "screenshot": {
                View decor = app.getWindow().getDecorView();
                // The decor view's current size is used, so a window not yet laid out (width or
                // height 0) makes createBitmap throw, printed as a failed command.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + words[1]);
                break;
            }
            case "result": {
                // Takes and removes the next recorded startActivityForResult request; only that
                // one is answered.
                ShadowActivity.IntentForResult last = shadowOf(app).getNextStartedActivityForResult();
                if (last == null) { System.out.println("no activity is waiting for a result"); break; }
                boolean ok = "ok".equals(words[1]);
                // Set only on requests that tell a camera app where to write.
                Uri output = last.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
                Intent data = null;
                // Cases are tried in order: a permission dialog answers whether allowed or not,
                // then camera output, package install, unknown-sources settings, and finally a URI
                // given as the third word.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(last.intent.getAction())) {
                    // The system's permission dialog: the person allows (ok) or denies (cancel) what it names.
                    String[] names = last.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    if (ok) shadowOf(app.getApplication()).grantPermissions(names);
                    else shadowOf(app.getApplication()).denyPermissions(names);
                    // One result per requested name, all granted or all denied.
                    int[] results = new int[names.length];
                    Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                    System.out.println((ok ? "allowed " : "denied ") + String.join(", ", names));
                } else if (ok && output != null) {
                    // The camera app writes its photo where it was told to.
                    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                        // A blank 64×48 JPEG at quality 90 is written to the URI the app supplied.
                        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } else if (ok && Intent.ACTION_INSTALL_PACKAGE.equals(last.intent.getAction())) {
                    // A refused package throws out of the command before receiveResult, so that
                    // request gets no result.
                    installUpdate(app, last.intent.getData());
                } else if (ok && android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(last.intent.getAction())) {
                    // Returning from the settings screen with ok grants the right to request
                    // package installs.
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                } else if (ok && words.length > 2) data = new Intent().setData(Uri.parse(words[2]));
                // Delivered against the same intent, so the app receives the request code it used.
                shadowOf(app).receiveResult(last.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "wait": {
                // Fractional seconds work, e.g. 1.5 waits 1500 ms, settling every 100 ms.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end) { settle(); Thread.sleep(100); }
                break;
            }
            case "pause": activity.pause(); break;
            case "resume": activity.resume(); break;
            case "open": {
                // The person taps the notification whose title holds the text; the app is single-top.
                String title = words.length > 2 ? words[1] + " " + words[2] : words[1];
                for (StatusBarNotification posted : NoticeService.manager(app).getActiveNotifications())
                    if (String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).contains(title)) {
                        // The notification's saved intent reaches the existing activity through
                        // onNewIntent, as for a single-top activity.
                        activity.newIntent(shadowOf(posted.getNotification().contentIntent).getSavedIntent());
                        // Auto-cancel notifications are removed, as the system does on a tap.
                        if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
                            NoticeService.manager(app).cancel(posted.getTag(), posted.getId());
                        break;
                    }
                break;
            }
            default:
                // Any unknown word, help included, prints the list.
                System.out.println("commands: login N | cookie VALUE | stub PATH [JSON] | prompt CHANNEL JSON"
                    + " | tap TEXT | choose camera|file | open TITLE | screenshot FILE | result ok|cancel [URI] | wait SECONDS | pause | resume | quit");
        }
        return true;
    }

    /** What the page's file input receives: each URI, and a content URI's size and first bytes. */
    private static void chosen(Activity app, Uri[] uris) {
        // A null result prints once, and the loop below is skipped.
        if (uris == null) System.out.println("page file: null");
        for (int i = 0; uris != null && i < uris.length; i++) {
            String line = "page file: " + uris[i];
            // A content URI is read in full; up to four leading bytes are shown in hex, e.g. " ff
            // d8 ff e0" for a JPEG, and fewer for shorter files.
            if ("content".equals(uris[i].getScheme()))
                try (InputStream in = app.getContentResolver().openInputStream(uris[i])) {
                    byte[] bytes = in.readAllBytes();
                    StringBuilder first = new StringBuilder();
                    for (int b = 0; b < Math.min(4, bytes.length); b++) first.append(String.format(" %02x", bytes[b]));
                    line += " (" + bytes.length + " bytes, starting" + first + ")";
                } catch (Exception unreadable) {
                    line += " (unreadable: " + unreadable + ")";
                }
            System.out.println(line);
        }
    }

    /**
     * Lets the main looper run, with the app's clock moved on to real time as on a device, and
     * plays the system's part for services and notifications.
     */
    private void settle() {
        // Real milliseconds since launch minus the app's milliseconds since launch, e.g. 5000 real
        // against 3200 app gives idleFor 1800 ms. A negative gap, when the app clock ran ahead,
        // idles for 0.
        long behind = bootClock + (System.nanoTime() - bootNanos) / 1_000_000 - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
        Application application = activity.get().getApplication();
        // Drains every queued start: the first creates the service with its intent, and each one
        // gets startCommand with the next start id.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null;) {
            if (service == null) service = Robolectric.buildService(NoticeService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++started);
            System.out.println("service started");
        }
        // Once the service has called stopSelf it is destroyed and cleared, so the next start
        // creates a fresh one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            System.out.println("service stopped");
        }
        for (Intent intent; (intent = shadowOf(activity.get()).getNextStartedActivity()) != null;)
            System.out.println("activity started: " + intent + (intent.getData() == null ? "" : " " + intent.getData()));
        // Idled again, so work posted while starting services or reporting activities runs before
        // toasts and notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest toast is printed, even when several appeared since the last settle.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification posted : NoticeService.manager(application).getActiveNotifications()) {
            Notification n = posted.getNotification();
            String line = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | number " + n.number;
            String key = posted.getTag() + "/" + posted.getId();
            // put returns the previous line, so only new or changed notifications print; lines for
            // cancelled ones stay in the map.
            if (!line.equals(shown.put(key, line))) System.out.println("notification " + key + ": " + line);
        }
    }

    // Bodies go out as JSON. A status of 400 or above reads the error stream instead, and the
    // reply, read up to 1 << 20 bytes, must be a JSON object.
    private static JSONObject stub(String path, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://web.messenger.example" + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        boolean ok = connection.getResponseCode() < 400;
        return new JSONObject(NoticeService.read(ok ? connection.getInputStream() : connection.getErrorStream(), 1 << 20));
    }

    // Depth-first: the view itself first, then its children in order; the first match is returned.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    // A view that is not shown prunes its whole subtree, since none of its descendants can show
    // either.
    private static View text(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
