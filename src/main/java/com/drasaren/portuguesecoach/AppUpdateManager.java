/*
 * Runs an in-app APK update flow for a WebView host: the page sends string commands through
 * command(), and state changes go back as JSON snapshots through Host.stateChanged. Network and
 * file work runs on a one-thread executor, and its results are posted to the main looper through
 * finish(), which drops any result whose generation no longer matches the operation counter. The
 * release manifest is fetched, parsed into Release, checked against AppUpdatePolicy rules, and
 * stored in SharedPreferences. The stored data includes the highest version code seen, withdrawal
 * markers and a key for the last verified download. Downloading and installing each need a
 * confirmation dialog and fetch the manifest again first. The installer opens only after the
 * cached APK is hashed again and its package identity and signers are compared with the installed
 * app.
 */
package com.drasaren.portuguesecoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.drasaren.portuguesecoach.AppUpdatePolicy.Failure;
import com.drasaren.portuguesecoach.AppUpdatePolicy.TransferObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import static com.drasaren.portuguesecoach.AppUpdatePolicy.apkPath;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.archiveIdentity;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.archiveMetadata;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.hex;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.integerField;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.manifestFields;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.mayCheck;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.redirect;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.releaseIdentity;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.releaseNotWithdrawn;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.safeURL;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.sha256;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.stringField;
import static com.drasaren.portuguesecoach.AppUpdatePolicy.transfer;

/**
 * Native controller for the DRASAREN APK update component.
 *
 * The WebView receives only state snapshots and can only send commands. Pending consent is invalidated when
 * the document is revoked.
 */
final class AppUpdateManager {
    /**
     * Static, so the scan for leftover staging files runs once per process, not once per manager;
     * it is read and set only inside the synchronized cleanOrphanPartialsOnce.
     */
    private static boolean cleanedOrphanPartials;

    /**
     * isTrustedDocument gates both incoming commands and outgoing emits, so an untrusted page can
     * neither drive the flow nor receive snapshots.
     */
    interface Host {
        boolean isTrustedDocument();

        void stateChanged(JSONObject state);
    }

    /**
     * Immutable view of one manifest; json keeps the serialized form so it can be persisted under
     * "release" and copied into snapshots.
     */
    static final class Release {
        final boolean enabled;
        final String packageName;
        final long code;
        final String name;
        final long size;
        final String hash;
        final String url;
        final int minSdk;
        final String json;

        /**
         * A missing key or a value of the wrong type fails through org.json or the policy helpers,
         * and code() maps either to INVALID_MANIFEST. manifestFields receives minSdk as the
         * decoded long, so the int cast further down happens only after the policy has accepted
         * the value.
         */
        private Release(JSONObject value) throws Exception {
            enabled = value.getBoolean("enabled");
            packageName = string(value, "packageName");
            code = integer(value, "versionCode");
            name = string(value, "versionName");
            long decodedMinimum = integer(value, "minSdk");
            size = integer(value, "sizeBytes");
            hash = string(value, "sha256").toLowerCase(Locale.ROOT);
            url = string(value, "apkUrl");
            manifestFields(packageName, code, name, decodedMinimum, size, hash, url, string(value, "publishedAt"));
            minSdk = (int) decodedMinimum;
            JSONObject notes = value.getJSONObject("notes");
            // Each of the four note languages must be present as a string of at most 4,000 UTF-16
            // chars; a 4,001-char English note rejects the whole manifest.
            for (String language : new String[] {"chinese", "english", "portugueseBR", "portuguesePT"}) {
                if (string(notes, language).length() > 4_000) {
                    throw new Failure("INVALID_MANIFEST");
                }
            }
            // This is a fresh serialization of the parsed object, not the raw response text;
            // restore() later feeds it back through parse().
            json = value.toString();
        }

        static Release parse(String value) throws Exception {
            JSONObject object = new JSONObject(value);
            // The instanceof test requires a real JSON boolean for "enabled", rather than any
            // other value getBoolean might coerce. schemaVersion must decode to exactly 1.
            if (integer(object, "schemaVersion") != 1 || !(object.get("enabled") instanceof Boolean)) {
                throw new Failure("INVALID_MANIFEST");
            }
            return new Release(object);
        }

        /**
         * object.get throws JSONException when the key is absent, so a missing field never reaches
         * integerField.
         */
        private static long integer(JSONObject object, String field) throws Exception {
            return integerField(object.get(field));
        }

        private static String string(JSONObject object, String field) throws Exception {
            return stringField(object.get(field));
        }

