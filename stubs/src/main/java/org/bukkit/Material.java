// Stand-in for the Paper API (org.bukkit.Material), for building and running the plug-in here.
package org.bukkit;

import java.util.Locale;

/**
 * Only a small subset of the game's materials exists here, so matchMaterial gives null for any
 * other name even when a real server knows it.
 */
public enum Material {
    AIR,
    PAPER,
    ANVIL,
    APPLE,
    ARMOR_STAND,
    ARROW,
    BARRIER,
    BEACON,
    BONE,
    BOOK,
    BOOKSHELF,
    CAKE,
    CHEST,
    COMMAND_BLOCK,
    COMPASS,
    DAYLIGHT_DETECTOR,
    DIAMOND,
    DISPENSER,
    EMERALD,
    EMERALD_BLOCK,
    ENCHANTED_BOOK,
    ENDER_CHEST,
    ENDER_PEARL,
    GLASS,
    GLOWSTONE,
    GOLDEN_APPLE,
    GOLD_INGOT,
    GOLD_NUGGET,
    GUNPOWDER,
    HOPPER,
    IRON_HELMET,
    IRON_INGOT,
    ITEM_FRAME,
    JUKEBOX,
    LAVA_BUCKET,
    NAME_TAG,
    NETHER_STAR,
    NOTE_BLOCK,
    PAINTING,
    POISONOUS_POTATO,
    REDSTONE,
    SHIELD,
    SPECTRAL_ARROW,
    TNT,
    TRIPWIRE_HOOK,
    WRITTEN_BOOK,
    WHITE_STAINED_GLASS_PANE,
    ORANGE_STAINED_GLASS_PANE,
    MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE,
    YELLOW_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE,
    PINK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE,
    LIGHT_GRAY_STAINED_GLASS_PANE,
    CYAN_STAINED_GLASS_PANE,
    PURPLE_STAINED_GLASS_PANE,
    BLUE_STAINED_GLASS_PANE,
    BROWN_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    WHITE_DYE,
    ORANGE_DYE,
    MAGENTA_DYE,
    LIGHT_BLUE_DYE,
    YELLOW_DYE,
    LIME_DYE,
    PINK_DYE,
    GRAY_DYE,
    LIGHT_GRAY_DYE,
    CYAN_DYE,
    PURPLE_DYE,
    BLUE_DYE,
    BROWN_DYE,
    GREEN_DYE,
    RED_DYE,
    BLACK_DYE,
    PLAYER_HEAD,
    SKELETON_SKULL,
    CLOCK,
    CRAFTING_TABLE,
    OAK_SIGN,
    WRITABLE_BOOK,
    KNOWLEDGE_BOOK,
    AMETHYST_SHARD,
    SPYGLASS,
    SUNFLOWER,
    LEAD,
    CHAIN,
    IRON_BARS,
    EXPERIENCE_BOTTLE,
    AMETHYST_CLUSTER,
    CHAINMAIL_HELMET,
    CHEST_MINECART,
    CHISELED_BOOKSHELF,
    COMPARATOR,
    DIAMOND_HELMET,
    ECHO_SHARD,
    ENDER_EYE,
    GOLDEN_HELMET,
    NETHERITE_HELMET,
    OAK_DOOR,
    RAW_GOLD,
    REDSTONE_TORCH,
    TOTEM_OF_UNDYING,
    IRON_DOOR;

    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            filtered = filtered.substring("minecraft:".length());
        }
        // This stub turns hyphens into underscores, while Bukkit strips every non-word character.
        // For example, "light-blue_dye" gives LIGHT_BLUE_DYE here but no match in Bukkit. The
        // "minecraft:" prefix is also matched case-insensitively here.
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replace('-', '_');
        if (filtered.isEmpty()) {
            return null;
        }
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only AIR counts as air here; Bukkit also counts CAVE_AIR and VOID_AIR.
     */
    public boolean isAir() {
        return this == AIR;
    }
}
