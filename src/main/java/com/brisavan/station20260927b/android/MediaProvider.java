/*
 * Serves one cached JPEG through content URIs. Only the path /camera is accepted, and it maps to a
 * fixed file in the app cache directory. Callers can open that file in any mode they ask for,
 * query its name and size, and get its type. Insert, update and delete are not supported.
 */
package com.brisavan.station20260927b.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaProvider extends ContentProvider {
    /**
     * Only the URI path is compared, so every accepted URI resolves to the same cache file.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (!"/camera".equals(uri.getPath())) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), "nicq-camera.jpg");
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings such as "r", "w" or "rwt" into open flags, so callers can write
        // the photo as well as read it.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Reports image/jpeg for every URI, including ones that file() would reject.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Projection, selection and sort are ignored. A wrong path yields an empty cursor, and a
        // missing file yields size 0.
        try { cursor.addRow(new Object[]{"NICQ-photo.jpg", file(uri).length()}); }
        catch (Exception ignored) {}
        return cursor;
    }

    /**
     * These three mutating calls throw UnsupportedOperationException.
     */
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
