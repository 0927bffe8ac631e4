package com.brisavan.station20260927b.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The language of native texts: "system" (the default), "zh-CN" or "en", kept in
 * SharedPreferences. One instance a process.
 */
final class LanguagePreferences {
    private static LanguagePreferences instance;
    private final SharedPreferences prefs;
    private String preference;
    private boolean systemChinese;

    private LanguagePreferences(Context context) {
        prefs = context.getSharedPreferences("nicq-station-20260927b-language", Context.MODE_PRIVATE);
        preference = prefs.getString("preference", "system");
        systemChinese = systemChinese();
    }

    static synchronized LanguagePreferences get(Context context) {
        if (instance == null) instance = new LanguagePreferences(context.getApplicationContext() == null
            ? context : context.getApplicationContext());
        return instance;
    }

    private static boolean systemChinese() {
        return "zh".equals(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
    }

    synchronized boolean english() {
        return "en".equals(preference) || "system".equals(preference) && !systemChinese;
    }

    /**
     * Re-reads the system locale; true only when english() changed.
     */
    synchronized boolean refresh() {
        boolean before = english();
        systemChinese = systemChinese();
        return before != english();
    }

    synchronized JSONObject snapshot() {
        try {
            return new JSONObject().put("preference", preference).put("english", english());
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Saves the preference and returns snapshot(). NoticeService is told when english() changed.
     */
    JSONObject set(Context context, String value) throws IOException {
        boolean changed;
        synchronized (this) {
            if (!Arrays.asList("system", "zh-CN", "en").contains(value)) throw new IOException("语言选项无效");
            if (!prefs.edit().putString("preference", value).commit()) throw new IOException("无法保存语言设置，请重试");
            boolean before = english();
            preference = value;
            changed = before != english();
        }
        if (changed) NoticeService.languageChanged(context);
        return snapshot();
    }
}
