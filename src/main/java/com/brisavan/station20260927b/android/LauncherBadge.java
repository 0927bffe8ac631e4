/*
 * Pushes a clamped count to the launcher icon badge through a content-provider call, but only when
 * the device's lowercased manufacturer and brand text contains one of three vendor names; on other
 * devices it does nothing. Two static fields remember the last count and when it was tried, so the
 * same count is skipped within 30 seconds.
 */
package com.brisavan.station20260927b.android;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

final class LauncherBadge {
    private static long attempted;
    private static int previous = -1;

    static void set(Context context, int count) {
        // Keeps the count within 0 to 9,999, so -3 is sent as 0 and 12,000 as 9,999.
        int clamped = Math.max(0, Math.min(9_999, count));
        long now = SystemClock.elapsedRealtime();
        if (previous == clamped && now - attempted < 30_000) return;
        // Both fields are updated before the call, so a rejected or throwing call still suppresses
        // the same count for the next 30 seconds.
        previous = clamped;
        attempted = now;
        String vendor = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (vendor.contains("oppo") || vendor.contains("oneplus") || vendor.contains("realme")) {
            try {
                Bundle extras = new Bundle();
                extras.putInt("app_badge_count", clamped);
                Bundle result = context.getContentResolver().call(
                    Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extras);
                Log.d("NICQBadge", "set oplus badge count: " + clamped + " accepted=" + (result != null));
                if (result != null) previous = clamped;
            } catch (RuntimeException ignored) {}
        }
    }
}
