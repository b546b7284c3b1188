package com.calverel.sticker.model;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a single sticker definition within a pack.
 * Each sticker maps a chat code (:code:) to a Unicode PUA character and has an icon material for the GUI.
 * 
 * Performance notes:
 * - getLowerCode() is precomputed at construction time to avoid repeated lowercase conversion.
 */
public class Sticker {

    private final String id;
    private final String name;
    private final String code;
    private final String lowerCode;
    private final String unicode;
    private final String largeUnicode;
    private final String category;
    private final String permission;
    private final Material iconMaterial;
    private final int customModelData;
    private final List<String> hoverText;
    private final int newlinePadding;
    private final double price;
    private final String currency;
    private final VisualItemType type;
    private final String fallbackChar;
    private final int fontHeight;
    private final int fontAscent;
    // Command support flags - determines where the item can be used
    private final boolean allowInCommands;
    private final boolean allowOnSigns;
    private final boolean allowOnAnvils;
    private final boolean allowInBooks;

    /**
     * Full constructor with type-aware settings.
     * 
     * @param id            Unique identifier for the sticker
     * @param name          Display name shown in the GUI
     * @param code          Chat trigger code, e.g. ":smile:"
     * @param unicode       Unicode PUA character for the glyph
     * @param largeUnicode  Unicode PUA character for the large glyph (null or empty = same as unicode)
     * @param category      Category this sticker belongs to
     * @param permission    Permission required to use (may be null)
     * @param iconMaterial  Material shown for this sticker in the GUI
     * @param customModelData Custom model data for the icon
     * @param hoverText     Text shown on hover in chat
     * @param newlinePadding Number of newlines appended after the glyph (ignored for emojis)
     * @param price         Price in-game currency (negative values become 0)
     * @param currency      Currency type (null = "VAULT")
     * @param type          Item type (STICKER or EMOJI, null = STICKER)
     * @param fallbackChar  Fallback character (null = empty)
     * @param fontHeight    Font height (non-positive = type default)
     * @param fontAscent    Font ascent (non-positive = type default)
     * @param allowInCommands  Whether this item can be used in commands
     * @param allowOnSigns     Whether this item can be used on signs
     * @param allowOnAnvils    Whether this item can be used on anvils
     * @param allowInBooks     Whether this item can be used in books
     */
    public Sticker(@NotNull String id, @NotNull String name, @NotNull String code,
                   @NotNull String unicode, @Nullable String largeUnicode, @NotNull String category,
                   @Nullable String permission, @NotNull Material iconMaterial,
                   int customModelData, @Nullable List<String> hoverText, int newlinePadding,
                   double price, @Nullable String currency, @Nullable VisualItemType type,
                   @Nullable String fallbackChar, int fontHeight, int fontAscent,
                   boolean allowInCommands, boolean allowOnSigns, boolean allowOnAnvils,
                   boolean allowInBooks) {
        // Every optional argument gets a default here, so the getters marked @NotNull never return
        // null.
        this.id = id;
        this.name = name;
        this.code = code;
        // Locale.ROOT keeps the lowered code the same on every server locale, so lookups match the
        // same way everywhere.
        this.lowerCode = code.toLowerCase(java.util.Locale.ROOT);
        this.unicode = unicode;
        // An empty large glyph counts as unset. getLargeUnicode then returns the normal unicode.
        this.largeUnicode = (largeUnicode != null && !largeUnicode.isEmpty()) ? largeUnicode : unicode;
        this.category = category;
        this.permission = permission;
        this.iconMaterial = iconMaterial;
        this.customModelData = customModelData;
        // The caller's list is stored by reference, not copied. The empty default is immutable, so
        // adding to what getHoverText returns throws.
        this.hoverText = hoverText != null ? hoverText : Collections.emptyList();
        // The type is settled before the branch below, because the branch reads this.type.
        this.type = type != null ? type : VisualItemType.STICKER;
        // Emojis strictly NEVER have padding. Stickers use configured padding.
        if (this.type == VisualItemType.EMOJI) {
            this.newlinePadding = 0;
            // Only positive values are kept. Zero or negative picks the emoji defaults of 9 high
            // and 7 ascent.
            this.fontHeight = fontHeight > 0 ? fontHeight : 9;
            this.fontAscent = fontAscent > 0 ? fontAscent : 7;
        } else {
            // Negative padding is clamped to 0. Sticker fonts default to 56 high with the same
            // ascent of 7.
            this.newlinePadding = Math.max(0, newlinePadding);
            this.fontHeight = fontHeight > 0 ? fontHeight : 56;
            this.fontAscent = fontAscent > 0 ? fontAscent : 7;
        }
        // A negative price becomes 0, which makes the item free.
        this.price = Math.max(0, price);
        // Currency is uppercased so it has one spelling. Null means VAULT.
        this.currency = (currency != null) ? currency.toUpperCase() : "VAULT";
        this.fallbackChar = fallbackChar != null ? fallbackChar : "";
        this.allowInCommands = allowInCommands;
        this.allowOnSigns = allowOnSigns;
        this.allowOnAnvils = allowOnAnvils;
        this.allowInBooks = allowInBooks;
    }

