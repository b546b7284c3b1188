/*
 * Checks placeholder resolution, Vault purchases, and LuckPerms group and player grants when those
 * plug-ins are listed as present, and the built-in fall-backs when none of them is.
 * noPermissionMessage writes an English language file into the data folder before the server
 * starts, so the refusal message can carry the placeholders under test. Each test drives a server
 * through scripted lines and admin-menu clicks, and the slot numbers clicked must match the menu
 * layout.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PlaceholderAPI (J17), Vault (J15), LuckPerms (J27) through their stand-ins, and the fall-backs with none of them. */
class HostPluginsTest {

    @TempDir
    Path dir;

    /** The server's English file with the no-permission message replaced by this text (placeholders resolved as for any message). */
    void noPermissionMessage(String text) throws Exception {
        // Must run before the TestServer is created, so the file is already in place when the
        // server starts.
        Path en = dir.resolve("plugins/VebaStickers/languages/en.yml");
        Files.createDirectories(en.getParent());
        try (var in = getClass().getClassLoader().getResourceAsStream("languages/en.yml")) {
            String bundled = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // The multiline pattern swaps the whole sticker-no-permission line, putting the text
            // inside double quotes without escaping it.
            Files.writeString(en, bundled.replaceAll("(?m)^sticker-no-permission: .*$", "sticker-no-permission: \"" + text + "\""));
        }
    }

    @Test
    void placeholdersResolveThroughPlaceholderApiAndInMessagesWithLuckPermsMeta() throws Exception {
        noPermissionMessage("[%player_prefix%|%player_suffix%|%player_group%] total=%vebastickers_total% x=%veba_nope%");
        try (TestServer t = new TestServer(dir, false, List.of("PlaceholderAPI", "LuckPerms"), port())) {
            // Fourteen stickers exist and Alice starts with 12 unlocked, while the unknown
            // parameter is kept as written.
            List<String> out = t.run("join Alice", "papi Alice %vebastickers_total% %veba_unlocked_count% %vebastickers_nope%");
            assertTrue(has(out, "papi Alice: 14 12 %vebastickers_nope%"), "an unknown parameter is left as written");
            // Granting the premium pack node lifts the unlocked count to 14, equal to the total.
            out = t.run("lp user Alice permission set vebastickers.pack.premium", "papi Alice %veba_unlocked_count%");
            assertTrue(has(out, "papi Alice: 14"), "LuckPerms nodes count as unlocked");

            out = t.run("join Bob", "lp user Bob parent add vip", "lp group vip meta setprefix [VIP]",
                    "lp group vip meta setsuffix *", "Bob: :crown:");
            // The :crown: refusal shows the vip group's prefix, suffix and name, the total, and
            // the unknown placeholder as written.
            assertTrue(has(to("Bob", out), "[[VIP]|*|vip] total=14 x=%veba_nope%"));
        }
    }

    @Test
    void vaultPurchaseTakesTheMoneyAndTooLittleMoneyBuysNothing() throws Exception {
        try (TestServer t = new TestServer(dir, false, List.of("Vault"), port())) {
            // Slot 14 buys Crown for $100.00, and Alice's balance of 900.00 afterwards means she
            // started with 1000.00.
            List<String> out = t.run("join Alice", "Alice: /sticker", "click Alice 14", "money Alice", "Alice: :crown:");
            assertTrue(has(out, "Successfully purchased sticker: Crown for $100.00!"));
            assertTrue(has(out, "Alice has 900.00"));
            assertTrue(has(to("console", out), "<Alice> :crown:"));

            // Bob is set to 50, below the price, so nothing is bought and his balance stays at
            // 50.00.
            out = t.run("join Bob", "money Bob 50", "Bob: /sticker", "click Bob 14", "money Bob", "Bob: :crown:");
            assertTrue(has(out, "You do not have enough funds! Price: $100.00"));
            assertTrue(has(out, "Bob has 50.00"));
            assertTrue(has(to("Bob", out), "You cannot use :crown:"));
        }
    }

