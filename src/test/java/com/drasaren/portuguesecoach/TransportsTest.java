/*
 * Tests the GET recovery policy and two POST transports in the same package, through their short
 * overloads against the local stub server and through their long overloads with connection
 * doubles. The stub echoes method, host, path, bearer flag and body, so the short overloads are
 * checked by reading that echo. The long overloads take a connection opener, a clock read from
 * now[0], a budget and a guard; Fakes hands out Fake connections in order and records each host
 * asked for. Fake can fail to connect, answer a status, or move the clock while the response is
 * awaited, which lets the tests reach fallbacks, deadlines and stale sessions without waiting.
 */
package com.drasaren.portuguesecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransportsTest {
    private static HttpsServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // An empty folder is enough, because these tests only reach the echoing API hosts.
        server = StubHostsServer.start(Files.createTempDirectory("empty"));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** A connection double: fails to connect, answers a status, or moves the clock when asked for it. */
    static final class Fake extends HttpsURLConnection {
        /**
         * Not final, so a test can clear it and reuse the same double with a success answer.
         */
        IOException failure;
        int status;
        /**
         * Runs before connect in getResponseCode, so the clock moves even when the connection then
         * fails.
         */
        Runnable onResponse = () -> { };
        /**
         * Collects every byte a POST writes, for comparison with the intended body.
         */
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        Fake(int status, IOException failure) throws IOException {
            // This URL is never contacted; the host recorded comes from the URL passed to
            // Fakes.open.
            super(new URL("https://unused.example/"));
            this.status = status;
            this.failure = failure;
        }

        @Override
        public void connect() throws IOException {
            // getResponseCode also calls connect, so a set failure also surfaces when the status
            // is read.
            if (failure != null) {
                throw failure;
            }
        }

        @Override
        public int getResponseCode() throws IOException {
            onResponse.run();
            connect();
            return status;
        }

        @Override
        public InputStream getInputStream() {
            // A fresh stream each call reading "answer " plus the status, e.g. "answer 503".
            return new ByteArrayInputStream(("answer " + status).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream getErrorStream() {
            // Error answers read the same text as successes, so a failing status still has a
            // readable body.
            return getInputStream();
        }

        @Override
        public OutputStream getOutputStream() {
            return sent;
        }

        int declaredLength() {
            // The protected field set by the fixed-length streaming mode; it stays -1 when that
            // mode was never set.
            return fixedContentLength;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }

    /** Hands out the given doubles in order and records the URLs asked for. */
    static final class Fakes {
        final List<Fake> connections = new ArrayList<>();
        final List<String> hosts = new ArrayList<>();

        Fakes(Fake... connections) {
            this.connections.addAll(List.of(connections));
        }

        /**
         * The n-th call returns the n-th double; an extra call throws IndexOutOfBoundsException,
         * which fails a fails() check by its message, so an empty Fakes shows that no connection
         * was opened.
         */
        HttpsURLConnection open(URL url) {
            hosts.add(url.getHost());
            return connections.get(hosts.size() - 1);
        }
    }

    static SSLHandshakeException certificateFailure() {
        // A handshake failure caused by a certificate error, the one kind of handshake failure the
        // tests treat as a reason to try the second origin.
        SSLHandshakeException failure = new SSLHandshakeException("handshake");
        failure.initCause(new CertificateException("untrusted"));
        return failure;
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so it escapes the catch and a
     * rule that does not throw fails the test.
     */
    static void fails(String message, Class<?> type, Rule rule) {
        try {
            rule.run();
            fail("expected " + message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
            assertTrue(error.toString(), type.isInstance(error));
        }
    }

    interface Rule {
        /**
         * Lets test lambdas throw checked exceptions.
         */
        void run() throws Exception;
    }

    private static ApiGetRecoveryPolicy.Response get(Fakes fakes, long[] now, BooleanSupplier guard) throws IOException {
        // A bearer GET of /v1/books with a 1,000 budget and a clock that reads now[0], so a test
        // moves time by writing to that array.
        return ApiGetRecoveryPolicy.executeGet("/v1/books", true, "token", guard::getAsBoolean, fakes::open,
                () -> now[0], 1_000);
    }

    @Test
    public void shortOverloadsReachTheHostsTheyName() throws Exception {
        // Goes over real HTTPS to the stub, so the echo shows which host the first attempt
        // reached.
        ApiGetRecoveryPolicy.Response books = ApiGetRecoveryPolicy.executeGet("/v1/books", true, "token", () -> true);
        assertEquals(200, books.status);
        assertEquals(1, books.attemptCount);
        assertTrue(books.body, books.body.contains("\"host\":\"direct-api.example\",\"path\":\"/v1/books\",\"bearer\":true"));
        // Without the bearer flag no Bearer header arrives, even though a token is given.
        assertTrue(ApiGetRecoveryPolicy.executeGet("v1/books", false, "token", () -> true).body.contains("\"bearer\":false"));

        GoogleLoginTransport.Response login = GoogleLoginTransport.execute(GoogleLoginTransport.PATH, "POST", false,
                "{\"idToken\":\"t\"}", () -> true);
        assertEquals(200, login.status);
        // The sign-in POST reaches the primary host with no bearer, and its JSON body arrives
        // unchanged, seen here escaped by the stub.
        assertTrue(login.body, login.body.contains("\"method\":\"POST\",\"host\":\"api-primary.example\","
                + "\"path\":\"/api/native/auth/google\",\"bearer\":false,\"body\":\"{\\\"idToken\\\":\\\"t\\\"}\""));

        LexemeResolveTransport.Response lexemes = LexemeResolveTransport.execute(LexemeResolveTransport.PATH, "POST", true,
                "token", "{}", () -> true);
        assertTrue(lexemes.body, lexemes.body.contains("\"path\":\"/api/native/lexemes/resolve\",\"bearer\":true"));
    }

    @Test
    public void gatewayStatusesMoveToTheSecondOriginAndOthersComeBack() throws Exception {
        long[] now = {0};
        // Each gateway status 502, 503 and 504 sends the GET on to the second origin, which
        // answers 200 in two attempts.
        for (int status : new int[] {502, 503, 504}) {
            Fakes fakes = new Fakes(new Fake(status, null), new Fake(200, null));
            ApiGetRecoveryPolicy.Response response = get(fakes, now, () -> true);
            assertEquals(200, response.status);
            assertEquals(2, response.attemptCount);
            assertEquals(List.of("direct-api.example", "books-api.example"), fakes.hosts);
        }
        // When both origins answer 503, the last answer is returned as a response, not thrown.
        ApiGetRecoveryPolicy.Response twice = get(new Fakes(new Fake(503, null), new Fake(503, null)), now, () -> true);
        assertEquals(503, twice.status);
        assertEquals("answer 503", twice.body);
        assertEquals(2, twice.attemptCount);
        // A 500 or 404 from the first origin comes back at once after one attempt.
        for (int status : new int[] {500, 404}) {
            ApiGetRecoveryPolicy.Response response = get(new Fakes(new Fake(status, null)), now, () -> true);
            assertEquals(status, response.status);
            assertEquals(1, response.attemptCount);
        }
    }

    @Test
    public void onlyTransportFailuresMoveToTheSecondOrigin() throws Exception {
        long[] now = {0};
        // Host lookup, refused connection, timeout, certificate failure and an IOException caused
        // by a failed host lookup all count as transport failures.
        IOException[] transport = {new UnknownHostException("dns"), new ConnectException("refused"),
                new SocketTimeoutException("slow"), certificateFailure(), new IOException("wrapped", new UnknownHostException())};
        for (IOException failure : transport) {
            assertEquals(2, get(new Fakes(new Fake(0, failure), new Fake(200, null)), now, () -> true).attemptCount);
        }
        // A reset or a handshake failure with no certificate cause is rethrown as it is, and the
        // second origin is never asked.
        for (IOException failure : new IOException[] {new IOException("reset"), new SSLHandshakeException("protocol")}) {
            Fakes fakes = new Fakes(new Fake(0, failure), new Fake(200, null));
            fails(failure.getMessage(), failure.getClass(), () -> get(fakes, now, () -> true));
            assertEquals(1, fakes.hosts.size());
        }
    }

    @Test
    public void theDeadlineAndTheGuardEndAGet() throws Exception {
        long[] now = {0};
        IOException refused = new ConnectException("refused");
        Fake late = new Fake(200, refused);
        // The jump of 2,000,000,000 clock units passes the budget of 1,000; read as nanoseconds
        // against milliseconds, that is 2 s against 1 s.
        late.onResponse = () -> now[0] += 2_000_000_000L;
        try {
            get(new Fakes(late), now, () -> true);
            fail("expected the aggregate timeout");
        } catch (SocketTimeoutException timeout) {
            assertEquals("API_GET_TOTAL_TIMEOUT", timeout.getMessage());
            // The aggregate timeout keeps the refused connection as its cause.
            assertSame(refused, timeout.getCause());
        }
        now[0] = 0;
        late.failure = null;
        // With the clock reset and no failure, the 200 answer still arrives after the deadline, so
        // the GET times out anyway.
        fails("API_GET_TOTAL_TIMEOUT", SocketTimeoutException.class, () -> get(new Fakes(late), now, () -> true));

        // The guard answers true the given number of times, from zero to three, then false; every
        // case must end in STALE_SESSION with at most one host asked.
        for (int checks = 0; checks < 4; checks++) {
            int[] asked = {0};
            int allowed = checks;
            Fakes fakes = new Fakes(new Fake(503, null), new Fake(200, null));
            now[0] = 0;
            fails("STALE_SESSION", ApiGetRecoveryPolicy.StaleSessionException.class,
                    () -> get(fakes, now, () -> asked[0]++ < allowed));
            assertTrue(fakes.hosts.size() <= 1);
        }
    }

    @Test
    public void aGetCarriesTheBearerOnlyWhenAskedWithAToken() throws Exception {
        assertTrue(ApiGetRecoveryPolicy.supports("GET"));
        assertFalse(ApiGetRecoveryPolicy.supports("POST"));
        // Each row is bearer flag, token and expected Authorization header; an empty or null
        // token, or no bearer flag, must send no header.
        String[][] cases = {{"true", "token", "Bearer token"}, {"true", "", null}, {"true", null, null}, {"false", "token", null}};
        for (String[] given : cases) {
            Fake connection = new Fake(200, null);
            // This overload takes only the opener, so the double is returned for every URL.
            ApiGetRecoveryPolicy.executeGet("/v1", Boolean.parseBoolean(given[0]), given[1], () -> true,
                    url -> connection);
            assertEquals(given[2], connection.getRequestProperty("Authorization"));
        }
    }

    /** Both POST transports, run through their long overloads with the same doubles. */
    interface Post {
        String run(Fakes fakes, long[] now, int budget, BooleanSupplier guard) throws IOException;
    }

    /**
     * Both POSTs send the same body with a non-ASCII character, and a null guard is passed on as
     * null so its rejection can be tested.
     */
    private static final Post GOOGLE = (fakes, now, budget, guard) -> GoogleLoginTransport.execute(
            GoogleLoginTransport.PATH, "POST", false, "{\"é\":1}", guard == null ? null : guard::getAsBoolean,
            fakes::open, () -> now[0], budget).body;
    private static final Post LEXEME = (fakes, now, budget, guard) -> LexemeResolveTransport.execute(
            LexemeResolveTransport.PATH, "POST", false, null, "{\"é\":1}", guard == null ? null : guard::getAsBoolean,
            fakes::open, () -> now[0], budget).body;

    @Test
    public void postTransportsFallBackOnlyOnACertificateFailureOfTheFirstOrigin() throws Exception {
        String[] codes = {GoogleLoginTransport.CERTIFICATE_ERROR, LexemeResolveTransport.CERTIFICATE_ERROR};
        Post[] transports = {GOOGLE, LEXEME};
        for (int index = 0; index < 2; index++) {
            Post post = transports[index];
            long[] now = {0};
            Fake second = new Fake(201, null);
            Fakes fallback = new Fakes(new Fake(0, certificateFailure()), second);
            // The POST transports' body ends with a newline, unlike the GET's "answer 503".
            assertEquals("answer 201\n", post.run(fallback, now, 5_000, () -> true));
            assertEquals(List.of("api-primary.example", "api-fallback.example"), fallback.hosts);
            byte[] body = "{\"é\":1}".getBytes(StandardCharsets.UTF_8);
            // The body goes out as UTF-8 with a fixed length in bytes: 7 characters, but 8 bytes
            // because é takes two.
            assertEquals(new String(body, StandardCharsets.UTF_8), second.sent.toString(StandardCharsets.UTF_8));
            assertEquals(body.length, second.declaredLength());

            // When both origins fail on certificates, the transport's own error code is thrown
            // with the second failure as its cause.
            SSLHandshakeException last = certificateFailure();
            try {
                post.run(new Fakes(new Fake(0, certificateFailure()), new Fake(0, last)), now, 5_000, () -> true);
                fail("expected " + codes[index]);
            } catch (IOException error) {
                assertEquals(codes[index], error.getMessage());
                assertSame(last, error.getCause());
            }
            // A refused connection is not a certificate failure, so it is rethrown and the
            // fallback host is never asked.
            Fakes refused = new Fakes(new Fake(0, new ConnectException("refused")), new Fake(200, null));
            fails("refused", ConnectException.class, () -> post.run(refused, now, 5_000, () -> true));
            assertEquals(1, refused.hosts.size());
        }
    }

    @Test
    public void postTransportsRefuseUnsupportedRequestsSpentBudgetsAndStaleGuards() throws Exception {
        Fakes none = new Fakes();
        // A bearer sign-in, a different path and a lexeme GET are all refused before any
        // connection is opened.
        fails("UNSUPPORTED_GOOGLE_LOGIN_REQUEST", IOException.class, () -> GoogleLoginTransport.execute(
                GoogleLoginTransport.PATH, "POST", true, "", () -> true, none::open, () -> 0, 5_000));
        fails("UNSUPPORTED_GOOGLE_LOGIN_REQUEST", IOException.class, () -> GoogleLoginTransport.execute(
                "api/other", "POST", false, "", () -> true, none::open, () -> 0, 5_000));
        fails("UNSUPPORTED_LEXEME_RESOLVE_REQUEST", IOException.class, () -> LexemeResolveTransport.execute(
                LexemeResolveTransport.PATH, "GET", true, "token", "", () -> true, none::open, () -> 0, 5_000));
        assertTrue(none.hosts.isEmpty());

        String[] timeouts = {"GOOGLE_LOGIN_TIMEOUT", "API_REQUEST_TIMEOUT"};
        Post[] transports = {GOOGLE, LEXEME};
        for (int index = 0; index < 2; index++) {
            long[] now = {0};
            Fake slow = new Fake(200, null);
            // 5,000,000,000 clock units against a 5,000 budget puts the answer past the deadline.
            slow.onResponse = () -> now[0] += 5_000_000_000L;
            Post post = transports[index];
            fails(timeouts[index], SocketTimeoutException.class, () -> post.run(new Fakes(slow), now, 5_000, () -> true));
            // A budget of 0 times out before any connection is opened, since Fakes is empty.
            fails(timeouts[index], SocketTimeoutException.class, () -> post.run(new Fakes(), now, 0, () -> true));
            // A null guard counts as a stale session.
            fails("STALE_SESSION", IOException.class, () -> post.run(new Fakes(), now, 5_000, null));
            int[] asked = {0};
            // A guard that turns false after two checks makes even a 200 answer end in
            // STALE_SESSION.
            fails("STALE_SESSION", IOException.class,
                    () -> post.run(new Fakes(new Fake(200, null)), now, 5_000, () -> asked[0]++ < 2));
        }
    }

    @Test
    public void lexemesCarryTheBearerOnlyInABearerSessionWithAToken() throws Exception {
        // Lexeme requests send the Bearer header only with the bearer flag set and a non-empty
        // token.
        Object[][] cases = {{true, "token", "Bearer token"}, {true, "", null}, {false, "token", null}};
        for (Object[] given : cases) {
            Fake connection = new Fake(200, null);
            LexemeResolveTransport.execute(LexemeResolveTransport.PATH, "POST", (Boolean) given[0], (String) given[1],
                    "{}", () -> true, url -> connection, () -> 0, 5_000);
            assertEquals(given[2], connection.getRequestProperty("Authorization"));
        }
    }
}
