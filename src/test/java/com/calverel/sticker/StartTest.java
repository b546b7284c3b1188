/*
 * Checks a default start from end to end. The plug-in writes its config, sticker, emoji and
 * resource-pack files, and a player opens the menu and sends a sticker by clicking it. The admin
 * command answers the console but refuses a player without the permission.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void enablesOpensTheMenuSendsAClickedStickerAndGuardsTheAdminCommand() throws Exception {
        List<String> out;
        // This constructor runs Paper mode with no hosts, and its default settings turn off
        // metrics, the update check and sending the pack on join.
        try (TestServer t = new TestServer(dir)) {
            assertTrue(new File(t.dataFolder, "config.yml").isFile());
            assertTrue(new File(t.dataFolder, "stickers.yml").isFile());
            assertTrue(new File(t.dataFolder, "emojis.yml").isFile());
            assertTrue(new File(t.dataFolder, "VebaStickers_ResourcePack.zip").isFile());
            assertTrue(new File(t.dataFolder, "resource_pack/pack.mcmeta").isFile());

            out = t.run("join Alice", "Alice: /sticker", "inv Alice");
            assertTrue(has(to("Alice", out), "(menu opened)"));
            assertTrue(has(to("Alice", out), "slot 10 PAPER x1") && has(to("Alice", out), "Chat Code: :wave:"));

            out = t.run("click Alice 10");
            // Chat reaches the console as "<name> text", so this line shows that the click sent
            // :wave: as Alice's message.
            assertTrue(has(to("console", out), "<Alice> :wave:"));

            out = t.run("/stickeradmin", "join Bob", "Bob: /stickeradmin");
            assertTrue(has(to("console", out), "VebaStickers Admin Commands"));
            assertTrue(has(to("Bob", out), "You do not have permission"));
        }
        // Joins the lines of the last run into one string and checks that none of them logged
        // SEVERE.
        assertFalse(has(List.of(String.join("\n", out)), "SEVERE"));
    }
}
