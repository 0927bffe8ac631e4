/*
 * Bridges a WebView page to the microphone and to audio playback. The page sends a JSON command
 * through a prompt, and command() dispatches on its action (permission, record, stop, cancel,
 * play, stop-play). It answers each prompt with an ok or error reply. Results that arrive later
 * (recorded, cancelled, ended, error) are pushed to the page by evaluating a script callback. The
 * recorder, player, recording file and start time live in fields. Recording state is cleared only
 * through finish(), which both the stop and cancel commands and the 60-second timer go through.
 */
package com.brisavan.station20260927b.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class MediaController {
    private final Activity activity;
    private final WebView web;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 60 seconds after recording starts; when it fires, it keeps and delivers the recording
     * exactly as a stop command would.
     */
    private final Runnable limit = () -> finish(true);
    private MediaPlayer player;
    private MediaRecorder recorder;
    private File recording;
    private long started;

    MediaController(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Runs script that calls the page's callback only if the page defines it, passing the event
     * after NativeText.error; the script's result is ignored.
     */
    private void event(JSONObject event) {
        web.evaluateJavascript("window.nicqMediaEvent?.(" + NativeText.error(activity, event).toString() + ")", null);
    }

    /**
     * Every success path confirms the prompt with an ok reply and every failure with an error
     * message. If building that error reply throws, the prompt is cancelled, so it is still
     * answered.
     */
    void command(String text, JsPromptResult confirm) {
        // A record request refused while a recording runs must leave that recording alone.
        boolean busy = recorder != null;
        try {
            if (text == null || text.length() > 720_000) throw new IOException("媒体内容过大");
            JSONObject request = new JSONObject(text);
            String action = request.getString("action");
            if (action.equals("permission")) {
            // The reply carries the permission state before the user answers the system request
            // (request code 31), so the page must ask again to learn the outcome.
            boolean granted = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (!granted) activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 31);
            confirm.confirm(NativeText.reply(activity, new JSONObject().put("ok", true).put("allowed", granted)
                .toString()));
            return;
            }
            if (action.equals("record")) {
                // Recording is refused unless NoticeService.foreground is true, the microphone is
                // granted and no recorder is active; the last case relies on busy, so the catch
                // block leaves the running recording alone.
                if (!NoticeService.foreground) throw new IOException("请在应用内录音");
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) throw new IOException("请先允许麦克风权限");
                if (recorder != null) throw new IOException("正在录音");
                // Any playback is released before the microphone opens. The same cache file is
                // reused for every recording and is deleted in finish.
                stopPlayer();
                recording = new File(activity.getCacheDir(), "nicq-voice.aac");
                recorder = new MediaRecorder();
                // MediaRecorder needs this order: source, then output format, then encoder and its
                // parameters, then output file, prepare and start. Here it gives mono AAC in ADTS
                // framing at 24 kHz and 32 kbps.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioChannels(1);
                recorder.setAudioSamplingRate(24_000);
                recorder.setAudioEncodingBitRate(32_000);
                recorder.setOutputFile(recording.getPath());
                // The 500,000-byte recorder cap stays below the 524,288-byte limit that finish
                // enforces.
                recorder.setMaxFileSize(500_000L);
                recorder.prepare();
                recorder.start();
                started = SystemClock.elapsedRealtime();
                // finish removes this callback first, so after a manual stop or cancel no timer
                // remains pending.
                handler.postDelayed(limit, 60_000);
            } else if (action.equals("stop")) {
                finish(true);
            } else if (action.equals("cancel")) {
                finish(false);
            } else if (action.equals("play")) {
                // Releases any earlier player and deletes its file, so a new clip replaces the one
                // playing.
                stopPlayer();
                JSONObject voice = request.getJSONObject("voice");
                String data = voice.getString("data");
                // An ADTS stream starts with the 0xFFF sync word, which encodes to a leading "//".
                if (!"audio/aac".equals(voice.getString("mime")) || data.length() > 699_052
                        || !data.matches("//[A-Za-z0-9+/]*={0,2}")) throw new IOException("语音格式不正确");
                byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                // The length cap of 699,052 characters is 174,763 four-character groups, and these
                // can decode to 524,289 bytes when unpadded, so the byte count is checked again
                // here.
                if (bytes.length > 524_288) throw new IOException("语音过大");
                File output = new File(activity.getCacheDir(), "nicq-play.aac");
                // MediaPlayer reads the clip from this fixed cache file by path; stopPlayer
                // deletes it.
                try (FileOutputStream fileOutput = new FileOutputStream(output)) {
                    fileOutput.write(bytes);
                }
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
                player.setDataSource(output.getPath());
                // When playback completes, the player is released and the file deleted before the
                // page hears ended.
                player.setOnCompletionListener(done -> {
                    stopPlayer();
                    try {
                        event(new JSONObject().put("type", "ended"));
                    } catch (Exception ignored) {}
                });
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and the page gets only the error event.
                player.setOnErrorListener((broken, what, extra) -> {
                    stopPlayer();
                    try {
                        event(new JSONObject().put("type", "error").put("message", "语音播放失败"));
                    } catch (Exception ignored) {}
                    return true;
                });
                // prepare is synchronous, so an undecodable clip throws here and becomes an error
                // reply.
                player.prepare();
                player.start();
            } else if (action.equals("stop-play")) {
                stopPlayer();
            } else {
                throw new IOException("未知媒体操作");
            }
            confirm.confirm(NativeText.reply(activity, "{\"ok\":true}"));
        } catch (Exception exception) {
            // The action is parsed again because request is out of scope here. For a failed record
            // request, finish(false) tears down any recorder this request created; busy keeps it
            // from stopping a recording that was already running.
            String action = safeAction(text);
            if ("record".equals(action) && !busy) finish(false);
            try {
                confirm.confirm(NativeText.reply(activity, new JSONObject()
                    .put("error", exception.getMessage() == null ? "无法使用麦克风或播放语音"
                    : exception.getMessage())
                    .toString()));
            } catch (Exception failed) {
                confirm.cancel();
            }
        }
    }

    /**
     * Returns "" for null or non-JSON text, so the catch block in command cannot throw here.
     */
    private String safeAction(String text) {
        try {
            return new JSONObject(text).optString("action");
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * recorder is cleared before the stop, so a second call returns at once, and the timer and a
     * stop command cannot both deliver. With keep true, the recording is checked and sent as a
     * recorded event; with keep false, it is dropped with a cancelled event.
     */
    private void finish(boolean keep) {
        handler.removeCallbacks(limit);
        MediaRecorder active = recorder;
        if (active == null) return;
        recorder = null;
        // The elapsed time is measured before stop and release, so teardown time is not counted.
        long elapsed = SystemClock.elapsedRealtime() - started;
        try {
            active.stop();
            active.release();
            if (!keep) {
                event(new JSONObject().put("type", "cancelled"));
                return;
            }
            // A 0.4 s take, or a file under 100 bytes, is rejected as too short. A 60.3 s take is
            // reported as 60.
            double duration = elapsed / 1_000.0;
            if (duration < .5 || recording.length() < 100) throw new IOException("录音时间太短，请重新录制");
            if (recording.length() > 524_288) throw new IOException("录音过大");
            byte[] bytes;
            try (InputStream input = new FileInputStream(recording);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                bytes = output.toByteArray();
            }
            JSONObject voice = new JSONObject()
                .put("kind", "voice")
                .put("mime", "audio/aac")
                .put("duration", Math.min(60, duration))
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            event(new JSONObject().put("type", "recorded").put("voice", voice));
        } catch (Exception exception) {
            try {
                // Reached on any failure, including stop() throwing for a recorder that captured
                // no valid data; the page gets an error event.
                active.release();
                event(new JSONObject().put("type", "error").put("message",
                    exception.getMessage() == null ? "录音失败，请重试" : exception.getMessage()));
            } catch (Exception ignored) {}
        } finally {
            // Runs on every path past the null check, so the recording file never outlives a sent,
            // cancelled or failed take.
            if (recording != null) recording.delete();
        }
    }

    /**
     * Deletes the playback file even when no player exists, so a file written before a failed
     * prepare is also removed.
     */
    private void stopPlayer() {
        MediaPlayer active = player;
        if (active != null) {
            try {
                active.release();
            } catch (Exception ignored) {}
            player = null;
        }
        new File(activity.getCacheDir(), "nicq-play.aac").delete();
    }

    /**
     * Drops any recording in progress (the page gets a cancelled event) and stops playback.
     */
    void pause() {
        finish(false);
        stopPlayer();
    }
}
