/*
 * Checks how sticker and emoji codes written by players become glyphs in chat, signs, anvils,
 * books and commands. It also checks how limits, cooldowns, bans and permissions refuse them, how
 * tab completion offers codes, and how a floating display is shown and removed. Each test runs a
 * TestServer in a temp folder, scripts joins and player input, and asserts on the returned lines.
 * loadPack gives a player the resource pack, so glyph output can be told apart from the fallback
 * text. yaml reads files the plug-in wrote, after the try block has closed the server.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.TestServer.uuid;
import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stickers in Paper chat, on signs, anvils, books and commands, tab completion and floating stickers (J9, J11, J12, J23). */
class ChatStickerTest {

    @TempDir
    Path dir;

    /** A file of the plug-in's data folder, read after the server stopped (data is flushed on disable). */
    static YamlConfiguration yaml(Path dir, String relativePath) {
        // Resolves the path under plugins/VebaStickers of the server root; call it only after the
        // server is closed, because data is written on disable.
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/VebaStickers/" + relativePath));
    }

    /** The player takes the full pack through /sticker pack and loads it. */
    static String[] loadPack(String name) {
        // Three script lines: run the pack command, click slot 11 in what it opens, and accept the
        // pack prompt; tests run these so the player sees glyphs instead of the fallback.
        return new String[] {name + ": /sticker pack", "click " + name + " 11", "pack " + name + " accept"};
    }

