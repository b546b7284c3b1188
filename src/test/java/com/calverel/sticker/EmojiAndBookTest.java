/*
 * Checks the emoji catalog menu, the /emoji subcommands and the sticker book. The first test walks
 * the menu with different click types, then runs send, list and search and a permission refusal.
 * The second reads the book's pages, checks that a locked sticker has no run command, and checks
 * that a sticker just used shows up on the recents page.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The emoji menu and command (J6) and the sticker book (J7). */
class EmojiAndBookTest {

    @TempDir
    Path dir;

    @Test
    void emojiMenuFiltersSendsSuggestsAndTheCommandListsSearchesAndSends() throws Exception {
        try (TestServer t = new TestServer(dir, port(), "settings.cooldown-seconds=0")) {
            // Clicking slot 3 narrows the catalog: Fire sits in slot 10 and Grin is no longer
            // listed.
            List<String> out = t.run("join Alice", "Alice: /emoji", "click Alice 3", "inv Alice");
            assertTrue(has(out, "(menu opened) ✦ Emojis Catalog ✦") && has(out, "slot 2 SUNFLOWER x1 \"Smileys\""));
            assertTrue(has(out, "slot 10 PAPER x1 \"Fire\"") && !has(out, "\"Grin\""));

            // A plain click sends the emoji and closes the menu, SHIFT_LEFT sends it and keeps the
            // menu open, and RIGHT only suggests the code followed by a space.
            out = t.run("click Alice 10");
            assertTrue(has(to("console", out), "<Alice> :fire:") && has(out, "(menu closed)"));
            out = t.run("Alice: /emoji smileys", "click Alice 11 SHIFT_LEFT");
            assertTrue(has(to("console", out), "<Alice> :joy:"));
            assertFalse(has(out, "(menu closed)"));
            out = to("Alice", t.run("click Alice 12 RIGHT"));
            assertTrue(has(out, "{click:suggest_command :heart_eyes: }"));

            out = t.run("Alice: /emoji send star", "Alice: /emoji list", "Alice: /emoji search he");
            assertTrue(has(to("console", out), "<Alice> :star:"));
            assertTrue(has(out, "Emojis (8):") && has(out, "{click:suggest_command :sparkles:}"));
            assertTrue(has(out, "Found 2 emojis:") && has(out, "Heart Eyes :heart_eyes:") && has(out, "Check :check:"));
            // Both the smileys pack node and the use node are revoked, and the refusal names
            // vebastickers.use as the node required.
            out = t.run("perm Alice vebastickers.pack.smileys false", "perm Alice vebastickers.use false", "Alice: /emoji grin");
            assertTrue(has(to("Alice", out), "You cannot use :grin:. Required: vebastickers.use"));
        }
    }

    @Test
    void bookListsPacksLocksAndRecentsAndItsPillRunsTheStickerCommand() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            List<String> out = to("Alice", t.run("join Alice", "Alice: /sbook"));
            assertTrue(has(out, "(book) WhatsApp Stickers, 5 page(s)"));
            assertTrue(has(out, "1. Default [2/2]") && has(out, "3. Premium [0/2]"));
            assertTrue(has(out, "{click:run_command /sticker wave}"));
            assertTrue(has(out, "[🔒 Crown]") && has(out, "{hover:You do not have permission for this sticker!}"));
            // Crown is locked, so its pill carries the hover text and no run command.
            assertFalse(has(out, "/sticker crown"));

            // Following the pill: the player runs what it runs; the sticker then heads the recents page.
            assertTrue(has(to("console", t.run("Alice: /sticker wave")), "<Alice> :wave:"));
            out = to("Alice", t.run("Alice: /sticker book"));
            // Keeps the lines from the page 5 header to the end, so only the recents page is
            // searched.
            List<String> recents = out.subList(out.indexOf(out.stream().filter(l -> l.contains("(book) page 5:")).findFirst().orElseThrow()), out.size());
            assertTrue(has(recents, "⭐ Recently Used") && has(recents, "{click:run_command /sticker wave}"));
        }
    }
}
