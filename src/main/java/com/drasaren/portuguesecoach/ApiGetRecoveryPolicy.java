/*
 * Runs a GET against a fixed list of HTTPS origins and moves to the next origin only on a gateway
 * status (502, 503, 504) or on a transport failure such as a DNS, connect, timeout or
 * certificate-handshake error. One deadline, read from the injected clock, bounds all attempts
 * together. Each attempt's connect and read timeouts are capped by the time left, and a shared
 * daemon scheduler disconnects a connection that is still running when the deadline passes.
 * Running out of time surfaces as a SocketTimeoutException with message API_GET_TOTAL_TIMEOUT. The
 * account guard is checked before, during and after every attempt, so no response is returned once
 * the session stops being current.
 */
package com.drasaren.portuguesecoach;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

final class ApiGetRecoveryPolicy {
    static final String DIRECT_ORIGIN = "https://direct-api.example/";
    static final String CUSTOM_ORIGIN = "https://books-api.example/";
    /**
     * Connect and read limits apply per attempt and are lowered further to the time left, while
     * TOTAL_TIMEOUT_MS covers all attempts combined; if the first origin used 105 s, the second
     * gets at most 5 s to connect and 5 s to read.
     */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 45_000;
    static final int TOTAL_TIMEOUT_MS = 110_000;

