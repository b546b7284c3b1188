/*
 * Detects the running server's Minecraft version, brand and Paper/Folia flags, keeps them in
 * shared static fields, and answers tier, comparison and feature questions from those fields. init
 * reads Bukkit's name and version strings and passes them to parseVersion. It then stores the
 * result through applyVersion, which also derives the current tier. setTestVersion sets
 * testOverride, so later init calls do nothing until resetTestVersion clears it and detects again.
 * Every getter reports whatever the most recent init or test call stored.
 */
package com.calverel.sticker.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Centralised, version-safe Minecraft server version handler.
 */
public final class ServerVersion {

    // ── Version tier enum ──────────────────────────────────────────────────
    public enum Tier {
        /**
         * Tiers split major version 1 by minor: up to 12, 13 to 15, 16 to 20, and 21 or higher.
         * Any major above 1 also maps to V1_21_PLUS, and a major below 1 maps to V1_12.
         */
        V1_12("1.12.x (Legacy / OptiFine CIT)"),
        V1_13_TO_1_15("1.13.x - 1.15.x (Modern Materials)"),
        V1_16_TO_1_20("1.16.x - 1.20.x (Hex / MiniMessage / CMD)"),
        V1_21_PLUS("1.21.x+ (Modern Drop / Items JSON)");

        private final String displayName;

        Tier(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    // ── State ──────────────────────────────────────────────────────────────
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /**
     * The patch group is optional, so a marker like "(MC: 1.21)" matches with group 3 null and is
     * read as patch 0.
     */
    private static final Pattern MC_VERSION_PATTERN =
            Pattern.compile("\\(MC: (\\d+)\\.(\\d+)(?:\\.(\\d+))?\\)");

    /**
     * These starting values describe 1.20.4 and only last until the static initialiser's init call
     * overwrites them.
     */
    private static int major = 1;
    private static int minor = 20;
    private static int patch = 4;
    private static String rawMinecraftVersion = "1.20.4";
    private static String serverName = "Paper";
    /**
     * This starts false even though serverName starts as "Paper"; only init or setTestVersion
     * changes it.
     */
    private static boolean isPaper = false;
    private static boolean isFolia = false;

    private static Tier currentTier = Tier.V1_16_TO_1_20;

    private static boolean initialized = false;

    /**
     * While true, init returns at once, so test values survive any later detection attempt.
     */
    private static boolean testOverride = false;

    static {
        // Detection runs once when the class loads, so the first getter call already sees detected
        // values.
        init();
    }

    private ServerVersion() {
        // Utility class
    }

    /**
     * Holds parsed Minecraft version info.
     */
    public static class ParsedVersion {
        /**
         * This is an immutable result of parseVersion; tier is computed from major and minor with
         * the same rules applyVersion uses.
         */
        public final int major;
        public final int minor;
        public final int patch;
        public final String rawMinecraftVersion;
        public final String brand;
        public final Tier tier;

        public ParsedVersion(int major, int minor, int patch, String rawMinecraftVersion, String brand, Tier tier) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.rawMinecraftVersion = rawMinecraftVersion;
            this.brand = brand;
            this.tier = tier;
        }
    }

    /**
     * Initialise / re-detect server version. Called automatically at startup.
     */
    public static synchronized void init() {
        if (testOverride) return;
        // If anything below throws, including a NumberFormatException from an oversized version
        // number, the catch stores 1.20.4 "Bukkit". It does not touch isPaper, so that flag keeps
        // its earlier value.
        try {
            // 1. Detect if active Folia threaded regions class exists
            try {
                // Any Throwable from the class lookup, not only ClassNotFoundException, is treated
                // as "not Folia".
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                isFolia = true;
            } catch (Throwable ignored) {
                isFolia = false;
            }

            // 2. No server available: fall back to default values
            if (org.bukkit.Bukkit.getServer() == null) {
                // When Bukkit has no server instance, defaults are stored and isPaper is set to
                // true without any class probing.
                applyVersion(1, 20, 4, "1.20.4", "Paper");
                isPaper = true;
                return;
            }

            // getName is called twice; a null name becomes "CraftBukkit", and parseVersion may
            // still replace it with a brand found in the version text.
            String sName = org.bukkit.Bukkit.getName() != null ? org.bukkit.Bukkit.getName() : "CraftBukkit";
            String bukkitVer = org.bukkit.Bukkit.getBukkitVersion();
            String verString = org.bukkit.Bukkit.getVersion();
            
            ParsedVersion parsed = parseVersion(sName, verString, bukkitVer);
            applyVersion(parsed.major, parsed.minor, parsed.patch, parsed.rawMinecraftVersion, parsed.brand);
            
            // Paper detection
            if ("Paper".equalsIgnoreCase(parsed.brand) || "Purpur".equalsIgnoreCase(parsed.brand)) {
                // Brand matching ignores case, so "paper" and "PURPUR" both count as Paper.
                isPaper = true;
            } else {
                // Reflection check for Paper API classes (like AsyncChatEvent)
                try {
                    // For any other brand, the presence of a Paper-only event class also marks the
                    // server as Paper.
                    Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
                    isPaper = true;
                } catch (Throwable ignored) {
                    isPaper = false;
                }
            }
            
        } catch (Throwable t) {
            // Ultra-safe fallback
            applyVersion(1, 20, 4, "1.20.4", "Bukkit");
        }
    }

