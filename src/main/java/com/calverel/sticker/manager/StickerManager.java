/*
 * Loads sticker and emoji definitions from YAML files into in-memory lookup maps and answers
 * queries against them. loadStickers clears every map, then reads stickers.yml, emojis.yml and any
 * .yml/.yaml files in the stickers and emojis folders, in that order, through loadFileConfig.
 * Because map puts replace entries, a later file overrides an earlier one with the same lowercase
 * key. After the maps are filled, it builds unmodifiable cached lists, tab tooltips and per-player
 * chat completions from them. The constructor runs the first load, so every lookup method reads
 * data from the most recent loadStickers call.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.model.VisualItemType;
import com.calverel.sticker.util.ColorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides storage and retrieval of all stickers and categories.
 */
public class StickerManager {

    /**
     * Supplies the data folder, logger and bundled resources, plus the language, config and
     * permission managers used for tooltips and completions.
     */
    private final StickerPlugin plugin;

    // Category stores
    private final Map<String, StickerCategory> categories = new LinkedHashMap<>();
    /**
     * These two maps hold the same StickerCategory objects as categories, keyed by lowercase
     * category key. The split depends on the default type of the file that declared the category,
     * not on the items inside it.
     */
    private final Map<String, StickerCategory> stickerCategories = new LinkedHashMap<>();
    private final Map<String, StickerCategory> emojiCategories = new LinkedHashMap<>();

    // Sticker/Emoji lookup stores
    private final Map<String, Sticker> stickersById = new LinkedHashMap<>();
    /**
     * Keyed by the lowercased code string, colons included, so ":Smile:" in config is found under
     * ":smile:".
     */
    private final Map<String, Sticker> stickersByCode = new HashMap<>();
    /**
     * Holds entries for both unicode and large-unicode strings, with case kept as written, so one
     * item can appear under two keys.
     */
    private final Map<String, Sticker> stickersByUnicode = new HashMap<>();
    /**
     * Maps a lowercase category id to its items. A declared category with no items maps to an
     * empty list, and an item naming an undeclared category still creates a list here.
     */
    private final Map<String, List<Sticker>> stickersByCategory = new HashMap<>();

    // Cached lists for lookups and tab completion, rebuilt on each load
    private volatile List<Sticker> cachedAllEmojis = Collections.emptyList();
    private volatile List<Sticker> cachedAllStickersOnly = Collections.emptyList();
    private volatile List<Sticker> preSortedAll = Collections.emptyList();

    /**
     * Codes are listed in stickersById insertion order.
     */
    private volatile List<String> cachedAllStickerCodes = Collections.emptyList();
    private volatile List<String> cachedAllEmojiCodes = Collections.emptyList();

    /**
     * Each item adds two entries in a row, its id and then its code, for example "smile" followed
     * by ":smile:".
     */
    private volatile List<String> cachedAllStickerIdsAndCodes = Collections.emptyList();
    private volatile List<String> cachedAllEmojiIdsAndCodes = Collections.emptyList();

    /**
     * Matches one colon-wrapped run of ASCII letters, digits or underscores, such as ":wave_hi:".
     * It does not match "::" or ":a-b:".
     */
    public static final Pattern STICKER_CODE_PATTERN = Pattern.compile(":[a-zA-Z0-9_]+:");

