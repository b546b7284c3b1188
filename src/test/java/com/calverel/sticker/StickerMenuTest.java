/*
 * Exercises the sticker menu by running console lines and reading the printed inventory slots with
 * item and has. It covers pack tabs, locked items, send and favourite clicks, the paged mega view,
 * purchases from balance or points, and the quick-access triggers. Some tests read a player's
 * userdata YAML after the server has closed to check what was saved. That file is found under the
 * offline UUID the test server gives each name.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sticker menu (J3), quick access (J13) and buying a locked sticker with the internal balance (J15). */
class StickerMenuTest {

    @TempDir
    Path dir;

    static YamlConfiguration userdata(Path dir, String name) {
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/VebaStickers/userdata/" + uuid(name) + ".yml"));
    }

    /** The menu slot holds this material under this name (after the sticker's own glyph). */
    static boolean item(List<String> out, int slot, String material, String name) {
        // Requiring a closing quote right after name ties the match to the end of the displayed
        // name, so "Cat" matches ...Cat" but not ...Catalog".
        return out.stream().anyMatch(l -> l.contains("slot " + slot + " " + material + " x1 \"") && l.contains(name + "\""));
    }

    @Test
    void menuShowsPacksAndLocksAndItsClicksSendKeepOpenAndFavourite() throws Exception {
        // A cooldown of 0 lets Alice send several stickers in a row within this test.
        try (TestServer t = new TestServer(dir, port(), "settings.cooldown-seconds=0")) {
            List<String> out = to("Alice", t.run("join Alice", "Alice: /sticker", "inv Alice"));
            // Pack tabs sit in the top row, with Default in slot 3 and Fun in slot 4.
            assertTrue(has(out, "slot 3 BOOK x1 \"Default\"") && has(out, "slot 4 CAKE x1 \"Fun\""));
            assertTrue(item(out, 10, "PAPER", "Wave"));
            // The locked Crown is still listed, as GOLD_NUGGET, with the permission it needs in
            // its lore.
            assertTrue(item(out, 14, "GOLD_NUGGET", "Crown") && has(out, "Locked (Requires vebastickers.pack.premium)"));

            // Clicking the Fun tab reopens the menu on that pack.
            out = t.run("click Alice 4", "inv Alice");
            assertTrue(has(out, "(menu opened) Stickers » Fun") && item(out, 10, "PAPER", "Cat"));
            out = t.run("click Alice 10");
            // A plain left click sends the sticker and closes the menu.
            assertTrue(has(to("console", out), "<Alice> :cat:") && has(out, "(menu closed)"));

            // A shift-left click sends the sticker but leaves the menu open.
            out = t.run("Alice: /sticker", "click Alice 11 SHIFT_LEFT");
            assertTrue(has(to("console", out), "<Alice> :heart:"));
            assertFalse(has(out, "(menu closed)"));

            // A right click on slot 12 adds Cat to the favourites, and slot 1 opens the Favorites
            // tab.
            out = t.run("click Alice 12 RIGHT", "click Alice 1", "inv Alice");
            assertTrue(has(out, "Cat added to your favorites."));
            assertTrue(has(out, "(menu opened) Stickers » Favorites"));
            assertTrue(has(out, "slot 1 EMERALD x1 \"⭐ Favorites\" lore=[✔ Selected Tab]"));
            // The Favorites tab lists only the one saved sticker.
            assertTrue(item(out, 10, "PAPER", "Cat") && has(out, "Total 1 Stickers"));
            // Alice quits before the server stops, and after close her favorites list is read back
            // from her userdata file.
            t.run("quit Alice");
        }
        assertEquals(List.of("cat"), userdata(dir, "Alice").getStringList("favorites"));
    }

    @Test
    void megaViewListsStickersTurnsPagesAndIsRemembered() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Slot 48 switches to the mega view.
            List<String> out = t.run("join Alice", "Alice: /sticker", "click Alice 48", "inv Alice");
            assertTrue(has(out, "\uEE01"), "the mega title draws the backdrop glyph");
            assertTrue(item(out, 20, "PAPER", "Wave") && item(out, 24, "PAPER", "Heart"));
            // The view starts on page 1 of 3, and slot 45, which turns back a page, shows as
            // GRAY_DYE here.
            assertTrue(has(out, "\"Page 1 / 3\"") && has(out, "slot 45 GRAY_DYE"));

            out = t.run("click Alice 53", "inv Alice");
            assertTrue(item(out, 20, "PAPER", "Cat") && has(out, "\"Page 2 / 3\""));
            // From page 2, slot 53 goes on to page 3 and slot 45 comes back to page 2.
            out = t.run("click Alice 53", "click Alice 45", "inv Alice");
            assertTrue(has(out, "\"Page 2 / 3\""));
            out = t.run("click Alice 45", "inv Alice");
            assertTrue(item(out, 20, "PAPER", "Wave") && has(out, "\"Page 1 / 3\""));

