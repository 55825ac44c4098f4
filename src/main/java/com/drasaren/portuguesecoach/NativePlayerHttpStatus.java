/*
 * Pulls an HTTP status out of a media3 playback error by walking its cause chain for the first
 * InvalidResponseCodeException, returning 0 whenever no usable status turns up.
 */
package com.drasaren.portuguesecoach;

import androidx.media3.datasource.HttpDataSource;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class NativePlayerHttpStatus {
    private static final int MAX_CAUSE_DEPTH = 16;

    private NativePlayerHttpStatus() { }

    static int from(Throwable error) {
        // Identity set guards against cyclic cause chains.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = error;
        // The walk stops at null, after 16 links, or on meeting an exception already visited.
        for (int depth = 0;
             current != null && depth < MAX_CAUSE_DEPTH && seen.add(current);
             depth++) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                int status =
                        ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
                // Codes outside 100 to 599 are reported as 0, the same as no code.
                return status >= 100 && status <= 599 ? status : 0;
            }
            try {
                current = current.getCause();
            } catch (RuntimeException ignored) {
                // A getCause override that throws ends the search with 0.
                return 0;
            }
        }
        return 0;
    }
}
