/*
 * Checks that a player joined with the bedrock flag, with floodgate and Geyser-Spigot listed as
 * present plug-ins, is served forms where a Java player gets chest menus. Each test opens a
 * TestServer in a fresh temp folder, feeds it scripted lines such as joins, commands, form answers
 * and waits, and asserts on the lines that come back. State carries from one run call to the next
 * within a test, so the steps must stay in their order.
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

/** Bedrock players through the Floodgate and Geyser stand-ins (J16): forms instead of menus, prompts on join, emotes. */
class BedrockFormTest {

    /**
     * Plug-in names given to each server as present; with both listed, a player joined with the
     * bedrock flag gets forms.
     */
    static final List<String> HOSTS = List.of("floodgate", "Geyser-Spigot");

    @TempDir
    Path dir;

    @Test
    void bedrockPlayerGetsFormsWhereAJavaPlayerGetsTheChestMenu() throws Exception {
        try (TestServer t = new TestServer(dir, false, HOSTS, port(), "floating-stickers.type=TEXT_DISPLAY")) {
            List<String> out = t.run("join Alice", "join Dan bedrock", "Alice: /sticker", "Dan: /sticker", "wait 1");
            assertTrue(has(to("Alice", out), "(menu opened) Stickers » Catalog"));
            assertTrue(has(to("Dan", out), "(form) ✦ Veba Stickers ✦") && has(to("Dan", out), "[5] Default"));
            assertFalse(has(to("Dan", out), "(menu opened)"));

            // Answer 5 picks the Default category on the main form, then answer 1 picks Heart
            // inside it and opens its detail form.
            out = to("Dan", t.run("form Dan 5", "wait 1", "form Dan 1", "wait 1"));
            assertTrue(has(out, "(form) Default") && has(out, "[1] Heart | :heart:"));
            assertTrue(has(out, "(form) Heart") && has(out, "Status: Unlocked"));
            // Button 0 of the Heart detail form sends the sticker, which the console logs as its
            // code.
            out = t.run("form Dan 0", "wait 1");
            assertTrue(has(to("console", out), "<Dan> :heart:"));
            assertFalse(has(to("Dan", out), "TextDisplay"), "no hologram for a Bedrock viewer");

            // The search answer is free text (hear) where the other answers are button indices; it
            // matches two entries, with Heart Eyes first.
            out = to("Dan", t.run("emote Dan", "wait 1", "form Dan 3", "wait 1", "form Dan hear", "wait 1"));
            assertTrue(has(out, "(form) ✦ Veba Stickers ✦"), "the emote opens the main form");
            assertTrue(has(out, "(form) ✦ Sticker Search ✦"));
            assertTrue(has(out, "(form) Search: hear (2)") && has(out, "[1] Heart Eyes"));

            // Two sneaks in a row open the main form for Dan, while the same pair from Alice must
            // open nothing.
            assertTrue(has(to("Dan", t.run("sneak Dan", "sneak Dan", "wait 1")), "(form) ✦ Veba Stickers ✦"), "a double sneak opens the form");
            assertFalse(has(to("Alice", t.run("sneak Alice", "sneak Alice", "wait 1")), "(menu opened)"), "not for Java players");
        }
    }

    @Test
    void bedrockPlayerJoiningGetsThePackPromptThenTheWelcomeForm() throws Exception {
        try (TestServer t = new TestServer(dir, false, HOSTS, port(), "resource-pack.send-on-join=true")) {
            // The long wait lets the pack prompt sent on join arrive before it is checked.
            List<String> out = to("Dan", t.run("join Dan bedrock", "wait 45"));
            assertTrue(has(out, "(form) ✦ Veba Stickers - Pack ✦") && has(out, "[0] ✦ Download / Enable Pack"));
            // Accepting the prompt leads to the welcome form, and its button 0 then opens the main
            // sticker form.
            out = to("Dan", t.run("form Dan 0", "wait 5"));
            assertTrue(has(out, "Bedrock stickers are ready."));
            assertTrue(has(out, "[0] ✦ Open Sticker Menu"));
            out = to("Dan", t.run("form Dan 0", "wait 2"));
            assertTrue(has(out, "(form) ✦ Veba Stickers ✦") && has(out, "[0] ✦ All Stickers"));
        }
    }
}
