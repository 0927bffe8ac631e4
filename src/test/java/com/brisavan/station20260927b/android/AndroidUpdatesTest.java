/*
 * Tests the in-app update path under Robolectric. It covers checking a release description,
 * blocking the app and the notice service while a saved minimum version is above the installed
 * one, switching the update screen's language, serving a staged APK through a read-only content
 * provider, and reporting and cancelling download progress. The gate test expects 331 to be above
 * the installed version code and 330 not to be. Views are found by their visible text, and most
 * labels are looked up through NativeText.text, so the assertions hold in whichever language is
 * active.
 */
package com.brisavan.station20260927b.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdatesTest {
    /**
     * Holds the generated manifest and APK; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The Robolectric application; saved minimums, language preferences and started services are
     * all observed through it.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The code is taken as Object so the tests can pass an int, long, String or double and check
     * that only a whole number in range is accepted. Every other field is fixed, and the url is a
     * path relative to the server.
     */
    private static JSONObject release(Object code, String sha256, long size) throws Exception {
        return new JSONObject().put("code", code).put("size", size).put("version", "3.3.1")
                .put("sha256", sha256).put("url", "/api/android/apk/nicq-3.3.1.apk")
                .put("notes", "修复问题");
    }

    @Test public void releaseWithBadHashOrCodeIsRefused() throws Exception {
        // 64 lowercase hex characters, the shape of a SHA-256 digest. Each bad release below
        // breaks exactly one property of this good one.
        String hash = "0123456789abcdef".repeat(4);
        // Its own output comes back unchanged, as VerifiedUpdate's sidecar needs.
        JSONObject good = AndroidUpdates.checkedRelease(release(331, hash, 10));
        // Comparing the JSON text means the round trip through a parsed copy must keep every key
        // and value.
        assertEquals(good.toString(),
                AndroidUpdates.checkedRelease(new JSONObject(good.toString())).toString());
        // The bad cases are uppercase hex, 63 characters, code 0, code 10,000,000,000 (above the
        // int maximum of 2,147,483,647), the string "331" and the fraction 331.5.
        for (JSONObject bad : new JSONObject[] {
                release(331, hash.toUpperCase(), 10), release(331, hash.substring(1), 10),
                release(0, hash, 10), release(10_000_000_000L, hash, 10),
                release("331", hash, 10), release(331.5, hash, 10) }) {
            IOException refused = assertThrows(IOException.class,
                    () -> AndroidUpdates.checkedRelease(bad));
            // Every refusal carries the same message, so a caller cannot tell which check failed.
            assertEquals("更新信息无效", refused.getMessage());
        }
    }

    /**
     * With a minimum of 331 the gate is closed before any view exists.
     */
    @Test public void minimumAboveInstalledShowsRequiredViewAndStartsNoService() throws Exception {
        AndroidUpdates.saveMinimum(context, 331);
        assertTrue(AndroidUpdates.gateClosed(context));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AtomicBoolean opened = new AtomicBoolean();
        // The third argument is the callback that opens the app. While the gate is closed it must
        // not run, and the root must hold only the update view.
        new AndroidUpdates(activity, root, () -> opened.set(true)).start();
        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof NativeUpdateView);
        assertNotNull(find(root, NativeText.text(activity, "正在检查更新")));
        assertNotNull(find(root, NativeText.text(activity, "退出 NICQ")));
        assertFalse(opened.get());

        // With the gate closed, startReceiving starts nothing, so getNextStartedService returns
        // null.
        NoticeService.startReceiving(context);
        assertNull(shadowOf(context).getNextStartedService());
        // The same call starts the service once the gate is open again.
        AndroidUpdates.saveMinimum(context, 330);
        NoticeService.startReceiving(context);
        assertNotNull(shadowOf(context).getNextStartedService());
    }

    @Test public void languageChooserOfTheUpdateScreenChangesItsTexts() throws Exception {
        // Under "system" the test expects Robolectric's default locale to produce English texts,
        // as the next assertion shows.
        LanguagePreferences.get(context).set(context, "system");
        AndroidUpdates.saveMinimum(context, 331);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        new AndroidUpdates(activity, root, () -> { }).start();
        assertNotNull(find(root, "Checking for updates"));
        // The chooser button shows the current choice followed by "▾". Clicking it opens a
        // PopupMenu, which the shadow records as the latest one.
        find(root, "Follow system ▾").performClick();
        // The second item is 简体中文.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        // After the choice, the same root shows the Chinese texts and the chooser label names the
        // chosen language.
        assertNotNull(find(root, "正在检查更新"));
        assertNotNull(find(root, "简体中文 ▾"));
    }

    @Test public void stagedUpdateIsServedReadOnly() throws Exception {
        // buildApk runs aapt on the host, so this test depends on that tool and its framework
        // resources being installed.
        byte[] apk = Files.readAllBytes(buildApk().toPath());
        File download = new File(context.getCacheDir(), "download.part");
        Files.write(download.toPath(), apk);
        // The manifest is parsed for real; Robolectric cannot collect signers (see report), so the
        // same one signer is given to the archive and to the installed package.
        PackageManager packages = context.getPackageManager();
        // The manifest is really parsed here, so version code 331 comes from the built APK itself.
        PackageInfo archive = packages.getPackageArchiveInfo(download.getAbsolutePath(), 0);
        assertEquals(331, archive.getLongVersionCode());
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) });
        archive.signingInfo = signing;
        ShadowPackageManager shadow = shadowOf(packages);
        // The installed package and the archive share one SigningInfo, so any signer comparison
        // between them matches.
        shadow.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing;
        shadow.setPackageArchiveInfo(download.getAbsolutePath(), archive);

        // Staging takes the downloaded file, a release whose hash and size are those of the real
        // bytes, and the expected code 331. It yields update.file at a different path, which is
        // why the archive info is registered again on the next line.
        VerifiedUpdate update = VerifiedUpdate.stage(context, download,
                release(331, sha256(apk), apk.length), 331);
        shadow.setPackageArchiveInfo(update.file.getAbsolutePath(), archive);
        // The authority is the package name followed by ".update", and the staged update's uri
        // must use it.
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class,
                context.getPackageName() + ".update");
        Uri uri = update.uri(context);
        // The query is expected to return one row whose display name is the staged file's name and
        // whose size is the APK's length.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(update.file.getName(),
                    cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // Read through the descriptor: ParcelFileDescriptor.close itself needs java.io opened to
        // Robolectric, which this JVM does not do.
        ParcelFileDescriptor served = provider.openFile(uri, "r");
        // The descriptor must give back the staged bytes unchanged.
        try (FileInputStream input = new FileInputStream(served.getFileDescriptor())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        // Any write mode is refused with a SecurityException, which makes the provider read-only.
        assertThrows(SecurityException.class, () -> provider.openFile(uri, "w"));
    }

    @Test public void downloadProgressReachesViewAndCancelStopsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean cancelled = new AtomicBoolean();
        // A one-slot array lets the anonymous Actions refer to the view before the local variable
        // exists.
        NativeUpdateView[] shown = new NativeUpdateView[1];
        shown[0] = new NativeUpdateView(activity, NativeUpdateView.Mode.DOWNLOAD,
                new NativeUpdateView.Actions() {
                    @Override public void primary() { }
                    // secondary is the cancel action here. It raises the flag that copy polls and
                    // switches the view into its cancelling state.
                    @Override public void secondary() {
                        cancelled.set(true);
                        shown[0].setCancelling();
                    }
                    @Override public void exit() { }
                    @Override public void dismiss() { }
                    @Override public void language(View anchor) { }
                });
        NativeUpdateView view = shown[0];
        // Progress is posted to the main looper, so the view changes only when that looper is
        // idled.
        Handler main = new Handler(Looper.getMainLooper());
        // An endless body in 50,000-byte chunks: after the first chunk the view is checked and
        // the cancel button tapped, so the copy must stop at the second.
        InputStream body = new InputStream() {
            int chunks;
            // The single-byte read throws, so the test fails if copy ever reads byte by byte.
            @Override public int read() { throw new UnsupportedOperationException(); }
            @Override public int read(byte[] buffer, int offset, int length) {
                // The first call sees chunks 0 and simply returns 50,000. The second sees 1, idles
                // the looper so the posted 50,000 of 200,000 shows as 25%, and taps cancel. Its
                // 50,000 bytes must then not be written.
                if (chunks++ == 1) {
                    shadowOf(Looper.getMainLooper()).idle();
                    assertNotNull(find(view, "25%"));
                    find(view, NativeText.text(activity, "取消")).performClick();
                }
                return Math.min(length, 50_000);
            }
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The arguments are the source, the sink, the expected total of 200,000 bytes, the cancel
        // check and the percent callback.
        IOException stopped = assertThrows(IOException.class, () -> AndroidUpdates.copy(body, output,
                200_000, cancelled::get, (percent) -> main.post(() -> view.setProgress(percent))));
        assertEquals("已取消更新", stopped.getMessage());
        assertEquals(50_000, output.size());
        // After setCancelling, the button shows its cancelling label and is disabled.
        assertFalse(find(view, NativeText.text(activity, "正在取消…")).isEnabled());
    }

    /** A release APK of this package (331, "3.3.1", not debuggable), built by Debian's aapt. */
    private File buildApk() throws Exception {
        // Version code 331 matches the release used in stagedUpdateIsServedReadOnly, and the
        // package name is this app's.
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.brisavan.station20260927b.android\" android:versionCode=\"331\""
                + " android:versionName=\"3.3.1\"><application android:debuggable=\"false\"/></manifest>")
                .getBytes(UTF_8));
        File apk = new File(folder.getRoot(), "update.apk");
        // -M gives the manifest, -I gives the framework resources for the android: attributes, and
        // -F names the output APK.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the process. The log
        // becomes the assertion message if aapt fails.
        String log = new String(aapt.getInputStream().readAllBytes(), UTF_8);
        assertEquals(log, 0, aapt.waitFor());
        return apk;
    }

    /**
     * Masking with 255 makes each byte non-negative, so it prints as exactly two digits; for
     * example -1 becomes 255, which prints as "ff".
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    /**
     * A breadth-first search that uses the list as a queue. It returns the first TextView, buttons
     * included, whose text equals the given string, or null if none does. contentEquals also
     * matches styled CharSequence text.
     */
    private static TextView find(View view, String text) {
        List<View> pending = new ArrayList<>();
        pending.add(view);
        while (!pending.isEmpty()) {
            View next = pending.remove(0);
            if (next instanceof TextView && text.contentEquals(((TextView) next).getText()))
                return (TextView) next;
            if (next instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) next).getChildCount(); i++)
                    pending.add(((ViewGroup) next).getChildAt(i));
        }
        return null;
    }
}