        /**
         * Identity of the downloadable bytes, joined with colons: package "p", code 42, hash "ab",
         * size 1000, minSdk 26, name "1.2" gives "p:42:ab:1000:26:1.2". It is stored as
         * "verifiedPayload" and omits url and enabled.
         */
        String payloadKey() {
            return packageName + ':' + code + ':' + hash + ':' + size + ':' + minSdk + ':' + name;
        }

        /**
         * Stricter than payloadKey alone because the URL must match too; a null argument counts as
         * different.
         */
        boolean samePayload(Release other) {
            return other != null && payloadKey().equals(other.payloadKey()) && url.equals(other.url);
        }
    }

    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a one-slot queue allows one running task plus one waiting; a third execute
     * is rejected by the default abort policy, and submit reports that as BUSY.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            runnable -> new Thread(runnable, "drasaren-app-update")
    );
    private final SharedPreferences preferences;
    private final File updateDirectory;

    /**
     * destroyed and operation are volatile because worker-thread code in checkCancelled and the
     * transfer observer reads them while the main thread changes them.
     */
    private volatile boolean destroyed;
    /**
     * Generation counter: begin, cancel and destroy bump it, and work carrying an older number is
     * cancelled or its result discarded.
     */
    private volatile int operation;
    /**
     * Set by the first restore(); until then "state" and "check" restore saved state instead of
     * going straight to the network.
     */
    private boolean restored;
    /**
     * True from begin() until finish() or cancel(); while set, restore, check, download and
     * install are refused.
     */
    private boolean busy;
    /**
     * Set only when the settings screen for unknown sources was opened, so onResume knows to
     * re-evaluate the permission.
     */
    private boolean awaitingPermission;
    /**
     * Incremented on document revocation; dialogs and installs capture it and act only if it is
     * unchanged.
     */
    private int consentRevision;
    /**
     * Values used in this class: idle, checking, downloading, available, ready, current,
     * permission, installing, unavailable, error.
     */
    private String status = "idle";
    private String errorCode = "";
    private long currentVersionCode;
    private String currentVersionName = "";
    private long downloadedBytes;
    /**
     * Highest version code accepted from any manifest or installed, kept so an older manifest can
     * be flagged as a rollback.
     */
    private long highestSeen;
    private Release release;
    private String language;
    /**
     * The dialog currently shown, if any; showConfirmation refuses to open a second one while it
     * is non-null.
     */
    private AlertDialog confirmation;

    /**
     * The constructor does no network work. If the installed package cannot be read,
     * currentVersionCode stays 0, which later stops check() from running at all.
     */
    AppUpdateManager(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        preferences = activity.getSharedPreferences("drasaren.app-update.v1", Activity.MODE_PRIVATE);
        updateDirectory = new File(activity.getCacheDir(), "app-updates");
        cleanOrphanPartialsOnce(updateDirectory);
        language = deviceLanguage();
        try {
            refreshInstalledVersion();
        } catch (Exception ignored) {
            status = "unavailable";
            errorCode = "PACKAGE_UNAVAILABLE";
        }
        // The persisted value wins when it is higher, so a rollback floor survives restarts; a
        // freshly installed newer build raises it.
        highestSeen = Math.max(currentVersionCode, preferences.getLong("highestSeen", 0));
    }

    /**
     * Anything other than the four known keys, including null, falls back to the device locale.
     */
    void setLanguage(String value) {
        language = "chinese".equals(value) || "english".equals(value)
                || "portugueseBR".equals(value) || "portuguesePT".equals(value)
                ? value : deviceLanguage();
    }

    /**
     * The release is rebuilt from its JSON so the host gets its own object. Any exception is
     * swallowed, so a snapshot can come back with only the keys written before the failure.
     */
    JSONObject snapshot() {
        JSONObject value = new JSONObject();
        try {
            value.put("status", status);
            value.put("currentVersionCode", currentVersionCode);
            value.put("currentVersionName", currentVersionName);
            value.put("release", release == null ? JSONObject.NULL : new JSONObject(release.json));
            value.put("downloadedBytes", downloadedBytes);
            value.put("totalBytes", release == null ? 0 : release.size);
            value.put("errorCode", errorCode);
            value.put("canInstall", activity.getPackageManager().canRequestPackageInstalls());
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Commands are ignored after destroy or while the host document is untrusted. "state" emits
     * immediately and then restores once, or runs a silent throttled check on later calls; "check"
     * is the manual variant that reports throttling.
     */
    void command(String action) {
        if (destroyed || !host.isTrustedDocument()) {
            return;
        }
        if ("state".equals(action)) {
            emit();
            if (!restored) {
                restore();
            } else {
                check(false);
            }
        } else if ("check".equals(action)) {
            if (!restored) {
                restore();
            } else {
                check(true);
            }
        } else if ("download".equals(action)) {
            // Download is offered only for a newer release that is not already ready or waiting on
            // the install permission; confirmDownload relies on release being non-null here.
            if (!busy && release != null && release.code > currentVersionCode && !"ready".equals(status) && !"permission".equals(status)) {
                confirmDownload();
            }
        } else if ("cancel".equals(action)) {
            cancel();
        } else if ("install".equals(action) && !busy && release != null
                && release.code > currentVersionCode && verifiedFileKnown(release)) {
            confirmInstall();
        }
    }

    /** Restores only state that was previously verified against the device-local policy. */
    private void restore() {
        // Each exit path of restore ends in check(false), so saved state is shown first and then
        // refreshed from the network when throttling allows.
        if (busy || destroyed) {
            return;
        }
        restored = true;
        // A saved withdrawal is shown as is without reading the stored release.
        if (preferences.getBoolean("withdrawn", false)) {
            status = "unavailable";
            errorCode = "UPDATE_WITHDRAWN";
            emit();
            check(false);
            return;
        }
        Release stored;
        try {
            String json = preferences.getString("release", "");
            stored = json == null || json.isEmpty() ? null : Release.parse(json);
            if (stored != null) {
                // A stored release no newer than the installed build is validated with floor 0,
                // and a newer one with highestSeen as the floor.
                validateIdentity(stored, stored.code <= currentVersionCode ? 0 : highestSeen);
            }
        } catch (Exception ignored) {
            // Unreadable or rejected saved state is discarded together with its verification
            // marker.
            preferences.edit().remove("release").remove("verifiedPayload").apply();
            check(false);
            return;
        }
        if (stored == null) {
            check(false);
            return;
        }
        // The installed build has caught up with the stored release, so its cached APK and marker
        // are no longer needed; applyRelease then sets the status for that stored release.
        if (stored.code <= currentVersionCode) {
            File remnant = fileFor(stored);
            if (remnant.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                remnant.delete();
            }
            preferences.edit().remove("verifiedPayload").apply();
            applyRelease(stored);
            check(false);
            return;
        }
        release = stored;
        // Without a matching marker and file the release is only "available", and nothing is
        // re-hashed.
        if (!verifiedFileKnown(stored)) {
            status = "available";
            emit();
            check(false);
            return;
        }
        // A marker alone is not enough for "ready": the cached file is hashed again and its
        // archive checked on the worker first. On failure the marker is cleared and the release
        // drops back to "available".
        int generation = begin("checking");
        Release verified = stored;
        submit(generation, () -> {
            verifyFile(fileFor(verified), verified, generation);
            finish(generation, () -> {
                status = "ready";
                downloadedBytes = verified.size;
                emit();
                check(false);
            });
        }, error -> {
            preferences.edit().remove("verifiedPayload").apply();
            status = "available";
            errorCode = code(error);
            emit();
            check(false);
        });
    }

    /**
     * Needs a known installed version. mayCheck decides from now, the last persisted attempt and
     * the manual flag; only manual calls report CHECK_THROTTLED.
     */
    private void check(boolean manual) {
        if (busy || destroyed || currentVersionCode <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!mayCheck(now, preferences.getLong("lastCheck", 0), manual)) {
            if (manual) {
                errorCode = "CHECK_THROTTLED";
                emit();
            }
            return;
        }
        // The attempt time is stored before the request runs, so failed or cancelled checks also
        // count toward throttling.
        preferences.edit().putLong("lastCheck", now).apply();
        // highestSeen is copied on the main thread so the worker validates against the value
        // current at submission.
        long floor = highestSeen;
        int generation = begin("checking");
        submit(generation, () -> {
            Release fetched = fetchRelease(generation, floor);
            finish(generation, () -> applyRelease(fetched));
        }, error -> {
            // NOT_CONFIGURED comes from a 404 on the manifest and is shown as unavailable rather
            // than as an error.
            if ("NOT_CONFIGURED".equals(code(error))) {
                status = "unavailable";
                errorCode = "NOT_CONFIGURED";
            } else {
                status = "error";
                errorCode = code(error);
            }
            emit();
        });
    }

    /**
     * Decides the visible state for a manifest, in order: withdrawn code, rollback, disabled or
     * null, then an accepted release. Example: highestSeen 50, installed 40, manifest 45 gives
     * RELEASE_ROLLBACK and keeps the previous release.
     */
    private void applyRelease(Release latest) {
        // Reloads the persisted floor in case another instance raised it.
        highestSeen = Math.max(highestSeen, preferences.getLong("highestSeen", 0));
        // An enabled manifest whose code is at or below the highest withdrawn code stays blocked.
        // Example: withdrawn 45, manifest 45 enabled, gives UPDATE_WITHDRAWN without touching
        // preferences.
        if (latest != null && latest.enabled
                && latest.code <= preferences.getLong("highestWithdrawnCode", 0)) {
            release = null;
            downloadedBytes = 0;
            status = "unavailable";
            errorCode = "UPDATE_WITHDRAWN";
            emit();
            return;
        }
        if (latest != null && latest.code < highestSeen && latest.code > currentVersionCode) {
            status = "error";
            errorCode = "RELEASE_ROLLBACK";
            emit();
            return;
        }
        // A disabled manifest raises the floor to its code and records it as the highest withdrawn
        // code, so re-enabling that same code later is still refused; a null manifest just removes
        // the stored release.
        if (latest == null || !latest.enabled) {
            if (latest != null) {
                highestSeen = Math.max(highestSeen, latest.code);
            }
            release = null;
            downloadedBytes = 0;
            status = "unavailable";
            errorCode = "UPDATE_WITHDRAWN";
            SharedPreferences.Editor editor = preferences.edit().putBoolean("withdrawn", true)
                    .putLong("highestSeen", highestSeen).remove("verifiedPayload");
            if (latest != null) {
                editor.putString("release", latest.json)
                        .putLong("highestWithdrawnCode", Math.max(
                                preferences.getLong("highestWithdrawnCode", 0), latest.code));
            } else {
                editor.remove("release");
            }
            editor.apply();
            emit();
            return;
        }
        // Accepted releases are persisted before the status is chosen. An incompatible SDK
        // outranks "current", and "ready" is used only when verifiedFileKnown passes.
        highestSeen = Math.max(highestSeen, latest.code);
        preferences.edit().putLong("highestSeen", highestSeen).putBoolean("withdrawn", false)
                .putString("release", latest.json).apply();
        release = latest;
        errorCode = "";
        if (latest.minSdk > Build.VERSION.SDK_INT) {
            status = "unavailable";
            errorCode = "INCOMPATIBLE_DEVICE";
            downloadedBytes = 0;
        } else if (latest.code <= currentVersionCode) {
            status = "current";
            downloadedBytes = 0;
        } else if (verifiedFileKnown(latest)) {
            status = "ready";
            downloadedBytes = latest.size;
        } else {
            status = "available";
            downloadedBytes = 0;
        }
        emit();
    }

    private void confirmDownload() {
        Release selected = release;
        // The device check is repeated here so an incompatible release never reaches the dialog.
        if (selected.minSdk > Build.VERSION.SDK_INT) {
            status = "unavailable";
            errorCode = "INCOMPATIBLE_DEVICE";
            emit();
            return;
        }
        // Size in MiB with one decimal: 12,582,912 bytes divides by 1,048,576 to give "12.0 MB".
        String size = String.format(Locale.ROOT, "%.1f MB", selected.size / 1_048_576D);
        showConfirmation(text("下载更新", "Download update", "Transferir atualização", "Transferir atualização"),
                text("下载 DRASAREN ", "Download DRASAREN ", "Transferir DRASAREN ", "Transferir DRASAREN ")
                        + selected.name + " (" + size + ")?\n"
                        + text("仅下载，不会自动安装。",
                        "Download only. Installation always requires your confirmation.",
                        "Apenas transfere. A instalação requer a sua confirmação.",
                        "Apenas transfere. A instalação requer a sua confirmação."),
                text("下载", "Download", "Transferir", "Transferir"), () -> startDownload(selected));
    }

    private void startDownload(Release selected) {
        // The dialog may be confirmed after the release changed or another task started; then the
        // tap does nothing.
        if (busy || release == null || !release.samePayload(selected)) {
            return;
        }
        long floor = highestSeen;
        int generation = begin("downloading");
        downloadedBytes = 0;
        emit();
        submit(generation, () -> {
            // The manifest is fetched again before any APK bytes are requested. ReleaseChanged is
            // thrown if it no longer matches the confirmed payload, and releaseIdentity is given
            // the real device SDK level.
            Release latest = fetchRelease(generation, floor);
            requireUnchanged(selected, latest);
            releaseIdentity(latest.packageName, activity.getPackageName(), latest.code, floor, latest.minSdk, Build.VERSION.SDK_INT);
            // Needs the release size plus 4 MiB of free space: a 20 MiB APK needs 24 MiB usable.
            if ((!updateDirectory.isDirectory() && !updateDirectory.mkdirs())
                    || updateDirectory.getUsableSpace() < latest.size + 4L * 1024 * 1024) {
                throw new Failure("STORAGE_ERROR");
            }
            // Bytes go to a uniquely named staging file and reach the final name only after every
            // check passes.
            File staging = File.createTempFile("download-", ".part", updateDirectory);
            HttpURLConnection connection = null;
            try {
                connection = open(latest.url, apkPath(latest.code), generation, false);
                long contentLength = connection.getContentLengthLong();
                // A reported length must equal the manifest size; -1 (length not reported) skips
                // this check, and transfer still checks the size and hash.
                if (contentLength >= 0 && contentLength != latest.size) {
                    throw new Failure("SIZE_MISMATCH");
                }
                String contentType = connection.getContentType();
                // Text or JSON bodies are rejected before reading, since they are not package
                // archives.
                if (contentType != null && (contentType.toLowerCase(Locale.ROOT).contains("text/")
                        || contentType.toLowerCase(Locale.ROOT).contains("json"))) {
                    throw new Failure("INVALID_APK");
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(staging)) {
                    // transfer gets the expected size, hash and a cancellable observer; sync
                    // flushes to disk before the archive is parsed and moved.
                    transfer(input, output, latest.size, latest.hash, observer(generation, true));
                    output.getFD().sync();
                }
                checkCancelled(generation);
                verifyArchive(staging, latest);
                checkCancelled(generation);
                // REPLACE_EXISTING overwrites an earlier copy with the same code and hash. After
                // the move the staging path no longer exists, so the finally block deletes only
                // abandoned downloads.
                Files.move(staging.toPath(), fileFor(latest).toPath(), StandardCopyOption.REPLACE_EXISTING);
                finish(generation, () -> {
                    // The verified marker is written on the main thread and only if this
                    // generation is still current.
                    preferences.edit().putString("verifiedPayload", latest.payloadKey()).apply();
                    applyRelease(latest);
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (staging.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    staging.delete();
                }
            }
        }, this::handleActionError);
    }

    private void confirmInstall() {
        // The release is captured when the dialog opens; startInstall compares it with the current
        // release before acting.
        Release selected = release;
        showConfirmation(text("安装更新", "Install update", "Instalar atualização", "Instalar atualização"),
                text("将核验安装包并打开系统安装确认。如果系统要求，请允许 DRASAREN 安装应用。不会卸载现有 App。",
                        "The APK will be verified before opening the system installer. If requested, allow DRASAREN to install apps. The existing app will not be uninstalled.",
                        "O APK será verificado antes de abrir o instalador. Se solicitado, permita que o DRASAREN instale aplicações. A aplicação atual não será desinstalada.",
                        "O APK será verificado antes de abrir o instalador. Se solicitado, permita que o DRASAREN instale aplicações. A aplicação atual não será desinstalada."),
                text("继续", "Continue", "Continuar", "Continuar"), () -> startInstall(selected));
    }

    /**
     * The consent revision captured here is checked again after verification, so a document
     * revoked during hashing never gets an installer.
     */
    private void startInstall(Release selected) {
        if (busy || release == null || !release.samePayload(selected)) {
            return;
        }
        int expectedConsent = consentRevision;
        long floor = highestSeen;
        int generation = begin("checking");
        submit(generation, () -> {
            Release latest = fetchRelease(generation, floor);
            requireUnchanged(selected, latest);
            // The cached APK is hashed and its archive checked again before every install, not
            // just after download.
            verifyFile(fileFor(latest), latest, generation);
            finish(generation, () -> {
                // applyRelease runs first so the installer opens only if the fresh manifest still
                // leaves the status at "ready".
                applyRelease(latest);
                if (expectedConsent == consentRevision && host.isTrustedDocument() && "ready".equals(status)) {
                    openInstaller(latest);
                }
            });
        }, this::handleActionError);
    }

    private void openInstaller(Release latest) {
        try {
            // Without the install permission the system settings screen opens instead.
            // awaitingPermission lets onResume re-check afterward, and the user must tap install
            // again.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                awaitingPermission = true;
                status = "permission";
                errorCode = "";
                emit();
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            // FileProvider needs a provider declared with this authority; the URI avoids exposing
            // a file path to the installer.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", fileFor(latest));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the same URI so the read grant from
            // FLAG_GRANT_READ_URI_PERMISSION attaches to it.
            intent.setClipData(ClipData.newRawUri("DRASAREN update", uri));
            status = "installing";
            errorCode = "";
            emit();
            activity.startActivity(intent);
        } catch (Exception ignored) {
            awaitingPermission = false;
            status = "ready";
            errorCode = "INSTALL_UNAVAILABLE";
            emit();
        }
    }

    void onResume() {
        if (destroyed) {
            return;
        }
        // After returning from settings the status is recomputed from the file marker, and a
        // still-missing permission is reported.
        if (awaitingPermission) {
            awaitingPermission = false;
            status = release != null && verifiedFileKnown(release) ? "ready" : "available";
            errorCode = activity.getPackageManager().canRequestPackageInstalls() ? "" : "INSTALL_PERMISSION_DENIED";
            emit();
        } else if ("installing".equals(status)) {
            try {
                refreshInstalledVersion();
                if (release != null) {
                    applyRelease(release);
                }
            } catch (Exception ignored) {
                status = "error";
                errorCode = "PACKAGE_UNAVAILABLE";
                emit();
            }
        }
    }

    private void showConfirmation(String title, String message, String confirm, Runnable action) {
        // One dialog at a time, and none on a finishing or destroyed activity.
        if (confirmation != null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        int expectedConsent = consentRevision;
        confirmation = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(text("取消", "Cancel", "Cancelar", "Cancelar"), null)
                .setPositiveButton(confirm, (dialog, which) -> {
                    // The callback re-checks destruction, consent revision and trust, because the
                    // page may have changed while the dialog was open.
                    if (!destroyed && expectedConsent == consentRevision && host.isTrustedDocument()) {
                        action.run();
                    }
                })
                .create();
        // Clearing the field on dismiss, including after either button, allows the next dialog.
        confirmation.setOnDismissListener(dialog -> confirmation = null);
        confirmation.show();
    }

    void onDocumentRevoked() {
        // Bumping the revision voids any dialog confirmation or pending install already captured,
        // not just the visible dialog.
        consentRevision++;
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
        }
    }

    private void cancel() {
        if (!busy) {
            return;
        }
        // The new generation makes the running task fail its next checkCancelled or observer check
        // and makes finish drop its result. The queued task is removed, but the running thread is
        // not interrupted.
        operation++;
        busy = false;
        worker.getQueue().clear();
        downloadedBytes = 0;
        // Falls back to "ready" only when the marker and file still match; otherwise "available",
        // or "idle" without a release.
        status = release == null ? "idle" : verifiedFileKnown(release) ? "ready" : "available";
        errorCode = "CANCELLED";
        emit();
    }

    void destroy() {
        // Revocation first so dialogs close. shutdownNow interrupts the worker, which
        // checkCancelled notices, and removing callbacks drops pending finish and progress posts.
        onDocumentRevoked();
        destroyed = true;
        operation++;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    private int begin(String value) {
        busy = true;
        status = value;
        errorCode = "";
        // The returned generation is passed to submit, finish and observers to match results to
        // this operation.
        int generation = ++operation;
        emit();
        return generation;
    }

    private void submit(int generation, Work work, OnError error) {
        try {
            // Work failures, including CANCELLED, go through finish, so stale errors are discarded
            // like stale results.
            worker.execute(() -> {
                try {
                    checkCancelled(generation);
                    work.run();
                } catch (Exception exception) {
                    finish(generation, () -> error.accept(exception));
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A rejection is reported only if no newer operation began in the meantime; busy is
            // cleared so the user can retry.
            if (generation == operation) {
                busy = false;
                status = "error";
                errorCode = "BUSY";
                emit();
            }
        }
    }

    private void finish(int generation, Runnable mutation) {
        main.post(() -> {
            if (!destroyed && generation == operation) {
                // busy is cleared before the mutation runs so callbacks like restore's can start a
                // follow-up check(false), which returns early while busy.
                busy = false;
                mutation.run();
            }
        });
    }

    private void checkCancelled(int generation) throws Failure {
        // Interruption covers shutdownNow from destroy; the generation test covers cancel and
        // newer operations.
        if (destroyed || generation != operation || Thread.currentThread().isInterrupted()) {
            throw new Failure("CANCELLED");
        }
    }

    private TransferObserver observer(int generation, boolean visibleProgress) {
        return new TransferObserver() {
            // Starts at 0, so the first progress call posts immediately; later posts come at most
            // every 200 ms of elapsed realtime.
            private long lastProgress;

            @Override
            public boolean cancelled() {
                return destroyed || generation != operation;
            }

            @Override
            public void progress(long bytes) {
                long now = SystemClock.elapsedRealtime();
                // Hash-only verification passes visibleProgress false, so downloadedBytes is left
                // alone while a cached file is re-checked.
                if (visibleProgress && now - lastProgress >= 200) {
                    lastProgress = now;
                    main.post(() -> {
                        if (!destroyed && generation == operation) {
                            downloadedBytes = bytes;
                            emit();
                        }
                    });
                }
            }
        };
    }

    /**
     * The fixed manifest path is passed to open as the only path it accepts, including after
     * redirects.
     */
    private Release fetchRelease(int generation, long minimumCode) throws Exception {
        final String manifestPath = "/downloads/android/latest.json";
        HttpURLConnection connection = open("https://app-updates.example" + manifestPath, manifestPath, generation, true);
        try {
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                String contentType = connection.getContentType();
                // A missing content type or one that is not application/json fails before any body
                // is read.
                if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                    throw new Failure("INVALID_MANIFEST");
                }
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled(generation);
                    // The body is capped at 64 KiB, and the check runs before writing: 63,000
                    // bytes held plus a 4,096-byte read exceeds 65,536 and fails.
                    if (body.size() + read > 64 * 1024) {
                        throw new Failure("INVALID_MANIFEST");
                    }
                    body.write(buffer, 0, read);
                }
                checkCancelled(generation);
                Release parsed = Release.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
                if (parsed != null) {
                    // Every fetched manifest must pass identity and withdrawal checks against the
                    // caller's floor before it is returned.
                    validateIdentity(parsed, minimumCode);
                }
                return parsed;
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url, String requiredPath, int generation, boolean manifestRequest) throws Exception {
        // safeURL builds the first URI, and redirect() builds each later one from the Location
        // header, given the required path and hop count.
        URI uri = safeURL(url, requiredPath);
        // The redirect policy decides when too many redirects have been followed.
        for (int redirects = 0; ; redirects++) {
            checkCancelled(generation);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                // Redirects are followed by hand so every Location passes the policy;
                // Accept-Encoding identity keeps the content length equal to the APK byte count.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", manifestRequest
                        ? "application/json" : "application/vnd.android.package-archive, application/octet-stream");
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int code = connection.getResponseCode();
                checkCancelled(generation);
                // The connection is closed only after redirect() accepts the target; if it throws,
                // the catch below closes it.
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    uri = redirect(uri, connection.getHeaderField("Location"), requiredPath, redirects);
                    connection.disconnect();
                    continue;
                }
                // Only the manifest maps 404 to NOT_CONFIGURED; an APK 404 is a plain HTTP_ERROR.
                if (code == 404 && manifestRequest) {
                    throw new Failure("NOT_CONFIGURED");
                }
                if (code != 200) {
                    throw new Failure("HTTP_ERROR");
                }
                return connection;
            } catch (Exception exception) {
                connection.disconnect();
                throw exception;
            }
        }
    }

    private void validateIdentity(Release latest, long floor) throws Failure {
        // Passes Integer.MAX_VALUE where startDownload passes Build.VERSION.SDK_INT; applyRelease
        // reports an incompatible device instead.
        releaseIdentity(latest.packageName, activity.getPackageName(), latest.code, floor, latest.minSdk, Integer.MAX_VALUE);
        releaseNotWithdrawn(latest.enabled, latest.code, preferences.getLong("highestWithdrawnCode", 0));
    }

    private void requireUnchanged(Release selected, Release latest) throws ReleaseChanged {
        // Any difference in payload or URL, disablement or a missing manifest aborts the action
        // with the fresh manifest attached.
        if (latest == null || !latest.enabled || !selected.samePayload(latest)) {
            throw new ReleaseChanged(latest);
        }
    }

    private void handleActionError(Exception error) {
        // A changed release is not an error: the new manifest is applied, and RELEASE_CHANGED is
        // added only if it is still enabled.
        if (error instanceof ReleaseChanged) {
            Release latest = ((ReleaseChanged) error).latest;
            applyRelease(latest);
            if (latest != null && latest.enabled) {
                errorCode = "RELEASE_CHANGED";
                emit();
            }
            return;
        }
        status = "error";
        errorCode = code(error);
        // These integrity failures clear the verified marker so the cached file is no longer
        // treated as ready; network and cancellation errors keep it.
        if ("HASH_MISMATCH".equals(errorCode) || "SIGNATURE_MISMATCH".equals(errorCode)
                || "SIZE_MISMATCH".equals(errorCode) || "VERSION_MISMATCH".equals(errorCode)
                || "PACKAGE_MISMATCH".equals(errorCode) || "INVALID_APK".equals(errorCode)) {
            preferences.edit().remove("verifiedPayload").apply();
        }
        emit();
    }

    private void verifyFile(File file, Release latest, int generation) throws Exception {
        if (!file.isFile()) {
            throw new Failure("STORAGE_ERROR");
        }
        try (InputStream input = new FileInputStream(file)) {
            // A null output makes transfer read and hash only; progress stays hidden.
            transfer(input, null, latest.size, latest.hash, observer(generation, false));
        }
        checkCancelled(generation);
        verifyArchive(file, latest);
    }

    private void verifyArchive(File file, Release latest) throws Exception {
        PackageManager manager = activity.getPackageManager();
        // API 28 and later use signing certificates and older versions the legacy signatures flag;
        // signingDigests reads the matching field.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (candidate == null || candidate.applicationInfo == null) {
            throw new Failure("INVALID_APK");
        }
        // The archive's own name, minSdk and debuggable flag are compared with the manifest, then
        // its package, version and signer digests with the manifest and the installed app.
        archiveMetadata(candidate.versionName, latest.name, candidate.applicationInfo.minSdkVersion,
                latest.minSdk, (candidate.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        archiveIdentity(candidate.packageName, activity.getPackageName(), PackageInfoCompat.getLongVersionCode(candidate),
                latest.code, PackageInfoCompat.getLongVersionCode(installed), candidate.applicationInfo.minSdkVersion,
                Build.VERSION.SDK_INT, signingDigests(candidate), signingDigests(installed));
    }

    /**
     * Returns hex SHA-256 digests of each signer certificate, or null when the package info
     * carries none.
     */
    private static String[] signingDigests(PackageInfo packageInfo) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            signatures = packageInfo.signingInfo == null
                    ? null : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null) {
            return null;
        }
        String[] digests = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            digests[index] = hex(sha256().digest(signatures[index].toByteArray()));
        }
        return digests;
    }

    private File fileFor(Release latest) {
        // Code and hash are both in the name, so two payloads with the same code but different
        // bytes use separate files.
        return new File(updateDirectory, "DRASAREN-Build" + latest.code + '-' + latest.hash + ".apk");
    }

    private static synchronized void cleanOrphanPartialsOnce(File directory) {
        if (cleanedOrphanPartials) {
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Matches the prefix and suffix used for staging files in startDownload; symbolic
                // links and directories are left alone.
                if (file.getName().matches("download--?[0-9]+\\.part")
                        && file.isFile() && !Files.isSymbolicLink(file.toPath())) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        cleanedOrphanPartials = true;
    }

    /**
     * A cheap check of marker, file presence and length. It does not hash, so restore and
     * startInstall hash the file again before relying on it.
     */
    private boolean verifiedFileKnown(Release latest) {
        return latest.payloadKey().equals(preferences.getString("verifiedPayload", ""))
                && fileFor(latest).isFile() && fileFor(latest).length() == latest.size;
    }

    private void refreshInstalledVersion() throws Exception {
        // Flags 0 is enough here because only the version code and name are read.
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        currentVersionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    /**
     * Nothing is sent after destroy or while the document is untrusted; the host receives a fresh
     * snapshot each time.
     */
    private void emit() {
        if (!destroyed && host.isTrustedDocument()) {
            host.stateChanged(snapshot());
        }
    }

    /**
     * Order matters because SocketTimeoutException, UnknownHostException, ConnectException and
     * SSLException are all IOExceptions. UnknownHostException gives OFFLINE, while a
     * FileNotFoundException falls through to STORAGE_ERROR.
     */
    private static String code(Exception error) {
        if (error instanceof Failure) {
            return ((Failure) error).code;
        }
        if (error instanceof JSONException || error instanceof IllegalArgumentException) {
            return "INVALID_MANIFEST";
        }
        if (error instanceof SocketTimeoutException || error instanceof UnknownHostException
                || error instanceof ConnectException || error instanceof SSLException) {
            return "OFFLINE";
        }
        if (error instanceof IOException) {
            return "STORAGE_ERROR";
        }
        return "UPDATE_ERROR";
    }

    /**
     * zh maps to chinese; pt-BR to portugueseBR and any other pt region to portuguesePT;
     * everything else to english.
     */
    private String deviceLanguage() {
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        if ("zh".equals(locale.getLanguage())) {
            return "chinese";
        }
        if ("pt".equals(locale.getLanguage())) {
            return "BR".equals(locale.getCountry()) ? "portugueseBR" : "portuguesePT";
        }
        return "english";
    }

    /**
     * An unexpected language value gives the English string.
     */
    private String text(String chinese, String english, String portugueseBrazil, String portuguesePortugal) {
        return "chinese".equals(language)
                ? chinese
                : "portugueseBR".equals(language)
                ? portugueseBrazil
                : "portuguesePT".equals(language)
                ? portuguesePortugal
                : english;
    }

    interface Work {
        /**
         * Like Runnable but allowed to throw, so worker bodies can propagate failures to submit's
         * handler.
         */
        void run() throws Exception;
    }

    interface OnError {
        void accept(Exception error);
    }

    /**
     * Carries the freshly fetched manifest, possibly null, so handleActionError can apply it
     * instead of reporting an error.
     */
    private static final class ReleaseChanged extends Exception {
        final Release latest;

        ReleaseChanged(Release latest) {
            this.latest = latest;
        }
    }
}
