package com.calverel.sticker.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for building and caching items in a version-safe way.
 */
public final class ItemUtil {

    /** Cached method references to reduce reflection overhead */
    private static final Method ITEM_META_DISPLAY_NAME_METHOD;
    private static final Method ITEM_META_LORE_METHOD;
    private static final Method ITEM_META_SET_CMD_METHOD;

    /** Caches of built items to reuse ItemStacks and prevent repeated reflection paths */
    private static final Map<String, ItemStack> CACHED_PANES = new ConcurrentHashMap<>();
    private static final Map<String, ItemStack> CACHED_DYES = new ConcurrentHashMap<>();
    private static final Map<String, ItemStack> CACHED_ITEMS = new ConcurrentHashMap<>();
    private static final Map<String, ItemStack> CACHED_HEADS = new ConcurrentHashMap<>();

    /** Clear all internal item caches */
    public static void clearCaches() {
        // Every cache grows with each distinct key until this is called; nothing else removes
        // entries.
        CACHED_PANES.clear();
        CACHED_DYES.clear();
        CACHED_ITEMS.clear();
        CACHED_HEADS.clear();
    }

    static {
        Method dName = null;
        Method lore = null;
        Method cmd = null;
        // Each lookup fails on its own; any failure, including a missing parameter class, leaves
        // that field null so callers use the legacy String setters instead.
        try { dName = ItemMeta.class.getMethod("displayName", net.kyori.adventure.text.Component.class); } catch (Throwable ignored) {}
        try { lore = ItemMeta.class.getMethod("lore", List.class); } catch (Throwable ignored) {}
        try { cmd = ItemMeta.class.getMethod("setCustomModelData", Integer.class); } catch (Throwable ignored) {}
        ITEM_META_DISPLAY_NAME_METHOD = dName;
        ITEM_META_LORE_METHOD = lore;
        ITEM_META_SET_CMD_METHOD = cmd;
    }

    private ItemUtil() { }

