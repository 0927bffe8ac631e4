/*
 * Loads language preferences at startup, sets the process WebView data directory suffix, and tells
 * NoticeService when a configuration change refreshes the language.
 */
package com.brisavan.station20260927b.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebView;

public final class NicqApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LanguagePreferences.get(base);
        // This must run before any WebView is created in the process.
        WebView.setDataDirectorySuffix("nicq-station-20260927b");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (LanguagePreferences.get(this).refresh()) NoticeService.languageChanged(this);
    }
}
