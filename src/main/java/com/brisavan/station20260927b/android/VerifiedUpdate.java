/*
 * Stages a downloaded update package in a dedicated cache subdirectory and later reloads it by
 * content URI, checking it each time against its release metadata. stage checks the temporary
 * file, moves it to a name built from version code and SHA-256, and writes the metadata beside it
 * as a .json file. read reverses this: it validates the URI, loads that .json and rebuilds the
 * same object. verify checks size, hash, package name, version, the debuggable flag and a single
 * signer equal to the installed app's. On request it also checks that the code is newer than the
 * installed one.
 */
package com.brisavan.station20260927b.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class VerifiedUpdate {
    final JSONObject metadata;
    final long code;
    final long size;
    final String version;
    final String sha256;
    final File file;

    /**
     * The fields come from the result of AndroidUpdates.checkedRelease. Because the file name is
     * built from metadata, the canonical-parent check rejects any name that resolves outside
     * directory.
     */
    private VerifiedUpdate(File directory, JSONObject value) throws Exception {
        metadata = AndroidUpdates.checkedRelease(value);
        code = metadata.getLong("code");
        size = metadata.getLong("size");
        version = metadata.getString("version");
        sha256 = metadata.getString("sha256");
        file = new File(directory,
                "nicq-update-" + code + "-" + sha256 + ".apk");
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("更新安装包已失效，请重新下载");
    }

    /**
     * Creates cache/verified-updates if it is missing, then requires it to be a directory whose
     * canonical parent is the canonical cache directory.
     */
    private static File directory(Context context) throws IOException {
        File cache = context.getCacheDir().getCanonicalFile();
        File directory = new File(cache, "verified-updates");
        if (!directory.exists() && !directory.mkdir())
            throw new IOException("无法保存更新");
        if (!directory.isDirectory() || !directory.getCanonicalFile().getParentFile().equals(cache))
            throw new IOException("无法保存更新");
        return directory;
    }

    static VerifiedUpdate stage(Context context, File temporary, JSONObject value, long minimumCode)
            throws Exception {
        // The temporary download is fully verified, including the installed-version check, before
        // anything is renamed.
        VerifiedUpdate update = new VerifiedUpdate(directory(context), value);
        update.verify(context, temporary, minimumCode, true);
        // An already staged file with the same name is verified again and kept instead of being
        // replaced.
        if (update.file.exists()) {
            update.verify(context, update.file, minimumCode, true);
        } else if (!temporary.renameTo(update.file)) {
            throw new IOException("无法保存更新");
        }
        File metadata = new File(update.file.getPath() + ".json");
        // Existing metadata is loaded through the URI path and must agree on code, size, sha256
        // and version, or staging fails.
        if (metadata.exists()) {
            VerifiedUpdate existing = read(context, update.uri(context));
            if (existing.code != update.code || existing.size != update.size
                    || !existing.sha256.equals(update.sha256)
                    || !existing.version.equals(update.version)) {
                throw new IOException("更新安装包已失效，请重新下载");
            }
            return update;
        }
        // Metadata is written to a temporary file in the same directory, synced and then renamed,
        // so read never sees a half-written .json. The delete in finally clears the temporary file
        // after a failure.
        File temporaryMetadata = File.createTempFile("metadata-", ".part", update.file.getParentFile());
        try {
            byte[] body = update.metadata.toString().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(temporaryMetadata)) {
                output.write(body);
                output.getFD().sync();
            }
            if (!temporaryMetadata.renameTo(metadata)) throw new IOException("无法保存更新");
        } finally {
            temporaryMetadata.delete();
        }
        return update;
    }

    Uri uri(Context context) {
        // The authority is the package name plus ".update"; read accepts only URIs in exactly this
        // form.
        return Uri.parse("content://" + context.getPackageName() + ".update/apk/" + file.getName());
    }

    static VerifiedUpdate read(Context context, Uri uri) throws Exception {
        // Rejects anything other than a content URI on this app's update authority with no query
        // and no fragment.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(context.getPackageName() + ".update").equals(uri.getAuthority())
                || uri.getQuery() != null
                || uri.getFragment() != null) throw new SecurityException("Invalid update URI");
        String path = uri.getPath();
        // Requires a version code of 1 to 10 digits with no leading zero and 64 lowercase hex
        // digits. Comparing with the encoded path rejects percent-escaped forms.
        if (path == null || !path.matches("/apk/nicq-update-[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk")
                || !path.equals(uri.getEncodedPath()))
            throw new SecurityException("Invalid update URI");
        File directory = directory(context);
        // substring(5) removes the leading "/apk/", leaving the APK file name.
        File metadataFile = new File(directory, path.substring(5) + ".json");
        if (!metadataFile.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                || !metadataFile.isFile() || metadataFile.length() < 1
                || metadataFile.length() > 65_536) throw new IOException("更新安装包已失效，请重新下载");
        byte[] body;
        try (FileInputStream input = new FileInputStream(metadataFile)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) {
                // Caps the metadata at 65,536 bytes even if the file grows after the length check.
                if (output.size() + count > 65_536) throw new IOException("更新安装包已失效，请重新下载");
                output.write(chunk, 0, count);
            }
            body = output.toByteArray();
        }
        VerifiedUpdate value = new VerifiedUpdate(directory,
                new JSONObject(new String(body, StandardCharsets.UTF_8)));
        // The rebuilt URI must equal the requested one exactly, so metadata stored under one name
        // cannot describe a different code or hash.
        if (!value.uri(context).toString().equals(uri.toString()))
            throw new SecurityException("Invalid update URI");
        return value;
    }

    void checkCurrent(Context context, long minimumCode) throws Exception {
        if (code < minimumCode)
            throw new IOException("更新要求已变化，请重新检查更新");
        // The update must have a strictly higher version code than the installed app; an equal
        // code fails.
        if (code <= context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).getLongVersionCode())
            throw new IOException("该更新版本已安装，请重新检查更新");
    }

    void verifyForInstall(Context context, long minimumCode) throws Exception {
        verify(context, file, minimumCode, true);
    }

    void verifyForRead(Context context) throws Exception {
        verify(context, file, 0, false);
    }

    private void verify(Context context, File artifact, long minimumCode, boolean currentState)
            throws Exception {
        if (currentState) checkCurrent(context, minimumCode);
        // The size is checked again while reading, so a file that grows after this check still
        // fails.
        if (!artifact.isFile() || artifact.length() != size) throw new IOException("安装包大小不匹配");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (FileInputStream input = new FileInputStream(artifact)) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                copied += count;
                if (copied > size) throw new IOException("安装包大小不匹配");
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder actual = new StringBuilder();
        // Lowercase two-digit hex matches the form that read's URI pattern requires.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (copied != size || !sha256.equals(actual.toString()))
            throw new IOException("安装包完整性校验失败");

        PackageManager packages = context.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(artifact.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.applicationInfo == null
                || !context.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != code
                || !version.equals(archive.versionName)
                || (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            throw new IOException("不是 NICQ 正式更新包");
        if (installed.signingInfo == null || archive.signingInfo == null)
            throw new IOException("安装包签名不匹配");
        Signature[] installedSigners = installed.signingInfo.getApkContentsSigners();
        Signature[] archiveSigners = archive.signingInfo.getApkContentsSigners();
        // Each side must have exactly one content signer, and the two signers must be equal.
        if (installedSigners == null || archiveSigners == null
                || installedSigners.length != 1 || archiveSigners.length != 1
                || !installedSigners[0].equals(archiveSigners[0]))
            throw new IOException("安装包签名不匹配");
        // Re-check after the slow hashing work in case the installed version changed meanwhile.
        if (currentState) checkCurrent(context, minimumCode);
    }

}