    /**
     * The load runs inside the constructor, so the plugin must already be able to return its data
     * folder and resources when the manager is created.
     */
    public StickerManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
        loadStickers();
    }

    // ------------------------------------------------------------------------
    // Loading & Parsing
    // ------------------------------------------------------------------------

    /**
     * Completely loads or reloads stickers and emojis from stickers.yml, emojis.yml
     * and the files in the stickers and emojis folders.
     */
    public void loadStickers() {
        // All maps are emptied first so entries removed from the files disappear on reload. The
        // cached lists keep their old contents until they are reassigned further down.
        categories.clear();
        stickerCategories.clear();
        emojiCategories.clear();
        stickersById.clear();
        stickersByCode.clear();
        stickersByUnicode.clear();
        stickersByCategory.clear();

        // Load from main stickers.yml file
        File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
        // A missing stickers.yml is replaced with the bundled default. Any exception from this
        // copy is not caught here.
        if (!stickersFile.exists()) {
            plugin.saveResource("stickers.yml", false);
        }
        loadFileConfig(stickersFile, VisualItemType.STICKER);

        // Load from emojis.yml file
        File emojisFile = new File(plugin.getDataFolder(), "emojis.yml");
        // For emojis.yml a failed copy is swallowed, and the exists check below then skips loading
        // when no file could be written.
        if (!emojisFile.exists()) {
            try {
                plugin.saveResource("emojis.yml", false);
            } catch (Exception ignored) {}
        }
        if (emojisFile.exists()) {
            loadFileConfig(emojisFile, VisualItemType.EMOJI);
        }

        // Load extra directory files
        scanDirectory(new File(plugin.getDataFolder(), "stickers"), VisualItemType.STICKER);
        scanDirectory(new File(plugin.getDataFolder(), "emojis"), VisualItemType.EMOJI);

        // Counts come from stickersById, so an id defined in several files is counted once.
        long emojiCount = stickersById.values().stream().filter(Sticker::isEmoji).count();
        long stickerCount = stickersById.values().stream().filter(Sticker::isSticker).count();

        List<Sticker> emojis = new ArrayList<>();
        List<Sticker> stickersOnly = new ArrayList<>();
        List<String> stickerCodes = new ArrayList<>();
        List<String> emojiCodes = new ArrayList<>();
        List<String> stickerIdsAndCodes = new ArrayList<>();
        List<String> emojiIdsAndCodes = new ArrayList<>();

        // One pass splits items on isEmoji alone. Every item that is not an emoji lands in the
        // sticker lists.
        for (Sticker s : stickersById.values()) {
            if (s.isEmoji()) {
                emojis.add(s);
                emojiCodes.add(s.getCode());
                emojiIdsAndCodes.add(s.getId());
                emojiIdsAndCodes.add(s.getCode());
            } else {
                stickersOnly.add(s);
                stickerCodes.add(s.getCode());
                stickerIdsAndCodes.add(s.getId());
                stickerIdsAndCodes.add(s.getCode());
            }
        }

        // Wrapping the lists stops callers of the getters from changing the shared caches.
        this.cachedAllEmojis = Collections.unmodifiableList(emojis);
        this.cachedAllStickersOnly = Collections.unmodifiableList(stickersOnly);
        this.cachedAllStickerCodes = Collections.unmodifiableList(stickerCodes);
        this.cachedAllEmojiCodes = Collections.unmodifiableList(emojiCodes);
        this.cachedAllStickerIdsAndCodes = Collections.unmodifiableList(stickerIdsAndCodes);
        this.cachedAllEmojiIdsAndCodes = Collections.unmodifiableList(emojiIdsAndCodes);

        // Emojis first, then by code ignoring case
        List<Sticker> sorted = new ArrayList<>(stickersById.values());
        // Emojis sort before all other items, then entries are ordered by code ignoring case. For
        // example, emoji ":zzz:" comes before sticker ":aaa:", and sticker ":Cat:" comes before
        // ":dog:".
        sorted.sort((a, b) -> {
            if (a.isEmoji() != b.isEmoji()) {
                return a.isEmoji() ? -1 : 1;
            }
            return a.getCode().compareToIgnoreCase(b.getCode());
        });
        this.preSortedAll = Collections.unmodifiableList(sorted);

        // Pre-compute tab-completion tooltips per language
        precomputeTooltips();

        plugin.getLogger().info("Loaded " + categories.size() + " categories, " + stickerCount + " stickers and " + emojiCount + " emojis successfully!");

        // Force update players tab completions
        updateAllPlayersChatCompletions();
    }

    private void scanDirectory(File dir, VisualItemType defaultType) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // The extension check is case-sensitive, so "a.YML" is skipped. listFiles returns null
        // when the folder cannot be read, which the check below handles.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
        if (files != null) {
            for (File f : files) {
                loadFileConfig(f, defaultType);
            }
        }
    }

    /**
     * A file may hold a categories section, an items section, both, or neither. An unparsable file
     * gives an empty configuration, and nothing is added from it.
     */
    private void loadFileConfig(File file, VisualItemType defaultType) {
        if (!file.exists()) {
            return;
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection categoriesSection = config.getConfigurationSection("categories");
        if (categoriesSection != null) {
            // Only top-level keys are read. A key whose value is not a section is skipped.
            for (String key : categoriesSection.getKeys(false)) {
                ConfigurationSection sec = categoriesSection.getConfigurationSection(key);
                if (sec == null) {
                    continue;
                }
                String name = sec.getString("name", key);
                // The default icon depends on the file type. Any unknown material name, including
                // a bad explicit one, falls back to BOOK.
                String iconName = sec.getString("icon", defaultType == VisualItemType.EMOJI ? "PLAYER_HEAD" : "BOOK");
                Material icon = Material.matchMaterial(iconName);
                if (icon == null) {
                    icon = Material.BOOK;
                }
                String headTexture = sec.getString("head-texture");
                String description = sec.getString("description", "");
                String permission = sec.getString("permission");
                double price = sec.getDouble("price", 0.0);
                String currency = sec.getString("currency", "VAULT");

                StickerCategory category = new StickerCategory(
                        key, name, icon, headTexture, description, permission, price, currency, defaultType
                );
                // Category keys are lowercased. A later category with the same key replaces the
                // earlier object in categories and in the typed map for its file.
                categories.put(key.toLowerCase(), category);
                if (defaultType == VisualItemType.EMOJI) {
                    emojiCategories.put(key.toLowerCase(), category);
                } else {
                    stickerCategories.put(key.toLowerCase(), category);
                }
                // putIfAbsent keeps any items already filed under this category by an earlier
                // file.
                stickersByCategory.putIfAbsent(key.toLowerCase(), new ArrayList<>());
            }
        }

        // An "emojis" section always holds emojis; otherwise a "stickers" section takes the file's default type
        ConfigurationSection itemsSection = config.getConfigurationSection("emojis");
        // When a file has both sections, only "emojis" is read and its "stickers" section is
        // ignored.
        VisualItemType sectionType = VisualItemType.EMOJI;
        if (itemsSection == null) {
            itemsSection = config.getConfigurationSection("stickers");
            sectionType = defaultType;
        }

        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection sec = itemsSection.getConfigurationSection(key);
                if (sec == null) {
                    continue;
                }

                String name = sec.getString("name", key);
                // The code defaults to the key wrapped in colons, so key "wave" gives ":wave:".
                // The Sticker keeps the code's original case, and only the map key is lowercased.
                String code = sec.getString("code", ":" + key + ":");
                String unicode = sec.getString("unicode", "");
                // Large unicode falls back to unicode, so emojis without a separate large glyph
                // reuse the same string.
                String largeUnicode = sec.getString("large-unicode", unicode);
                // The category is lowercased so it matches the stickersByCategory keys written
                // above.
                String category = sec.getString("category", "default").toLowerCase();
                String permission = sec.getString("permission");
                String matName = sec.getString("icon-material", "PAPER");
                Material iconMat = Material.matchMaterial(matName);
                if (iconMat == null) {
                    iconMat = Material.PAPER;
                }
                int cmd = sec.getInt("custom-model-data", 0);
                if (cmd == 0 && !unicode.isEmpty()) {
                    cmd = unicode.charAt(0);
                }
                List<String> hoverText = sec.getStringList("hover-text");
                // Type-dependent defaults: padding is 0 for emojis and 3 otherwise, and font
                // height is 9 for emojis and 56 otherwise. Ascent defaults to 7 for both.
                int padding = sec.getInt("newline-padding", sectionType == VisualItemType.EMOJI ? 0 : 3);
                double price = sec.getDouble("price", 0.0);
                String currency = sec.getString("currency", "VAULT");
                String fallbackChar = sec.getString("fallback-char", "");
                int fontHeight = sec.getInt("font-height", sectionType == VisualItemType.EMOJI ? 9 : 56);
                int fontAscent = sec.getInt("font-ascent", 7);
                // All four usage flags default to allowed when absent.
                boolean inCommands = sec.getBoolean("allow-in-commands", true);
                boolean onSigns = sec.getBoolean("allow-on-signs", true);
                boolean onAnvils = sec.getBoolean("allow-on-anvils", true);
                boolean inBooks = sec.getBoolean("allow-in-books", true);

                Sticker item = new Sticker(
                        key, name, code, unicode, largeUnicode, category, permission, iconMat, cmd, hoverText, padding, 
                        price, currency, sectionType, fallbackChar, fontHeight, fontAscent, inCommands, onSigns, onAnvils, inBooks
                );

                // A duplicate id replaces the earlier item in this map. The earlier item can still
                // remain in stickersByCategory and under its old code.
                stickersById.put(key.toLowerCase(), item);
                stickersByCode.put(code.toLowerCase(), item);
                // Empty strings are not indexed. When large unicode equals unicode, the second put
                // writes the same key with the same item.
                if (!unicode.isEmpty()) {
                    stickersByUnicode.put(unicode, item);
                }
                if (!largeUnicode.isEmpty()) {
                    stickersByUnicode.put(largeUnicode, item);
                }
                stickersByCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(item);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Lookups & Queries
    // ------------------------------------------------------------------------

    @NotNull
    public Collection<StickerCategory> getCategories() {
        // This is a read-only view of the live map, not a snapshot, so it reflects later reloads.
        return Collections.unmodifiableCollection(categories.values());
    }

    @NotNull
    public List<StickerCategory> getStickerCategories() {
        // Only categories that currently hold at least one sticker item are kept. A new list is
        // built on each call.
        return stickerCategories.values().stream()
                .filter(cat -> stickersByCategory.getOrDefault(cat.getId().toLowerCase(), Collections.emptyList()).stream().anyMatch(Sticker::isSticker))
                .collect(Collectors.toList());
    }

    @NotNull
    public List<StickerCategory> getEmojiCategories() {
        return emojiCategories.values().stream()
                .filter(cat -> stickersByCategory.getOrDefault(cat.getId().toLowerCase(), Collections.emptyList()).stream().anyMatch(Sticker::isEmoji))
                .collect(Collectors.toList());
    }

    @Nullable
    public StickerCategory getCategory(@NotNull String id) {
        // The combined map is checked first, then the two typed maps, all with the lowercased id.
        String key = id.toLowerCase();
        StickerCategory cat = this.categories.get(key);
        if (cat != null) return cat;
        cat = this.stickerCategories.get(key);
        if (cat != null) return cat;
        return this.emojiCategories.get(key);
    }

    @Nullable
    public StickerCategory getStickerCategory(@NotNull String id) {
        return stickerCategories.get(id.toLowerCase());
    }

    @Nullable
    public StickerCategory getEmojiCategory(@NotNull String id) {
        return emojiCategories.get(id.toLowerCase());
    }

    /**
     * The input is trimmed, lowercased and given any missing colon on either side. For example,
     * "Smile" and ":smile" both become ":smile:". Null gives "", and an empty string or a lone ":"
     * is returned as-is.
     */
    @NotNull
    public static String normalizeCode(@Nullable String input) {
        if (input == null) {
            return "";
        }
        String s = input.trim().toLowerCase();
        if (s.isEmpty() || s.equals(":")) {
            return s;
        }
        if (!s.startsWith(":")) {
            s = ":" + s;
        }
        if (!s.endsWith(":")) {
            s = s + ":";
        }
        return s;
    }

    @Nullable
    public Sticker resolveEmoji(@Nullable String input) {
        if (input == null) {
            return null;
        }
        // The lookup tries id, then the raw text as a code, then the normalized code. An item that
        // matches but is not an emoji does not stop the search. For example, "wave" finds the
        // emoji with id "wave" or with code ":wave:".
        String raw = input.trim().toLowerCase();
        if (raw.isEmpty()) {
            return null;
        }

        Sticker s = stickersById.get(raw);
        if (s != null && s.isEmoji()) {
            return s;
        }

        s = stickersByCode.get(raw);
        if (s != null && s.isEmoji()) {
            return s;
        }

        String norm = normalizeCode(raw);
        s = stickersByCode.get(norm);
        if (s != null && s.isEmoji()) {
            return s;
        }

        return null;
    }

    /**
     * This mirrors resolveEmoji step for step but accepts only items whose isSticker is true.
     */
    @Nullable
    public Sticker resolveSticker(@Nullable String input) {
        if (input == null) {
            return null;
        }
        String raw = input.trim().toLowerCase();
        if (raw.isEmpty()) {
            return null;
        }

        Sticker s = stickersById.get(raw);
        if (s != null && s.isSticker()) {
            return s;
        }

        s = stickersByCode.get(raw);
        if (s != null && s.isSticker()) {
            return s;
        }

        String norm = normalizeCode(raw);
        s = stickersByCode.get(norm);
        if (s != null && s.isSticker()) {
            return s;
        }

        return null;
    }

    @NotNull
    public Collection<Sticker> getAllStickers() {
        // Despite its name, this returns emojis as well as stickers, as a live read-only view in
        // id-insertion order.
        return Collections.unmodifiableCollection(stickersById.values());
    }

    @NotNull
    public List<Sticker> getAllEmojis() {
        // This returns the cached unmodifiable list built by the last load, with no filtering done
        // per call.
        return this.cachedAllEmojis;
    }

    @NotNull
    public List<Sticker> getAllStickersOnly() {
        return this.cachedAllStickersOnly;
    }

    @NotNull
    public List<Sticker> getPreSortedAll() {
        return this.preSortedAll;
    }

    @NotNull
    public List<String> getCachedAllStickerCodes() {
        return this.cachedAllStickerCodes;
    }

    @NotNull
    public List<String> getCachedAllEmojiCodes() {
        return this.cachedAllEmojiCodes;
    }

    @NotNull
    public List<String> getCachedAllStickerIdsAndCodes() {
        return this.cachedAllStickerIdsAndCodes;
    }

    @NotNull
    public List<String> getCachedAllEmojiIdsAndCodes() {
        return this.cachedAllEmojiIdsAndCodes;
    }

    /**
     * Tooltips are built for "default" plus every language the language manager reports. The set
     * removes duplicates if "default" is also listed.
     */
    public void precomputeTooltips() {
        Set<String> langs = new HashSet<>();
        langs.add("default");
        if (plugin.getLanguageManager() != null) {
            langs.addAll(plugin.getLanguageManager().getAvailableLanguages());
        }

        for (Sticker item : stickersById.values()) {
            // Old tooltips are cleared first so languages that are no longer available do not keep
            // stale entries.
            item.clearCachedTabTooltips();
            // Emojis show their fallback char and stickers show their large unicode, each followed
            // by a space. When that value is empty, nothing is shown.
            String visual = item.isEmoji() ? (item.getFallbackChar().isEmpty() ? "" : item.getFallbackChar() + " ") : (item.getLargeUnicode().isEmpty() ? "" : item.getLargeUnicode() + " ");

            for (String lang : langs) {
                String catName;
                if (!"default".equals(lang) && plugin.getLanguageManager() != null) {
                    // Only non-default languages ask for a localized category name. "default"
                    // shows the raw lowercase category id.
                    catName = plugin.getLanguageManager().getLocalizedCategoryNameByLang(lang, item.getCategory());
                } else {
                    catName = item.getCategory();
                }

                // The markup tags are turned into a Component by ColorUtil.parse. Name, code and
                // category text are inserted into the string unchanged.
                Component tooltip = ColorUtil.parse(
                        "<gold>" + visual + "<b>" + item.getName() + "</b></gold> " +
                        "<dark_gray>|</dark_gray> <aqua>" + item.getCode() + "</aqua> " +
                        "<dark_gray>|</dark_gray> <gray>" + catName + "</gray>"
                );
                item.setCachedTabTooltip(lang, tooltip);
            }
        }
    }

    @Nullable
    public Sticker getStickerById(@NotNull String id) {
        // This is an exact match on the lowercased id only. Codes and colon forms are not tried
        // here.
        return stickersById.get(id.toLowerCase());
    }

    @Nullable
    public Sticker getStickerByCode(@NotNull String code) {
        // The code is lowercased but not normalized, so "smile" without colons misses an item
        // stored as ":smile:".
        return stickersByCode.get(code.toLowerCase());
    }

    @Nullable
    public Sticker getEmojiByCode(@NotNull String code) {
        // Any item found under the code is returned only if it is an emoji. A sticker with that
        // code gives null.
        Sticker s = stickersByCode.get(code.toLowerCase());
        return (s != null && s.isEmoji()) ? s : null;
    }

    public boolean isEmoji(@NotNull String code) {
        // isEmoji and isSticker both use the same code lookup. An unknown code gives false from
        // each.
        Sticker s = stickersByCode.get(code.toLowerCase());
        return s != null && s.isEmoji();
    }

    public boolean isSticker(@NotNull String code) {
        Sticker s = stickersByCode.get(code.toLowerCase());
        return s != null && s.isSticker();
    }

    @Nullable
    public Sticker getStickerByUnicode(@NotNull String unicode) {
        // This is an exact, case-sensitive match against both unicode and large-unicode keys.
        return stickersByUnicode.get(unicode);
    }

    @NotNull
    public List<Sticker> getStickersByCategory(@NotNull String categoryId) {
        // This returns the stored list itself, not a copy, so changes made through it change the
        // manager's index.
        return stickersByCategory.getOrDefault(categoryId.toLowerCase(), Collections.emptyList());
    }

    @NotNull
    public List<Sticker> getStickersOnlyByCategory(@NotNull String categoryId) {
        // A new filtered list is built on each call, so callers may change it freely.
        return stickersByCategory.getOrDefault(categoryId.toLowerCase(), Collections.emptyList()).stream()
                .filter(Sticker::isSticker)
                .collect(Collectors.toList());
    }

    @NotNull
    public List<Sticker> getEmojisByCategory(@NotNull String categoryId) {
        return stickersByCategory.getOrDefault(categoryId.toLowerCase(), Collections.emptyList()).stream()
                .filter(Sticker::isEmoji)
                .collect(Collectors.toList());
    }

    @NotNull
    public List<String> getMatchingCodes(@NotNull String prefix) {
        // Codes of every type are matched against the lowercased prefix. Order follows HashMap
        // iteration, and an empty prefix returns all codes.
        List<String> matches = new ArrayList<>();
        String lower = prefix.toLowerCase();
        for (String code : stickersByCode.keySet()) {
            if (code.startsWith(lower)) {
                matches.add(code);
            }
        }
        return matches;
    }

    @NotNull
    public List<Sticker> searchStickers(@NotNull String query) {
        // At most one leading and one trailing colon is stripped, so ":sm:" searches for "sm". An
        // empty result returns every item.
        String q = query.toLowerCase().trim();
        if (q.startsWith(":")) {
            q = q.substring(1);
        }
        if (q.endsWith(":")) {
            q = q.substring(0, q.length() - 1);
        }
        if (q.isEmpty()) {
            return new ArrayList<>(getAllStickers());
        }

        List<Sticker> results = new ArrayList<>();
        for (Sticker s : getAllStickers()) {
            // An item matches if the query appears anywhere in its id, name, code or category.
            boolean matched = s.getId().toLowerCase().contains(q)
                    || s.getName().toLowerCase().contains(q)
                    || s.getCode().toLowerCase().contains(q)
                    || s.getCategory().toLowerCase().contains(q);
            // Hover-text lines are scanned only when the main fields miss. Null lines are skipped.
            if (!matched && s.getHoverText() != null) {
                for (String line : s.getHoverText()) {
                    if (line != null && line.toLowerCase().contains(q)) {
                        matched = true;
                        break;
                    }
                }
            }
            if (matched) {
                results.add(s);
            }
        }
        return results;
    }

    @NotNull
    public List<Sticker> searchStickersOnly(@NotNull String query) {
        // The full search runs first and the type filter is applied afterwards, so the cost
        // matches searchStickers.
        return searchStickers(query).stream()
                .filter(Sticker::isSticker)
                .collect(Collectors.toList());
    }

    @NotNull
    public List<Sticker> searchEmojisOnly(@NotNull String query) {
        return searchStickers(query).stream()
                .filter(Sticker::isEmoji)
                .collect(Collectors.toList());
    }

    public void updatePlayerChatCompletions(@NotNull Player player) {
        // Both the inline-sticker and tab-completion settings must be on. Otherwise the player's
        // custom completions are cleared.
        if (plugin.getConfigManager().isInlineStickersEnabled() && plugin.getConfigManager().isTabCompletionEnabled()) {
            // The LinkedHashSet drops repeated codes and keeps them in first-seen order. Only
            // items the permission manager allows are added.
            Set<String> codes = new LinkedHashSet<>();
            for (Sticker item : getAllStickers()) {
                if (plugin.getPermissionManager().canUseSticker(player, item)) {
                    codes.add(item.getCode());
                }
            }
            try {
                // Any Throwable is swallowed, so a server lacking this method or failing here does
                // not abort the caller or the reload.
                player.setCustomChatCompletions(codes);
            } catch (Throwable ignored) {
            }
        } else {
            try {
                player.setCustomChatCompletions(Collections.emptyList());
            } catch (Throwable ignored) {
            }
        }
    }

    public void updateAllPlayersChatCompletions() {
        try {
            // The null check lets this run safely when no server instance is set yet. Because the
            // whole loop is wrapped, a failure ends the pass silently and skips the remaining
            // players.
            if (Bukkit.getServer() == null) {
                return;
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                updatePlayerChatCompletions(p);
            }
        } catch (Throwable ignored) {
        }
    }
}
