/*
 * Tests the release check against local servers only. A plain HTTP server answers the release API
 * with a chosen tag and jar link, and an HTTPS server with a keytool certificate serves the jar.
 * The JVM's HTTPS proxy properties point at a socket that only counts connections. Each test
 * starts the plug-in with the check on and reads what ops, other players and the console are told,
 * and for a newer tag it also reads the downloaded file. After each test the proxy count must
 * still be zero.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J29: the release check against a release answer served on this machine. Any other HTTPS host
 * (the fixed fallback host) is sent to a local proxy port that only counts connections, so no
 * test reaches the internet, and a fallback attempt is seen.
 */
class UpdateCheckerTest {

    @TempDir
    Path dir;

    /**
     * The release API server, started by startReleaseApi and stopped in stopServers.
     */
    private HttpServer api;
    /**
     * Counts hits on the release endpoint, which is how a test tells how many checks ran.
     */
    private final AtomicInteger apiRequests = new AtomicInteger();
    private ServerSocket proxy;
    /**
     * Counts connections that reached the proxy; any at all fails the test once it ends.
     */
    private final AtomicInteger proxyConnections = new AtomicInteger();

    @BeforeEach
    void guardOutboundHttps() throws Exception {
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Accepts each connection, counts it and closes it at once; closing the proxy makes accept
        // throw, and the loop ends once isClosed is true.
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket s = proxy.accept()) {
                    proxyConnections.incrementAndGet();
                } catch (Exception ignored) {
                }
            }
        });
        // Runs as a daemon so that a blocked accept cannot keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        // Under the JDK's default nonProxyHosts, loopback addresses bypass this proxy, so only
        // HTTPS requests to other hosts reach the counter.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    @AfterEach
    void stopServers() throws Exception {
        // The properties are cleared so that later tests in the same JVM connect directly.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
        if (api != null) api.stop(0);
        // Asserted last, after the proxy is closed, so every connection made during the test has
        // been counted.
        assertEquals(0, proxyConnections.get(), "a request left for another host");
    }

    /** Answers GET /repos/local/veba/releases/latest as the release API does (a space after each colon). */
    private String startReleaseApi(String tag, String jarUrl) throws Exception {
        // Builds the JSON by hand; a null jarUrl leaves the assets array empty, so there is
        // nothing to download.
        String json = "{\"tag_name\": \"" + tag + "\", \"html_url\": \"http://127.0.0.1/release/" + tag + "\", "
                + "\"body\": \"notes\", \"assets\": [" + (jarUrl == null ? "" : "{\"name\": \"VebaStickers.jar\", "
                + "\"browser_download_url\": \"" + jarUrl + "\"}") + "]}";
        // Port 0 gives a free port, and the returned base URL carries the port that was chosen.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/repos/local/veba/releases/latest", ex -> {
            apiRequests.incrementAndGet();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The declared length equals the byte count, so the client reads exactly this body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        api.start();
        return "http://127.0.0.1:" + api.getAddress().getPort();
    }

    private static String[] settings(String apiUrl) {
        // Turns the check on, points it at the local API base and names the repo local/veba,
        // matching the context path served above.
        return new String[] {"updates.check-updates=true", "updates.api-url=" + apiUrl, "updates.github-repo=local/veba"};
    }

    /** A TLS context for 127.0.0.1 from a key pair made by the JDK's keytool, trusted by this JVM's HTTPS clients. */
    private SSLContext localTls() throws Exception {
        File store = dir.resolve("tls.p12").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-validity", "2", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Reads the tool's merged output to the end so it cannot block on a full pipe before
        // exiting.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store seeds the trust manager, so any client using this context trusts the
        // self-signed certificate.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** A zip large enough to pass the downloader's size check. */
    private static byte[] releaseJar() throws Exception {
        // 60000 random bytes barely compress, so the zip stays near that size, and seed 1 gives
        // the same jar on every run.
        byte[] filler = new byte[60000];
        new Random(1).nextBytes(filler);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("filler.bin"));
            zip.write(filler);
        }
        return bytes.toByteArray();
    }

    @Test
    void aNewerReleaseIsAnnouncedToOpsAndDownloadedIntoTheUpdateFolder() throws Exception {
        SSLContext tls = localTls();
        byte[] jar = releaseJar();
        HttpsServer files = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(tls));
        files.createContext("/VebaStickers-9.9.9.jar", ex -> {
            ex.sendResponseHeaders(200, jar.length);
            ex.getResponseBody().write(jar);
            ex.close();
        });
        files.start();
        // The release names tag v9.9.9 and an https link to the local file server.
        String apiUrl = startReleaseApi("v9.9.9", "https://127.0.0.1:" + files.getAddress().getPort() + "/VebaStickers-9.9.9.jar");
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // New HttpsURLConnections use this factory, so the download trusts the local certificate;
        // the previous one is restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try (TestServer t = new TestServer(dir, settings(apiUrl))) {
            // With no lines, run only settles, letting the check started at enable finish its
            // single API request.
            t.run(); // the check at enable
            assertEquals(1, apiRequests.get());
            // wait 60 advances 60 ticks before the messages are read; only the op Admin should be
            // told.
            List<String> out = t.run("/vsa complete", "join Admin op", "join Bob", "wait 60");
            assertTrue(has(to("Admin", out), "Update Available") && has(to("Admin", out), "Latest: v9.9.9"));
            assertFalse(has(to("Bob", out), "Update Available"));

            t.run("/vsa update");
            // The reply to the update command appears after one more tick.
            assertTrue(has(to("console", t.run("wait 1")), "New update found: v9.9.9"));
            t.run("/vsa update download");
            assertTrue(has(to("console", t.run("wait 1")), "Update Successfully Downloaded"));
            // The jar lands in plugins/update as VebaStickers.jar, byte for byte the served zip.
            assertArrayEquals(jar, Files.readAllBytes(dir.resolve("plugins/update/VebaStickers.jar")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            files.stop(0);
        }
    }

    @Test
    void anOlderReleaseIsNotOffered() throws Exception {
        // A null jar URL means this release has no assets.
        try (TestServer t = new TestServer(dir, settings(startReleaseApi("v0.9.12", null)))) {
            t.run(); // the check at enable
            List<String> out = t.run("/vsa complete", "join Admin op", "wait 60");
            assertFalse(has(to("Admin", out), "Update Available"));
            t.run("/vsa update");
            assertTrue(has(to("console", t.run("wait 1")), "VebaStickers is up to date"));
            // Two requests in all: one at enable and one for /vsa update.
            assertEquals(2, apiRequests.get());
        }
    }
}
