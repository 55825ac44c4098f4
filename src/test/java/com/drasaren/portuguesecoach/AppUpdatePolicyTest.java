/*
 * Checks each AppUpdatePolicy rule on its own, with no network or device: manifest bounds and
 * strict JSON types, the one origin and path a URL may name, redirects and their limit, throttling
 * on both sides of each interval, identity codes in the order they are reported, and the
 * transfer's size, hash and cancel outcomes.
 */
package com.drasaren.portuguesecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasaren.portuguesecoach.AppUpdatePolicy.Failure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AppUpdatePolicyTest {
    /**
     * Sixty-four lowercase hex digits pass the sha256 format check, and the transfer test relies
     * on this differing from the payload's real digest to reach HASH_MISMATCH.
     */
    private static final String HASH = "a".repeat(64);
    /**
     * Its path equals apkPath(42), so every manifest case keeps versionCode 42; changing one
     * without the other makes safeURL refuse.
     */
    private static final String APK = "https://app-updates.example/downloads/android/DRASAREN-Build42.apk";

    static void refused(String code, TransportsTest.Rule rule) {
        TransportsTest.fails(code, Failure.class, rule);
    }

    private static void manifest(String pkg, long code, String name, long minSdk, long size, String hash, String url,
                                 String published) throws Failure {
        AppUpdatePolicy.manifestFields(pkg, code, name, minSdk, size, hash, url, published);
    }

    @Test
    public void manifestFieldsAcceptAValidReleaseAndRefuseEachBadField() throws Exception {
        // A fully valid release passes; the cases below shrink to a.b, name 1 and size 1, still
        // valid, and break one field each.
        manifest("com.drasaren.portuguesecoach", 42, "1.2.0", 26, 1024, HASH, APK, "2026-12-01T10:00:00Z");
        String[] packages = {"portuguesecoach", "com..drasaren", "1com.drasaren", "com.drasaren-x"};
        for (String pkg : packages) {
            // Refused for a single segment, an empty segment, a leading digit and a hyphen.
            refused("INVALID_MANIFEST", () -> manifest(pkg, 42, "1", 26, 1, HASH, APK, "2026-12-01T10:00:00Z"));
        }
        refused("INVALID_MANIFEST", () -> manifest("a.b", 0, "1", 26, 1, HASH, APK, "2026-12-01T10:00:00Z"));
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "", 26, 1, HASH, APK, "2026-12-01T10:00:00Z"));
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1".repeat(65), 26, 1, HASH, APK, "2026-12-01T10:00:00Z"));
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1", 0, 1, HASH, APK, "2026-12-01T10:00:00Z"));
        // 1 << 32 is 4,294,967,296, far beyond the minSdk ceiling of 1,000.
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1", 1L << 32, 1, HASH, APK, "2026-12-01T10:00:00Z"));
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1", 26, 0, HASH, APK, "2026-12-01T10:00:00Z"));
        // 1 << 40 bytes is 1 TiB, above the 512 MiB cap.
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1", 26, 1L << 40, HASH, APK, "2026-12-01T10:00:00Z"));
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1", 26, 1, "g".repeat(64), APK, "2026-12-01T10:00:00Z"));
        // The URL names Build41 while versionCode is 42, so safeURL sees the wrong path.
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1", 26, 1, HASH, APK.replace("42", "41"), "2026-12-01T10:00:00Z"));
        refused("INVALID_MANIFEST", () -> manifest("a.b", 42, "1", 26, 1, HASH, APK, "yesterday"));
    }

    @Test
    public void fieldsAreStrictJsonTypes() throws Exception {
        assertEquals(7L, AppUpdatePolicy.integerField(7));
        assertEquals(1L << 40, AppUpdatePolicy.integerField(1L << 40));
        assertEquals("7", AppUpdatePolicy.stringField("7"));
        // A numeric string, a whole-valued Double, Java null and a Boolean are all refused.
        for (Object value : new Object[] {"7", 7.0, null, true}) {
            refused("INVALID_MANIFEST", () -> AppUpdatePolicy.integerField(value));
        }
        // JSONObject.NULL is a sentinel object, not a String, so JSON null is refused.
        for (Object value : new Object[] {7, null, org.json.JSONObject.NULL}) {
            refused("INVALID_MANIFEST", () -> AppUpdatePolicy.stringField(value));
        }
    }

    @Test
    public void onlyTheExactPathOnTheUpdateOriginIsSafe() throws Exception {
        String path = AppUpdatePolicy.apkPath(42);
        assertEquals("/downloads/android/DRASAREN-Build42.apk", path);
        assertEquals(URI.create(APK), AppUpdatePolicy.safeURL(APK, path));
        // Host comparison ignores case and an explicit :443 counts as the default port.
        AppUpdatePolicy.safeURL("https://APP-UPDATES.example:443" + path, path);
        // One departure each: http, another host, user info, port 8443, a query, a fragment, a
        // percent-encoded letter in the raw path, a dot segment the raw path keeps, and
        // unparseable text.
        String[] unsafe = {"http://app-updates.example" + path, "https://other.example" + path,
                "https://user@app-updates.example" + path, "https://app-updates.example:8443" + path,
                APK + "?x=1", APK + "#x", "https://app-updates.example/downloads/android/%44RASAREN-Build42.apk",
                "https://app-updates.example/downloads/android/../android/DRASAREN-Build42.apk", "not a url"};
        for (String url : unsafe) {
            refused("INVALID_MANIFEST", () -> AppUpdatePolicy.safeURL(url, path));
        }
    }

    @Test
    public void redirectsResolveAgainstTheCurrentURIAndStayOnTheRequiredPath() throws Exception {
        String path = "/downloads/android/latest.json";
        URI current = URI.create("https://app-updates.example/old/latest.json");
        // Against /old/latest.json the location resolves from /old/ and .. climbs to the root,
        // giving /downloads/android/latest.json.
        assertEquals(URI.create("https://app-updates.example" + path),
                AppUpdatePolicy.redirect(current, "../downloads/android/latest.json", path, 0));
        AppUpdatePolicy.redirect(current, "https://app-updates.example" + path, path, 4);
        // At five followed the limit refuses before resolving, though the location names the right
        // path.
        refused("HTTP_ERROR", () -> AppUpdatePolicy.redirect(current, path, path, 5));
        refused("HTTP_ERROR", () -> AppUpdatePolicy.redirect(current, null, path, 0));
        refused("HTTP_ERROR", () -> AppUpdatePolicy.redirect(current, "https://evil.example" + path, path, 0));
        refused("HTTP_ERROR", () -> AppUpdatePolicy.redirect(current, "https://app-updates.example:444" + path, path, 0));
        refused("HTTP_ERROR", () -> AppUpdatePolicy.redirect(current, "/downloads/android/other.json", path, 0));
        // The caret makes URI.resolve throw IllegalArgumentException, which redirect also reports
        // as HTTP_ERROR.
        refused("HTTP_ERROR", () -> AppUpdatePolicy.redirect(current, "bad uri^", path, 0));
    }

    @Test
    public void checksAreThrottledByKind() {
        long now = 100_000_000L;
        // Zero counts as no earlier check; a lastCheck one ms ahead of now also passes.
        assertTrue(AppUpdatePolicy.mayCheck(now, 0, false));
        assertTrue(AppUpdatePolicy.mayCheck(now, now + 1, false));
        // Exactly 30,000 ms since the last check allows a manual one; 29,999 does not.
        assertTrue(AppUpdatePolicy.mayCheck(now, now - 30_000, true));
        assertFalse(AppUpdatePolicy.mayCheck(now, now - 29_999, true));
        // The automatic interval is 6 × 3,600,000 = 21,600,000 ms, inclusive at the boundary and
        // refused one ms short.
        assertTrue(AppUpdatePolicy.mayCheck(now, now - 6 * 3_600_000L, false));
        assertFalse(AppUpdatePolicy.mayCheck(now, now - 6 * 3_600_000L + 1, false));
    }

    @Test
    public void releaseAndArchiveIdentityGiveTheirCodes() throws Exception {
        // A code equal to the floor passes; only one below it is a rollback.
        AppUpdatePolicy.releaseIdentity("a.b", "a.b", 5, 5, 26, 26);
        refused("PACKAGE_MISMATCH", () -> AppUpdatePolicy.releaseIdentity("a.c", "a.b", 5, 5, 26, 26));
        refused("RELEASE_ROLLBACK", () -> AppUpdatePolicy.releaseIdentity("a.b", "a.b", 4, 5, 26, 26));
        refused("INCOMPATIBLE_DEVICE", () -> AppUpdatePolicy.releaseIdentity("a.b", "a.b", 5, 5, 27, 26));

        // Codes at or below the highest withdrawn one are refused, but a disabled manifest passes
        // even at that code.
        AppUpdatePolicy.releaseNotWithdrawn(true, 6, 5);
        AppUpdatePolicy.releaseNotWithdrawn(false, 5, 5);
        refused("UPDATE_WITHDRAWN", () -> AppUpdatePolicy.releaseNotWithdrawn(true, 5, 5));

        AppUpdatePolicy.archiveMetadata("2.0", "2.0", 26, 26, false);
        // Debuggable or a differing minSdk gives INVALID_APK, checked before the version name.
        refused("INVALID_APK", () -> AppUpdatePolicy.archiveMetadata("2.0", "2.0", 26, 26, true));
        refused("INVALID_APK", () -> AppUpdatePolicy.archiveMetadata("2.0", "2.0", 24, 26, false));
        refused("VERSION_MISMATCH", () -> AppUpdatePolicy.archiveMetadata("2.1", "2.0", 26, 26, false));

        String[] signers = {"x", "y"};
        // Signer order does not matter because the lists are compared as sets.
        AppUpdatePolicy.archiveIdentity("a.b", "a.b", 2, 2, 1, 26, 35, signers, new String[] {"y", "x"});
        refused("PACKAGE_MISMATCH", () -> AppUpdatePolicy.archiveIdentity("a.c", "a.b", 2, 2, 1, 26, 35, signers, signers));
        refused("VERSION_MISMATCH", () -> AppUpdatePolicy.archiveIdentity("a.b", "a.b", 3, 2, 1, 26, 35, signers, signers));
        // An APK code equal to the installed one is refused: it must be strictly newer.
        refused("VERSION_MISMATCH", () -> AppUpdatePolicy.archiveIdentity("a.b", "a.b", 2, 2, 2, 26, 35, signers, signers));
        refused("INCOMPATIBLE_DEVICE", () -> AppUpdatePolicy.archiveIdentity("a.b", "a.b", 2, 2, 1, 36, 35, signers, signers));
        // Null, empty, a subset and a different member, each tried as APK and as installed
        // signers.
        String[][] mismatched = {null, {}, {"x"}, {"x", "z"}};
        for (String[] other : mismatched) {
            refused("SIGNATURE_MISMATCH", () -> AppUpdatePolicy.archiveIdentity("a.b", "a.b", 2, 2, 1, 26, 35, other, signers));
            refused("SIGNATURE_MISMATCH", () -> AppUpdatePolicy.archiveIdentity("a.b", "a.b", 2, 2, 1, 26, 35, signers, other));
        }
    }

    @Test
    public void transferChecksSizeHashAndCancellation() throws Exception {
        byte[] payload = "payload".getBytes(StandardCharsets.UTF_8);
        String hash = AppUpdatePolicy.hex(AppUpdatePolicy.sha256().digest(payload));
        long[] progress = {0};
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AppUpdatePolicy.transfer(new ByteArrayInputStream(payload), output, payload.length, hash, observer(false, progress));
        assertEquals("payload", output.toString(StandardCharsets.UTF_8));
        assertEquals(payload.length, progress[0]);

        ByteArrayOutputStream excess = new ByteArrayOutputStream();
        // With size one short, the single seven-byte read already exceeds the six bytes left, so
        // it fails before writing and excess stays empty.
        refused("SIZE_MISMATCH", () -> AppUpdatePolicy.transfer(new ByteArrayInputStream(payload), excess,
                payload.length - 1, hash, observer(false, progress)));
        assertEquals(0, excess.size());
        // The stream ends at seven bytes, so the final total check against eight fails.
        refused("SIZE_MISMATCH", () -> AppUpdatePolicy.transfer(new ByteArrayInputStream(payload), null,
                payload.length + 1, hash, observer(false, progress)));
        refused("HASH_MISMATCH", () -> AppUpdatePolicy.transfer(new ByteArrayInputStream(payload), null,
                payload.length, HASH, observer(false, progress)));
        refused("CANCELLED", () -> AppUpdatePolicy.transfer(new ByteArrayInputStream(payload), null,
                payload.length, hash, observer(true, progress)));
    }

    private static AppUpdatePolicy.TransferObserver observer(boolean cancelled, long[] progress) {
        return new AppUpdatePolicy.TransferObserver() {
            @Override
            public boolean cancelled() {
                return cancelled;
            }

            @Override
            public void progress(long bytes) {
                progress[0] = bytes;
            }
        };
    }
}
