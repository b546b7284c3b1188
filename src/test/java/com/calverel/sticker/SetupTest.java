/*
 * Scripts first-run setup on a TestServer through AdminCommandTest.go: the welcome book for ops,
 * the wizard's buttons and their effects, completion, and purge and restore of the default
 * content. setup_state.yml records whether setup is complete and who completed it, and the tests
 * read it back after each path. The toggles are checked both in config.yml and in later behaviour,
 * with no reload in between.
 */
package com.calverel.sticker;

import static com.calverel.sticker.AdminCommandTest.go;
import static com.calverel.sticker.TestServer.port;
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

/** First-run setup (J19): the welcome book, the wizard and its buttons, complete, purge and restore of the defaults. */
class SetupTest {

    @TempDir
    Path dir;

    @Test
    void anOpGetsTheWelcomeBookOnFirstJoinUntilSetupIsComplete() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Only the op gets the welcome book; Bob, not an op, gets none, and the console is
            // refused /vsa setup because it is not a player.
            List<String> out = go(t, "join Bob", "join Admin op", "wait 60", "/vsa setup");
            assertTrue(has(to("Admin", out), "(book) VebaStickers Setup, 3 page(s)"));
            assertTrue(has(to("Admin", out), "Run /vsa setup to configure VebaStickers. {click:run_command /vsa setup}"));
            assertFalse(has(to("Bob", out), "(book)"));
            assertTrue(has(to("console", out), "Only players can use this command."));

            // After /vsa complete the rejoin opens no book, so the single book counted below is
            // the one /vsa welcome opened.
            out = go(t, "/vsa complete", "Admin: /vsa welcome", "quit Admin", "join Admin", "wait 60");
            assertTrue(has(out, "Setup marked as completed."));
            assertEquals(1, to("Admin", out).stream().filter(l -> l.contains("(book) VebaStickers Setup")).count(), "only /vsa welcome opens it");
            YamlConfiguration state = t.yaml("setup_state.yml");
            assertTrue(state.getBoolean("initial-setup-completed"));
            // Completed from the console, so configured-by holds CONSOLE; the wizard's finish
            // button in the next test records the player's name instead.
            assertEquals("CONSOLE", state.getString("configured-by"));
        }
    }

    @Test
    void wizardButtonsWorkAndItsTogglesTakeEffectWithoutAReload() throws Exception {
        // A zero cooldown lets Bob send several stickers within one test without being blocked.
        try (TestServer t = new TestServer(dir, port(), "resource-pack.send-on-join=true", "settings.cooldown-seconds=0")) {
            // Setup is completed first, so on join only the pack prompt can open; both menus are
            // closed before Bob sends his sticker.
            List<String> out = go(t, "/vsa complete", "join Admin op", "join Bob", "wait 60", "close Admin", "close Bob", "Bob: /sticker wave");
            assertTrue(has(to("Bob", out), "(menu opened) ✦ VebaStickers Setup ✦ size=27"), "the pack prompt before the toggle");
            assertTrue(has(to("Bob", out), "(sound) block.note_block.chime"));

            // The five clicks must produce the five change messages asserted below, and config.yml
            // must hold the new values at once.
            out = go(t, "Admin: /vsa setup", "inv Admin", "click Admin 10 LEFT", "click Admin 10 RIGHT", "click Admin 30", "click Admin 16", "click Admin 12 LEFT");
            assertTrue(has(out, "(menu opened) ✦ VebaStickers Setup Wizard ✦"));
            assertTrue(has(out, "Registered Stickers: 6 items") && has(out, "Registered Emojis: 8 items"));
            assertTrue(has(out, "Pack delivery strategy updated to: HTTP") && has(out, "Resource pack send-on-join set to: false"));
            assertTrue(has(out, "Sound effects set to: DISABLED") && has(out, "3D Floating Stickers set to: DISABLED"));
            assertTrue(has(out, "Discord Webhook integration set to: ENABLED"));
            YamlConfiguration cfg = t.yaml("config.yml");
            assertEquals("HTTP", cfg.getString("pack-delivery.strategy"));
            assertFalse(cfg.getBoolean("resource-pack.send-on-join", true) || cfg.getBoolean("sound.enabled", true)
                    || cfg.getBoolean("floating-stickers.enabled", true));
            assertTrue(cfg.getBoolean("discord.webhook.enabled", false));

            // No reload happens between the toggles and this run: Carl gets no prompt and Bob's
            // heart plays no chime, so the saved values are already in force.
            out = go(t, "join Carl", "wait 60", "Bob: /sticker heart");
            assertFalse(has(to("Carl", out), "(menu opened)"), "no pack prompt once send-on-join is off");
            assertTrue(has(to("console", out), "<Bob> :heart:") && !has(out, "(sound) block.note_block.chime"));

            // The wizard is reopened before clicks that follow a button which opened something
            // else: the book, the server language menu or the webhook settings.
            out = go(t, "Admin: /vsa setup", "click Admin 14 LEFT", "click Admin 32", "Admin: /vsa setup", "click Admin 34",
                    "Admin: /vsa setup", "click Admin 28", "Admin: /vsa setup", "click Admin 12 SHIFT_LEFT");
            assertTrue(has(out, "Default sample content confirmed active.") && has(out, "VERIFICATION & HEALTH REPORT"));
            assertTrue(has(out, "(book) VebaStickers Setup") && has(out, "(menu opened) Language » Server"));
            assertTrue(has(out, "(menu opened) ✦ Discord Webhook Settings ✦"));

            // Slot 49 finishes the wizard, closes its menu and records the clicking player as
            // configured-by.
            out = go(t, "Admin: /vsa setup", "click Admin 49");
            assertTrue(has(out, "Setup wizard completed successfully!") && has(out, "(menu closed) ✦ VebaStickers Setup Wizard ✦"));
            assertEquals("Admin", t.yaml("setup_state.yml").getString("configured-by"));
        }
    }

    @Test
    void purgeAndRestoreTheDefaults() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Plain /vsa purge only prints its usage; purge defaults empties both files, leaves a
            // stickers.yml.bak that still holds wave, and list then counts 0 stickers.
            List<String> out = go(t, "/vsa purge", "/vsa purge defaults", "/vsa list");
            assertTrue(has(out, "Usage: /vsa purge defaults"));
            assertTrue(has(out, "Default stickers and emojis have been purged!") && has(out, "Stickers (0):"));
            assertTrue(t.yaml("stickers.yml").getConfigurationSection("stickers").getKeys(false).isEmpty());
            assertTrue(t.yaml("emojis.yml").getConfigurationSection("emojis").getKeys(false).isEmpty());
            assertTrue(YamlConfiguration.loadConfiguration(new File(t.dataFolder, "stickers.yml.bak")).contains("stickers.wave"));

            // Shift-left on slot 14 of the wizard brings the defaults back: list counts 14
            // stickers and wave is in stickers.yml again.
            out = go(t, "join Admin op", "Admin: /vsa setup", "click Admin 14 SHIFT_LEFT", "/vsa list");
            assertTrue(has(out, "Default stickers and 60+ emojis restored successfully!") && has(out, "Stickers (14):"));
            assertTrue(t.yaml("stickers.yml").contains("stickers.wave"));
            // The console command restores the defaults a second time and still reports success
            // while they are already present.
            assertTrue(has(go(t, "/vsa restore defaults"), "restored successfully!"));
        }
    }
}