            // The view is the player's preference: the next menu opens in it, and it switches back.
            out = t.run("close Alice", "Alice: /sticker", "inv Alice");
            assertTrue(item(out, 20, "PAPER", "Wave") && has(out, "\uEE01"));
            out = t.run("click Alice 48", "inv Alice");
            // Clicking 48 again leaves the mega view: the normal menu has Wave in slot 10 and fits
            // on one page.
            assertTrue(item(out, 10, "PAPER", "Wave") && has(out, "\"Page 1 / 1\""));
        }
    }

    @Test
    void lockedStickerIsNotSentSaysItsNodeAndShowsAsConfigured() throws Exception {
        // With the economy off, clicking a locked sticker only repeats the permission message, and
        // locked items are drawn as BARRIER.
        try (TestServer t = new TestServer(dir, port(), "economy.enabled=false", "gui.locked-item-material=BARRIER")) {
            List<String> out = t.run("join Alice", "Alice: /sticker", "inv Alice", "click Alice 14", "Alice: /sticker send crown");
            assertTrue(item(out, 14, "BARRIER", "Crown"));
            // Exactly two messages: one from the menu click and one from the send command.
            assertEquals(2, to("Alice", out).stream().filter(l -> l.contains("You cannot use :crown:. Required: vebastickers.pack.premium")).count());
            assertFalse(has(to("console", out), "<Alice> :crown:"));

            // Once perm grants Alice the node, the same command sends the sticker.
            out = t.run("perm Alice vebastickers.pack.premium true", "Alice: /sticker send crown");
            assertTrue(has(to("console", out), "<Alice> :crown:"));

        }
        // gui.show-locked-stickers off: the menu lists only what the player may use.
        try (TestServer t = new TestServer(dir.resolve("hidden"), port(), "gui.show-locked-stickers=false")) {
            List<String> out = t.run("join Bob", "Bob: /sticker", "inv Bob");
            assertFalse(has(out, "Crown"));
            // With Crown hidden, the later stickers move up: Laugh lands in slot 13 and four are
            // counted.
            assertTrue(item(out, 13, "PAPER", "Laugh") && has(out, "Total 4 Stickers"));
        }
    }

    @Test
    void purchaseFailsWithTooLittleMoneyAndUnlocksWithEnough() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            // Carol's userdata is written before she joins, so she starts with a balance of 150.0
            // and 10 points.
            Path carol = t.dataFolder.toPath().resolve("userdata/" + uuid("Carol") + ".yml");
            Files.createDirectories(carol.getParent());
            Files.writeString(carol, "balance: 150.0\npoints: 10\n");

            List<String> out = t.run("join Alice", "Alice: /sticker", "click Alice 14", "inv Alice");
            // Alice has no balance, so the $100.00 Crown is refused and stays locked.
            assertTrue(has(out, "You do not have enough funds! Price: $100.00"));
            assertTrue(item(out, 14, "GOLD_NUGGET", "Crown"));

            out = t.run("join Carol", "Carol: /sticker", "click Carol 14", "inv Carol");
            assertTrue(has(out, "[VebaSticker] » Successfully purchased sticker: Crown for $100.00!"));
            // After the purchase, Crown is shown as a normal PAPER item.
            assertTrue(item(out, 14, "PAPER", "Crown"));
            out = t.run("Carol: /sticker send crown", "Carol: /sticker", "click Carol 15");
            assertTrue(has(to("console", out), "<Carol> :crown:"));
            // The 50.0 left is below the $100.00 price of the sticker in slot 15.
            assertTrue(has(out, "You do not have enough funds! Price: $100.00"));

            // A price in points is paid from the player's points.
            out = t.run("/vsa price sticker diamond 5 player_points", "Carol: /sticker", "click Carol 15");
            assertTrue(has(out, "Successfully purchased sticker: Diamond for 5 Points!"));
        }
        YamlConfiguration data = userdata(dir, "Carol");
        // 150.0 minus 100.00 for Crown leaves 50.0, and 10 points minus 5 for Diamond leaves 5;
        // both bought ids are listed.
        assertEquals(50.0, data.getDouble("balance", -1));
        assertEquals(5, data.getInt("points"));
        assertEquals(Set.of("crown", "diamond"), Set.copyOf(data.getStringList("purchased_stickers")));
    }

    @Test
    void quickAccessOpensTheMenuOnADoubleSwapOrTheCatalogItem() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            t.run("join Alice", "join Bob", "join Carol");
            // A single swap opens nothing, but the second swap in a row opens the catalog.
            assertFalse(has(t.run("swap Alice"), "(menu opened)"));
            assertTrue(has(to("Alice", t.run("swap Alice")), "(menu opened) Stickers » Catalog"));
            // Interacting with an item named Sticker Catalog opens the menu, while an item with
            // another name does not.
            assertTrue(has(to("Bob", t.run("interact Bob Sticker Catalog")), "(menu opened) Stickers » Catalog"));
            assertFalse(has(t.run("interact Carol Magic Wand"), "(menu opened)"));
        }
    }
}
