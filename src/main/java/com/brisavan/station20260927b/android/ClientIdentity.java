package com.brisavan.station20260927b.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Declares this client on every native request: the app's version code, a per-install device id
 * and the login class of a tablet station.
 */
final class ClientIdentity {
    static final String LOGIN_CLASS = "tablet-station";

    static synchronized String device(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("nicq-station-20260927b-identity", Context.MODE_PRIVATE);
        String device = prefs.getString("device", "");
        if (device.isEmpty()) {
            device = UUID.randomUUID().toString();
            prefs.edit().putString("device", device).commit();
        }
        return device;
    }

    static void headers(Context context, HttpsURLConnection connection) {
        long version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException impossible) {
            version = 0;
        }
        connection.setRequestProperty("X-NICQ-Client-Version", Long.toString(version));
        connection.setRequestProperty("X-NICQ-Device", device(context));
        connection.setRequestProperty("X-NICQ-Login-Class", LOGIN_CLASS);
    }
}
