/*
 * Loads the plugin's main configuration and a messages file, and copies every setting into fields
 * so callers read them without touching YAML. It also builds two arrays of auto-replacement
 * triggers for fast text checks. The constructor runs loadConfigurations once, and calling it
 * again re-reads both files and replaces the cached values. Message lookups go to the plugin's
 * language manager whenever one exists and fall back to the local messages file only otherwise.
 * The setter and toggle methods change the cached field, write the same key into the plugin config
 * and save it, so a later reload keeps the change.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.util.ColorUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigManager {

    private final StickerPlugin plugin;
    /**
     * Null only before the first load; after loadConfigurations it is always assigned, to an empty
     * configuration if neither the file on disk nor a bundled default exists.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;

    // Cached config values
    private String prefix;
    private int maxStickersPerMessage;
    private double cooldownSeconds;
    private boolean inlineStickersEnabled;
    private boolean tabCompletionEnabled;
    private boolean hoverTooltipEnabled;
    private String clickAction;

    private boolean soundEnabled;
    private String soundName;
    private float soundVolume;
    private float soundPitch;

    private boolean httpServerEnabled;
    private int httpServerPort;
    private String httpServerHost;

    private boolean packSendOnJoin;
    private String packUrl;
    private String packSha1;
    private String packPrompt;
    private boolean packForce;

    private String guiTitle;
    private int guiSize;
    private boolean guiShowLocked;
    private String guiLockedItemMaterial;

    private boolean autoReplacementsEnabled;
    /**
     * Trigger-to-target map filled alongside the arrays. It is cleared and refilled in place on
     * each reload, so references handed out by getAutoReplacements see the new contents.
     */
    private final java.util.Map<String, String> autoReplacements = new java.util.HashMap<>();
    
    // Pre-filtered arrays of replacement entries
    private volatile ReplacementEntry[] allReplacements = new ReplacementEntry[0];
    /**
     * Subset of the entries whose trigger has no colon. hasNonColonReplacements caches whether it
     * is empty so the check can return early. Both arrays are rebuilt as new arrays on reload and
     * assigned whole, never edited in place.
     */
    private volatile ReplacementEntry[] nonColonReplacements = new ReplacementEntry[0];
    private volatile boolean hasNonColonReplacements = false;

    /**
     * Immutable pair of trigger and replacement text; containsColon is computed once at
     * construction so matchers do not rescan the trigger.
     */
    public static final class ReplacementEntry {
        private final String trigger;
        private final String target;
        private final boolean containsColon;

        public ReplacementEntry(String trigger, String target) {
            this.trigger = trigger;
            this.target = target;
            // Example: trigger ":smile:" gives true and "<3" gives false, which decides whether
            // the entry also goes into the non-colon array.
            this.containsColon = trigger.indexOf(':') != -1;
        }

        public String getTrigger() {
            return trigger;
        }

        public String getTarget() {
            return target;
        }

        public boolean containsColon() {
            return containsColon;
        }
    }

    private boolean shortcutsEnabled;
    private boolean shortcutsJavaDoubleF;
    private boolean shortcutsJavaShiftF;
    private boolean shortcutsBedrockEmote;

    /**
     * Loads everything immediately, so getters return configured values as soon as construction
     * returns.
     */
    public ConfigManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
        loadConfigurations();
    }

    /**
     * Order matters: saveDefaultConfig writes the bundled config only if none exists, then
     * reloadConfig re-reads disk so edits made since startup are picked up before values are
     * cached.
     */
    public void loadConfigurations() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // Load messages with defaults from jar
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // May be null if the jar has no bundled messages.yml; each branch below handles that case.
        java.io.InputStream defaultMessagesStream = plugin.getResource("messages.yml");
        
        // When a user file exists its values win and the bundled file is attached as defaults, so
        // keys missing from the user file still resolve.
        if (messagesFile.exists()) {
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
            if (defaultMessagesStream != null) {
                org.bukkit.configuration.file.YamlConfiguration defaultMessages =
                        org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                                new java.io.InputStreamReader(defaultMessagesStream, java.nio.charset.StandardCharsets.UTF_8));
                // With defaults set, getString falls back to the bundled value before the caller's
                // default argument is used.
                messagesConfig.setDefaults(defaultMessages);
            }
        } else if (defaultMessagesStream != null) {
            // File doesn't exist but we have the default
            messagesConfig = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(defaultMessagesStream, java.nio.charset.StandardCharsets.UTF_8));
        } else {
            // Neither source exists: an empty configuration keeps messagesConfig non-null, so
            // legacy lookups return their default arguments.
            messagesConfig = new org.bukkit.configuration.file.YamlConfiguration();
        }

        // Cache values
        this.prefix = config.getString("prefix", "<gradient:#FF5555:#FFAA00><b>[VebaSticker]</b></gradient> <gray>»</gray> ");
        this.maxStickersPerMessage = config.getInt("settings.max-stickers-per-message", 3);
        this.cooldownSeconds = config.getDouble("settings.cooldown-seconds", 3.0);
        this.inlineStickersEnabled = config.getBoolean("settings.inline-stickers-enabled", true);
        this.tabCompletionEnabled = config.getBoolean("settings.tab-completion-enabled", true);
        this.hoverTooltipEnabled = config.getBoolean("settings.hover-tooltip-enabled", true);
        this.clickAction = config.getString("settings.click-action", "SUGGEST_COMMAND");

        this.autoReplacementsEnabled = config.getBoolean("auto-replacements.enabled", true);
        // Cleared before rebuilding so triggers removed from the file disappear on reload.
        this.autoReplacements.clear();
        ConfigurationSection sec = config.getConfigurationSection("auto-replacements.map");
        java.util.List<ReplacementEntry> allList = new java.util.ArrayList<>();
        java.util.List<ReplacementEntry> nonColonList = new java.util.ArrayList<>();
        if (sec != null) {
            // getKeys(false) returns only direct children of the map section.
            for (String key : sec.getKeys(false)) {
                String target = sec.getString(key);
                // A key with a null target is skipped and appears in neither the map nor the
                // arrays.
                if (target != null) {
                    this.autoReplacements.put(key, target);
                    ReplacementEntry entry = new ReplacementEntry(key, target);
                    allList.add(entry);
                    if (!entry.containsColon()) {
                        nonColonList.add(entry);
                    }
                }
            }
        }
        // Arrays are built from local lists and assigned at the end, so a reader never observes a
        // partially filled array.
        this.allReplacements = allList.toArray(new ReplacementEntry[0]);
        this.nonColonReplacements = nonColonList.toArray(new ReplacementEntry[0]);
        this.hasNonColonReplacements = !nonColonList.isEmpty();

        this.soundEnabled = config.getBoolean("sound.enabled", true);
        this.soundName = config.getString("sound.name", "block.note_block.chime");
        // Volume and pitch are read as doubles and narrowed to float.
        this.soundVolume = (float) config.getDouble("sound.volume", 1.0);
        this.soundPitch = (float) config.getDouble("sound.pitch", 1.6);

        this.httpServerEnabled = config.getBoolean("http-server.enabled", true);
        this.httpServerPort = config.getInt("http-server.port", 8085);
        this.httpServerHost = config.getString("http-server.host", "auto");

        this.packSendOnJoin = config.getBoolean("resource-pack.send-on-join", true);
        // URL and hash default to an empty string rather than null when the keys are absent.
        this.packUrl = config.getString("resource-pack.url", "");
        this.packSha1 = config.getString("resource-pack.sha1-hash", "");
        this.packPrompt = config.getString("resource-pack.prompt-message",
                "<gradient:#FF8C00:#FFD700><b>✦ Veba Sticker Pack ✦</b></gradient><newline>" +
                "<gray>Please accept the resource pack to see HD chat stickers!</gray>");
        this.packForce = config.getBoolean("resource-pack.force-pack", false);

        this.guiTitle = config.getString("gui.title", "<gradient:#FF8C00:#FFD700><b>✦ Sticker Collection ✦</b></gradient>");
        this.guiSize = config.getInt("gui.size", 54);
        this.guiShowLocked = config.getBoolean("gui.show-locked-stickers", true);
        this.guiLockedItemMaterial = config.getString("gui.locked-item-material", "GRAY_DYE");

        this.shortcutsEnabled = config.getBoolean("shortcuts.enabled", true);
        this.shortcutsJavaDoubleF = config.getBoolean("shortcuts.java-double-f", true);
        this.shortcutsJavaShiftF = config.getBoolean("shortcuts.java-shift-f", true);
        this.shortcutsBedrockEmote = config.getBoolean("shortcuts.bedrock-emote-button", true);
    }

    /**
     * Gets a message by key with placeholders replaced.
     */
    @NotNull
    public Component getMessage(@NotNull String path, @NotNull Map<String, String> placeholders) {
        // Use LanguageManager for multi-language support
        if (plugin.getLanguageManager() != null) {
            // This overload has no recipient, so a null sender is passed to the language manager.
            return plugin.getLanguageManager().getMessage(null, path, placeholders);
        }

        // Fallback to legacy messages
        String msg = messagesConfig != null ? messagesConfig.getString(path, path) : path;
        // On the legacy path a missing key yields the key itself, so an absent message shows its
        // path instead of nothing. Each {name} token is replaced literally, e.g. {count} with "3"
        // turns "Max {count}" into "Max 3", and tokens with no matching entry stay as written.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            msg = msg.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // The prefix is joined to the message before parsing, so both are parsed together as one
        // string.
        return ColorUtil.parse(prefix + msg);
    }

    /**
     * Gets a message for a specific sender.
     */
    @NotNull
    public Component getMessage(@NotNull CommandSender sender, @NotNull String path, @NotNull Map<String, String> placeholders) {
        // When a language manager exists it does the sender-aware lookup; otherwise the sender is
        // ignored and the legacy path uses the shared messages file.
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getMessage(sender, path, placeholders);
        }
        return getMessage(path, placeholders);
    }

    /**
     * Gets a message for a specific sender.
     */
    @NotNull
    public Component getMessage(@NotNull CommandSender sender, @NotNull String path) {
        // Passes a fresh empty map, so no placeholders are substituted.
        return getMessage(sender, path, new HashMap<>());
    }

    /**
     * Gets a message by key.
     */
    @NotNull
    public Component getMessage(@NotNull String path) {
        return getMessage(path, new HashMap<>());
    }

    /**
     * Gets a message without prefix.
     */
    @NotNull
    public Component getRawMessage(@NotNull String path, @NotNull Map<String, String> placeholders) {
        // Use LanguageManager for multi-language support
        if (plugin.getLanguageManager() != null) {
            // Same routing as getMessage, but through the language manager's no-prefix variant.
            return plugin.getLanguageManager().getMessageWithoutPrefix(null, path, placeholders);
        }

        // Fallback to legacy messages
        String msg = messagesConfig != null ? messagesConfig.getString(path, "") : "";
        // Unlike getMessage, a missing key yields an empty string rather than the path, and no
        // prefix is added.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            msg = msg.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // Always colorize the message
        return ColorUtil.parse(msg);
    }

    @NotNull
    public Component getRawMessage(@NotNull CommandSender sender, @NotNull String path, @NotNull Map<String, String> placeholders) {
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getMessageWithoutPrefix(sender, path, placeholders);
        }
        return getRawMessage(path, placeholders);
    }

    @NotNull
    public Component getRawMessage(@NotNull String path) {
        return getRawMessage(path, new HashMap<>());
    }

    // Getters
    public String getPrefix() { return prefix; }
    public int getMaxStickersPerMessage() { return maxStickersPerMessage; }
    public double getCooldownSeconds() { return cooldownSeconds; }
    public boolean isInlineStickersEnabled() { return inlineStickersEnabled; }
    public boolean isTabCompletionEnabled() { return tabCompletionEnabled; }
    public boolean isHoverTooltipEnabled() { return hoverTooltipEnabled; }
    public String getClickAction() { return clickAction; }

    public boolean isSoundEnabled() { return soundEnabled; }
    public String getSoundName() { return soundName; }
    public float getSoundVolume() { return soundVolume; }
    public float getSoundPitch() { return soundPitch; }

    public boolean isHttpServerEnabled() { return httpServerEnabled; }
    public int getHttpServerPort() { return httpServerPort; }
    public String getHttpServerHost() { return httpServerHost; }

    public boolean isPackSendOnJoin() { return packSendOnJoin; }
    public String getPackUrl() { return packUrl; }
    public String getPackSha1() { return packSha1; }
    public String getPackPrompt() { return packPrompt; }
    public boolean isPackForce() { return packForce; }

    public String getGuiTitle() { return guiTitle; }
    public int getGuiSize() { return guiSize; }
    public boolean isGuiShowLocked() { return guiShowLocked; }
    public String getGuiLockedItemMaterial() { return guiLockedItemMaterial; }

    public FileConfiguration getMessagesConfig() { return messagesConfig; }

    public boolean isAutoReplacementsEnabled() { return autoReplacementsEnabled; }
    /**
     * Returns the internal map itself, not a copy; each reload clears and refills it.
     */
    public java.util.Map<String, String> getAutoReplacements() { return autoReplacements; }

    /**
     * Checks whether the text contains any trigger without a colon.
     */
    public boolean hasNonColonAutoReplacementTrigger(@Nullable String text) {
        // Returns false before any scanning when replacements are disabled, the text is null or
        // empty, or every trigger contains a colon.
        if (!autoReplacementsEnabled || !hasNonColonReplacements || text == null || text.isEmpty()) return false;
        // Read once into a local so a reload that swaps the field mid-loop cannot mix old and new
        // entries in one scan.
        ReplacementEntry[] entries = this.nonColonReplacements;
        for (int i = 0; i < entries.length; i++) {
            // Plain substring match: trigger "<3" matches "a<3b" regardless of the surrounding
            // characters.
            if (text.contains(entries[i].trigger)) return true;
        }
        return false;
    }

    /**
     * Checks whether the text contains any trigger (including colon ones).
     */
    public boolean hasAnyAutoReplacementTrigger(@Nullable String text) {
        // Same as the non-colon check but over every entry; returns false when the array is empty
        // because the loop never runs.
        if (!autoReplacementsEnabled || text == null || text.isEmpty()) return false;
        ReplacementEntry[] entries = this.allReplacements;
        for (int i = 0; i < entries.length; i++) {
            if (text.contains(entries[i].trigger)) return true;
        }
        return false;
    }

    /**
     * Applies all auto-replacements to the target text in sequence.
     */
    public @NotNull String applyAutoReplacements(@Nullable String text) {
        // Null input returns an empty string rather than null, keeping the @NotNull contract;
        // disabled or empty text is returned unchanged.
        if (!autoReplacementsEnabled || text == null || text.isEmpty()) return text != null ? text : "";
        ReplacementEntry[] entries = this.allReplacements;
        if (entries.length == 0) return text;
        
        // Entries apply in sequence to the result of the previous one, so a target that contains a
        // later trigger is itself replaced. Example with "<3"→"♥" then "♥"→":heart:": "hi <3"
        // becomes "hi ♥" and then "hi :heart:". The order is the order in which the section
        // returned its keys.
        for (int i = 0; i < entries.length; i++) {
            ReplacementEntry entry = entries[i];
            // The contains check avoids building a new string when the trigger is absent; replace
            // then handles every occurrence.
            if (text.contains(entry.trigger)) {
                text = text.replace(entry.trigger, entry.target);
            }
        }
        return text;
    }

    public boolean isShortcutsEnabled() { return shortcutsEnabled; }
    public boolean isShortcutsJavaDoubleF() { return shortcutsJavaDoubleF; }
    public boolean isShortcutsJavaShiftF() { return shortcutsJavaShiftF; }
    public boolean isShortcutsBedrockEmote() { return shortcutsBedrockEmote; }

    // Setters for live updates
    public void setCooldownSeconds(double seconds) {
        // Each setter updates the cache, writes the same key into the live plugin config and saves
        // it to disk, so the value survives a reload.
        this.cooldownSeconds = seconds;
        plugin.getConfig().set("settings.cooldown-seconds", seconds);
        plugin.saveConfig();
    }

    public void toggleSound() {
        this.soundEnabled = !this.soundEnabled;
        plugin.getConfig().set("sound.enabled", this.soundEnabled);
        plugin.saveConfig();
    }

    public void toggleHttpServer() {
        this.httpServerEnabled = !this.httpServerEnabled;
        plugin.getConfig().set("http-server.enabled", this.httpServerEnabled);
        plugin.saveConfig();
    }

    public void toggleInlineStickers() {
        this.inlineStickersEnabled = !this.inlineStickersEnabled;
        plugin.getConfig().set("settings.inline-stickers-enabled", this.inlineStickersEnabled);
        plugin.saveConfig();
    }

    public void toggleHoverTooltip() {
        this.hoverTooltipEnabled = !this.hoverTooltipEnabled;
        plugin.getConfig().set("settings.hover-tooltip-enabled", this.hoverTooltipEnabled);
        plugin.saveConfig();
    }

    public void togglePackSendOnJoin() {
        this.packSendOnJoin = !this.packSendOnJoin;
        plugin.getConfig().set("resource-pack.send-on-join", this.packSendOnJoin);
        plugin.saveConfig();
    }

    public void toggleGuiShowLocked() {
        this.guiShowLocked = !this.guiShowLocked;
        plugin.getConfig().set("gui.show-locked-stickers", this.guiShowLocked);
        plugin.saveConfig();
    }

    public void toggleTabCompletion() {
        this.tabCompletionEnabled = !this.tabCompletionEnabled;
        plugin.getConfig().set("settings.tab-completion-enabled", this.tabCompletionEnabled);
        plugin.saveConfig();
        // Online players' chat completions are refreshed after the flip so the new setting applies
        // at once; this step is skipped if the sticker manager does not exist yet.
        if (plugin.getStickerManager() != null) {
            plugin.getStickerManager().updateAllPlayersChatCompletions();
        }
    }
}
