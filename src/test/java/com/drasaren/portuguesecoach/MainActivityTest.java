/*
 * Drives MainActivity under Robolectric against a local HTTPS server that serves a temporary
 * release folder, testing the in-app update flow from check to installer. Once per class the
 * update APK is copied into that folder and the server starts. Before each test the installed
 * package is given the APK's signing info and a manifest offering versionCode 2 is published,
 * which single tests then overwrite or delete. Each test opens the activity, sends commands
 * through the page's "AppUpdate" JavaScript interface, confirms dialogs, and reads the state
 * script the activity last evaluated into its WebView. Because results land from worker threads,
 * the tests poll the main looper until an expected state shows up.
 */
package com.drasaren.portuguesecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveSigningShadow.class)
public class MainActivityTest {
    /**
     * Relative path, so it resolves against the working directory and the tests must run from the
     * project folder.
     */
    static final String APK = "target/update-apk/update.apk";
    static String apkHash;
    private static Path folder;
    private static HttpsServer server;

    /**
     * Replaced by every open(), so after a second open it refers to the newest activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Shadow of the WebView from the latest open; send and the state assertions go through it.
     */
    private ShadowWebView web;

    /** A release folder as the update origin lays it out, holding the versionCode 2 APK. */
    static Path releaseFolder() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get(APK));
        // The hash comes from the same bytes that are written out, so a manifest published with
        // apkHash matches the served file.
        apkHash = AppUpdatePolicy.hex(AppUpdatePolicy.sha256().digest(apk));
        Path release = Files.createTempDirectory("release");
        Files.createDirectories(release.resolve("downloads/android"));
        // Only this name matches the apkUrl that publish builds for versionCode 2.
        Files.write(release.resolve("downloads/android/DRASAREN-Build2.apk"), apk);
        return release;
    }

    /**
     * Writes a schema-1 manifest for the given versionCode, enabled flag and hash; sizeBytes is
     * always the real APK's size, and the apkUrl and versionName are built from code, e.g. code 2
     * gives "2.0" and the Build2 file.
     */
    static void publish(Path release, long code, boolean enabled, String hash) throws Exception {
        String json = "{\"schemaVersion\":1,\"enabled\":" + enabled + ",\"packageName\":\"com.drasaren.portuguesecoach\","
                + "\"versionCode\":" + code + ",\"versionName\":\"" + code + ".0\",\"minSdk\":26,\"sizeBytes\":"
                + Files.size(Paths.get(APK)) + ",\"sha256\":\"" + hash + "\",\"apkUrl\":"
                + "\"https://app-updates.example/downloads/android/DRASAREN-Build" + code + ".apk\","
                + "\"publishedAt\":\"2026-12-01T10:00:00Z\",\"notes\":{\"chinese\":\"\",\"english\":\"\","
                + "\"portugueseBR\":\"\",\"portuguesePT\":\"\"}}";
        // Overwriting the file in place changes what the next manifest fetch sees without
        // restarting the server.
        Files.write(release.resolve("downloads/android/latest.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    static ShadowWebView webOf(MainActivity activity) {
        // Takes the WebView to be the first child of the content view; any other first child makes
        // the cast throw.
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    static MainActivity.Bridge bridge(ShadowWebView web) {
        // Returns whatever the activity registered under "AppUpdate"; the cast fails if that is
        // not a MainActivity.Bridge.
        return (MainActivity.Bridge) web.getJavascriptInterface("AppUpdate");
    }

    /** Idles the main looper, where worker results land, until the document has received expected. */
    static String await(ShadowWebView web, String expected) throws InterruptedException {
        // At most 1,000 rounds of idling plus a 10 ms sleep, so a missing state fails after
        // roughly ten seconds or more.
        for (int attempt = 0; attempt < 1_000; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest evaluated script is checked, so a state that is replaced between two
            // rounds is never seen.
            String state = web.getLastEvaluatedJavascript();
            if (state != null && state.contains(expected)) {
                return state;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(expected + " never reached the document: " + web.getLastEvaluatedJavascript());
    }

    @BeforeClass
    public static void serve() throws Exception {
        folder = releaseFolder();
        // One server for the whole class; the per-test publish restores the manifest that tests
        // change.
        server = StubHostsServer.start(folder);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void installedAppSignedLikeTheUpdate() throws Exception {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        // The shadow PackageManager reports the update APK's signing info for the app's own
        // package.
        shadowOf(manager).getInternalMutablePackageInfo("com.drasaren.portuguesecoach").signingInfo =
                ArchiveSigningShadow.signingInfo(APK);
        // Republishing before every test undoes a disabled, older, mismatched or deleted manifest
        // left by the previous test.
        publish(folder, 2, true, apkHash);
    }

    private String open() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the WebView
        // is looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = webOf(controller.get());
        // Asking for "state" makes the activity evaluate its current state, so the returned script
        // is what the page sees right after opening.
        send("state");
        return web.getLastEvaluatedJavascript();
    }

    private void send(String action) {
        bridge(web).command(action);
    }

    private void confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title first makes sure the positive button clicked belongs to the dialog
        // the test meant.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] updateFiles() {
        File[] files = new File(controller.get().getCacheDir(), "app-updates").listFiles();
        // listFiles returns null when the directory does not exist yet, which counts here as no
        // stored update.
        return files == null ? new File[0] : files;
    }

    private void download() throws Exception {
        open();
        // The download command is only sent once the check has reported an available update.
        await(web, "\"status\":\"available\"");
        send("download");
        confirm("Download update");
    }

    @Test
    public void openShowsTheInstalledVersionAsCurrentAndThrottlesAManualCheck() throws Exception {
        // The test expects a manifest offering versionCode 1 to end in current for the installed
        // app.
        publish(folder, 1, true, apkHash);
        assertTrue(open().contains("\"status\":\"checking\""));
        await(web, "\"status\":\"current\"");
        send("check");
        // No await here: the throttling error is expected at once, because a check already ran
        // when the activity opened.
        assertTrue(web.getLastEvaluatedJavascript().contains("\"errorCode\":\"CHECK_THROTTLED\""));
    }

    @Test
    public void aMissingManifestIsNotConfigured() throws Exception {
        // With latest.json gone the server answers 404, which the app is expected to report as
        // NOT_CONFIGURED.
        Files.delete(folder.resolve("downloads/android/latest.json"));
        open();
        assertTrue(await(web, "NOT_CONFIGURED").contains("\"status\":\"unavailable\""));
    }

    @Test
    public void downloadStoresTheVerifiedApk() throws Exception {
        download();
        long size = Files.size(Paths.get(APK));
        // A finished download reports downloadedBytes and totalBytes both equal to the APK's size.
        assertTrue(await(web, "\"status\":\"ready\"").contains("\"downloadedBytes\":" + size + ",\"totalBytes\":" + size));
        File[] files = updateFiles();
        assertEquals(1, files.length);
        // The stored name joins the build file name with the verified hash.
        assertEquals("DRASAREN-Build2-" + apkHash + ".apk", files[0].getName());
    }

    @Test
    public void aDownloadOutlivesTurningTheDevice() throws Exception {
        download();
        // Switching to landscape and calling configurationChange recreates the activity, so the
        // WebView is looked up again on the new one.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        await(webOf(controller.get()), "\"status\":\"ready\"");
    }

    @Test
    public void aHashOtherThanTheManifestsLeavesNoFile() throws Exception {
        // The manifest's hash does not match the served APK, so verification has to fail.
        publish(folder, 2, true, "0".repeat(64));
        download();
        assertTrue(await(web, "HASH_MISMATCH").contains("\"status\":\"error\""));
        // After a mismatch the cache folder must hold no update file, not even a partial one.
        assertEquals(0, updateFiles().length);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        download();
        send("cancel");
        // The cancel answer is read at once, without idling.
        String state = web.getLastEvaluatedJavascript();
        assertTrue(state, state.contains("\"status\":\"available\"") && state.contains("\"errorCode\":\"CANCELLED\""));
        // Waiting and idling afterwards shows that no late progress or ready state from the worker
        // overwrites the cancelled state.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(state, web.getLastEvaluatedJavascript());
    }

    @Test
    public void installAsksForPermissionThenOpensTheInstaller() throws Exception {
        download();
        await(web, "\"status\":\"ready\"");
        send("install");
        confirm("Install update");
        // Without permission to install unknown apps, the activity reports permission and opens
        // the settings screen for it.
        await(web, "\"status\":\"permission\"");
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Coming back from settings without granting is simulated by pause then resume, which must
        // report a denial and keep the ready file.
        controller.pause().resume();
        assertTrue(await(web, "INSTALL_PERMISSION_DENIED").contains("\"status\":\"ready\""));

        // Granting the permission lets the same install command go on to the installer.
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        send("install");
        confirm("Install update");
        await(web, "\"status\":\"installing\"");
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's updates authority with a read grant, not
        // a file path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.drasaren.portuguesecoach.updates", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aWithdrawalSurvivesANewActivity() throws Exception {
        // A disabled manifest is expected to read as a withdrawn update.
        publish(folder, 2, false, apkHash);
        open();
        assertTrue(await(web, "UPDATE_WITHDRAWN").contains("\"status\":\"unavailable\""));
        // Re-enabling the manifest and opening a new activity still shows the withdrawal in the
        // very first state, so it outlives the activity.
        publish(folder, 2, true, apkHash);
        String state = open();
        assertTrue(state, state.contains("UPDATE_WITHDRAWN") && state.contains("\"status\":\"unavailable\""));
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void theDialogsFollowTheDeviceThenTheDocumentsLanguage() throws Exception {
        open();
        await(web, "\"status\":\"available\"");
        send("download");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transferir atualização", shadowOf(dialog).getTitle().toString());
        // The dialog is dismissed and the looper idled before the document switches the dialogs to
        // English.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        bridge(web).setLanguage("english");
        send("download");
        assertEquals("Download update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