    @Test
    void chatStickerReachesViewersWithGlyphHoverAndClickAndIsRecorded() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            t.run("join Alice", "join Bob");
            // Bob loads the pack, so his copy carries the private-use glyphs while the console
            // still logs the raw codes.
            t.run(loadPack("Bob"));
            List<String> out = t.run("Alice: hello :wave: :grin:", "wait 2");
            List<String> bob = to("Bob", out);
            assertTrue(has(bob, "<Alice> hello \uE000 \uE100"));
            assertTrue(has(bob, "{click:suggest_command :wave:} {hover:Say hello!}"));
            assertTrue(has(bob, "(sound) block.note_block.chime"));
            assertTrue(has(to("console", out), "<Alice> hello :wave: :grin:"));
            assertTrue(has(out, "(entity) ArmorStand #") && has(out, "helmet=PAPER x1 \"Wave\""));
            // <3 is replaced without any colon code, and an unknown code such as :nope: is left as
            // typed right beside it.
            assertTrue(has(to("Bob", t.run("Alice: I <3 you")), "<Alice> I ❤ you"));
            assertTrue(has(to("Bob", t.run("Alice: I <3 :nope:")), "<Alice> I ❤ :nope:"));
        }
        // Checked after close: Alice's recents hold both codes she sent, and the stats count for
        // wave is 1 from its single use.
        assertTrue(yaml(dir, "userdata/" + uuid("Alice") + ".yml").getStringList("recents").containsAll(List.of("wave", "grin")));
        assertEquals(1, yaml(dir, "stats.yml").getInt("wave"));
    }

    @Test
    void messagesOverTheLimitsWithinTheCooldownFromABannedPlayerOrWithAForbiddenStickerAreRefused() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            t.run("join Alice", "join Bob", "join Carol");
            // Each message goes over the limit reported for it: four codes against max 3, then
            // eleven :grin: against max 10, so Bob sees nothing from Alice.
            List<String> out = t.run("Alice: :wave: :heart: :cat: :laugh:", "Alice: " + ":grin: ".repeat(11));
            assertTrue(has(to("Alice", out), "Too many stickers or emojis in one message (max 3)."));
            assertTrue(has(to("Alice", out), "Too many stickers or emojis in one message (max 10)."));
            assertFalse(has(to("Bob", out), "<Alice>"));

            // With the bypass node the four-code message gets through, but the next one falls
            // inside the cooldown, so Bob sees exactly one line from Alice.
            out = t.run("perm Alice sticker.bypass.limit true", "Alice: :wave: :heart: :cat: :laugh:", "Alice: :wave:");
            assertEquals(1, to("Bob", out).stream().filter(l -> l.contains("<Alice>")).count());
            assertTrue(has(to("Alice", out), "Please wait"));

            // Bob lacks the premium node needed for :crown:, and Carol is banned with the argument
            // 0; neither message reaches Alice.
            out = t.run("Bob: :wave: :crown:", "/stickeradmin ban Carol 0", "Carol: hi :wave:");
            assertTrue(has(to("Bob", out), "You cannot use :crown:. Required: vebastickers.pack.premium"));
            assertTrue(has(to("Carol", out), "You are banned from using stickers."));
            assertFalse(has(to("Alice", out), "<Bob>") || has(to("Alice", out), "<Carol>"));
        }
    }

    @Test
    void aLoneStickerGetsTheLargeGlyphAndPlayersWithoutThePackTheFallback() throws Exception {
        // Cooldown 0 lets Alice send two messages back to back.
        try (TestServer t = new TestServer(dir, port(), "settings.cooldown-seconds=0")) {
            t.run("join Alice", "join Bob", "join Carol");
            t.run(loadPack("Bob"));
            // A message that is a lone code gets one glyph and the same code inside text gets
            // another, while Carol, without the pack, gets a bracketed name whose click runs
            // /sticker pack.
            List<String> out = t.run("Alice: :heart:", "Alice: a :heart: b");
            assertTrue(has(to("Bob", out), "<Alice> \uF001"));
            assertTrue(has(to("Bob", out), "<Alice> a \uE001 b"));
            assertTrue(has(to("Carol", out), "<Alice> [✦ Heart ✦] {click:run_command /sticker pack}"));
            assertFalse(has(to("Carol", out), "\uE001") || has(to("Carol", out), "\uF001"));
        }
    }

    @Test
    void codesOnSignsAnvilsBooksAndMonitoredCommandsBecomeGlyphs() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Sign lines are split on |, so hi :wave:|:grin:|| gives four lines with the last two
            // empty, and book pages are split the same way.
            List<String> out = t.run("join Alice", "join Bob", "sign Alice hi :wave:|:grin:||", "anvil Alice my :heart: item",
                    "book Alice page :cat: one|two :fire:", "Alice: /msg Bob :wave: hi");
            assertTrue(has(to("Alice", out), "(sign) hi \uE000 | \uE100 |  | "));
            assertTrue(has(to("Alice", out), "(anvil) result: \"my \uE001 item\""));
            assertTrue(has(to("Alice", out), "(book edit) page 1: page \uE002 one") && has(to("Alice", out), "(book edit) page 2: two \uE104"));
            // /msg is rewritten under the default settings, so Bob's whisper carries the glyph.
            assertTrue(has(to("Bob", out), "Alice whispers to you: \uE000 hi"));
        }
    }

    @Test
    void eachIntegrationNeedsItsPermissionAndOnlyMonitoredCommandsAreRewritten() throws Exception {
        // Only msg is monitored, so /tell keeps the raw code while /msg gets the glyph.
        try (TestServer t = new TestServer(dir, port(), "integrations.commands.monitored-commands=[msg]")) {
            List<String> out = t.run("join Alice", "join Bob", "Alice: /msg Bob :wave:", "Alice: /tell Bob :wave:");
            assertTrue(has(to("Bob", out), "Alice whispers to you: \uE000"));
            assertTrue(has(to("Bob", out), "Alice whispers to you: :wave:"));

            // The use node and each per-integration node are revoked, so every surface keeps the
            // code exactly as typed.
            out = t.run("perm Alice vebastickers.use false", "perm Alice vebastickers.emoji.sign false", "perm Alice vebastickers.emoji.anvil false",
                    "perm Alice vebastickers.emoji.book false", "perm Alice vebastickers.emoji.command false",
                    "sign Alice :wave:|||", "anvil Alice :heart:", "book Alice :cat:", "Alice: /msg Bob :wave:");
            assertTrue(has(to("Alice", out), "(sign) :wave: |  |  | "));
            assertTrue(has(to("Alice", out), "(anvil) result: \":heart:\""));
            assertTrue(has(to("Alice", out), "(book edit) page 1: :cat:"));
            assertTrue(has(to("Bob", out), "Alice whispers to you: :wave:"));
        }
    }

    @Test
    void tabCompletesCodesWithTooltipsWithinPermissionsAndTheCommands() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Root joins as operator and is offered :crown:, which Alice's completions leave out.
            List<String> out = t.run("join Alice", "join Root op", "wait 40", "tab Alice /msg Bob :wa", "tab Alice /msg Bob :cr",
                    "tab Root /msg Bob :cr", "tab Alice /sticker ", "tab Alice /emoji ");
            assertTrue(has(to("Alice", out), "(chat completions) 12: :wave:"));
            assertTrue(has(to("Alice", out), "(tab) :wave: (") && has(to("Alice", out), "Wave | :wave: | default)"));
            // Alice's :cr query yields nothing, because crown is outside her permissions.
            assertTrue(has(to("Alice", out), "(tab) no completions"));
            assertTrue(has(to("Root", out), "(tab) :crown: ("));
            assertTrue(has(to("Alice", out), "(tab) book, mode, lang, search, fav, recent, send, info, pack"));
            // The /emoji completion lists categories such as smileys, not the /sticker
            // subcommands.
            assertTrue(to("Alice", out).stream().anyMatch(l -> l.startsWith("[Alice] (tab) ") && !l.contains("book, mode") && l.contains("smileys")));
        }
    }

    @Test
    void floatingStickerIsHiddenFromBedrockAndTheSenderRemovedOnQuitAndSwitchedOff() throws Exception {
        // Floating stickers of type TEXT_DISPLAY with no cooldown; .Steve is the player expected
        // never to get the display.
        try (TestServer t = new TestServer(dir, port(), "floating-stickers.type=TEXT_DISPLAY", "settings.cooldown-seconds=0")) {
            List<String> out = t.run("join Alice", "join Bob", "join .Steve", "Alice: :wave:", "wait 1");
            assertTrue(has(out, "(entity) spawned TextDisplay"));
            assertTrue(has(to("Bob", out), "(entity shown) TextDisplay"));
            // The display is shown to Bob and hidden from Alice, its sender.
            assertTrue(has(to("Alice", out), "(entity hidden) TextDisplay"));
            assertFalse(has(to(".Steve", out), "TextDisplay"));

            // Quitting removes the display of the player who left.
            out = t.run("quit Alice");
            assertTrue(has(out, "(entity) removed TextDisplay"));

            // The hologram switch turns displays off, so Bob's sticker spawns no entity and .Steve
            // still gets a plain text line.
            out = t.run("/stickeradmin hologram", "Bob: :wave:", "wait 1");
            assertTrue(has(to("console", out), "Floating Head Holograms are now: DISABLED"));
            assertTrue(has(to(".Steve", out), "Bob: "));
            assertFalse(has(out, "(entity) spawned"));
        }
    }
}
