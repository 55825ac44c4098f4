/*
 * Maps a fixed allowlist of bundled images, chapter covers and word images in two asset folders,
 * between three forms: the asset path, a prefixed proxy name, and a file or appassets URL.
 * Anything outside the lists gives null. Every conversion passes through allowedAssetPath, so only
 * exact names from NAMES or WORD_NAMES are accepted. materialize then copies an allowed asset into
 * a target file through a temporary file in the same directory. It caps the size and abandons the
 * copy whenever the caller's stillWanted supplier turns false.
 */
package com.drasaren.portuguesecoach;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class BundledVocabularyCover {
    interface Opener {
        InputStream open(String assetPath) throws Exception;
    }

    private static final String ASSET_PREFIX = "app/vocabulary-covers/";
    private static final String WORD_PREFIX = "app/word-details/word-assets/";
    /**
     * 8 MiB cap on a copied asset.
     */
    private static final long MAX_BYTES = 8L * 1024L * 1024L;
    private static final Set<String> NAMES = new HashSet<>(Arrays.asList(
            "services.jpg", "shopping.jpg", "people.jpg", "appearance.jpg",
            "health.jpg", "home.jpg", "food.jpg", "eating-out.jpg",
            "work.jpg", "transport.jpg", "sports.jpg", "leisure.jpg",
            "study.jpg", "environment.jpg", "reference.jpg"
    ));
    private static final Set<String> WORD_NAMES = new HashSet<>(Arrays.asList(
            "32065b498fa580b1adf0f16986bfbe67.jpg",
            "32865b498fa580149ba6e9eb40d3366c.jpg",
            "32865b498fa5801cb394eeefbf6ca913.jpg",
            "32a65b498fa580879c0aca951402ae72.jpg",
            "32a65b498fa580b79591c01a4afb3cac.jpg",
            "33c65b498fa5807eb9edfa3b888f660f.jpg",
            "34465b498fa58070bbf4fdb0091017c2.jpg",
            "34a65b498fa580938fb9f30403e22f94.jpg",
            "35165b498fa58040a93aff10099c0bc3.jpg",
            "35165b498fa580b18a25ddeaa37692a6.jpg",
            "35665b498fa58063a922c15ec9dac3ef.jpg",
            "35665b498fa580789e7cc351c65aa064.jpg",
            "35965b498fa5800ca06fec840243ebc3.jpg",
            "35965b498fa5800f83cfda8d63d630b5.jpg",
            "35965b498fa5801092d1d5f52273f7ad.jpg",
            "35965b498fa58016bd82d8554f3f0e3a.jpg",
            "35965b498fa5808bb067f69621a34bfe.jpg",
            "35965b498fa58097b7e2d1b8aa79d50e.jpg",
            "35965b498fa580af830bc8ce7a8872e7.jpg",
            "35965b498fa580bcbec1f3c4b44320a7.jpg",
            "35965b498fa580c3b3c3c247a7a9dc46.jpg",
            "35965b498fa580c787b0de3d54c063f9.jpg",
            "35965b498fa580d2ae5ecbe3c5fe2bb2.jpg",
            "35965b498fa580d68f9fdb341b0d208d.jpg",
            "35965b498fa580dda6dbf561689e4818.jpg",
            "35965b498fa580ea956cea7d2b94a174.jpg",
            "35a65b498fa5800a9799e2e6d95ef40d.jpg",
            "35a65b498fa5800c925ef4402cc73777.jpg",
            "35a65b498fa580bbaa87fbfdff282053.jpg",
            "35a65b498fa580ff978adb03b557ea3f.jpg",
            "35e65b498fa580d6a5cbf1c69e4534f1.jpg",
            "36465b498fa58018bdbdda0dc5c6318e.jpg",
            "36465b498fa58021b771c74fa274a1f4.jpg",
            "36465b498fa58027b6cff3e320acf8f1.jpg",
            "36465b498fa580e8b8b0d7ef54de78a2.jpg",
            "37065b498fa5809d8decfbd13493fed0.jpg"
    ));

    /**
     * Only chapter covers resolve by bare name: "food.jpg" gives "app/vocabulary-covers/food.jpg",
     * while a word image name gives null.
     */
    static String assetPathForName(String name) {
        return NAMES.contains(name) ? ASSET_PREFIX + name : null;
    }

    /**
     * The part after the prefix must equal a listed name exactly, so subfolders and relative
     * segments never match.
     */
    private static boolean allowedAssetPath(String assetPath) {
        if (assetPath == null) return false;
        if (assetPath.startsWith(ASSET_PREFIX)) {
            return NAMES.contains(assetPath.substring(ASSET_PREFIX.length()));
        }
        return assetPath.startsWith(WORD_PREFIX)
                && WORD_NAMES.contains(assetPath.substring(WORD_PREFIX.length()));
    }

    /**
     * The prefix records which folder a name came from: app/vocabulary-covers/home.jpg becomes
     * chapter-home.jpg, and assetPathForProxyName maps it back.
     */
    static String proxyNameForAssetPath(String assetPath) {
        if (!allowedAssetPath(assetPath)) return null;
        return assetPath.startsWith(ASSET_PREFIX)
                ? "chapter-" + assetPath.substring(ASSET_PREFIX.length())
                : "word-" + assetPath.substring(WORD_PREFIX.length());
    }

    static String assetPathForProxyName(String proxyName) {
        if (proxyName == null) return null;
        if (proxyName.startsWith("chapter-")) {
            return assetPathForName(proxyName.substring("chapter-".length()));
        }
        // Word names are checked against WORD_NAMES here because assetPathForName only knows
        // chapter covers.
        if (proxyName.startsWith("word-")) {
            String displayName = proxyName.substring("word-".length());
            return WORD_NAMES.contains(displayName)
                    ? WORD_PREFIX + displayName
                    : null;
        }
        return null;
    }

    static String assetPathForURL(String url) {
        // Input longer than 512 characters is rejected before parsing.
        if (url == null || url.length() > 512) return null;
        try {
            URI uri = new URI(url);
            // A URL with a query or a fragment is rejected, so it must name the asset and nothing
            // more.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return null;
            }
            String prefix;
            if ("file".equalsIgnoreCase(uri.getScheme())
                    && (uri.getRawAuthority() == null || uri.getRawAuthority().isEmpty())) {
                prefix = "/android_asset/";
            } else if ("https".equalsIgnoreCase(uri.getScheme())
                    && "appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && uri.getPort() == -1) {
                prefix = "/assets/";
            } else {
                return null;
            }
            // The raw path is used, so percent-encoded names stay encoded and fail the exact
            // allowlist match.
            String rawPath = uri.getRawPath();
            if (rawPath == null || !rawPath.startsWith(prefix)) return null;
            String assetPath = rawPath.substring(prefix.length());
            return allowedAssetPath(assetPath) ? assetPath : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Version 2 with app/vocabulary-covers/food.jpg gives
     * bundled-vocabulary-cover:2:app/vocabulary-covers/food.jpg; a non-positive version or an
     * unlisted path gives null.
     */
    static String sourceIdentity(String assetPath, int version) {
        if (version <= 0 || !allowedAssetPath(assetPath)) return null;
        return "bundled-vocabulary-cover:" + version + ":" + assetPath;
    }

    static boolean materialize(
            String assetPath,
            Opener opener,
            File target,
            BooleanSupplier stillWanted
    ) throws Exception {
        // Version 1 is passed only to reuse the allowlist check, and the identity string is
        // discarded.
        if (sourceIdentity(assetPath, 1) == null || !stillWanted.getAsBoolean()) {
            return false;
        }
        // Any existing non-empty file counts as done, without being compared to the asset.
        if (target.isFile() && target.length() > 0L) return true;
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) return false;
        // Created next to the target, so the final move stays within one directory.
        File temporary = File.createTempFile(
                target.getName() + ".tmp-",
                "",
                parent
        );
        long total = 0L;
        try {
            try (InputStream input = opener.open(assetPath);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before writing, so a chunk that crosses 8 MiB
                    // is never written. Returning here still closes both streams, and the finally
                    // block deletes the partial file.
                    if (total > MAX_BYTES || !stillWanted.getAsBoolean()) return false;
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            // An empty asset counts as a failure instead of leaving a zero-length target.
            if (total == 0L || !stillWanted.getAsBoolean()) return false;
            try {
                // An atomic replace is tried first; if the file system rejects it, a plain
                // replacing move is used instead.
                Files.move(
                        temporary.toPath(),
                        target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (Exception atomicUnsupported) {
                Files.move(
                        temporary.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }
            // If the caller's interest ended during the move, the new target is removed so nothing
            // is left behind for a caller that gave up.
            if (!stillWanted.getAsBoolean()) {
                target.delete();
                return false;
            }
        } finally {
            // After a successful move the temporary path no longer exists and this delete does
            // nothing; on every early return it removes the partial copy.
            temporary.delete();
        }
        return true;
    }
}
