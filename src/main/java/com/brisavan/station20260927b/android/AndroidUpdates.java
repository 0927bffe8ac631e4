package com.brisavan.station20260927b.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update gate and flow: checks the server's release, keeps the required minimum version code,
 * shows NativeUpdateView over the page, downloads and stages a release through VerifiedUpdate and
 * hands it to the system installer. All state is touched on the main thread only; network and
 * hashing run on worker threads and post back.
 */
final class AndroidUpdates implements NativeUpdateView.Actions {
    /** startActivityForResult codes; onActivityResult claims exactly these two. */
    static final int PERMISSION_REQUEST = 7301;
    static final int INSTALL_REQUEST = 7302;

    private static final String SERVER = "https://web.messenger.example";
    private static final int RELEASE_LIMIT = 65_536;

    private final Activity activity;
    private final FrameLayout root;
    private final Runnable openPage;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Confirms of manual checks that wait for the check in flight.
    private final List<JsPromptResult> waiting = new ArrayList<>();

    private NativeUpdateView view;
    private NativeUpdateView.Mode mode;
    private boolean opened;
    private boolean checking;
    // The newest checked release, kept only while it is newer than the installed version.
    private JSONObject release;
    private Download download;
    // The last staged release, reused by "update now" so a cancelled install needs no download.
    private VerifiedUpdate staged;
    private boolean permission;
    private boolean installing;

    /** One download-and-verify run. The worker thread reads the cancel flag between chunks. */
    private static final class Download {
        final JSONObject release;
        final VerifiedUpdate ready;
        volatile boolean cancelled;
        volatile HttpsURLConnection connection;

        Download(JSONObject release, VerifiedUpdate ready) {
            this.release = release;
            this.ready = ready;
        }
    }

    /**
     * A copy holding only the known keys. code and size must be JSON integers; url is a path on
     * the server under /api/android/apk/ without "..", query or fragment. The output is accepted
     * again, since VerifiedUpdate re-reads it from its sidecar.
     */
    static JSONObject checkedRelease(JSONObject value) throws Exception {
        if (value == null) throw new IOException("更新信息无效");
        long code = integer(value.opt("code"));
        long size = integer(value.opt("size"));
        Object version = value.opt("version");
        Object sha256 = value.opt("sha256");
        Object url = value.opt("url");
        if (code < 1 || code > 9_999_999_999L || size < 1
                || !(version instanceof String) || ((String) version).isEmpty()
                || !(sha256 instanceof String) || !((String) sha256).matches("[0-9a-f]{64}")
                || !(url instanceof String) || !((String) url).startsWith("/api/android/apk/")
                || ((String) url).contains("..") || ((String) url).indexOf('?') >= 0
                || ((String) url).indexOf('#') >= 0)
            throw new IOException("更新信息无效");
        try {
            JSONObject release = new JSONObject().put("code", code).put("size", size)
                    .put("version", version).put("sha256", sha256).put("url", url);
            for (String key : new String[] { "notes", "notes_en" }) {
                Object notes = value.opt(key);
                // Missing or null notes are left out; any other non-text value is refused.
                if (notes instanceof String) release.put(key, notes);
                else if (notes != null && notes != JSONObject.NULL) throw new IOException("更新信息无效");
            }
            return release;
        } catch (JSONException impossible) {
            throw new IOException("更新信息无效");
        }
    }

    /** -1 for anything but a JSON integer, so doubles and numeric strings are refused. */
    private static long integer(Object value) {
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("nicq-station-20260927b-updates", Context.MODE_PRIVATE);
    }

    private static long minimum(Context context) {
        return prefs(context).getLong("minimum_code", 0);
    }

    /** Saves the server's minimum version code; the gate reads it on every call. */
    static void saveMinimum(Context context, long code) throws IOException {
        if (!prefs(context).edit().putLong("minimum_code", code).commit())
            throw new IOException("无法保存更新要求，请重试");
    }

