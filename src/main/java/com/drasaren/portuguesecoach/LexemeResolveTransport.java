/*
 * Posts a lexeme resolve request to a fixed path, optionally with a bearer token. It tries the
 * first origin and falls back to the second only when connecting to the first fails a certificate
 * handshake. The short execute hands real connections and the system clock to the longer overload.
 * A single budget from one start time bounds the whole exchange: remaining() is checked between
 * phases, socket timeouts are clipped to it, and a scheduled disconnect enforces it. The
 * AccountGuard is consulted around each network step so a stale account's result never comes back.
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

final class LexemeResolveTransport {
    static final String PATH = "api/native/lexemes/resolve";
    static final String CERTIFICATE_ERROR = "API_CERTIFICATE_UNTRUSTED";
    static final int CONNECT_TIMEOUT_MS = 20_000;
    static final int READ_TIMEOUT_MS = 120_000;
    /**
     * A caller budget above this is reduced to it; smaller budgets are used as given.
     */
    static final int TOTAL_TIMEOUT_MS = 120_000;

    private static final String[] ORIGINS = {
            "https://api-primary.example/",
            "https://api-fallback.example/"
    };
    /**
     * Shared daemon thread whose only job is running the per-request disconnects; it does not keep
     * the process alive.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "coach-lexeme-resolve-deadline");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Connections and time can be supplied to the long execute overload; the guard says whether
     * the requesting account is still the active one.
     */
    interface ConnectionFactory { HttpsURLConnection open(URL url) throws IOException; }
    interface Clock { long nanoTime(); }
    interface AccountGuard { boolean isCurrent(); }

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private LexemeResolveTransport() { }

    static boolean supports(String path, String method, boolean bearerSession) {
        // Any POST to PATH is accepted, with or without a bearer session; bearerSession only
        // affects whether an Authorization header is sent.
        return "POST".equals(method) && PATH.equals(path);
    }

    static Response execute(
            String path, String method, boolean bearerSession, String bearer,
            String body, AccountGuard guard) throws IOException {
        // Uses real HTTPS connections, System.nanoTime and the full TOTAL_TIMEOUT_MS budget.
        return execute(
                path,
                method,
                bearerSession,
                bearer,
                body,
                guard,
                url -> (HttpsURLConnection) url.openConnection(),
                System::nanoTime,
                TOTAL_TIMEOUT_MS);
    }

    static Response execute(
            String path, String method, boolean bearerSession, String bearer,
            String body, AccountGuard guard, ConnectionFactory connections,
            Clock clock, int totalTimeoutMs) throws IOException {
        if (!supports(path, method, bearerSession)) {
            throw new IOException("UNSUPPORTED_LEXEME_RESOLVE_REQUEST");
        }
        if (totalTimeoutMs <= 0) throw new SocketTimeoutException("API_REQUEST_TIMEOUT");
        // Example: 200000 is cut to 120000, while 8000 is kept.
        int effectiveTotalTimeoutMs = Math.min(totalTimeoutMs, TOTAL_TIMEOUT_MS);
        long started = clock.nanoTime();
        // Encoding once up front means a fallback attempt resends the same bytes; null is sent as
        // an empty body.
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        for (int index = 0; index < ORIGINS.length; index++) {
            ensureCurrent(guard);
            // Stops with API_REQUEST_TIMEOUT before opening a connection if the budget is already
            // gone.
            remaining(clock, started, effectiveTotalTimeoutMs);
            HttpsURLConnection connection =
                    connections.open(new URL(ORIGINS[index] + PATH));
            ScheduledFuture<?> deadline = null;
            try {
                int totalRemaining = remaining(clock, started, effectiveTotalTimeoutMs);
                // Redirects are reported as their own status and body, not followed.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                // Both limits are clipped to the budget left: 3000 ms remaining gives 3000 instead
                // of 20000.
                connection.setConnectTimeout(Math.min(CONNECT_TIMEOUT_MS, totalRemaining));
                connection.setReadTimeout(Math.min(CONNECT_TIMEOUT_MS, totalRemaining));
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-DRASAREN-Platform", "android");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The token is attached only for a bearer session with a non-null, non-empty
                // token; otherwise the request goes out without Authorization.
                if (bearerSession && bearer != null && !bearer.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                connection.setDoOutput(true);
                // Declares the exact body length so the upload streams instead of being buffered.
                connection.setFixedLengthStreamingMode(bytes.length);
                // Hard deadline: drop the connection once the overall budget is spent.
                deadline = DEADLINES.schedule(
                        connection::disconnect, totalRemaining, TimeUnit.MILLISECONDS);
                ensureCurrent(guard);
                try {
                    connection.connect();
                } catch (IOException error) {
                    // Only a certificate failure on the first origin falls back to the next one.
                    if (index == 0
                            && ApiGetRecoveryPolicy.isCertificateHandshakeFailure(error)) {
                        // The account and budget are re-checked before the second origin; on
                        // continue the finally block cancels this deadline and disconnects the
                        // failed attempt.
                        ensureCurrent(guard);
                        remaining(clock, started, effectiveTotalTimeoutMs);
                        continue;
                    }
                    // Other connect errors, and a certificate failure on the fallback origin, end
                    // the call here; certificate cases become CERTIFICATE_ERROR in the outer
                    // catch.
                    throw error;
                }
                ensureCurrent(guard);
                // After connecting, the read limit widens to the remaining budget, capped at
                // READ_TIMEOUT_MS, for the upload and the response wait.
                connection.setReadTimeout(
                        Math.min(READ_TIMEOUT_MS, remaining(clock, started, effectiveTotalTimeoutMs)));
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                ensureCurrent(guard);
                remaining(clock, started, effectiveTotalTimeoutMs);
                int status = connection.getResponseCode();
                // Statuses 200 to 399 are read from the input stream and the rest from the error
                // stream; a null error stream yields an empty body.
                InputStream input = status >= 200 && status < 400
                        ? connection.getInputStream() : connection.getErrorStream();
                String text = readAll(input, connection, clock, started, effectiveTotalTimeoutMs);
                ensureCurrent(guard);
                // Dropped if the budget ran out or the account changed while the body was being
                // read.
                remaining(clock, started, effectiveTotalTimeoutMs);
                return new Response(status, text);
            } catch (IOException error) {
                // Wraps certificate failures as CERTIFICATE_ERROR, keeping the cause; everything
                // else is rethrown as is.
                if (ApiGetRecoveryPolicy.isCertificateHandshakeFailure(error)) {
                    throw new IOException(CERTIFICATE_ERROR, error);
                }
                throw error;
            } finally {
                // The pending disconnect is cancelled so it cannot fire after the call ends, and
                // the connection is always closed.
                if (deadline != null) deadline.cancel(false);
                connection.disconnect();
            }
        }
        // Only reached if the loop runs out without returning or throwing.
        throw new IOException(CERTIFICATE_ERROR);
    }

    private static void ensureCurrent(AccountGuard guard) throws IOException {
        // Treats a missing guard as stale, so callers must always provide one.
        if (guard == null || !guard.isCurrent()) throw new IOException("STALE_SESSION");
    }

    private static int remaining(Clock clock, long started, int totalTimeoutMs)
            throws SocketTimeoutException {
        // Elapsed time never goes negative; e.g. with 120000 ms budget and 60000 elapsed, 60000 is
        // returned, and at 120000 elapsed the method throws.
        long elapsed = TimeUnit.NANOSECONDS.toMillis(
                Math.max(0L, clock.nanoTime() - started));
        long remaining = totalTimeoutMs - elapsed;
        if (remaining <= 0L) throw new SocketTimeoutException("API_REQUEST_TIMEOUT");
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    private static String readAll(
            InputStream input, HttpsURLConnection connection, Clock clock,
            long started, int totalTimeoutMs) throws IOException {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            while (true) {
                // Resetting before every line keeps each blocking readLine within whatever budget
                // is left.
                connection.setReadTimeout(
                        Math.min(READ_TIMEOUT_MS, remaining(clock, started, totalTimeoutMs)));
                String line = reader.readLine();
                if (line == null) return builder.toString();
                // Line terminators are normalised to '\n', and one follows the final line.
                builder.append(line).append('\n');
            }
        }
    }
}
