/*
 * Tests the /sticker paths for sending and searching. Sending is tried by id, by :code: and by
 * bare id, with the info view, the not-found reply, the cooldown and its bypass, and admin bans.
 * Search runs by command, by menu button and by chat prompt. A pending prompt takes the player's
 * next chat line as its query until a result, a cancel word, the cancel command or its timeout
 * ends it. backdateSearch reaches the plug-in's prompt map by reflection so the timeout can be
 * tested without waiting.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.TestServer.uuid;
import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sending a sticker by command with its checks (J4) and the sticker search (J5). */
class StickerSendTest {

    @TempDir
    Path dir;

    @Test
    void sendByIdCodeAndShortcutAndShowInfo() throws Exception {
        try (TestServer t = new TestServer(dir, port(), "settings.cooldown-seconds=0")) {
            // Three forms are tried: an id after send, the :code: form, and an id directly after
            // /sticker.
            List<String> out = t.run("join Alice", "Alice: /sticker send wave", "Alice: /sticker send :heart:", "Alice: /sticker cat");
            // Alice has not loaded the pack, so her own view of :wave: is the text fallback.
            assertTrue(has(to("Alice", out), "<Alice> [✦ Wave ✦]"));
            assertTrue(has(to("console", out), "<Alice> :wave:") && has(to("console", out), "<Alice> :heart:")
                    && has(to("console", out), "<Alice> :cat:"));

            out = to("Alice", t.run("Alice: /sticker send nope", "Alice: /sticker info heart"));
            assertTrue(has(out, "No sticker or emoji named nope was found."));
            // The one usage counted is the :heart: sent in the first run.
            assertTrue(has(out, "Code: :heart:  Pack: Default") && has(out, "Usages: 1  Status: ✔ Unlocked"));
            assertTrue(has(out, "Click to put :heart: in chat {click:suggest_command :heart:}"));

            out = to("Alice", t.run("Alice: /sticker info crown"));
            // Crown needs a permission Alice lacks, so it shows as locked and offers no
            // click-to-chat line.
            assertTrue(has(out, "Status: 🔒 Locked"));
            assertFalse(has(out, "Click to put"));
        }
    }

    @Test
    void cooldownHoldsTheNextSendUntilItEndsUnlessBypassed() throws Exception {
        try (TestServer t = new TestServer(dir, port(), "settings.cooldown-seconds=0.3")) {
            List<String> out = t.run("join Alice", "Alice: /sticker send wave", "Alice: /sticker send heart");
            assertTrue(has(to("Alice", out), "Please wait"));
            assertFalse(has(to("console", out), "<Alice> :heart:"));
            // The test sleeps 350 ms, just past the 0.3 s cooldown, instead of advancing ticks.
            Thread.sleep(350);
            assertTrue(has(to("console", t.run("Alice: /sticker send heart")), "<Alice> :heart:"));

            // With sticker.bypass.cooldown, two sends in a row both go through.
            out = t.run("perm Alice sticker.bypass.cooldown true", "Alice: /sticker send wave", "Alice: /sticker send cat");
            assertTrue(has(to("console", out), "<Alice> :wave:") && has(to("console", out), "<Alice> :cat:"));
        }
    }

    @Test
    void bannedPlayerCannotSendByCommandOrMenuUntilUnbanned() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Bans Alice with duration 10 and reason spam; the send, the menu command and the
            // click each meet the ban message.
            List<String> out = t.run("join Alice", "/vsa ban Alice 10 spam", "Alice: /sticker send wave", "Alice: /sticker", "click Alice 10");
            assertTrue(to("Alice", out).stream().filter(l -> l.contains("You are banned from using stickers. Reason: spam")).count() >= 3);
            assertTrue(has(out, "(menu closed)"));
            assertFalse(has(to("console", out), "<Alice> :wave:"));

            out = t.run("/vsa unban Alice", "Alice: /sticker send wave");
            assertTrue(has(to("console", out), "<Alice> :wave:"));
        }
    }

    @Test
    void searchByCommandMenuButtonAndPrompt() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // The query CAT matches and appears lowercased in the menu title.
            List<String> out = t.run("join Alice", "Alice: /sticker search CAT", "inv Alice");
            assertTrue(has(out, "(menu opened) Stickers » search:cat") && has(out, "Total 1 Stickers") && has(out, "Cat\""));

            out = t.run("Alice: /sticker", "click Alice 8");
            // Slot 8 is the search button: it prompts in chat and offers a clickable cancel that
            // runs /sticker cancelsearch.
            assertTrue(has(out, "🔍 Sticker Search") && has(out, "{click:run_command /sticker cancelsearch}"));
            // "heart" also names the emoji heart_eyes, which the sticker menu does not list.
            out = t.run("Alice: heart", "wait 1");
            assertTrue(has(out, "Found 1 stickers for heart.") && has(out, "(menu opened) Stickers » search:heart"));
            assertFalse(has(to("console", out), "<Alice> heart"), "the query is not chatted");

            // /sticker search without a query starts the prompt, and grin matches no sticker in
            // the menu list.
            out = t.run("Alice: /sticker search", "Alice: grin", "wait 1");
            assertTrue(has(out, "No stickers found for grin."));
            // The prompt ended with its query: the next line is chat again.
            assertTrue(has(to("console", t.run("Alice: hello", "wait 1")), "<Alice> hello"));
        }
    }

    @Test
    void searchPromptEndsOnCancelWordsCancelCommandAndTimeout() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            t.run("join Alice");
            // Cancel words match without regard to case or surrounding spaces, and each cancel
            // reopens the catalog.
            for (String word : List.of("cancel", "IPTAL", " exit ", "Quit")) {
                List<String> out = t.run("Alice: /sticker search", "Alice: " + word, "wait 1");
                assertTrue(has(out, "Search canceled.") && has(out, "(menu opened) Stickers » Catalog"), word);
            }
            assertTrue(has(t.run("Alice: /sticker search", "Alice: /sticker cancelsearch"), "Search canceled."));
            // Once nothing is pending, the cancel command gives no Search canceled reply.
            assertFalse(has(t.run("Alice: /sticker cancelsearch"), "Search canceled."), "nothing left to cancel");

            // A prompt older than its minute has lapsed: the line is chat.
            t.run("Alice: /sticker search");
            // 61 000 ms moves the prompt's start past its one-minute limit.
            backdateSearch(t, "Alice", 61_000);
            List<String> out = t.run("Alice: cat", "wait 1");
            assertTrue(has(to("console", out), "<Alice> cat"));
            assertFalse(has(out, "stickers for cat"));
        }
    }

    /** Moves the start of the player's pending search prompt back by the given milliseconds. */
    @SuppressWarnings("unchecked")
    static void backdateSearch(TestServer t, String name, long millis) throws Exception {
        // Gets the plug-in by name and calls its public getSearchPromptManager by reflection.
        Plugin plugin = t.server.getPluginManager().getPlugin("VebaStickers");
        Object prompts = plugin.getClass().getMethod("getSearchPromptManager").invoke(plugin);
        // activeSearches is private, so it is made accessible; computeIfPresent changes only an
        // existing entry, so a player without a prompt gets none.
        Field field = prompts.getClass().getDeclaredField("activeSearches");
        field.setAccessible(true);
        ((Map<UUID, Long>) field.get(prompts)).computeIfPresent(uuid(name), (k, v) -> v - millis);
    }
}
