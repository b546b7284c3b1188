/*
 * Checks that chat, stickers and server events are posted to a webhook receiver on this machine,
 * that the forwarding mode and filters decide what gets posted, and that a disabled webhook posts
 * nothing. A receiver is created for each test instance on port 0 with its log sent to a null
 * stream, and it is stopped after each test. settings points chat posts at /hook and event posts
 * at /events of that receiver. awaitPost polls the recorded posts, because they arrive later than
 * the scripted lines, and at splits them by path. Some assertions run after the server has closed,
 * to see posts sent during shutdown.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.webhook.WebhookReceiver;

/** J28: chat, stickers and server events mirrored to a webhook receiver on this machine. */
class DiscordWebhookTest {

    @TempDir
    Path dir;

    /**
     * Each recorded post is a string that starts with the request path and a space, which at
     * relies on.
     */
    private final WebhookReceiver hook;

    DiscordWebhookTest() throws Exception {
        // Port 0 lets the system choose the port, which getPort then reads back.
        hook = new WebhookReceiver(0, new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterEach
    void stopReceiver() {
        // Stopped after every test to release its port; JUnit makes a new instance, and so a new
        // receiver, for each test.
        hook.stop();
    }

    /** Settings pointing chat at /hook and events at /events of the receiver, with a short worker delay. */
    private String[] settings(String... more) {
        String base = "http://127.0.0.1:" + hook.getPort();
        String[] s = {"discord.webhook.url=" + base + "/hook", "discord.webhook.events-url=" + base + "/events",
                "discord.webhook.performance.rate-limit-delay-ms=50"};
        // copyOf pads the three defaults to the combined length and arraycopy fills in the tail,
        // so extra settings follow the defaults.
        String[] all = Arrays.copyOf(s, s.length + more.length);
        System.arraycopy(more, 0, all, s.length, more.length);
        return all;
    }

    /** Waits (bounded) until a post containing the text has arrived, and returns all posts so far. */
    private List<String> awaitPost(String text) throws InterruptedException {
        // Polls every 20 ms for at most 15 seconds and returns a copy, so later posts cannot
        // change the list the caller checks.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (has(hook.getPosts(), text)) return List.copyOf(hook.getPosts());
            Thread.sleep(20);
        }
        // fail always throws; the return only gives the method its type.
        return fail("no webhook post with " + text + " in " + hook.getPosts());
    }

    /** The posts to the given path ("/hook", "/events"). */
    private static List<String> at(String path, List<String> posts) {
        // Matching the path plus a space keeps /hook from also matching a longer path that starts
        // with it.
        return posts.stream().filter(p -> p.startsWith(path + " ")).toList();
    }

    private static int closedPort() throws Exception {
        // Binds a loopback socket on a port the system chooses and closes it at once, giving a
        // port that nothing listens on at that moment.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    void mirrorsChatStickersAndServerEventsAndTestsTheWebhook() throws Exception {
        try (TestServer t = new TestServer(dir, settings("discord.webhook.enabled=true"))) {
            t.run("join Alice", "Alice: hello there", "Alice: :wave:", "death Alice Alice fell from a high place",
                    "advancement Alice story/mine_stone Stone Age", "quit Alice");
            // Player Left comes from the quit, the last scripted step, so waiting for it also
            // covers the earlier posts.
            List<String> posts = awaitPost("Player Left");
            List<String> events = at("/events", posts);
            assertTrue(has(events, "Server Online") && has(events, "Player Joined")
                    && has(events, "Alice fell from a high place") && has(events, "Stone Age"), posts.toString());
            List<String> chat = at("/hook", posts);
            assertTrue(has(chat, "\"username\":\"Alice\",") && has(chat, "\"content\":\"hello there\""), chat.toString());
            assertTrue(chat.stream().anyMatch(p -> p.contains("multipart file=wave.png")
                    && p.contains("Sticker: Wave") && p.contains("attachment://wave.png")), chat.toString());

            t.run("/vsa discord test");
            assertTrue(has(to("console", t.run("wait 1")), "Discord Webhook test successful"));
            // With the URL pointing at a port nobody listens on, the second test reports an
            // exception.
            t.run("/vsa discord seturl http://127.0.0.1:" + closedPort() + "/hook", "/vsa discord test");
            assertTrue(has(to("console", t.run("wait 1")), "Discord Webhook test exception"));
        }
        // Server Offline is posted during shutdown, so it is checked only once the try block has
        // closed the server.
        assertTrue(has(at("/events", hook.getPosts()), "Server Offline"));
    }

    @Test
    void theModeDecidesWhichChatIsMirrored() throws Exception {
        int packPort = closedPort();
        try (TestServer t = new TestServer(dir, settings("discord.webhook.enabled=true", "settings.cooldown-seconds=0", "http-server.port=" + packPort,
                "http-server.public-url=http://127.0.0.1:" + packPort))) {
            // The mode starts as ALL_CHAT, so this plain message is mirrored.
            t.run("/vsa complete", "join Admin op", "join Alice", "Alice: plain in all chat");
            // The settings menu's mode button: ALL_CHAT -> STICKERS_AND_EMOJIS
            List<String> out = t.run("Admin: /vsa discord gui", "click Admin 32");
            assertTrue(has(to("Admin", out), "Forwarding Mode set to: STICKERS_AND_EMOJIS"));
            // Under STICKERS_AND_EMOJIS the plain line is dropped and the emoji line kept; under
            // STICKERS_ONLY the emoji line is dropped and :cat: kept, which gives three chat posts
            // in all.
            t.run("Alice: plain in stickers and emojis", "Alice: an emoji :grin:",
                    "/vsa discord mode STICKERS_ONLY", "Alice: an emoji :joy: only", "Alice: :cat:");
            List<String> chat = at("/hook", awaitPost("Sticker: Cat"));
            assertEquals(3, chat.size(), chat.toString());
            assertTrue(chat.get(0).contains("\"content\":\"plain in all chat\""));
            assertTrue(chat.get(1).contains("\"content\":\"an emoji :grin:\""));
            assertTrue(chat.get(2).contains("\"content\":\":cat:\""));

            // With a public URL the sticker embed links the texture, which the plug-in's pack server serves.
            Matcher m = Pattern.compile("\"image\":\\{\"url\":\"([^\"]+)\"").matcher(chat.get(2));
            // group(1) is the url value of the embed's image object, expected on the plug-in's own
            // server at packPort.
            assertTrue(m.find() && m.group(1).equals("http://127.0.0.1:" + packPort + "/textures/cat.png"), chat.get(2));
            HttpURLConnection c = (HttpURLConnection) new URL(m.group(1)).openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("image/png", c.getContentType());
            byte[] png = c.getInputStream().readAllBytes();
            // The first four bytes must be the PNG signature, so the served body is a PNG image.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        }
    }

    @Test
    void mentionsAndLinksAreFilteredAndEachPlayerIsRateLimited() throws Exception {
        try (TestServer t = new TestServer(dir, settings("discord.webhook.enabled=true",
                "discord.webhook.chat.filter-web-links=true", "discord.webhook.chat.filter-discord-invites=true",
                "discord.webhook.chat.max-messages-per-player-window=2",
                "discord.webhook.chat.rate-limit-window-seconds=60"))) {
            // After the mentions toggle, @here gets through in the second message; the third
            // message from Alice is over the window of two, while Bob has his own count.
            t.run("join Alice", "join Bob",
                    "Alice: hi @everyone <@123> <@&456> <#789> see https://example.com/a and discord.gg/abc",
                    "/vsa discord toggle mentions", "Alice: @here now", "Alice: third message", "Bob: bob too");
            List<String> chat = at("/hook", awaitPost("bob too"));
            assertEquals(3, chat.size(), chat.toString());
            // @everyone is defused by a zero-width space after the @, user and role pings and the
            // channel reference become tags, and the link and the invite are replaced.
            assertTrue(chat.get(0).contains("\"content\":\"hi @\u200beveryone [User Ping Blocked] [Role Ping Blocked]"
                    + " [Channel] see [Link Removed] and [Blocked Invite]\""), chat.get(0));
            assertTrue(chat.get(1).contains("\"content\":\"@here now\""), chat.get(1));
            assertFalse(has(chat, "third message"));
        }
    }

    @Test
    void aDisabledWebhookPostsNothing() throws Exception {
        // With the webhook off none of these events posts anything; the master toggle then
        // switches posting on just before Bob's marker.
        try (TestServer t = new TestServer(dir, settings("discord.webhook.enabled=false"))) {
            t.run("join Alice", "Alice: hello", "Alice: :wave:", "death Alice Alice drowned",
                    "advancement Alice story/mine_stone Stone Age", "quit Alice", "join Bob",
                    "/vsa discord toggle master", "Bob: marker");
            // The queue is first in, first out: the marker is the first post after the switch is on.
            assertTrue(awaitPost("marker").get(0).contains("marker"));
            // Switched off again before close, so shutdown posts nothing and the receiver holds
            // only the marker.
            t.run("/vsa discord toggle master");
        }
        assertEquals(1, hook.getPosts().size(), hook.getPosts().toString());
    }
}