    @Test
    void packNodeToggledOnAGroupInTheAdminMenuLetsItsMemberUseThePackAndAPlayerGrantToo() throws Exception {
        try (TestServer t = new TestServer(dir, false, List.of("LuckPerms"), port(), "settings.cooldown-seconds=0")) {
            t.run("join Admin op", "join Bob", "join Carl", "lp user Bob parent add vip");
            List<String> out = t.run("Admin: /vsa", "inv Admin");
            assertTrue(has(out, "LuckPerms Status: Connected ✔"));
            out = t.run("click Admin 14", "inv Admin");
            assertTrue(has(out, "\"Group: DEFAULT\"") && has(out, "slot 11 GOLDEN_HELMET x1 \"Group: VIP\"") && has(out, "\"Group: ADMIN\""));
            assertFalse(has(out, "Group: MVP"), "LuckPerms' groups, not the built-in list");

            // Slot 11 picks the VIP group and slot 12 toggles its premium node; the button turns
            // to LIME_DYE and Bob, a vip member, can then send :crown:.
            out = t.run("click Admin 11", "click Admin 12", "inv Admin", "Bob: :crown:");
            assertTrue(has(out, "Permission vebastickers.pack.premium updated for group VIP!"));
            assertTrue(has(out, "slot 12 LIME_DYE x1 \"Premium\""));
            assertTrue(has(to("console", out), "<Bob> :crown:"));
            out = t.run("click Admin 12", "Bob: :crown:", "Carl: :crown:");
            assertTrue(has(to("Bob", out), "You cannot use :crown:"), "toggled off again");
            assertTrue(has(to("Carl", out), "You cannot use :crown:"), "Carl is not in the group");

            // This click path grants vebastickers.pack.* to Carl as his own node, which lp user
            // info then lists.
            out = t.run("click Admin 45", "click Admin 31", "click Admin 12", "lp user Carl info", "Carl: :crown:");
            assertTrue(has(out, "All pack permissions granted for player Carl!"));
            assertTrue(has(out, "vebastickers.pack.* = true"));
            assertTrue(has(to("console", out), "<Carl> :crown:"));
            // The sticker's own node, toggled on the group from the sticker editor, unlocks that sticker alone.
            out = t.run("Admin: /vsa", "click Admin 12", "click Admin 14", "click Admin 29", "click Admin 11", "Bob: :crown:", "Bob: :diamond:");
            assertTrue(has(out, "Permission sticker.use.crown updated for group VIP!"));
            assertTrue(has(to("console", out), "<Bob> :crown:") && has(to("Bob", out), "You cannot use :diamond:"));
        }
    }

    @Test
    void withNoHostPluginPlaceholdersGroupsGrantsAndBedrockFallBack() throws Exception {
        noPermissionMessage("[%player_prefix%|%player_group%] total=%vebastickers_total%");
        try (TestServer t = new TestServer(dir, port(), "settings.cooldown-seconds=0")) {
            // With no host plug-in the prefix is empty and the group is default, giving
            // [|default].
            List<String> out = t.run("join Admin op", "join Alice", "join Dan bedrock", "Alice: :crown:");
            assertTrue(has(to("Alice", out), "[|default] total=14"));

            out = t.run("Admin: /vsa", "inv Admin");
            assertTrue(has(out, "LuckPerms Status: Not Connected ✖"));
            out = t.run("click Admin 14", "inv Admin");
            assertTrue(has(out, "\"Group: MVP\""), "the built-in group list");
            // The fall-back grant gives Alice every pack node, so :crown: goes through.
            out = t.run("click Admin 31", "click Admin 11", "Alice: :crown:");
            assertTrue(has(out, "All pack permissions granted for player Alice!"));
            assertTrue(has(to("console", out), "<Alice> :crown:"), "the pack wildcard's children");

            // Without floodgate listed, the bedrock flag changes nothing: Dan gets the chest menu
            // and no form line.
            out = t.run("Dan: /sticker");
            assertTrue(has(to("Dan", out), "(menu opened) Stickers » Catalog"), "no Floodgate: the chest menu");
            assertEquals(List.of(), to("Dan", out).stream().filter(l -> l.contains("(form)")).toList());
        }
    }
}
