/*
 * Runs scripted sessions on a TestServer and checks the language feature from the player's side:
 * listing, choosing and refusing languages, the language menu, and what an admin's right click
 * changes. Each test starts its own server on a fresh temporary folder. The second test starts a
 * second server on the same folder and port, to check that a choice stored in the player's
 * userdata file is read back after a restart.
 */
package com.calverel.sticker;

import static com.calverel.sticker.TestServer.port;
import static com.calverel.sticker.TestServer.uuid;
import static com.calverel.sticker.TestServer.has;
import static com.calverel.sticker.TestServer.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Languages: /sticker lang and the language menu (J8). */
class LanguageTest {

    @TempDir
    Path dir;

    @Test
    void listChoiceRefusalMenuAndAdminServerLanguage() throws Exception {
        try (TestServer t = new TestServer(dir, port())) {
            t.run("join Alice op");
            // All four commands run in one batch, so the German replies to the later ones show
            // that lang de takes effect at once; the unknown code xx is answered in German.
            List<String> out = to("Alice", t.run("Alice: /sticker lang list", "Alice: /sticker lang de", "Alice: /sticker lang xx",
                    "Alice: /sticker lang gui"));
            assertTrue(has(out, "Available languages:") && has(out, "DE") && has(out, "TR"));
            assertTrue(has(out, "Deine Sprache ist jetzt 🇩🇪 Deutsch [DE]."));
            assertTrue(has(out, "Unbekannte Sprache: XX."));
            assertTrue(has(out, "(menu opened) Language » Select"));
            // The menu opened by lang gui holds Turkish as a book in slot 11.
            assertTrue(has(to("Alice", t.run("inv Alice")), "slot 11 BOOK x1 \"🇹🇷 Türkçe [TR]\""));

            // Alice joined as op, so her right click sets the server language as well, which the
            // config.yml check below confirms.
            out = to("Alice", t.run("click Alice 11 RIGHT"));
            assertTrue(has(out, "Sunucu dili 🇹🇷 Türkçe [TR] olarak ayarlandı."));
            assertEquals("tr", t.yaml("config.yml").getString("language"));
        }
    }

    @Test
    void chosenLanguageAppliesToLaterMessagesSurvivesRejoinAndStaysPersonalWithoutAdmin() throws Exception {
        // Kept in a variable so that both servers below start on the same port.
        String port = port();
        try (TestServer t = new TestServer(dir, port)) {
            t.run("join Bob", "Bob: /sticker lang gui");
            // The German reply asserted below shows that slot 16 of this menu is German; the
            // toggle reply then checks the English fallback.
            List<String> out = to("Bob", t.run("click Bob 16 RIGHT", "Bob: /sticker lang xx", "Bob: /sticker toggle"));
            assertTrue(has(out, "Deine Sprache ist jetzt"));
            assertTrue(has(out, "Unbekannte Sprache: XX."));
            // A key that de.yml leaves out comes in English, never as its raw key.
            assertTrue(has(out, "Sticker sounds disabled."));
            assertFalse(has(out, "toggle-disabled"));
            // Without sticker.admin the right click sets only the player's own language.
            assertEquals("en", t.yaml("config.yml").getString("language"));
            t.run("quit Bob");
        }
        try (TestServer t = new TestServer(dir, port)) {
            // Read before Bob rejoins, so the stored de can only come from the first server's run.
            assertEquals("de", t.yaml("userdata/" + uuid("Bob") + ".yml").getString("language"));
            List<String> out = to("Bob", t.run("join Bob", "Bob: /sticker lang xx"));
            assertTrue(has(out, "Unbekannte Sprache: XX."));
        }
    }
}