    // Disconnects a request once the overall deadline has passed.
    private static final ScheduledExecutorService DEADLINE_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                // A daemon thread does not hold the JVM open; this one thread serves every call,
                // and each attempt cancels its own task when it ends.
                Thread thread = new Thread(runnable, "coach-api-get-deadline");
                thread.setDaemon(true);
                return thread;
            });
    // Tried in order; later origins serve as fallbacks.
    private static final String[] TRUSTED_ORIGINS = {DIRECT_ORIGIN, CUSTOM_ORIGIN};

    /**
     * Consulted at several points during a request; a false answer at any of them aborts the call
     * with StaleSessionException.
     */
    interface AccountGuard {
        boolean isCurrent();
    }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    interface NanoClock {
        long nanoTime();
    }

    /**
     * attemptCount is 1-based, so 2 means the first origin was passed over, for example after it
     * answered 503.
     */
    static final class Response {
        final int status;
        final String body;
        final int attemptCount;

        Response(int status, String body, int attemptCount) {
            this.status = status;
            this.body = body;
            this.attemptCount = attemptCount;
        }
    }

    /**
     * Extends IOException so it fits executeGet's throws clause, but the catch block rethrows it
     * before any retry or timeout handling, so it is never retried.
     */
    static final class StaleSessionException extends IOException {
        StaleSessionException() {
            super("STALE_SESSION");
        }
    }

    private ApiGetRecoveryPolicy() {
    }

    /**
     * Only GET requests are routed here and repeated against a second origin.
     */
    static boolean supports(String method) {
        return "GET".equals(method);
    }

    static Response executeGet(String cleanPath,
                               boolean attachBearer,
                               String bearerToken,
                               AccountGuard accountGuard) throws IOException {
        // Uses the platform URL connection cast to HttpURLConnection, the system monotonic clock
        // and the full 110 s budget.
        return executeGet(
                cleanPath,
                attachBearer,
                bearerToken,
                accountGuard,
                url -> (HttpURLConnection) url.openConnection(),
                System::nanoTime,
                TOTAL_TIMEOUT_MS
        );
    }

    static Response executeGet(String cleanPath,
                               boolean attachBearer,
                               String bearerToken,
                               AccountGuard accountGuard,
                               ConnectionFactory connectionFactory) throws IOException {
        return executeGet(
                cleanPath,
                attachBearer,
                bearerToken,
                accountGuard,
                connectionFactory,
                System::nanoTime,
                TOTAL_TIMEOUT_MS
        );
    }

    static Response executeGet(String cleanPath,
                               boolean attachBearer,
                               String bearerToken,
                               AccountGuard accountGuard,
                               ConnectionFactory connectionFactory,
                               NanoClock clock,
                               long totalTimeoutMs) throws IOException {
        Objects.requireNonNull(cleanPath, "cleanPath");
        Objects.requireNonNull(accountGuard, "accountGuard");
        Objects.requireNonNull(connectionFactory, "connectionFactory");
        Objects.requireNonNull(clock, "clock");
        if (totalTimeoutMs <= 0) {
            throw new IllegalArgumentException("totalTimeoutMillis");
        }
        // The deadline is fixed once, before the loop, so time spent on a failed first attempt
        // comes out of the fallback's budget.
        long deadlineNanos = deadlineAfter(clock.nanoTime(), totalTimeoutMs);
        for (int attempt = 0; attempt < TRUSTED_ORIGINS.length; attempt++) {
            ensureCurrent(accountGuard);
            // Computed outside the try, so an already expired deadline throws the aggregate
            // timeout straight to the caller without passing through the retry handling.
            int attemptRemainingMs = remainingMillis(clock, deadlineNanos);
            HttpURLConnection connection = null;
            ScheduledFuture<?> deadline = null;
            try {
                connection = connectionFactory.open(trustedURL(TRUSTED_ORIGINS[attempt], cleanPath));
                // Redirects are not followed, so a 3xx goes back to the caller with its body and
                // the request never leaves the checked origin.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(Math.min(CONNECT_TIMEOUT_MS, attemptRemainingMs));
                connection.setReadTimeout(Math.min(READ_TIMEOUT_MS, attemptRemainingMs));
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-DRASAREN-Platform", "android");
                // The token is sent only when asked for and non-empty; a null or empty token gives
                // an unauthenticated request.
                if (attachBearer && bearerToken != null && !bearerToken.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
                }
                // Checked again after setup and before the request is sent, so nothing goes out
                // for an account that changed in the meantime.
                ensureCurrent(accountGuard);
                // If the request is still in progress when the remaining time runs out, this task
                // disconnects the connection from the deadline thread.
                deadline = DEADLINE_EXECUTOR.schedule(
                        connection::disconnect,
                        remainingMillis(clock, deadlineNanos),
                        TimeUnit.MILLISECONDS
                );
                int status = connection.getResponseCode();
                // A status that arrives after the deadline is treated as a timeout, not processed.
                ensureRemaining(clock, deadlineNanos);
                // Statuses 200 to 399 are read from the input stream and all others from the error
                // stream, which can be null and then reads as an empty body.
                InputStream stream = status >= 200 && status < 400
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                String body = readAll(stream, connection, clock, deadlineNanos);
                ensureCurrent(accountGuard);
                // A gateway status from a non-final origin discards the body and moves on. The
                // final origin's status is returned whatever it is, so 503 followed by 503 gives
                // Response(503, body, 2).
                if (hasFallback(attempt) && retryableStatus(status)) continue;
                return new Response(status, body, attempt + 1);
            } catch (IOException exception) {
                if (exception instanceof StaleSessionException) {
                    throw exception;
                }
                // Any failure after the deadline is reported as the aggregate timeout, with the
                // original exception kept as its cause.
                if (!hasRemaining(clock, deadlineNanos)) {
                    throw aggregateTimeout(exception);
                }
                // A failure that is not retryable, and any failure on the last origin, propagates
                // unchanged.
                if (!hasFallback(attempt) || !retryableTransport(exception)) {
                    throw exception;
                }
                // Checked again before moving to the next origin, so no retry happens if the
                // session changed or time ran out while the failure was handled.
                ensureCurrent(accountGuard);
                ensureRemaining(clock, deadlineNanos);
            } finally {
                // The task is cancelled without interrupting it, and the connection is
                // disconnected on every exit path, including the continue after a gateway status.
                if (deadline != null) {
                    deadline.cancel(false);
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // The final origin's attempt always returns or throws, so this line is reached only if the
        // origin list were empty.
        throw new IOException("NETWORK_UNAVAILABLE");
    }

    private static boolean hasFallback(int attempt) {
        return attempt + 1 < TRUSTED_ORIGINS.length;
    }

    /**
     * Walks the cause chain, so a wrapped UnknownHostException or SocketTimeoutException still
     * counts; a cause that points to itself ends the walk.
     */
    private static boolean retryableTransport(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (isCertificateHandshakeFailure(current)) return true;
            if (current instanceof UnknownHostException
                    || current instanceof ConnectException
                    || current instanceof NoRouteToHostException
                    || current instanceof SocketTimeoutException) {
                return true;
            }
            if (current.getCause() == current) break;
            current = current.getCause();
        }
        return false;
    }

    /**
     * Only handshake failures caused by certificate or certificate-path validation count, so other
     * TLS handshake errors do not lead to a fallback; the identity set stops the walk on a cause
     * cycle.
     */
    static boolean isCertificateHandshakeFailure(Throwable throwable) {
        if (!(throwable instanceof SSLHandshakeException)) return false;
        Set<Throwable> visited =
                Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cause = throwable.getCause();
        while (cause != null && visited.add(cause)) {
            if (cause instanceof CertificateException
                    || cause instanceof CertPathValidatorException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Appends the path to the origin and rejects the result unless it keeps the https scheme and
     * the origin's host, has no user info, and uses the default port or 443.
     */
    private static URL trustedURL(String origin, String cleanPath) throws MalformedURLException {
        // Each origin already ends in a slash, so one leading slash is dropped; "/v1/books"
        // becomes origin + "v1/books".
        String relativePath = cleanPath.startsWith("/") ? cleanPath.substring(1) : cleanPath;
        URL originURL = new URL(origin);
        URL request = new URL(origin + relativePath);
        int port = request.getPort();
        if (!"https".equals(request.getProtocol())
                || !originURL.getHost().equals(request.getHost())
                || request.getUserInfo() != null
                || (port != -1 && port != 443)) {
            // MalformedURLException is not a retryable transport failure, so while time remains it
            // propagates without trying another origin.
            throw new MalformedURLException("UNTRUSTED_API_ORIGIN");
        }
        return request;
    }

    private static void ensureCurrent(AccountGuard accountGuard) throws StaleSessionException {
        if (!accountGuard.isCurrent()) throw new StaleSessionException();
    }

    /**
     * Adding a long timeout to nanoTime can overflow; a wrapped sum is clamped to Long.MAX_VALUE
     * so the deadline never appears to lie in the past.
     */
    private static long deadlineAfter(long nowNanos, long timeoutMs) {
        long deadline = nowNanos + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        return deadline < nowNanos ? Long.MAX_VALUE : deadline;
    }

    private static boolean hasRemaining(NanoClock clock, long deadlineNanos) {
        // Compares the difference rather than the absolute values, which stays correct when
        // nanoTime returns negative numbers.
        return deadlineNanos - clock.nanoTime() > 0;
    }

    /**
     * Rounds up to whole milliseconds and never returns less than 1, because a timeout of 0 on
     * HttpURLConnection means no timeout. With 1,500,001 ns left, toMillis gives 1; 1,000,000 is
     * less than 1,500,001, so the result is 2 ms.
     */
    private static int remainingMillis(NanoClock clock, long deadlineNanos)
            throws SocketTimeoutException {
        long remainingNanos = deadlineNanos - clock.nanoTime();
        // Throws instead of returning a non-positive value, which is why ensureRemaining can
        // simply call it as a deadline check.
        if (remainingNanos <= 0) throw aggregateTimeout(null);
        long remainingMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos);
        if (TimeUnit.MILLISECONDS.toNanos(remainingMillis) < remainingNanos) {
            remainingMillis++;
        }
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, remainingMillis));
    }

    private static void ensureRemaining(NanoClock clock, long deadlineNanos)
            throws SocketTimeoutException {
        remainingMillis(clock, deadlineNanos);
    }

    private static SocketTimeoutException aggregateTimeout(Throwable cause) {
        SocketTimeoutException timeout = new SocketTimeoutException("API_GET_TOTAL_TIMEOUT");
        if (cause != null && cause != timeout) {
            timeout.initCause(cause);
        }
        return timeout;
    }

    private static String readAll(InputStream stream,
                                  HttpURLConnection connection,
                                  NanoClock clock,
                                  long deadlineNanos) throws IOException {
        // A null stream, such as a missing error stream, gives an empty body.
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            char[] buffer = new char[8192];
            int read;
            while (true) {
                // The read timeout is lowered before every read, so a body that trickles in cannot
                // wait past the time left.
                connection.setReadTimeout(Math.min(
                        READ_TIMEOUT_MS,
                        remainingMillis(clock, deadlineNanos)
                ));
                read = reader.read(buffer);
                // A chunk that arrives after the deadline fails the call even if the body is
                // otherwise complete.
                ensureRemaining(clock, deadlineNanos);
                if (read < 0) break;
                builder.append(buffer, 0, read);
            }
        } catch (IOException exception) {
            // Read failures after the deadline are turned into the aggregate timeout; earlier ones
            // are rethrown as they are.
            if (!hasRemaining(clock, deadlineNanos)) {
                throw aggregateTimeout(exception);
            }
            throw exception;
        }
        return builder.toString();
    }

    /**
     * Only gateway errors lead to a fallback; a 500 or any 4xx is returned from the first origin.
     */
    private static boolean retryableStatus(int status) {
        return status == 502 || status == 503 || status == 504;
    }
}