    /**
     * This method has no side effects. For example, verString "git-Paper-196 (MC: 1.20.4)" gives
     * brand Paper, version 1.20.4 and tier V1_16_TO_1_20.
     */
    public static ParsedVersion parseVersion(String sName, String verString, String bukkitVer) {
        String brand = sName != null && !sName.isEmpty() ? sName : "CraftBukkit";
        
        // Try to detect modded brand from version string
        if (verString != null) {
            String lower = verString.toLowerCase(Locale.ROOT);
            // The first keyword found wins in this order, so a string containing both "purpur" and
            // "paper" yields Purpur.
            if (lower.contains("purpur")) brand = "Purpur";
            else if (lower.contains("paper")) brand = "Paper";
            else if (lower.contains("spigot")) brand = "Spigot";
            else if (lower.contains("mohist")) brand = "Mohist";
            else if (lower.contains("catserver")) brand = "CatServer";
            else if (lower.contains("magma")) brand = "Magma";
            else if (lower.contains("arclight")) brand = "Arclight";
        }

        // These defaults are returned unchanged when none of the three sources contains a dotted
        // number.
        int dMajor = 1;
        int dMinor = 20;
        int dPatch = 4;
        String dRaw = "1.20.4";
        boolean parsed = false;

        // Try the "(MC: x.y.z)" marker in verString first
        if (verString != null) {
            Matcher mcMatcher = MC_VERSION_PATTERN.matcher(verString);
            if (mcMatcher.find()) {
                // parseInt throws on a digit run too large for an int; init's outer catch handles
                // that.
                dMajor = Integer.parseInt(mcMatcher.group(1));
                dMinor = Integer.parseInt(mcMatcher.group(2));
                dPatch = mcMatcher.group(3) != null ? Integer.parseInt(mcMatcher.group(3)) : 0;
                // A missing patch leaves it out of the raw text, so "(MC: 1.21)" gives 1, 21, 0
                // with raw "1.21".
                dRaw = dMajor + "." + dMinor + (mcMatcher.group(3) != null ? "." + dPatch : "");
                parsed = true;
            }
        }

        // If not parsed from verString, try bukkitVer
        if (!parsed && bukkitVer != null) {
            // find takes the first x.y[.z] anywhere, so "1.20.4-R0.1-SNAPSHOT" yields 1.20.4 and
            // ignores the later "0.1".
            Matcher vMatcher = VERSION_PATTERN.matcher(bukkitVer);
            if (vMatcher.find()) {
                dMajor = Integer.parseInt(vMatcher.group(1));
                dMinor = Integer.parseInt(vMatcher.group(2));
                dPatch = vMatcher.group(3) != null ? Integer.parseInt(vMatcher.group(3)) : 0;
                dRaw = dMajor + "." + dMinor + (vMatcher.group(3) != null ? "." + dPatch : "");
                parsed = true;
            }
        }

        // If still not parsed, try verString
        if (!parsed && verString != null) {
            // As a last resort, the first dotted number anywhere in verString is used, even
            // without the MC marker.
            Matcher vMatcher = VERSION_PATTERN.matcher(verString);
            if (vMatcher.find()) {
                dMajor = Integer.parseInt(vMatcher.group(1));
                dMinor = Integer.parseInt(vMatcher.group(2));
                dPatch = vMatcher.group(3) != null ? Integer.parseInt(vMatcher.group(3)) : 0;
                dRaw = dMajor + "." + dMinor + (vMatcher.group(3) != null ? "." + dPatch : "");
                parsed = true;
            }
        }

        // Compute Tier
        Tier tier;
        // For example, 1.12.2 gives V1_12, 1.14 gives V1_13_TO_1_15, 1.20.6 gives V1_16_TO_1_20
        // and 1.21 gives V1_21_PLUS.
        if (dMajor == 1) {
            if (dMinor <= 12) tier = Tier.V1_12;
            else if (dMinor <= 15) tier = Tier.V1_13_TO_1_15;
            else if (dMinor <= 20) tier = Tier.V1_16_TO_1_20;
            else tier = Tier.V1_21_PLUS;
        } else if (dMajor > 1) {
            tier = Tier.V1_21_PLUS;
        } else {
            tier = Tier.V1_12;
        }

        return new ParsedVersion(dMajor, dMinor, dPatch, dRaw, brand, tier);
    }

    /**
     * The tier rules here duplicate parseVersion's, so both must change together or the stored
     * tier and the parsed tier will disagree.
     */
    private static void applyVersion(int maj, int min, int pat, String raw, String name) {
        major = maj;
        minor = min;
        patch = pat;
        rawMinecraftVersion = raw;
        serverName = name;
        initialized = true;

        if (major == 1) {
            if (minor <= 12) currentTier = Tier.V1_12;
            else if (minor <= 15) currentTier = Tier.V1_13_TO_1_15;
            else if (minor <= 20) currentTier = Tier.V1_16_TO_1_20;
            else currentTier = Tier.V1_21_PLUS;
        } else if (major > 1) {
            currentTier = Tier.V1_21_PLUS;
        } else {
            currentTier = Tier.V1_12;
        }
    }

