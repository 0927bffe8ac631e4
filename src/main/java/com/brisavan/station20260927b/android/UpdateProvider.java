/*
 * Serves staged update packages as read-only content through a ContentProvider, rechecking each
 * one before it is used. Every entry point turns the URI into a VerifiedUpdate with
 * VerifiedUpdate.read, which rejects malformed URIs and loads the stored metadata. openFile also
 * re-hashes and signature-checks the file before it returns a descriptor. query reports the file
 * name and recorded size, getType reports an APK type once the URI resolves, and every write
 * operation throws.
 */
package com.brisavan.station20260927b.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    /**
     * Lets SecurityException through unchanged so URI rejections stay distinct, and wraps any
     * other failure, such as I/O or JSON errors, in IllegalArgumentException, because getType and
     * query cannot declare checked exceptions.
     */
    private VerifiedUpdate resolve(Uri uri) {
        try {
            return VerifiedUpdate.read(getContext(), uri);
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Verified update unavailable", error);
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // Called only for its effect: an invalid or unknown URI throws instead of getting a MIME
        // type.
        resolve(uri);
        return "application/vnd.android.package-archive";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "rt", is refused before any file is
        // touched.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        try {
            VerifiedUpdate update = VerifiedUpdate.read(getContext(), uri);
            // verifyForRead skips the installed-version check, so an update that is already
            // installed can still be read, but size, hash and signer are still checked.
            update.verifyForRead(getContext());
            return ParcelFileDescriptor.open(update.file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            // openFile can only declare FileNotFoundException, so other failures are converted to
            // it and the original is kept as the cause.
            FileNotFoundException failure =
                    new FileNotFoundException("Verified update unavailable");
            failure.initCause(error);
            throw failure;
        }
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        VerifiedUpdate update = resolve(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        });
        // The size comes from the metadata; only openFile compares it with the real file.
        cursor.addRow(new Object[] { update.file.getName(), update.size });
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
