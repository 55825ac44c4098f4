/*
 * Exercises several helpers through their results: BundledVocabularyCover's path forms and guarded
 * copy, MediaLanguagePreferences' normalization and language lists, NativePlayerHttpStatus's
 * cause-chain search, OfflineEncryptedFile's round trip, seeks and refusals, and
 * WebViewRecoveryPolicy's rate limit. Expected failures go through TransportsTest.fails with a
 * message and exception type.
 */
package com.drasaren.portuguesecoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HelpersTest {
    private static final String COVER = "app/vocabulary-covers/food.jpg";
    private static final String WORD = "app/word-details/word-assets/32065b498fa580b1adf0f16986bfbe67.jpg";

    @Test
    public void coversAndWordImagesMapBetweenTheirThreeForms() {
        assertEquals(COVER, BundledVocabularyCover.assetPathForName("food.jpg"));
        // A cover gets a chapter- proxy name and a word image a word- one that keeps its hex name.
        assertEquals("chapter-food.jpg", BundledVocabularyCover.proxyNameForAssetPath(COVER));
        assertEquals("word-32065b498fa580b1adf0f16986bfbe67.jpg", BundledVocabularyCover.proxyNameForAssetPath(WORD));
        for (String path : new String[] {COVER, WORD}) {
            assertEquals(path, BundledVocabularyCover.assetPathForProxyName(BundledVocabularyCover.proxyNameForAssetPath(path)));
            assertEquals(path, BundledVocabularyCover.assetPathForURL("file:///android_asset/" + path));
            assertEquals(path, BundledVocabularyCover.assetPathForURL("https://appassets.androidplatform.net/assets/" + path));
        }
        assertEquals("bundled-vocabulary-cover:2:" + COVER, BundledVocabularyCover.sourceIdentity(COVER, 2));
        assertNull(BundledVocabularyCover.sourceIdentity(COVER, 0));
        assertNull(BundledVocabularyCover.sourceIdentity("app/vocabulary-covers/cat.jpg", 1));
    }

    @Test
    public void unlistedOrDisguisedAssetsAreRefused() {
        // A word image's name is not a cover name, and cat.jpg is not listed.
        assertNull(BundledVocabularyCover.assetPathForName("32065b498fa580b1adf0f16986bfbe67.jpg"));
        assertNull(BundledVocabularyCover.assetPathForName("cat.jpg"));
        // Neither a subfolder nor a .. segment that would land on a listed cover is accepted.
        assertNull(BundledVocabularyCover.proxyNameForAssetPath("app/vocabulary-covers/sub/food.jpg"));
        assertNull(BundledVocabularyCover.proxyNameForAssetPath("app/word-details/word-assets/../../vocabulary-covers/food.jpg"));
        // A prefix must pair with its own family, and a bare name without a prefix is refused.
        assertNull(BundledVocabularyCover.assetPathForProxyName("word-food.jpg"));
        assertNull(BundledVocabularyCover.assetPathForProxyName("food.jpg"));
        // Each URL differs from an accepted form by one thing: an encoded letter, a query, a
        // fragment, a host in a file URL, another host, port 444, user info, plain http, or a dot
        // segment.
        String[] urls = {"file:///android_asset/app/vocabulary-covers/f%6Fod.jpg", "file:///android_asset/" + COVER + "?v=1",
                "file:///android_asset/" + COVER + "#top", "file://host/android_asset/" + COVER,
                "https://other.example/assets/" + COVER, "https://appassets.androidplatform.net:444/assets/" + COVER,
                "https://user@appassets.androidplatform.net/assets/" + COVER, "http://appassets.androidplatform.net/assets/" + COVER,
                "file:///android_asset/app/vocabulary-covers/../vocabulary-covers/food.jpg"};
        for (String url : urls) {
            assertNull(url, BundledVocabularyCover.assetPathForURL(url));
        }
    }

    @Test
    public void materializeCopiesAWantedAssetAndLeavesNothingOtherwise() throws Exception {
        File folder = Files.createTempDirectory("covers").toFile();
        File target = new File(folder, "nested/food.jpg");
        byte[] image = {1, 2, 3};
        // The last argument answers whether the asset is still wanted; here always yes, and the
        // missing nested folder must be created for the copy.
        assertTrue(BundledVocabularyCover.materialize(COVER, path -> new ByteArrayInputStream(image), target, () -> true));
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
        // An unlisted path must be refused before the opener runs, which would throw if called.
        assertFalse(BundledVocabularyCover.materialize("app/vocabulary-covers/cat.jpg", path -> {
            throw new AssertionError("opened an unlisted asset");
        }, new File(folder, "cat.jpg"), () -> true));

        InputStream oversized = new InputStream() {
            // One byte over 8 MiB: 8,388,609 zero bytes.
            private long left = 8L * 1024 * 1024 + 1;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }
        };
        File other = new File(folder, "other/home.jpg");
        // An empty asset and an oversized one are both refused and must leave no file, not even a
        // partial one, in the target folder.
        for (InputStream asset : new InputStream[] {new ByteArrayInputStream(new byte[0]), oversized}) {
            assertFalse(BundledVocabularyCover.materialize("app/vocabulary-covers/home.jpg", path -> asset, other, () -> true));
            assertEquals(0, other.getParentFile().list().length);
        }
        // Still wanted when asked on entry and after the read, no longer when the copy is done.
        int[] asked = {0};
        // Refusing only at the third ask still has to delete the finished copy.
        assertFalse(BundledVocabularyCover.materialize("app/vocabulary-covers/home.jpg",
                path -> new ByteArrayInputStream(image), other, () -> asked[0]++ < 2));
        assertEquals(0, other.getParentFile().list().length);
    }

    @Test
    public void mediaLanguagesFollowTheNormalizedSetting() {
        // Trimming and case are ignored, three-letter and regional forms fold to one code, and
        // empty or null falls back to BR.
        String[][] normalized = {{" eng ", "EN"}, {"en", "EN"}, {"spa", "ES"}, {"pt-pt", "PT"}, {"PT", "PT"},
                {"PT-BR", "BR"}, {"", "BR"}, {null, "BR"}};
        for (String[] given : normalized) {
            assertEquals(given[1], MediaLanguagePreferences.normalize(given[0]));
        }
        // Audio lists give the two-letter then three-letter code; Portuguese puts the regional tag
        // first, and null yields the Brazilian list.
        assertArrayEquals(new String[] {"en", "eng"}, MediaLanguagePreferences.audioLanguages("eng"));
        assertArrayEquals(new String[] {"es", "spa"}, MediaLanguagePreferences.audioLanguages("es"));
        assertArrayEquals(new String[] {"pt-PT", "pt", "por"}, MediaLanguagePreferences.audioLanguages("pt"));
        assertArrayEquals(new String[] {"pt-BR", "pt", "por"}, MediaLanguagePreferences.audioLanguages(null));

        // Speech lists put the chosen region first, its sibling second and the bare language last;
        // a language without a list, or null, gives an empty array.
        assertArrayEquals(new String[] {"pt-BR", "pt-PT", "pt"}, MediaLanguagePreferences.speechLanguages("pt_BR"));
        assertArrayEquals(new String[] {"pt-PT", "pt-BR", "pt"}, MediaLanguagePreferences.speechLanguages("PT-pt"));
        assertArrayEquals(new String[] {"en-US", "en-GB", "en"}, MediaLanguagePreferences.speechLanguages("en"));
        assertArrayEquals(new String[] {"en-GB", "en-US", "en"}, MediaLanguagePreferences.speechLanguages("en_GB"));
        assertArrayEquals(new String[] {"es-ES", "es-MX", "es"}, MediaLanguagePreferences.speechLanguages(" es "));
        assertArrayEquals(new String[] {"es-MX", "es-ES", "es"}, MediaLanguagePreferences.speechLanguages("es-mx"));
        assertEquals(0, MediaLanguagePreferences.speechLanguages("fr").length);
        assertEquals(0, MediaLanguagePreferences.speechLanguages(null).length);
    }

    /**
     * Builds a media3 response-code exception carrying only the status, with empty headers and
     * body.
     */
    private static HttpDataSource.InvalidResponseCodeException status(int code) {
        return new HttpDataSource.InvalidResponseCodeException(code, null, null, Collections.emptyMap(),
                new DataSpec(Uri.parse("https://media.example/a.mp3")), new byte[0]);
    }

    @Test
    public void playerStatusIsFoundUnderOtherCauses() {
        // The status is found two causes down, inside an IOException inside a RuntimeException.
        assertEquals(404, NativePlayerHttpStatus.from(new RuntimeException(new IOException(status(404)))));
        // 600 and 99 both give 0, as do a plain exception and null.
        assertEquals(0, NativePlayerHttpStatus.from(status(600)));
        assertEquals(0, NativePlayerHttpStatus.from(status(99)));
        assertEquals(0, NativePlayerHttpStatus.from(new IOException("plain")));
        assertEquals(0, NativePlayerHttpStatus.from(null));
        // first and second are made each other's cause; the search must end and return 0 instead
        // of looping.
        IOException first = new IOException("first");
        IOException second = new IOException("second", first);
        first.initCause(second);
        assertEquals(0, NativePlayerHttpStatus.from(first));
        // A getCause that throws must yield 0 rather than let the exception escape.
        assertEquals(0, NativePlayerHttpStatus.from(new IOException("throws") {
            @Override
            public synchronized Throwable getCause() {
                throw new IllegalStateException();
            }
        }));
    }

    private static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");

    @Test
    public void anEncryptedFileReadsBackWithSeeksAcrossChunks() throws Exception {
        byte[] source = new byte[150_000];
        new Random(7).nextBytes(source);
        File file = File.createTempFile("offline", ".bin");
        assertEquals(source.length, OfflineEncryptedFile.write(new ByteArrayInputStream(source), file, KEY, "lesson-1", bytes -> { }));
        try (OfflineEncryptedFile.Reader reader = new OfflineEncryptedFile.Reader(file, KEY, "lesson-1", source.length)) {
            byte[] all = new byte[source.length];
            int done = 0;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full.
            while (done < all.length) {
                done += reader.read(all, done, all.length - done);
            }
            assertArrayEquals(source, all);
            assertEquals(-1, reader.read(all, 0, 1));
            // Reading 10 bytes from 65,530 straddles the 65,536 mark and must match the source
            // slice.
            reader.seek(65_530);
            byte[] across = new byte[10];
            assertEquals(10, reader.read(across, 0, 10));
            assertArrayEquals(Arrays.copyOfRange(source, 65_530, 65_540), across);
            // A seek one past the end fails with INVALID_SEEK as an EOFException.
            TransportsTest.fails("INVALID_SEEK", EOFException.class, () -> reader.seek(source.length + 1));
        }
        byte[] otherKey = new byte[16];
        otherKey[0] = 1;
        // Index 0 pairs a key differing in its first byte with the right label, index 1 the right
        // key with another label; each must fail authentication on the first read.
        SecretKey[] keys = {new SecretKeySpec(otherKey, "AES"), KEY};
        String[] aads = {"lesson-1", "lesson-2"};
        for (int index = 0; index < 2; index++) {
            SecretKey key = keys[index];
            String aad = aads[index];
            TransportsTest.fails("CACHE_AUTHENTICATION_FAILED", IOException.class, () -> {
                try (OfflineEncryptedFile.Reader reader = new OfflineEncryptedFile.Reader(file, key, aad, -1)) {
                    reader.read(new byte[1], 0, 1);
                }
            });
        }
    }

    @Test
    public void incompleteEncryptedFilesAreRefused() throws Exception {
        byte[] source = new byte[100_000];
        File file = File.createTempFile("offline", ".bin");
        OfflineEncryptedFile.write(new ByteArrayInputStream(source), file, KEY, "a", bytes -> { });
        // Claiming 99,999 bytes for a file written with 100,000 is refused when the reader opens.
        incomplete(file, 99_999);
        // Dropping the last stored byte also makes the file incomplete, even with -1 as the
        // length.
        try (RandomAccessFile truncated = new RandomAccessFile(file, "rw")) {
            truncated.setLength(truncated.length() - 1);
        }
        incomplete(file, -1);
        // A write aborted once progress passes 70,000 bytes lets its IOException out unchanged,
        // and the file it leaves is refused too.
        TransportsTest.fails("interrupted", IOException.class,
                () -> OfflineEncryptedFile.write(new ByteArrayInputStream(source), file, KEY, "a", bytes -> {
                    if (bytes > 70_000) {
                        throw new IOException("interrupted");
                    }
                }));
        incomplete(file, -1);
    }

    private static void incomplete(File file, long expectedLength) {
        TransportsTest.fails("INCOMPLETE_CACHE", IOException.class,
                () -> new OfflineEncryptedFile.Reader(file, KEY, "a", expectedLength).close());
    }

    @Test
    public void recoveriesAreLimitedToTwoPerWindow() {
        WebViewRecoveryPolicy policy = new WebViewRecoveryPolicy();
        // Grants at -5,000 and 60,000, a refusal at 119,999 and a grant at 120,000; the pattern
        // repeats at 200,000, 239,999 and 240,000, each limit probed one millisecond short.
        assertTrue(policy.requestAutomaticRecovery(-5_000));
        assertTrue(policy.requestAutomaticRecovery(60_000));
        assertFalse(policy.requestAutomaticRecovery(119_999));
        assertTrue(policy.requestAutomaticRecovery(120_000));
        assertTrue(policy.requestAutomaticRecovery(200_000));
        assertFalse(policy.requestAutomaticRecovery(239_999));
        assertTrue(policy.requestAutomaticRecovery(240_000));
    }
}