    /**
     * Bypasses real server inspection and sets a custom mock version for unit testing.
     */
    public static synchronized void setTestVersion(int maj, int min, int pat, String raw, String name, boolean paper) {
        // The override is set first, so the init call triggered by resetTestVersion is the only
        // way back to detection; isFolia is left unchanged.
        testOverride = true;
        isPaper = paper;
        applyVersion(maj, min, pat, raw, name);
    }

    /**
     * Quick set with standard Paper string.
     */
    public static synchronized void setTestVersion(int maj, int min, int pat) {
        // A zero patch is left out of the raw text, so (1, 21, 0) gives "1.21" with brand Paper
        // and isPaper true.
        setTestVersion(maj, min, pat, maj + "." + min + (pat > 0 ? "." + pat : ""), "Paper", true);
    }

    /**
     * Resets override and returns to automatic server detection.
     */
    public static synchronized void resetTestVersion() {
        // The flag is cleared before init, because init returns immediately while it is set.
        testOverride = false;
        init();
    }

    // ── Version components ──────────────────────────────────────────────────
    public static int getMajor() { return major; }
    public static int getMinor() { return minor; }
    public static int getPatch() { return patch; }
    public static String getMinecraftVersion() { return rawMinecraftVersion; }
    public static String getServerName() { return serverName; }
    /**
     * This returns the same value as getServerName.
     */
    public static String getPlatform() { return serverName; }

    // ── Tier & Tier Info ───────────────────────────────────────────────────
    public static Tier getTier() { return currentTier; }
    public static String getTierName() { return currentTier.getDisplayName(); }
    /**
     * This joins brand and raw version, for example "Paper 1.20.4".
     */
    public static String getFullVersion() { return serverName + " " + rawMinecraftVersion; }

    // ── Brand & Flags ──────────────────────────────────────────────────────
    public static boolean isPaper() { return isPaper; }
    public static boolean isFolia() { return isFolia; }

    // ── Tier Convenience Checks ─────────────────────────────────────────────
    public static boolean is1_12() { return currentTier == Tier.V1_12; }
    public static boolean is1_13_to_1_15() { return currentTier == Tier.V1_13_TO_1_15; }
    public static boolean is1_16_to_1_20() { return currentTier == Tier.V1_16_TO_1_20; }
    public static boolean is1_21_plus() { return currentTier == Tier.V1_21_PLUS; }

    // ── Version comparison ─────────────────────────────────────────────────
    public static boolean isAtLeast(int reqMajor, int reqMinor) {
        // A required patch of 0 means any patch of the given minor passes.
        return isAtLeast(reqMajor, reqMinor, 0);
    }

    /**
     * Comparison is lexicographic on major, then minor, then patch. On 1.20.4, (1, 20, 4) is true,
     * (1, 20, 5) is false and (1, 19, 99) is true.
     */
    public static boolean isAtLeast(int reqMajor, int reqMinor, int reqPatch) {
        if (major > reqMajor) return true;
        if (major < reqMajor) return false;
        if (minor > reqMinor) return true;
        if (minor < reqMinor) return false;
        return patch >= reqPatch;
    }

    public static boolean isAtMost(int maxMajor, int maxMinor) {
        // Integer.MAX_VALUE lets every patch of the given minor pass; on 1.20.4, (1, 20) is true
        // and (1, 19) is false.
        return isAtMost(maxMajor, maxMinor, Integer.MAX_VALUE);
    }

    public static boolean isAtMost(int maxMajor, int maxMinor, int maxPatch) {
        if (major < maxMajor) return true;
        if (major > maxMajor) return false;
        if (minor < maxMinor) return true;
        if (minor > maxMinor) return false;
        return patch <= maxPatch;
    }

    // ── Feature support utility checks ─────────────────────────────────────
    public static boolean supportsHexColors() {
        // This is true for 1.16 or later, and for any major above 1.
        return major > 1 || (major == 1 && minor >= 16);
    }

    public static boolean supportsCustomModelData() {
        // This starts one minor later than supportsModernMaterials, at 1.14.
        return major > 1 || (major == 1 && minor >= 14);
    }

    public static boolean supportsModernMaterials() {
        return major > 1 || (major == 1 && minor >= 13);
    }

    public static boolean supportsItemsPaperJson() {
        // A major above 1 short-circuits; within major 1, it needs 1.21.4 or later, so 1.21.3 is
        // false.
        return major > 1 || (major == 1 && isAtLeast(1, 21, 4));
    }

    public static boolean supportsTextDisplay() {
        // A major above 1 also passes, because isAtLeast compares major first.
        return isAtLeast(1, 19, 4);
    }

    public static boolean supportsOptifineCit() {
        // This follows the tier, so it is true for any 1.x with minor 12 or less, and for a major
        // below 1.
        return is1_12();
    }
}
