/*
 * Drives a Spigot-mode server through its console: three players join, only Bob loads the resource
 * pack, and each chat line is checked per recipient. The checks cover pack glyphs against the text
 * fallback, sounds, entities, the cooldown, the permission rules and the <3 shortcut.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Inline stickers on Spigot, through SpigotChatListener (J10). */
class SpigotChatTest {

    @TempDir
    Path dir;

    @Test
    void spigotChatTurnsCodesIntoGlyphsOrTheFallbackAndKeepsTheRules() throws Exception {
        // The second argument true starts Spigot mode, List.of() passes no hosts, and port()
        // supplies a free pack-server port as a setting.
        try (TestServer t = new TestServer(dir, true, List.of(), TestServer.port())) {
            t.run("join Alice", "join Bob", "join Carol");
            t.run(ChatStickerTest.loadPack("Bob"));
            // Even though "wait 1" advances a tick between Alice's two lines, her second message
            // still draws the Please wait reply checked below.
            List<String> out = t.run("Alice: hello :wave: :grin:", "wait 1", "Alice: :heart:", "Carol: :crown:");
            assertTrue(has(to("Bob", out), "<Alice> hello \uE000 \uE100"));
            // Carol has not loaded the pack, so she gets the fallback text and a plain emoji where
            // Bob gets private-use glyphs.
            assertTrue(has(to("Carol", out), "<Alice> hello [✦ Wave ✦] 😀"));
            assertTrue(has(to("Bob", out), "(sound) block.note_block.chime"));
            assertTrue(has(out, "(entity) spawned ArmorStand"));
            assertTrue(has(to("Alice", out), "Please wait"));
            assertTrue(has(to("Carol", out), "You cannot use :crown:"));
            // Carol's :crown: is refused, so her message reaches no one.
            assertFalse(has(to("Bob", out), "<Carol>"));
            assertTrue(has(to("Bob", t.run("Alice: I <3 you")), "<Alice> I ❤ you"));
            // An unknown code is left as typed, while the <3 shortcut on the same line is still
            // replaced.
            assertTrue(has(to("Bob", t.run("Alice: I <3 :nope:")), "<Alice> I ❤ :nope:"));
        }
    }
}
