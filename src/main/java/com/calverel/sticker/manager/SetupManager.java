/*
 * Tracks whether the plugin's first-run setup has been done and which plugin version an admin last
 * acknowledged, persisting four fields to setup_state.yml in the data folder. The constructor
 * loads that state, and each mutator changes the fields and then calls saveState, which rewrites
 * all four keys. shouldPromptAdmin reads the in-memory fields to decide whether an operator or
 * sticker.admin holder should get the three-page welcome book, whose buttons run /vsa subcommands.
 * The purge and restore methods rewrite stickers.yml and emojis.yml, reload stickers, regenerate
 * the pack, refresh its cached SHA-1 and report the outcome to the sender.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SoundUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SetupManager {

    private final StickerPlugin plugin;
    private final File setupFile;
    /**
     * Stays null until a file is loaded or saveState first runs. Once loaded, it is reused, so
     * saveState overwrites only the four managed keys and writes any other keys in the file back
     * as they were.
     */
    private FileConfiguration setupConfig;

    private boolean initialSetupCompleted;
    private String lastSeenVersion = "";
    private String configuredBy = "";
    /**
     * Zero until markSetupCompleted sets it or a stored value is loaded.
     */
    private long configuredAt = 0L;

    // Colors for Book Pages
    private static final TextColor GOLD = TextColor.color(255, 170, 0);
    private static final TextColor DARK_GREEN = TextColor.color(0, 170, 0);
    private static final TextColor DARK_AQUA = TextColor.color(0, 170, 170);
    private static final TextColor DARK_GRAY = TextColor.color(85, 85, 85);
    private static final TextColor DARK_RED = TextColor.color(170, 0, 0);

    public SetupManager(StickerPlugin plugin) {
        this.plugin = plugin;
        // The state is loaded right away, so every query made after construction sees what is on
        // disk.
        this.setupFile = new File(plugin.getDataFolder(), "setup_state.yml");
        loadState();
    }

    public synchronized void loadState() {
        // With no file, the flags are reset and a fresh file is written with the current defaults,
        // so the next start takes the load path. configuredBy and configuredAt keep their
        // in-memory values, which are empty and zero at construction.
        if (!setupFile.exists()) {
            this.initialSetupCompleted = false;
            this.lastSeenVersion = "";
            saveState();
            return;
        }
        // Keys absent from the file fall back to the defaults given in each getter, so a partly
        // written file still loads.
        this.setupConfig = YamlConfiguration.loadConfiguration(setupFile);
        this.initialSetupCompleted = setupConfig.getBoolean("initial-setup-completed", false);
        this.lastSeenVersion = setupConfig.getString("last-seen-version", "");
        this.configuredBy = setupConfig.getString("configured-by", "");
        this.configuredAt = setupConfig.getLong("configured-at", 0L);
    }

    /**
     * Shares the instance lock with loadState and the mark methods, so a field update and the file
     * write it triggers cannot interleave with another one.
     */
    public synchronized void saveState() {
        if (setupConfig == null) {
            setupConfig = new YamlConfiguration();
        }
        setupConfig.set("initial-setup-completed", initialSetupCompleted);
        setupConfig.set("last-seen-version", lastSeenVersion);
        setupConfig.set("configured-by", configuredBy);
        setupConfig.set("configured-at", configuredAt);
        
        // A failed save is only logged. The in-memory fields keep their new values for this
        // session, but they will not survive a restart.
        try {
            setupConfig.save(setupFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save setup_state.yml: " + e.getMessage());
        }
    }

    public boolean isSetupCompleted() {
        return initialSetupCompleted;
    }

    public boolean shouldPromptAdmin(Player player) {
        // A player who is neither op nor holds sticker.admin is never prompted, whatever the
        // stored state.
        if (!player.isOp() && !player.hasPermission("sticker.admin")) {
            return false;
        }

        String currentVersion = plugin.getDescription().getVersion();
        
        // If first-time setup, prompt unconditionally
        if (!initialSetupCompleted) {
            return true;
        }

        // If version differs from last acknowledged setup version, prompt again
        return !currentVersion.equalsIgnoreCase(lastSeenVersion);
    }

    /**
     * Acknowledging only records the version and does not set initialSetupCompleted, so
     * shouldPromptAdmin keeps returning true until setup is completed. configuredBy is filled only
     * while empty, so the first player to acknowledge stays recorded.
     */
    public synchronized void markVersionAcknowledged(Player player) {
        this.lastSeenVersion = plugin.getDescription().getVersion();
        if (this.configuredBy.isEmpty()) {
            this.configuredBy = player.getName();
        }
        saveState();
    }

    /**
     * Unlike acknowledgement, this overwrites configuredBy with the current sender. configuredAt
     * is milliseconds since the epoch.
     */
    public synchronized void markSetupCompleted(CommandSender sender) {
        this.initialSetupCompleted = true;
        // Recording the version here as well means a completed setup suppresses the version prompt
        // until the running version changes.
        this.lastSeenVersion = plugin.getDescription().getVersion();
        this.configuredBy = sender.getName();
        this.configuredAt = System.currentTimeMillis();
        saveState();
    }

    /**
     * Open a visual, interactive welcome manual book.
     */
    public void openWelcomeBook(Player player) {
        String ver = plugin.getDescription().getVersion();
        List<Component> pages = new ArrayList<>();

        // Page 1: Welcome & Release Notes
        TextComponent.Builder p1 = Component.text();
        // Each page is one TextComponent builder, and its children are appended in display order.
        // Line breaks inside the strings control the layout on the page.
        p1.append(Component.text("✦ VebaStickers ✦\n").color(GOLD).decorate(TextDecoration.BOLD));
        p1.append(Component.text("Release v" + ver + "\n").color(NamedTextColor.DARK_GRAY));
        p1.append(Component.text("-------------------\n").color(DARK_GRAY));
        p1.append(Component.text("Welcome to VebaStickers!\n\n").color(NamedTextColor.BLACK));
        p1.append(Component.text("Universal HD Stickers, Emojis & Discord Mirror Suite for Paper & Spigot.\n\n").color(NamedTextColor.DARK_GRAY));
        p1.append(Component.text("Click below to run the visual Setup Wizard:\n\n").color(NamedTextColor.BLACK));
        // The click makes the player's client run /vsa setup as that player, so the player's own
        // permissions apply to the command.
        p1.append(Component.text("[⚙ Run Setup GUI]\n")
                .color(DARK_GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/vsa setup"))
                .hoverEvent(HoverEvent.showText(Component.text("Click to open the interactive Setup Dashboard GUI"))));
        // Book page numbers start at 1 and follow the order of pages.add, so reordering the pages
        // breaks these changePage targets.
        p1.append(Component.text("\n[📖 Read Setup Guide ➔]")
                .color(DARK_AQUA)
                .clickEvent(ClickEvent.changePage(2))
                .hoverEvent(HoverEvent.showText(Component.text("Next Page"))));
        pages.add(p1.build());

        // Page 2: Setup Guide & Tools
        TextComponent.Builder p2 = Component.text();
        p2.append(Component.text("✦ Core Settings ✦\n").color(GOLD).decorate(TextDecoration.BOLD));
        p2.append(Component.text("-------------------\n").color(DARK_GRAY));
        p2.append(Component.text("• Resource Pack:\n").color(NamedTextColor.BLACK));
        p2.append(Component.text("  [📦 Pack Delivery]\n")
                .color(DARK_AQUA)
                .clickEvent(ClickEvent.runCommand("/vsa pack"))
                .hoverEvent(HoverEvent.showText(Component.text("Configure HTTP or external pack delivery"))));
        
        p2.append(Component.text("• Discord Webhook Suite:\n").color(NamedTextColor.BLACK));
        // Without a trailing newline, the Test button that follows sits on the same line as this
        // one.
        p2.append(Component.text("  [⚙ Settings] ")
                .color(DARK_GREEN)
                .clickEvent(ClickEvent.runCommand("/vsa discord"))
                .hoverEvent(HoverEvent.showText(Component.text("Open Discord Webhook control panel"))));
        p2.append(Component.text("[🔗 Test]\n")
                .color(DARK_AQUA)
                .clickEvent(ClickEvent.runCommand("/vsa discord test"))
                .hoverEvent(HoverEvent.showText(Component.text("Test Discord Webhook latency & 3D heads"))));
        
        p2.append(Component.text("• Multi-Language (i18n):\n").color(NamedTextColor.BLACK));
        p2.append(Component.text("  [🌐 Change Language]\n")
                .color(DARK_AQUA)
                .clickEvent(ClickEvent.runCommand("/vsa lang gui"))
                .hoverEvent(HoverEvent.showText(Component.text("Select server default language"))));

        // Points to the third page added below. It must stay in step with the order in which pages
        // are added.
        p2.append(Component.text("\n[Page 3: Default Content ➔]")
                .color(GOLD)
                .clickEvent(ClickEvent.changePage(3))
                .hoverEvent(HoverEvent.showText(Component.text("Manage sample stickers and emojis"))));
        pages.add(p2.build());

        // Page 3: Content Registry Management
        TextComponent.Builder p3 = Component.text();
        p3.append(Component.text("✦ Default Content ✦\n").color(GOLD).decorate(TextDecoration.BOLD));
        p3.append(Component.text("-------------------\n").color(DARK_GRAY));
        p3.append(Component.text("Out of the box, sample stickers & 60+ emojis are included.\n\n").color(NamedTextColor.DARK_GRAY));
        
        // Runs /vsa purge defaults. The hover text and the colour warn the player because this
        // wipes content.
        p3.append(Component.text("[🗑 Purge Defaults]\n")
                .color(DARK_RED)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/vsa purge defaults"))
                .hoverEvent(HoverEvent.showText(Component.text("1-Click wipe default sample content for a clean server"))));
        p3.append(Component.text("Wipe sample content.\n\n").color(NamedTextColor.GRAY));
        
        p3.append(Component.text("[✨ Restore Defaults]\n")
                .color(DARK_AQUA)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/vsa restore defaults"))
                .hoverEvent(HoverEvent.showText(Component.text("Restore default stickers & 60+ emojis"))));
        p3.append(Component.text("Re-add sample pack.\n\n").color(NamedTextColor.GRAY));
        
        // The final button runs /vsa complete. The book itself changes no setup state.
        p3.append(Component.text("[✔ Complete & Dismiss]\n")
                .color(DARK_GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/vsa complete"))
                .hoverEvent(HoverEvent.showText(Component.text("Finish setup and close wizard"))));
        pages.add(p3.build());

        // Arguments are title, author, then the page list in order.
        Book book = Book.book(
                Component.text("VebaStickers Setup"),
                Component.text("Veba"),
                pages
        );

        player.openBook(book);
        // The page-turn sound plays after the book is opened, as audible feedback for the open.
        SoundUtil.playPageTurn(player);
    }

    /**
     * Purge all default sample stickers and emojis.
     */
    public boolean purgeAllDefaults(CommandSender sender) {
        try {
            File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
            File emojisFile = new File(plugin.getDataFolder(), "emojis.yml");

            // Create backups before purging
            if (stickersFile.exists()) {
                File backupStickers = new File(plugin.getDataFolder(), "stickers.yml.bak");
                Files.copy(stickersFile.toPath(), backupStickers.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (emojisFile.exists()) {
                File backupEmojis = new File(plugin.getDataFolder(), "emojis.yml.bak");
                Files.copy(emojisFile.toPath(), backupEmojis.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Create empty yaml configurations
            YamlConfiguration cleanStickers = new YamlConfiguration();
            cleanStickers.createSection("categories");
            cleanStickers.createSection("stickers");
            cleanStickers.save(stickersFile);

            YamlConfiguration cleanEmojis = new YamlConfiguration();
            cleanEmojis.createSection("categories");
            cleanEmojis.createSection("emojis");
            cleanEmojis.save(emojisFile);

            // Reload content and sync resources
            plugin.getStickerManager().loadStickers();
            plugin.getDynamicPackManager().generateAndSyncPack();
            plugin.getResourcePackManager().updateCachedSha1();

            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green><b>✔ Default stickers and emojis have been purged!</b> Backups saved to .bak files.</green>"));
            return true;
        } catch (Exception e) {
            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Error purging defaults: " + e.getMessage() + "</red>"));
            return false;
        }
    }

    /**
     * Restore all default content from the plugin resources, overwriting the current registry files.
     */
    public boolean restoreAllDefaults(CommandSender sender) {
        try {
            new File(plugin.getDataFolder(), "stickers.yml");
            new File(plugin.getDataFolder(), "emojis.yml");

            // Extracts and overwrites the default config files
            plugin.saveResource("stickers.yml", true);
            plugin.saveResource("emojis.yml", true);

            // Reload content and rebuild the resource pack
            plugin.getStickerManager().loadStickers();
            plugin.getDynamicPackManager().generateAndSyncPack();
            plugin.getResourcePackManager().updateCachedSha1();

            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<green><b>✔ Default stickers and 60+ emojis restored successfully!</b> Resource pack recompiled.</green>"));
            return true;
        } catch (Exception e) {
            // On failure the sender gets the exception message. The resource files may already
            // have been overwritten.
            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix() + "<red>Error restoring defaults: " + e.getMessage() + "</red>"));
            return false;
        }
    }
}
