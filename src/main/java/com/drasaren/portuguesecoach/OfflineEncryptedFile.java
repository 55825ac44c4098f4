/*
 * Stores a stream as AES-GCM sealed 64 KiB chunks and reads it back with random access. write
 * seals each chunk with its own nonce and a chunk-index AAD, then fills in the plain length in the
 * header. Reader checks the header and total file size against that length, then decrypts chunks
 * on demand, keeping the most recent one cached. Writer and reader must use the same key and aad
 * string.
 */
package com.drasaren.portuguesecoach;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class OfflineEncryptedFile {
    static final int CHUNK = 64 * 1024;

    private static final byte[] MAGIC = "CISVID01".getBytes(StandardCharsets.US_ASCII);
    /**
     * 8 magic bytes, 4-byte chunk size, 8-byte plain length and 4 reserved bytes.
     */
    private static final int HEADER = 24;
    private static final int NONCE = 12;
    private static final int TAG = 16;

    /**
     * Receives the plaintext byte count so far; throwing from it aborts the write.
     */
    interface Progress { void check(long bytes) throws IOException; }

    // Layout: magic, chunk size, plain length, reserved int; then per chunk nonce + sealed bytes.
    static long write(InputStream source, File target, SecretKey key, String aad, Progress progress)
            throws IOException {
        byte[] plain = new byte[CHUNK];
        long total = 0;
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            // Truncates anything already in the target.
            file.setLength(0);
            file.write(MAGIC);
            file.writeInt(CHUNK);
            // Left as -1 until the end, so an interrupted write leaves a file that Reader rejects
            // as INCOMPLETE_CACHE.
            file.writeLong(-1L);
            file.writeInt(0);
            while (true) {
                progress.check(total);
                int count = 0;
                // Fills a whole chunk because the source may return short reads; a read of 0 just
                // retries.
                while (count < CHUNK) {
                    int read = source.read(plain, count, CHUNK - count);
                    if (read < 0) break;
                    if (read == 0) continue;
                    count += read;
                    progress.check(total + count);
                }
                // An empty source, or one ending exactly on a chunk boundary, adds no further
                // chunk.
                if (count == 0) break;
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No parameters are given, so the provider chooses the nonce; it is read back and
                // stored ahead of the ciphertext, and any length other than 12 aborts.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // total / CHUNK is the chunk index because every earlier chunk is full; binding it
                // in the AAD makes a chunk moved to another position fail authentication.
                cipher.updateAAD(aad(aad, total / CHUNK));
                byte[] sealed = cipher.doFinal(plain, 0, count);
                byte[] nonce = cipher.getIV();
                if (nonce.length != NONCE) throw new IOException("INVALID_NONCE");
                file.write(nonce);
                // sealed holds count bytes of ciphertext followed by the 16-byte tag.
                file.write(sealed);
                total += count;
                progress.check(total);
                // Only the last chunk can be short.
                if (count < CHUNK) break;
            }
            // Offset 12 is the plain-length field, right after the 8-byte magic and 4-byte chunk
            // size.
            file.seek(MAGIC.length + Integer.BYTES);
            file.writeLong(total);
            file.getFD().sync();
        } catch (GeneralSecurityException error) {
            throw new IOException("ENCRYPTION_ERROR", error);
        } finally {
            // The plaintext buffer is wiped whether the write succeeded or failed.
            Arrays.fill(plain, (byte) 0);
        }
        return total;
    }

    private static byte[] aad(String base, long chunk) {
        return (base + ":" + chunk).getBytes(StandardCharsets.UTF_8);
    }

    static final class Reader implements AutoCloseable {
        final long length;
        private final RandomAccessFile file;
        private final SecretKey key;
        private final String aad;
        private long position;
        /**
         * -1 means no chunk is cached yet.
         */
        private long cachedIndex = -1;
        private byte[] cached;

        Reader(File source, SecretKey key, String aad, long expectedPlainLength)
                throws IOException {
            file = new RandomAccessFile(source, "r");
            this.key = key;
            this.aad = aad;
            try {
                byte[] magic = new byte[MAGIC.length];
                file.readFully(magic);
                if (!Arrays.equals(magic, MAGIC) || file.readInt() != CHUNK) {
                    throw new IOException("INVALID_CACHE");
                }
                length = file.readLong();
                file.readInt();
                // A negative expectedPlainLength skips the match against the caller's expected
                // size.
                if (length < 0
                        || (expectedPlainLength >= 0 && length != expectedPlainLength)) {
                    throw new IOException("INCOMPLETE_CACHE");
                }
                // Example: length 100000 gives 2 chunks, so the file must be 24 + 100000 + 2 × 28
                // = 100080 bytes; any other size is rejected.
                long chunks = (length + CHUNK - 1) / CHUNK;
                if (file.length() != HEADER + length + chunks * (NONCE + TAG)) {
                    throw new IOException("INCOMPLETE_CACHE");
                }
            } catch (IOException error) {
                // The file is closed here because a failed constructor leaves the caller nothing
                // to close.
                file.close();
                throw error;
            }
        }

        void seek(long target) throws IOException {
            // Seeking to exactly length is allowed; the next read then returns -1.
            if (target < 0 || target > length) throw new EOFException("INVALID_SEEK");
            position = target;
        }

        int read(byte[] out, int offset, int requested) throws IOException {
            if (requested == 0) return 0;
            if (position >= length) return -1;
            int done = 0;
            // Copies across chunk boundaries and decrypts a chunk only when position enters it:
            // from 65530 asking for 10, 6 bytes come from chunk 0 and 4 from chunk 1.
            while (done < requested && position < length) {
                long index = position / CHUNK;
                if (cachedIndex != index) load(index);
                int inside = (int) (position % CHUNK);
                int copy = Math.min(requested - done, cached.length - inside);
                System.arraycopy(cached, inside, out, offset + done, copy);
                done += copy;
                position += copy;
            }
            return done;
        }

        private void load(long index) throws IOException {
            // The last chunk may be short: with length 100000, chunk 1 holds 100000 − 65536 =
            // 34464 bytes.
            int size = (int) Math.min(CHUNK, length - index * CHUNK);
            byte[] nonce = new byte[NONCE];
            byte[] sealed = new byte[size + TAG];
            try {
                // Each earlier chunk is full and takes 12 + 65536 + 16 = 65564 bytes, so chunk 2
                // starts at 24 + 2 × 65564 = 131152.
                file.seek(HEADER + index * (CHUNK + NONCE + TAG));
                file.readFully(nonce);
                file.readFully(sealed);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG * 8, nonce));
                cipher.updateAAD(aad(aad, index));
                // doFinal checks the tag; a wrong key, aad or chunk position raises a
                // GeneralSecurityException, reported as CACHE_AUTHENTICATION_FAILED.
                byte[] plain = cipher.doFinal(sealed);
                // The cache is only replaced after a successful decrypt, and the previous
                // plaintext is wiped first.
                if (cached != null) Arrays.fill(cached, (byte) 0);
                cached = plain;
                cachedIndex = index;
            } catch (GeneralSecurityException error) {
                throw new IOException("CACHE_AUTHENTICATION_FAILED", error);
            } finally {
                Arrays.fill(sealed, (byte) 0);
            }
        }

        @Override
        public void close() throws IOException {
            // Wipes the cached plaintext before closing the file.
            if (cached != null) Arrays.fill(cached, (byte) 0);
            cached = null;
            file.close();
        }
    }
}