    /**
     * Resolve the first valid Material by name from the given candidates.
     */
    @NotNull
    public static Material resolveMaterial(@NotNull String... names) {
        // Candidates are tried in order, so the preferred name goes first. Null and empty entries
        // are skipped, and no match at all, including an empty argument list, returns PAPER.
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            try {
                // matchMaterial accepts looser spellings. valueOf below matches only exact enum
                // constant names and throws on anything else; that exception is swallowed.
                Material m = Material.matchMaterial(name);
                if (m != null) return m;
            } catch (Throwable ignored) { }
            try {
                Material m = Material.valueOf(name);
                if (m != null) return m;
            } catch (Throwable ignored) { }
        }
        // Safe fallback that exists in all versions
        return Material.PAPER;
    }

    /**
     * Returns true if the given ItemStack is empty/air.
     */
    public static boolean isAir(@Nullable ItemStack item) {
        if (item == null) return true;
        return isAir(item.getType());
    }

    /**
     * Returns true if the Material indicates an empty slot in the current server version.
     */
    public static boolean isAir(@Nullable Material material) {
        if (material == null) return true;
        if (material == Material.AIR) return true;
        // Version-safe detection of any air-like variant
        String name = material.name();
        // The suffix check also treats constants such as CAVE_AIR and VOID_AIR as empty.
        return name.endsWith("_AIR");
    }

    /**
     * Set the display name either as Adventure Component or legacy String when supported.
     */
    public static void setDisplayName(@NotNull ItemMeta meta, @Nullable String name) {
        if (name == null) return;
        if (ITEM_META_DISPLAY_NAME_METHOD != null) {
            try {
                // If parsing or invocation throws, the name still reaches the meta through the
                // legacy setter below.
                net.kyori.adventure.text.Component comp = ColorUtil.parseGuiText(name);
                ITEM_META_DISPLAY_NAME_METHOD.invoke(meta, comp);
                return;
            } catch (Throwable ignored) { /* fallback below */ }
        }
        meta.setDisplayName(ColorUtil.toLegacy(name));
    }

    /**
     * Set the display name using an Adventure Component when available; otherwise legacy string.
     */
    public static void setDisplayName(@NotNull ItemMeta meta, @Nullable net.kyori.adventure.text.Component name) {
        if (name == null) return;
        if (ITEM_META_DISPLAY_NAME_METHOD != null) {
            try {
                ITEM_META_DISPLAY_NAME_METHOD.invoke(meta, name);
                return;
            } catch (Throwable ignored) { /* fallback below */ }
        }
        meta.setDisplayName(ColorUtil.toLegacy(name));
    }

    /**
     * Set lore lines as Adventure Components when supported; otherwise legacy strings.
     */
    public static void setLore(@NotNull ItemMeta meta, @Nullable List<String> lore) {
        // An empty list returns without touching the meta, so existing lore is kept rather than
        // cleared.
        if (lore == null || lore.isEmpty()) return;
        if (ITEM_META_LORE_METHOD != null) {
            try {
                List<net.kyori.adventure.text.Component> compList = new ArrayList<>(lore.size());
                for (String l : lore) compList.add(ColorUtil.parseGuiText(l));
                ITEM_META_LORE_METHOD.invoke(meta, compList);
                return;
            } catch (Throwable ignored) { /* fallback below */ }
        }
        List<String> legacyList = new ArrayList<>(lore.size());
        for (String l : lore) legacyList.add(ColorUtil.toLegacy(l));
        meta.setLore(legacyList);
    }

    /**
     * Set custom model data when supported; no-op on older versions.
     */
    public static void setCustomModelData(@NotNull ItemMeta meta, int cmd) {
        // Zero and negative values mean no custom model data and are never written.
        if (cmd <= 0) return;
        if (!ServerVersion.supportsCustomModelData()) return;
        if (ITEM_META_SET_CMD_METHOD != null) {
            // invoke boxes the int to Integer, which matches the looked-up signature. A failure
            // leaves the meta unchanged.
            try { ITEM_META_SET_CMD_METHOD.invoke(meta, cmd); } catch (Throwable ignored) { }
        }
    }

    /** Create an ItemStack with basic meta and optional extras. */
    @NotNull
    public static ItemStack createItem(
            @Nullable Material material,
            @Nullable String name,
            @Nullable List<String> lore,
            boolean glowing,
            int customModelData
    ) {
        // A null material builds PAPER, the same fallback resolveMaterial uses.
        ItemStack item = new ItemStack(material != null ? material : Material.PAPER);
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (name != null) {
                    setDisplayName(meta, name);
                }
                if (lore != null && !lore.isEmpty()) {
                    setLore(meta, lore);
                }
                if (customModelData > 0) {
                    setCustomModelData(meta, customModelData);
                }
                if (glowing) {
                    // Add a generic glow using Enchantment.LURE if available
                    try {
                        // The true flag bypasses the enchantment's level limit. Hiding enchants
                        // leaves only the glint visible.
                        meta.addEnchant(Enchantment.LURE, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    } catch (Throwable ignored) { }
                }
                // Hide miscellaneous attributes for a cleaner UI
                try { meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES); } catch (Throwable ignored) { }
                // Edits to meta take effect only once they are written back here.
                item.setItemMeta(meta);
            }
        } catch (Throwable ignored) { }
        return item;
    }

    /** Convenience overload without custom model data/glow. */
    @NotNull
    public static ItemStack createItem(
            @Nullable Material material,
            @Nullable String name,
            @Nullable List<String> lore
    ) {
        return createItem(material, name, lore, false, 0);
    }

    /** Convenience overload minimal (name only). */
    @NotNull
    public static ItemStack createItem(@Nullable Material material, @Nullable String name) {
        return createItem(material, name, null, false, 0);
    }

    /**
     * Cached version of createItem that reuses ItemStacks for repeated GUI elements
     */
    @NotNull
    public static ItemStack createCachedItem(
            @Nullable Material material,
            @Nullable String name,
            @Nullable List<String> lore,
            boolean glowing,
            int customModelData
    ) {
        // Example: STONE, "Back", ["a", "b"], false, 7 gives the key STONE::Back::a||b::false::7.
        // A null material is keyed as PAPER, the material it builds.
        String key = (material != null ? material.name() : "PAPER") + "::" + (name != null ? name : "") + "::" +
                (lore != null ? String.join("||", lore) : "") + "::" + glowing + "::" + customModelData;
        ItemStack cached = CACHED_ITEMS.get(key);
        // A clone is handed out so callers can change their copy without altering the cached one.
        if (cached != null) return cached.clone();
        ItemStack item = createItem(material, name, lore, glowing, customModelData);
        // The cache keeps its own clone, so the returned item is never the stored instance.
        CACHED_ITEMS.put(key, item.clone());
        return item;
    }

    /**
     * Cached version of createItem with default glow/custom model data parameters.
     */
    @NotNull
    public static ItemStack createCachedItem(
            @Nullable Material material,
            @Nullable String name,
            @Nullable List<String> lore
    ) {
        return createCachedItem(material, name, lore, false, 0);
    }

    /**
     * Cached version of createItem with only name.
     */
    @NotNull
    public static ItemStack createCachedItem(@Nullable Material material, @Nullable String name) {
        return createCachedItem(material, name, null, false, 0);
    }

    /**
     * Create a colored glass pane with optional display name. Uses cache to avoid repeated reflection paths.
     */
    @NotNull
    public static ItemStack createPane(@NotNull String colorName, @Nullable String displayName) {
        // Locale.ROOT keeps upper-casing independent of the server locale. "red" and "RED" share
        // one key and one durability lookup.
        final String norm = colorName.toUpperCase(java.util.Locale.ROOT);
        final String key = norm + ":" + (displayName != null ? displayName : "");
        ItemStack cached = CACHED_PANES.get(key);
        if (cached != null) return cached.clone();

        // Computed up front but applied only when the shared legacy pane material is used.
        final short data = getPaneDurability(norm);
        Material paneMat;
        if (ServerVersion.supportsModernMaterials()) {
            // Modern servers prefer the per-color material and legacy servers the shared one. The
            // other name is a backup, and PAPER results if neither exists.
            paneMat = resolveMaterial(norm + "_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");
        } else {
            paneMat = resolveMaterial("STAINED_GLASS_PANE", norm + "_STAINED_GLASS_PANE");
        }

        ItemStack item;
        // A per-color modern material already carries its color, so the durability value is
        // attached only to the shared material.
        if (ServerVersion.supportsModernMaterials() && !paneMat.name().equals("STAINED_GLASS_PANE")) {
            item = new ItemStack(paneMat, 1);
        } else {
            item = new ItemStack(paneMat, 1, data);
        }
        if (displayName != null) {
            try {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    setDisplayName(meta, displayName);
                    item.setItemMeta(meta);
                }
            } catch (Throwable ignored) { }
        }
        CACHED_PANES.put(key, item.clone());
        return item;
    }

    /**
     * Create a dye-like item with optional display name and lore. Cached by parameters.
     */
    @NotNull
    public static ItemStack createDye(@NotNull String colorName, @Nullable String displayName, @Nullable List<String> lore) {
        final String norm = colorName.toUpperCase(java.util.Locale.ROOT);
        // Example: "red", "Pick", ["x", "y"] gives RED:Pick:x|y. This map is separate from the
        // pane cache, so equal keys never collide across the two.
        final String key = norm + ":" + (displayName != null ? displayName : "") + ":" + (lore != null ? String.join("|", lore) : "");
        ItemStack cached = CACHED_DYES.get(key);
        if (cached != null) return cached.clone();

        final short data = getDyeDurability(norm);
        Material dyeMat;
        if (ServerVersion.supportsModernMaterials()) {
            // Fall back to legacy INK_SACK when no matching *_DYE material exists
            dyeMat = resolveMaterial(norm + "_DYE", "INK_SACK");
        } else {
            dyeMat = resolveMaterial("INK_SACK", norm + "_DYE");
        }

        ItemStack item;
        // Durability is attached only when the shared INK_SACK material is in use.
        if (ServerVersion.supportsModernMaterials() && !dyeMat.name().equals("INK_SACK")) {
            item = new ItemStack(dyeMat, 1);
        } else {
            item = new ItemStack(dyeMat, 1, data);
        }
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (displayName != null) setDisplayName(meta, displayName);
                // A non-null empty list still reaches setLore, which ignores it.
                if (lore != null) setLore(meta, lore);
                item.setItemMeta(meta);
            }
        } catch (Throwable ignored) { }
        CACHED_DYES.put(key, item.clone());
        return item;
    }

    /**
     * Create a version-safe player head item. Cached by parameter set.
     */
    @NotNull
    public static ItemStack createPlayerHead(@Nullable String displayName, @Nullable List<String> lore) {
        final String key = (displayName != null ? displayName : "") + "::" + (lore != null ? String.join("||", lore) : "");
        ItemStack cached = CACHED_HEADS.get(key);
        if (cached != null) return cached.clone();

        // Candidate order follows the server's material generation, as it does for panes and dyes.
        Material headMat = ServerVersion.supportsModernMaterials() ? resolveMaterial("PLAYER_HEAD", "SKULL_ITEM") : resolveMaterial("SKULL_ITEM", "PLAYER_HEAD");
        ItemStack item;
        if (ServerVersion.supportsModernMaterials() && !headMat.name().equals("SKULL_ITEM")) {
            item = new ItemStack(headMat, 1);
        } else {
            // Damage value 3 is applied only to the shared legacy skull material.
            item = new ItemStack(headMat, 1, (short) 3);
        }
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (displayName != null) {
                    setDisplayName(meta, displayName);
                }
                if (lore != null) setLore(meta, lore);
                item.setItemMeta(meta);
            }
        } catch (Throwable ignored) { }
        CACHED_HEADS.put(key, item.clone());
        return item;
    }

    /** Return a version-safe clock material. */
    @NotNull
    public static Material getClockMaterial() {
        // Modern servers try the new name first and legacy servers the old one. PAPER results if
        // neither resolves.
        return ServerVersion.supportsModernMaterials() ? resolveMaterial("CLOCK", "WATCH") : resolveMaterial("WATCH", "CLOCK");
    }

    /** Return a version-safe crafting table material. */
    @NotNull
    public static Material getCraftingTableMaterial() {
        return ServerVersion.supportsModernMaterials() ? resolveMaterial("CRAFTING_TABLE", "WORKBENCH") : resolveMaterial("WORKBENCH", "CRAFTING_TABLE");
    }

    /** Return a version-safe sign material. */
    @NotNull
    public static Material getSignMaterial() {
        return ServerVersion.supportsModernMaterials() ? resolveMaterial("OAK_SIGN", "SIGN") : resolveMaterial("SIGN", "OAK_SIGN");
    }

    /** Map a color name to legacy durability value for panes. */
    private static short getPaneDurability(String color) {
        // Keys are upper-case because callers pass the normalized name. For every named color, the
        // dye value is 15 minus this one; for example, LIGHT_BLUE is 3 here and 12 for dyes.
        switch (color) {
            case "WHITE": return 0;
            case "ORANGE": return 1;
            case "MAGENTA": return 2;
            case "LIGHT_BLUE": return 3;
            case "YELLOW": return 4;
            case "LIME": return 5;
            case "PINK": return 6;
            case "GRAY": return 7;
            case "LIGHT_GRAY": return 8;
            case "CYAN": return 9;
            case "PURPLE": return 10;
            case "BLUE": return 11;
            case "BROWN": return 12;
            case "GREEN": return 13;
            case "RED": return 14;
            case "BLACK": return 15;
            default: return 7; // Default to GRAY for safe fallback
        }
    }

    /** Map a color name to legacy durability value for dyes. */
    private static short getDyeDurability(String color) {
        // This table reverses the pane order. The two defaults, 7 and 10, do not follow that
        // relation.
        switch (color) {
            case "BLACK": return 0;
            case "RED": return 1;
            case "GREEN": return 2;
            case "BROWN": return 3;
            case "BLUE": return 4;
            case "PURPLE": return 5;
            case "CYAN": return 6;
            case "LIGHT_GRAY": return 7;
            case "GRAY": return 8;
            case "PINK": return 9;
            case "LIME": return 10;
            case "YELLOW": return 11;
            case "LIGHT_BLUE": return 12;
            case "MAGENTA": return 13;
            case "ORANGE": return 14;
            case "WHITE": return 15;
            default: return 10; // Default to LIME for safe fallback
        }
    }
}
