/*
 * The rules AppUpdateManager applies to a release: strict manifest field types and bounds, the one
 * trusted origin and path an APK may come from, redirects, check throttling, release and archive
 * identity, and a streaming transfer that sizes and hashes the payload. Every refusal is a Failure
 * whose code is what the document is shown.
 */
package com.drasaren.portuguesecoach;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;

final class AppUpdatePolicy {
    private static final String ORIGIN_HOST = "app-updates.example";
    /**
     * A manual check may follow the last one after 30 s, an automatic one only after 6 h.
     */
    private static final long MANUAL_CHECK_INTERVAL_MS = 30_000L;
    private static final long AUTOMATIC_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000;
    private static final int MAX_REDIRECTS = 5;
    private static final long MAX_APK_BYTES = 512L * 1024 * 1024;
    private static final int MAX_VERSION_NAME = 64;
    private static final long MAX_MIN_SDK = 1_000;

    /**
     * A refusal; code is the errorCode the document shows, such as INVALID_MANIFEST.
     */
    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * cancelled is asked before every read; progress gets the running byte count after each write.
     */
    interface TransferObserver {
        boolean cancelled();

        void progress(long bytes);
    }

    private AppUpdatePolicy() {
    }

    /**
     * Streams input into output, or only hashes it when output is null. More bytes than size fail
     * before the excess is written; fewer fail at the end, as does a digest other than sha256.
     */
    static void transfer(InputStream input, OutputStream output, long size, String sha256,
                         TransferObserver observer) throws IOException, Failure {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        while (true) {
            if (observer.cancelled()) {
                throw new Failure("CANCELLED");
            }
            int read = input.read(buffer);
            if (read == -1) {
                break;
            }
            if (read > size - total) {
                throw new Failure("SIZE_MISMATCH");
            }
            if (output != null) {
                output.write(buffer, 0, read);
            }
            digest.update(buffer, 0, read);
            total += read;
            observer.progress(total);
        }
        if (total != size) {
            throw new Failure("SIZE_MISMATCH");
        }
        if (!hex(digest.digest()).equals(sha256)) {
            throw new Failure("HASH_MISMATCH");
        }
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            // Every Android and Java runtime provides SHA-256.
            throw new IllegalStateException(missing);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Only an Integer or Long from the JSON parser: "42", 42.0 and JSON null are refused.
     */
    static long integerField(Object value) throws Failure {
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        throw new Failure("INVALID_MANIFEST");
    }

    static String stringField(Object value) throws Failure {
        if (value instanceof String) {
            return (String) value;
        }
        throw new Failure("INVALID_MANIFEST");
    }

    static void manifestFields(String packageName, long versionCode, String versionName, long minSdk,
                               long sizeBytes, String sha256, String apkUrl, String publishedAt) throws Failure {
        if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                || versionCode <= 0
                || versionName.isEmpty() || versionName.length() > MAX_VERSION_NAME
                || minSdk < 1 || minSdk > MAX_MIN_SDK
                || sizeBytes <= 0 || sizeBytes > MAX_APK_BYTES
                || !sha256.matches("[0-9a-f]{64}")) {
            throw new Failure("INVALID_MANIFEST");
        }
        safeURL(apkUrl, apkPath(versionCode));
        try {
            Instant.parse(publishedAt);
        } catch (RuntimeException invalid) {
            throw new Failure("INVALID_MANIFEST");
        }
    }

    /**
     * The APK of a version lies beside latest.json, e.g. /downloads/android/DRASAREN-Build42.apk.
     */
    static String apkPath(long code) {
        return "/downloads/android/DRASAREN-Build" + code + ".apk";
    }

    /**
     * Accepts only https on ORIGIN_HOST, port 443 at most, no user info, query or fragment, and
     * exactly requiredPath; the raw path is compared, so percent-encoded paths never match.
     */
    static URI safeURL(String url, String requiredPath) throws Failure {
        try {
            URI uri = new URI(url);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && ORIGIN_HOST.equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && requiredPath.equals(uri.getRawPath())) {
                return uri;
            }
        } catch (Exception invalid) {
            // Falls through to the refusal.
        }
        throw new Failure("INVALID_MANIFEST");
    }

    /**
     * redirects counts those already followed, so the sixth redirect of one request fails.
     */
    static URI redirect(URI current, String location, String requiredPath, int redirects) throws Failure {
        if (location == null || redirects >= MAX_REDIRECTS) {
            throw new Failure("HTTP_ERROR");
        }
        try {
            return safeURL(current.resolve(location).toString(), requiredPath);
        } catch (Failure | IllegalArgumentException refused) {
            throw new Failure("HTTP_ERROR");
        }
    }

    /**
     * A lastCheck in the future means the clock was set back, and then a check may run at once.
     */
    static boolean mayCheck(long now, long lastCheck, boolean manual) {
        return lastCheck <= 0 || lastCheck > now
                || now - lastCheck >= (manual ? MANUAL_CHECK_INTERVAL_MS : AUTOMATIC_CHECK_INTERVAL_MS);
    }

    static void releaseIdentity(String manifestPackage, String appPackage, long code, long floor, int minSdk,
                                int deviceSdk) throws Failure {
        if (!manifestPackage.equals(appPackage)) {
            throw new Failure("PACKAGE_MISMATCH");
        }
        if (code < floor) {
            throw new Failure("RELEASE_ROLLBACK");
        }
        if (minSdk > deviceSdk) {
            throw new Failure("INCOMPATIBLE_DEVICE");
        }
    }

    /**
     * A disabled manifest passes: it is the withdrawal itself, which applyRelease records.
     */
    static void releaseNotWithdrawn(boolean enabled, long code, long highestWithdrawnCode) throws Failure {
        if (enabled && code <= highestWithdrawnCode) {
            throw new Failure("UPDATE_WITHDRAWN");
        }
    }

    static void archiveMetadata(String apkVersionName, String manifestVersionName, int apkMinSdk,
                                int manifestMinSdk, boolean debuggable) throws Failure {
        if (debuggable || apkMinSdk != manifestMinSdk) {
            throw new Failure("INVALID_APK");
        }
        if (!manifestVersionName.equals(apkVersionName)) {
            throw new Failure("VERSION_MISMATCH");
        }
    }

    /**
     * The signer lists hold SHA-256 digests of the certificates; they must be non-empty and equal
     * as sets, so an APK with no signer info never matches.
     */
    static void archiveIdentity(String apkPackage, String appPackage, long apkCode, long manifestCode,
                                long installedCode, int apkMinSdk, int deviceSdk, String[] apkSigners,
                                String[] installedSigners) throws Failure {
        if (!appPackage.equals(apkPackage)) {
            throw new Failure("PACKAGE_MISMATCH");
        }
        if (apkCode != manifestCode || apkCode <= installedCode) {
            throw new Failure("VERSION_MISMATCH");
        }
        if (apkMinSdk > deviceSdk) {
            throw new Failure("INCOMPATIBLE_DEVICE");
        }
        if (apkSigners == null || installedSigners == null || apkSigners.length == 0 || installedSigners.length == 0
                || !new HashSet<>(Arrays.asList(apkSigners)).equals(new HashSet<>(Arrays.asList(installedSigners)))) {
            throw new Failure("SIGNATURE_MISMATCH");
        }
    }
}