    /**
     * Constructor defaulting to STICKER type with all usage flags enabled.
     */
    public Sticker(@NotNull String id, @NotNull String name, @NotNull String code,
                   @NotNull String unicode, @Nullable String largeUnicode, @NotNull String category,
                   @Nullable String permission, @NotNull Material iconMaterial,
                   int customModelData, @Nullable List<String> hoverText, int newlinePadding,
                   double price, @Nullable String currency) {
        // Passes the same 56/7 font values the full constructor would pick anyway, an empty
        // fallback, and all four usage flags enabled.
        this(id, name, code, unicode, largeUnicode, category, permission, iconMaterial,
             customModelData, hoverText, newlinePadding, price, currency,
             VisualItemType.STICKER, "", 56, 7, true, true, true, true);
    }

    public Sticker(@NotNull String id, @NotNull String name, @NotNull String code,
                   @NotNull String unicode, @Nullable String largeUnicode, @NotNull String category,
                   @Nullable String permission, @NotNull Material iconMaterial,
                   int customModelData, @Nullable List<String> hoverText, int newlinePadding) {
        // Makes the item free, priced in VAULT.
        this(id, name, code, unicode, largeUnicode, category, permission, iconMaterial, customModelData, hoverText, newlinePadding, 0.0, "VAULT");
    }

    public Sticker(@NotNull String id, @NotNull String name, @NotNull String code,
                   @NotNull String unicode, @NotNull String category,
                   @Nullable String permission, @NotNull Material iconMaterial,
                   @Nullable List<String> hoverText) {
        // Has no large glyph, so it reuses unicode. Model data is 0 and there is no padding.
        this(id, name, code, unicode, null, category, permission, iconMaterial, 0, hoverText, 0);
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getCode() {
        return code;
    }

    /**
     * Gets the pre-computed lowercase version of the code for fast lookups.
     * This avoids repeated String.toLowerCase() calls during chat processing.
     * 
     * @return lowercase code
     */
    public @NotNull String getLowerCode() {
        return lowerCode;
    }

    public @NotNull String getUnicode() {
        return unicode;
    }

    public @NotNull String getLargeUnicode() {
        return largeUnicode;
    }

    public @NotNull String getCategory() {
        return category;
    }

    public @Nullable String getPermission() {
        return permission;
    }

    public @NotNull Material getIconMaterial() {
        return iconMaterial;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public @NotNull List<String> getHoverText() {
        return hoverText;
    }

    public int getNewlinePadding() {
        return newlinePadding;
    }

    public double getPrice() {
        return price;
    }

    public @NotNull String getCurrency() {
        return currency;
    }

    public @NotNull VisualItemType getType() {
        return type;
    }

    public boolean isEmoji() {
        return type == VisualItemType.EMOJI;
    }

    public boolean isSticker() {
        return type == VisualItemType.STICKER;
    }

    public @NotNull String getFallbackChar() {
        return fallbackChar;
    }

    public int getFontHeight() {
        return fontHeight;
    }

    public int getFontAscent() {
        return fontAscent;
    }

    public boolean isAllowedInCommands() {
        return allowInCommands;
    }

    public boolean isAllowedOnSigns() {
        return allowOnSigns;
    }

    public boolean isAllowedOnAnvils() {
        return allowOnAnvils;
    }

    public boolean isAllowedInBooks() {
        return allowInBooks;
    }

    // --- Tab Completion Component Caching ---
    private final java.util.Map<String, net.kyori.adventure.text.Component> cachedTabTooltips = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Volatile, so a default set or cleared on one thread is seen by readers on others. The map
     * above is concurrent and rejects null keys and null values.
     */
    private volatile net.kyori.adventure.text.Component defaultTabTooltip;

    /**
     * Null, empty or "default" (any case) returns the default tooltip. Other languages fall back
     * to the default when they have no entry. Returns null until a default has been set.
     */
    public @Nullable net.kyori.adventure.text.Component getCachedTabTooltip(@Nullable String lang) {
        if (lang == null || lang.isEmpty() || "default".equalsIgnoreCase(lang)) return defaultTabTooltip;
        // Lowercased the same way as in setCachedTabTooltip, so keys match.
        net.kyori.adventure.text.Component cached = cachedTabTooltips.get(lang.toLowerCase());
        return cached != null ? cached : defaultTabTooltip;
    }

    /**
     * Setting the default language updates both the volatile field and the "default" map entry.
     * Other languages leave the default untouched.
     */
    public void setCachedTabTooltip(@Nullable String lang, @NotNull net.kyori.adventure.text.Component tooltip) {
        if (lang == null || lang.isEmpty() || "default".equalsIgnoreCase(lang)) {
            defaultTabTooltip = tooltip;
        }
        // A null or empty lang is stored under "default". For example, "EN_US" and "en_us" share
        // one entry.
        cachedTabTooltips.put(lang != null && !lang.isEmpty() ? lang.toLowerCase() : "default", tooltip);
    }

    /**
     * Clears both stores. Afterwards every lookup returns null until tooltips are set again.
     */
    public void clearCachedTabTooltips() {
        cachedTabTooltips.clear();
        defaultTabTooltip = null;
    }
}
