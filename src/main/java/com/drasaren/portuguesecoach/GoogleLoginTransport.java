/*
 * Sends a Google sign-in POST to a fixed path. It tries the first origin and moves to the second
 * only when connecting to the first fails a certificate handshake. The short execute passes real
 * connections and the system clock to the longer overload, which does all the work. One budget,
 * measured from a single start time, caps every phase: remaining() is re-checked between steps,
 * each socket timeout is clipped to what is left, and a scheduled disconnect drops the connection
 * when the budget runs out. The AccountGuard is polled around every network step, so a request
 * whose account changed mid-flight fails with STALE_SESSION instead of returning.
 */
package com.drasaren.portuguesecoach;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

final class GoogleLoginTransport {
    static final String PATH = "api/native/auth/google";
    static final String CERTIFICATE_ERROR = "GOOGLE_LOGIN_CERTIFICATE_UNTRUSTED";
    static final int CONNECT_TIMEOUT_MS = 20_000;
    static final int READ_TIMEOUT_MS = 120_000;
    /**
     * Ceiling for the whole call: a larger caller budget is cut down to this value, while a
     * smaller one is kept as given.
     */
    static final int TOTAL_TIMEOUT_MS = 120_000;

    private static final String[] ORIGINS = {
            "https://api-primary.example/",
            "https://api-fallback.example/"
    };
    /**
     * One daemon thread shared by all calls; it only runs the scheduled disconnects, and as a
     * daemon it does not keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "coach-google-login-deadline");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * These let the long execute overload run with supplied connections and time instead of real
     * ones; the guard reports whether the account that started the request is still current.
     */
    interface ConnectionFactory { HttpsURLConnection open(URL url) throws IOException; }
    interface Clock { long nanoTime(); }
    interface AccountGuard { boolean isCurrent(); }

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) { this.status = status; this.body = body; }
    }

    private GoogleLoginTransport() { }

    /**
     * Only POSTs to PATH without a bearer session qualify; anything else makes execute throw
     * UNSUPPORTED_GOOGLE_LOGIN_REQUEST before any network work.
     */
    static boolean supports(String path, String method, boolean bearerSession) {
        return !bearerSession && "POST".equals(method) && PATH.equals(path);
    }

    static Response execute(
            String path, String method, boolean bearerSession, String body, AccountGuard guard)
            throws IOException {
        return execute(
                path,
                method,
                bearerSession,
                body,
                guard,
                url -> (HttpsURLConnection) url.openConnection(),
                System::nanoTime,
                TOTAL_TIMEOUT_MS);
    }

    static Response execute(
            String path,
            String method,
            boolean bearerSession,
            String body,
            AccountGuard guard,
            ConnectionFactory connections,
            Clock clock,
            int totalTimeoutMs) throws IOException {
        if (!supports(path, method, bearerSession)) {
            throw new IOException("UNSUPPORTED_GOOGLE_LOGIN_REQUEST");
        }
        if (totalTimeoutMs <= 0) {
            throw new SocketTimeoutException("GOOGLE_LOGIN_TIMEOUT");
        }
        // For example, a budget of 300000 becomes 120000, while 5000 stays 5000.
        int effectiveTotalTimeoutMs = Math.min(totalTimeoutMs, TOTAL_TIMEOUT_MS);
        long started = clock.nanoTime();
        // The body is encoded once so both attempts send identical bytes; a null body goes out
        // empty with a Content-Length of 0.
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        for (int index = 0; index < ORIGINS.length; index++) {
            ensureCurrent(guard);
            // Fails with a timeout before opening a connection if a slow first attempt already
            // used up the budget.
            remaining(clock, started, effectiveTotalTimeoutMs);
            HttpsURLConnection connection = connections.open(new URL(ORIGINS[index] + PATH));
            ScheduledFuture<?> deadline = null;
            try {
                int totalRemaining = remaining(clock, started, effectiveTotalTimeoutMs);
                // Redirects are not followed, so a 3xx reply comes back as the status with its own
                // body.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                // Connect and initial read limits never exceed what is left: with 7000 ms
                // remaining both become 7000 rather than 20000.
                connection.setConnectTimeout(Math.min(CONNECT_TIMEOUT_MS, totalRemaining));
                connection.setReadTimeout(Math.min(CONNECT_TIMEOUT_MS, totalRemaining));
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-DRASAREN-Platform", "android");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // Fixed-length streaming sends the exact Content-Length and lets the bytes go out
                // without being buffered whole.
                connection.setFixedLengthStreamingMode(bytes.length);
                // Hard deadline: drop the connection once the overall budget is spent.
                deadline = DEADLINES.schedule(
                        connection::disconnect, totalRemaining, TimeUnit.MILLISECONDS);
                ensureCurrent(guard);
                try {
                    connection.connect();
                } catch (IOException error) {
                    // Only a certificate failure on the first origin falls back to the next one.
                    if (index == 0 && ApiGetRecoveryPolicy.isCertificateHandshakeFailure(error)) {
                        // Before moving on, the account and budget are checked again; the finally
                        // block still runs on continue, cancelling this attempt's deadline and
                        // disconnecting it.
                        ensureCurrent(guard);
                        remaining(clock, started, effectiveTotalTimeoutMs);
                        continue;
                    }
                    // Any other connect failure, or a certificate failure on the second origin,
                    // ends the call; the outer catch turns certificate failures into
                    // CERTIFICATE_ERROR.
                    throw error;
                }
                ensureCurrent(guard);
                // Once connected, the read limit becomes the remaining budget, capped at
                // READ_TIMEOUT_MS, for the upload and the wait for headers.
                connection.setReadTimeout(
                        Math.min(READ_TIMEOUT_MS, remaining(clock, started, effectiveTotalTimeoutMs)));
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                ensureCurrent(guard);
                remaining(clock, started, effectiveTotalTimeoutMs);
                // Blocks until the status line arrives, bounded by the read timeout and by the
                // scheduled disconnect.
                int status = connection.getResponseCode();
                // 2xx and 3xx bodies come from the input stream, others from the error stream,
                // which may be null; readAll turns null into an empty body.
                InputStream input = status >= 200 && status < 400
                        ? connection.getInputStream() : connection.getErrorStream();
                String text = readAll(input, connection, clock, started, effectiveTotalTimeoutMs);
                ensureCurrent(guard);
                // A response that finished after the budget or after an account switch is
                // discarded instead of returned.
                remaining(clock, started, effectiveTotalTimeoutMs);
                return new Response(status, text);
            } catch (IOException error) {
                // Certificate failures that reach here come back as CERTIFICATE_ERROR with the
                // original as cause; timeouts, STALE_SESSION and other errors pass through
                // unchanged.
                if (ApiGetRecoveryPolicy.isCertificateHandshakeFailure(error)) {
                    throw new IOException(CERTIFICATE_ERROR, error);
                }
                throw error;
            } finally {
                // Cancelling keeps the scheduled disconnect from running after the call has ended;
                // disconnect always runs, so each attempt releases its connection.
                if (deadline != null) deadline.cancel(false);
                connection.disconnect();
            }
        }
        // Reached only if the loop finishes without returning or throwing.
        throw new IOException(CERTIFICATE_ERROR);
    }

    private static void ensureCurrent(AccountGuard guard) throws IOException {
        // A null guard counts as stale, so every call must supply one.
        if (guard == null || !guard.isCurrent()) throw new IOException("STALE_SESSION");
    }

    private static int remaining(Clock clock, long started, int totalTimeoutMs)
            throws SocketTimeoutException {
        // A clock reading earlier than started is clamped to 0 elapsed. Example: a 120000 ms
        // budget with 119500 ms elapsed leaves 500; at 120000 or more it throws
        // GOOGLE_LOGIN_TIMEOUT.
        long elapsed = TimeUnit.NANOSECONDS.toMillis(Math.max(0L, clock.nanoTime() - started));
        long remaining = totalTimeoutMs - elapsed;
        if (remaining <= 0L) throw new SocketTimeoutException("GOOGLE_LOGIN_TIMEOUT");
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    private static String readAll(
            InputStream input, HttpsURLConnection connection, Clock clock, long started,
            int totalTimeoutMs) throws IOException {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while (true) {
                // The read timeout is reset before each line, so a slowly trickling body still
                // cannot outlast the overall budget.
                connection.setReadTimeout(
                        Math.min(READ_TIMEOUT_MS, remaining(clock, started, totalTimeoutMs)));
                line = reader.readLine();
                if (line == null) return builder.toString();
                // Lines are rejoined with '\n', so CRLF endings become LF and the text always ends
                // with a newline when non-empty.
                builder.append(line).append('\n');
            }
        }
    }
}