    private static long installed(Context context) throws IOException {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException error) {
            throw new IOException("无法读取当前安装版本");
        }
    }

    /**
     * True while the saved minimum is above the installed version code. If the installed version
     * cannot be read, any saved minimum keeps the gate closed.
     */
    static boolean gateClosed(Context context) {
        long minimum = minimum(context);
        try {
            return minimum > installed(context);
        } catch (IOException error) {
            return minimum > 0;
        }
    }

    /** root: the activity's content FrameLayout; openPage runs (on the main thread) once the gate is open. */
    AndroidUpdates(Activity activity, FrameLayout root, Runnable openPage) {
        this.activity = activity;
        this.root = root;
        this.openPage = openPage;
    }

    void start() {
        if (gateClosed(activity)) {
            // The checking screen covers the page, which is not opened until the gate opens.
            show(NativeUpdateView.Mode.REQUIRED).bind(null, true, false, false, false);
        } else {
            openPage();
        }
        refresh();
    }

    /** The page's manual check; the reply always goes through confirm, once. */
    void check(JsPromptResult confirm) {
        if (download != null) {
            reply(confirm, "error", "正在下载更新");
            return;
        }
        waiting.add(confirm);
        if (!checking) refresh();
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST) {
            permissionReturned();
            return true;
        }
        if (requestCode != INSTALL_REQUEST) return false;
        VerifiedUpdate update = installing ? staged : null;
        installing = false;
        if (update == null) {
            // This instance launched no installer, e.g. the activity was recreated meanwhile.
            toast("更新安装状态已失效，请重新打开 NICQ 后重试");
            restore();
            return true;
        }
        String text;
        try {
            if (installed(activity) >= update.code) {
                release = null;
                staged = null;
                text = gateClosed(activity) ? "更新已安装，但仍需安装更新版本才能继续" : "NICQ 更新已安装";
            } else if (resultCode == Activity.RESULT_CANCELED) {
                text = "已取消安装更新，当前版本尚未更新";
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                // The installer reports its own failures with RESULT_FIRST_USER.
                text = "安装未完成，当前版本尚未更新；请重试系统安装";
            } else {
                text = "无法确认安装结果，请重新打开 NICQ 检查";
            }
        } catch (IOException error) {
            text = "无法确认安装结果，请重新打开 NICQ 检查";
        }
        toast(text);
        restore();
        return true;
    }

    void resume() {
        // onActivityResult normally comes first; this covers a settings screen that returns none.
        permissionReturned();
        // Nothing may leave the page uncovered while the gate is closed.
        if (view == null && gateClosed(activity)) required();
    }

    void refreshLanguage() {
        if (view != null) view.refreshLanguage();
    }

    @Override public void primary() {
        if (download != null || checking) return;
        if (release == null) {
            // REQUIRED without a newer release offers only a new check.
            if (view != null) view.bind(null, true, false, false, true);
            refresh();
            return;
        }
        VerifiedUpdate ready = staged != null && staged.code == release.optLong("code")
                && staged.sha256.equals(release.optString("sha256")) ? staged : null;
        begin(release, ready);
    }

    @Override public void secondary() {
        if (mode == NativeUpdateView.Mode.OPTIONAL) {
            close();
        } else if (mode == NativeUpdateView.Mode.DOWNLOAD && download != null && !download.cancelled) {
            Download job = download;
            job.cancelled = true;
            view.setCancelling();
            // Closing the connection ends a blocked read; it is network work, so off the main thread.
            background(() -> {
                HttpsURLConnection connection = job.connection;
                if (connection != null) connection.disconnect();
            });
        }
    }

    @Override public void exit() {
        activity.finishAffinity();
    }

    @Override public void dismiss() {
        if (mode == NativeUpdateView.Mode.OPTIONAL) close();
    }

    @Override public void language(View anchor) {
        String[] values = { "system", "zh-CN", "en" };
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 0, 0, NativeText.text(activity, "跟随系统"));
        menu.getMenu().add(0, 1, 1, "简体中文");
        menu.getMenu().add(0, 2, 2, "English");
        menu.setOnMenuItemClickListener((item) -> {
            try {
                LanguagePreferences.get(activity).set(activity, values[item.getItemId()]);
            } catch (IOException error) {
                toast(error.getMessage());
            }
            refreshLanguage();
            return true;
        });
        menu.show();
    }

    /**
     * Copies exactly size bytes, reporting each new whole percent. A cancelled run stops at the
     * next chunk with "已取消更新"; a body longer or shorter than size is refused.
     */
    static void copy(InputStream input, OutputStream output, long size, BooleanSupplier cancelled,
            IntConsumer progress) throws IOException {
        byte[] buffer = new byte[65_536];
        long copied = 0;
        int reported = -1;
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("已取消更新");
            if (copied + count > size) throw new IOException("安装包大小不匹配");
            output.write(buffer, 0, count);
            copied += count;
            int percent = (int) (copied * 100 / size);
            if (percent != reported) {
                reported = percent;
                progress.accept(percent);
            }
        }
        if (copied != size) throw new IOException("安装包大小不匹配");
    }

    private void openPage() {
        close();
        if (opened) return;
        opened = true;
        openPage.run();
    }

    /** Shows the view the gate asks for once nothing is in progress. */
    private void restore() {
        if (gateClosed(activity)) required();
        else openPage();
    }

    private void required() {
        show(NativeUpdateView.Mode.REQUIRED).bind(release, false, false, release != null, true);
    }

    /** The one update view on root; a view of the same mode is kept and rebound by the caller. */
    private NativeUpdateView show(NativeUpdateView.Mode next) {
        if (view != null && mode == next) return view;
        close();
        view = new NativeUpdateView(activity, next, this);
        mode = next;
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void close() {
        if (view != null) root.removeView(view);
        view = null;
        mode = null;
    }

    private void refresh() {
        checking = true;
        background(() -> {
            JSONObject result = null;
            Exception error = null;
            try {
                result = fetchRelease();
            } catch (Exception failure) {
                error = failure;
            }
            JSONObject checked = result;
            Exception failed = error;
            main.post(() -> checked(checked, failed));
        });
    }

    private void checked(JSONObject result, Exception error) {
        checking = false;
        boolean newer = false;
        if (error == null) {
            try {
                newer = result != null && result.getLong("code") > installed(activity);
            } catch (Exception failure) {
                error = failure;
            }
        }
        // A failed check keeps what the last good one found.
        if (error == null) release = newer ? result : null;
        boolean manual = !waiting.isEmpty();
        for (JsPromptResult confirm : waiting) {
            if (error != null) reply(confirm, "error", message(error, "更新检查失败"));
            else if (!newer) reply(confirm, "error", "当前已是最新版本");
            else {
                try {
                    confirm.confirm(NativeText.reply(activity, new JSONObject().put("ok", true)
                            .put("newer", true).put("release", release).toString()));
                } catch (JSONException impossible) {
                    confirm.cancel();
                }
            }
        }
        waiting.clear();
        // A running download keeps its view; finished() restores the gate's view afterwards.
        if (download != null) return;
        if (gateClosed(activity)) {
            required();
            if (release == null) toast("暂时无法检查更新，请重试或退出 NICQ。");
            return;
        }
        openPage();
        if (newer) show(NativeUpdateView.Mode.OPTIONAL).bind(release, false, false, true);
        else if (error != null && !manual) toast("本次未能检查更新；可在设置中手动重试。");
    }

    /** GET /api/android/release: saves minimum_code and returns the checked release or null. */
    private JSONObject fetchRelease() throws Exception {
        HttpsURLConnection connection = connect("/api/android/release");
        String body;
        try {
            if (connection.getResponseCode() != 200) throw new IOException("更新检查失败");
            body = read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        JSONObject reply;
        try {
            reply = new JSONObject(body);
        } catch (JSONException error) {
            throw new IOException("更新信息无效");
        }
        long minimum = integer(reply.opt("minimum_code"));
        Object value = reply.opt("release");
        if (minimum < 0 || minimum > 9_999_999_999L || value == null
                || value != JSONObject.NULL && !(value instanceof JSONObject))
            throw new IOException("更新信息无效");
        JSONObject checked = value == JSONObject.NULL ? null : checkedRelease((JSONObject) value);
        saveMinimum(activity, minimum);
        return checked;
    }

    private static String read(InputStream source) throws IOException {
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > RELEASE_LIMIT) throw new IOException("更新信息过大");
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private HttpsURLConnection connect(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVER + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        // The body must arrive byte for byte, so its size can be held to the release's.
        connection.setRequestProperty("Accept-Encoding", "identity");
        ClientIdentity.headers(activity, connection);
        return connection;
    }

    /** Shows the download view and runs the job: download and stage unless ready, then verify. */
    private void begin(JSONObject value, VerifiedUpdate ready) {
        NativeUpdateView shown = show(NativeUpdateView.Mode.DOWNLOAD);
        shown.bind(value, false, true, true);
        if (ready != null) shown.setProgress(100);
        Download job = new Download(value, ready);
        download = job;
        background(() -> {
            String fallback = "更新下载失败";
            try {
                VerifiedUpdate update = job.ready != null ? job.ready : fetch(job);
                fallback = "无法更新，请重试";
                update.verifyForInstall(activity, minimum(activity));
                main.post(() -> finished(job, update, null));
            } catch (Exception error) {
                String text = message(error, fallback);
                main.post(() -> finished(job, null, text));
            }
        });
    }

    private VerifiedUpdate fetch(Download job) throws Exception {
        File temporary = File.createTempFile("nicq-update-", ".part", activity.getCacheDir());
        try {
            long size = job.release.getLong("size");
            HttpsURLConnection connection = connect(job.release.getString("url"));
            job.connection = connection;
            try {
                // Checked after publishing the connection, so a cancel either sees it or is seen here.
                if (job.cancelled) throw new InterruptedIOException("已取消更新");
                if (connection.getResponseCode() != 200) throw new IOException("无法下载更新");
                long length = connection.getContentLengthLong();
                if (length != -1 && length != size) throw new IOException("安装包大小不匹配");
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    copy(input, output, size, () -> job.cancelled,
                            (percent) -> main.post(() -> progress(job, percent)));
                    output.getFD().sync();
                }
            } finally {
                connection.disconnect();
            }
            return VerifiedUpdate.stage(activity, temporary, job.release, minimum(activity));
        } finally {
            // Staging renames the file away; anything still here is partial or a duplicate.
            temporary.delete();
        }
    }

    private void progress(Download job, int percent) {
        if (job == download && mode == NativeUpdateView.Mode.DOWNLOAD) view.setProgress(percent);
    }

    private void finished(Download job, VerifiedUpdate update, String failure) {
        if (job != download) return;
        download = null;
        staged = update;
        if (job.cancelled || update == null) {
            toast(job.cancelled ? "已取消更新" : failure);
            restore();
            return;
        }
        launch(update);
    }

    /** Asks for the install permission first if needed, else starts the system installer. */
    private void launch(VerifiedUpdate update) {
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), PERMISSION_REQUEST);
                permission = true;
                toast("请允许 NICQ 安装应用更新，然后返回");
            } else {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setDataAndType(update.uri(activity), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                activity.startActivityForResult(intent, INSTALL_REQUEST);
                installing = true;
            }
        } catch (RuntimeException error) {
            // ActivityNotFoundException or SecurityException from a missing or refusing installer.
            toast("无法打开系统安装程序，请稍后重试");
        }
        restore();
    }

    private void permissionReturned() {
        if (!permission) return;
        permission = false;
        if (staged != null && activity.getPackageManager().canRequestPackageInstalls()) {
            // Verified again: the file may have changed while the settings screen was open.
            begin(staged.metadata, staged);
        } else {
            toast("未允许安装更新，请允许后再试");
            restore();
        }
    }

    /** Only this app's own texts (those with an English entry) reach the user. */
    private static String message(Exception error, String fallback) {
        String text = error.getMessage();
        return error instanceof IOException && text != null && NativeText.ENGLISH.containsKey(text)
                ? text : fallback;
    }

    private void reply(JsPromptResult confirm, String key, String text) {
        try {
            confirm.confirm(NativeText.reply(activity, new JSONObject().put(key, text).toString()));
        } catch (JSONException impossible) {
            confirm.cancel();
        }
    }

    private void toast(String text) {
        Toast.makeText(activity, NativeText.text(activity, text), Toast.LENGTH_LONG).show();
    }

    private static void background(Runnable work) {
        new Thread(work, "nicq-update").start();
    }
}
