/*
 * Caches each player's sticker data (favorites, recents, purchases, ban, balance, points, granted
 * permissions and several preferences) in concurrent maps keyed by UUID. Each map is filled lazily
 * from the player's userdata/<uuid>.yml the first time a getter asks. Setters and add, remove or
 * toggle methods that change a value update the cache, mark the player dirty and call
 * saveUserData, which rebuilds the whole record from every getter, so one change rewrites the full
 * file. saveUserData keeps one write loop per player through savingPlayers and reruns when a
 * mutation lands mid-write. Global per-sticker usage counts live separately in stats.yml and reach
 * disk only when saveGlobalStats is called.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.util.SchedulerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every cache is a ConcurrentHashMap, and the loaders fill the collection values with
 * ConcurrentHashMap key sets or CopyOnWriteArrayList, so callers and the save task can read and
 * change them at the same time.
 */
public class PlayerDataManager {

    private final StickerPlugin plugin;
    /**
     * Holds one YAML file per player, named by the UUID string; the constructor creates it if
     * missing.
     */
    private final File userDir;
    /**
     * statsConfig is loaded once in loadGlobalStats and reused by saveGlobalStats, which returns
     * early while it is still null.
     */
    private final File statsFile;
    private FileConfiguration statsConfig;

    // In-memory cache
    private final Map<UUID, Set<String>>         favoritesCache        = new ConcurrentHashMap<>();
    /**
     * Newest id sits at index 0, and addRecent caps the list at 9 entries.
     */
    private final Map<UUID, List<String>>        recentsCache           = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>>         purchasedStickersCache = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>>         purchasedPacksCache   = new ConcurrentHashMap<>();
    private final Map<UUID, BanInfo>             bansCache             = new ConcurrentHashMap<>();
    private final Map<UUID, String>              menuPreferenceCache   = new ConcurrentHashMap<>();  // upper-case mode, default CHEST
    private final Map<UUID, String>              languagePreferenceCache = new ConcurrentHashMap<>(); // language code or null
    /**
     * The string "NONE" is kept instead of null because ConcurrentHashMap cannot hold null values;
     * getPackDecision turns it back into null.
     */
    private final Map<UUID, String>              packDecisionCache      = new ConcurrentHashMap<>(); // upper-case decision or NONE
    private final Map<UUID, Boolean>             packPromptRememberCache = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean>             hasPromptedPackCache   = new ConcurrentHashMap<>();

    /**
     * Global counts keyed by lower-cased sticker id, seeded from stats.yml in the constructor.
     */
    private final Map<String, Integer>           usageStats            = new ConcurrentHashMap<>();
    // Per-player usage counts kept in memory
    private final Map<UUID, Integer>             playerUsageCount      = new ConcurrentHashMap<>();
    /**
     * Values set through setBalance or setPlayerPoints are clamped to zero or more; values loaded
     * from the file or config are kept as read.
     */
    private final Map<UUID, Double>              balanceCache          = new ConcurrentHashMap<>();
    private final Map<UUID, Integer>             pointsCache           = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>>         grantedPermissionsCache = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean>             soundPreferenceCache  = new ConcurrentHashMap<>();

    /**
     * Set by each saving mutator and cleared at the start of a write, so a mutation during the
     * write re-adds the player and triggers another pass.
     */
    private final Set<UUID> dirtyPlayers  = ConcurrentHashMap.newKeySet();
    /**
     * saveUserData claims a player here with an atomic add, so a second call while that player's
     * save is queued or running returns without scheduling another.
     */
    private final Set<UUID> savingPlayers = ConcurrentHashMap.newKeySet();

    // Sentinel cached for players without a ban, since the cache map cannot hold null
    private static final BanInfo NO_BAN = new BanInfo(-999L, "");

    public void markDirty(@NotNull UUID uuid) { dirtyPlayers.add(uuid); }
    public boolean isDirty(@NotNull UUID uuid) { return dirtyPlayers.contains(uuid); }
    public void clearDirty(@NotNull UUID uuid) { dirtyPlayers.remove(uuid); }
    public boolean isSaving(@NotNull UUID uuid) { return savingPlayers.contains(uuid); }

    /**
     * Uses the plugin's data folder; while the plugin is enabled, saves go through
     * SchedulerUtil.runAsync and write failures are logged.
     */
    public PlayerDataManager(@NotNull StickerPlugin plugin) {
        this(plugin, plugin.getDataFolder());
    }

    /**
     * Runs with no plugin: failures are not logged, starting balance and points default to 0, and
     * saveUserData writes on the calling thread.
     */
    public PlayerDataManager(@NotNull File dataFolder) {
        this(null, dataFolder);
    }

    private PlayerDataManager(@Nullable StickerPlugin plugin, @NotNull File dataFolder) {
        this.plugin   = plugin;
        this.userDir  = new File(dataFolder, "userdata");
        this.statsFile = new File(dataFolder, "stats.yml");

        // Creates the folder tree so later per-player saves have a place to write.
        if (!userDir.exists()) userDir.mkdirs();

        // Stats are read here, so usageStats already holds the stored counts before the first
        // recordUsage.
        loadGlobalStats();
    }

    private void loadGlobalStats() {
        // An empty file is created so loadConfiguration has something to read; a failure to create
        // it is ignored and loading goes on with no keys.
        if (!statsFile.exists()) {
            try { statsFile.createNewFile(); } catch (IOException ignored) {}
        }
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);

        // Only top-level keys are read, each lower-cased to match the ids that recordUsage
        // produces.
        for (String key : statsConfig.getKeys(false)) {
            usageStats.put(key.toLowerCase(), statsConfig.getInt(key, 0));
        }
    }

    public void saveGlobalStats() {
        if (statsConfig == null) return;
        // Entries are only added or overwritten in the config, never removed, before the whole
        // file is written.
        for (Map.Entry<String, Integer> entry : usageStats.entrySet()) {
            statsConfig.set(entry.getKey(), entry.getValue());
        }
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            if (plugin != null) plugin.getLogger().warning("Could not save statistics: " + e.getMessage());
        }
    }

    // ── Favorites ─────────────────────────────────────────────────────────────

    @NotNull
    public Set<String> getFavorites(@NotNull UUID uuid) {
        // Returns the live cached set, not a copy: changing it directly bypasses the dirty flag,
        // so that change is written only by a later save.
        return favoritesCache.computeIfAbsent(uuid, this::loadUserFavorites);
    }

    public boolean isFavorite(@NotNull UUID uuid, @NotNull String stickerId) {
        return getFavorites(uuid).contains(stickerId.toLowerCase());
    }

    /**
     * Flips membership of the lower-cased id and saves; returns true when the id is now a favorite
     * and false when it was removed.
     */
    public boolean toggleFavorite(@NotNull UUID uuid, @NotNull String stickerId) {
        Set<String> favs = getFavorites(uuid);
        String id = stickerId.toLowerCase();
        boolean added;
        if (favs.contains(id)) {
            favs.remove(id);
            added = false;
        } else {
            favs.add(id);
            added = true;
        }
        markDirty(uuid);
        saveUserData(uuid);
        return added;
    }

    // ── Recents ───────────────────────────────────────────────────────────────

    @NotNull
    public List<String> getRecents(@NotNull UUID uuid) {
        return recentsCache.computeIfAbsent(uuid, this::loadUserRecents);
    }

    public void addRecent(@NotNull UUID uuid, @NotNull String stickerId) {
        List<String> list = getRecents(uuid);
        String id = stickerId.toLowerCase();
        // Adding the id that is already newest returns early, with no dirty mark and no save.
        if (!list.isEmpty() && list.get(0).equals(id)) return;

        // Removing first moves a reused id to the front instead of listing it twice, e.g. [a, b,
        // c] plus b gives [b, a, c]; with nine entries, a new id pushes out the last one.
        list.remove(id);
        list.add(0, id);
        // Keep at most 9 recents
        if (list.size() > 9) list.remove(list.size() - 1);

        markDirty(uuid);
        saveUserData(uuid);
    }

    // ── Menu Preference ───────────────────────────────────────────────────────

    @NotNull
    public String getMenuPreference(@NotNull UUID uuid) {
        // The file value is returned as stored, or "CHEST" when the file or key is missing; only
        // setMenuPreference upper-cases.
        return menuPreferenceCache.computeIfAbsent(uuid, this::loadUserMenuPref);
    }

    public void setMenuPreference(@NotNull UUID uuid, @NotNull String mode) {
        String upper = mode.toUpperCase();
        // Comparing against the cache skips a save when the mode is unchanged; if nothing is
        // cached yet, the mode is written even when the file already holds it.
        if (upper.equals(menuPreferenceCache.get(uuid))) return; // no-op guard
        menuPreferenceCache.put(uuid, upper);
        markDirty(uuid);
        saveUserData(uuid);
    }

    // ── Language Preference ───────────────────────────────────────────────────

    @Nullable
    public String getLanguagePreference(@NotNull UUID uuid) {
        // The loader returns null when no language is saved, and computeIfAbsent stores nothing
        // for null, so such players read their file again on each call.
        return languagePreferenceCache.computeIfAbsent(uuid, this::loadUserLanguage);
    }

    public void setLanguagePreference(@NotNull UUID uuid, @NotNull String langCode) {
        String lower = langCode.toLowerCase();
        // Same unchanged-value guard as the menu preference, comparing lower-cased codes.
        if (lower.equals(languagePreferenceCache.get(uuid))) return;
        languagePreferenceCache.put(uuid, lower);
        markDirty(uuid);
        saveUserData(uuid);
    }

    // ── Resource Pack Decision ────────────────────────────────────────────────

    @Nullable
    public String getPackDecision(@NotNull UUID uuid) {
        // Empty or "NONE" in any case comes back to callers as null.
        String val = packDecisionCache.computeIfAbsent(uuid, this::loadUserPackDecision);
        return (val == null || val.isEmpty() || "NONE".equalsIgnoreCase(val)) ? null : val;
    }

    public void setPackDecision(@NotNull UUID uuid, @Nullable String decision) {
        // Null or empty input is stored as "NONE" and anything else is upper-cased, so "accept"
        // and "ACCEPT" compare equal in the guard below.
        String target = (decision == null || decision.isEmpty()) ? "NONE" : decision.toUpperCase();
        if (target.equals(packDecisionCache.get(uuid))) return;
        packDecisionCache.put(uuid, target);
        markDirty(uuid);
        saveUserData(uuid);
    }

    /** Clears the saved pack decision, marks the player as not prompted and turns remembering back on */
    public void resetPackPrompt(@NotNull UUID uuid) {
        // Writes all three caches directly, bypassing the setters' unchanged-value guards, so a
        // call always marks dirty and saves.
        packDecisionCache.put(uuid, "NONE");
        hasPromptedPackCache.put(uuid, false);
        packPromptRememberCache.put(uuid, true);
        markDirty(uuid);
        saveUserData(uuid);
    }

    /** Whether the player's pack choice is remembered (defaults true) */
    public boolean isPackPromptRemembered(@NotNull UUID uuid) {
        // Falls back to true when the file or key is absent.
        return packPromptRememberCache.computeIfAbsent(uuid, this::loadUserPackPromptRemember);
    }

    public void setPackPromptRemembered(@NotNull UUID uuid, boolean remember) {
        // A null prev means nothing is cached yet, so the value is written even if the file
        // already matches; prev == remember unboxes the Boolean.
        Boolean prev = packPromptRememberCache.get(uuid);
        if (prev != null && prev == remember) return;
        packPromptRememberCache.put(uuid, remember);
        markDirty(uuid);
        saveUserData(uuid);
    }

    /** Whether the player has ever been prompted for the resource pack */
    public boolean hasPromptedPack(@NotNull UUID uuid) {
        return hasPromptedPackCache.computeIfAbsent(uuid, this::loadUserHasPromptedPack);
    }

    public void setHasPromptedPack(@NotNull UUID uuid, boolean prompted) {
        Boolean prev = hasPromptedPackCache.get(uuid);
        if (prev != null && prev == prompted) return;
        hasPromptedPackCache.put(uuid, prompted);
        markDirty(uuid);
        saveUserData(uuid);
    }

    // ── Bans ──────────────────────────────────────────────────────────────────

    public boolean isBanned(@NotNull UUID uuid) {
        // Having no ban is cached as NO_BAN so the file is read only once; the check is by
        // identity, so only that instance means not banned.
        BanInfo info = bansCache.computeIfAbsent(uuid, this::loadUserBanSafe);
        if (info == NO_BAN) return false;
        // An expired ban is cleared on lookup: unbanPlayer caches NO_BAN and saves, so later
        // checks skip the expiry test.
        if (info.isExpired()) {
            unbanPlayer(uuid);
            return false;
        }
        return true;
    }

    @Nullable
    public BanInfo getBanInfo(@NotNull UUID uuid) {
        // Unlike isBanned, this does not clear expired bans, so a caller can get back a BanInfo
        // whose isExpired is true.
        BanInfo info = bansCache.computeIfAbsent(uuid, this::loadUserBanSafe);
        return info == NO_BAN ? null : info;
    }

    /**
     * Wraps loadUserBan because computeIfAbsent cannot store null; the NO_BAN instance marks a
     * player with no active ban.
     */
    private BanInfo loadUserBanSafe(UUID uuid) {
        BanInfo b = loadUserBan(uuid);
        return b != null ? b : NO_BAN;
    }

    public void banPlayer(@NotNull UUID uuid, long durationMinutes, @NotNull String reason) {
        // A duration of zero or less gives -1, a ban that never expires; otherwise 30 minutes adds
        // 30 × 60 × 1000 = 1,800,000 ms to the current time.
        long expireTime = durationMinutes <= 0 ? -1L
                : System.currentTimeMillis() + (durationMinutes * 60L * 1000L);
        BanInfo info = new BanInfo(expireTime, reason);
        // Replaces any existing ban, so banning again resets both expiry and reason.
        bansCache.put(uuid, info);
        markDirty(uuid);
        saveUserData(uuid);
    }

    public void unbanPlayer(@NotNull UUID uuid) {
        // Caches NO_BAN instead of removing the entry, so the next lookup does not reload the old
        // ban from a file the pending save may not have rewritten yet.
        bansCache.put(uuid, NO_BAN);
        markDirty(uuid);
        saveUserData(uuid);
    }

    // ── Purchases ─────────────────────────────────────────────────────────────

    @NotNull
    public Set<String> getPurchasedStickers(@NotNull UUID uuid) {
        return purchasedStickersCache.computeIfAbsent(uuid, this::loadUserPurchasedStickers);
    }

    public boolean hasPurchasedSticker(@NotNull UUID uuid, @NotNull String stickerId) {
        return getPurchasedStickers(uuid).contains(stickerId.toLowerCase());
    }

    public void addPurchasedSticker(@NotNull UUID uuid, @NotNull String stickerId) {
        // Set.add returns false for an id already owned, so a repeat purchase neither marks dirty
        // nor saves.
        if (getPurchasedStickers(uuid).add(stickerId.toLowerCase())) {
            markDirty(uuid);
            saveUserData(uuid);
        }
    }

    /**
     * Returns whether the lower-cased id was owned; only an actual removal triggers a save.
     */
    public boolean removePurchasedSticker(@NotNull UUID uuid, @NotNull String stickerId) {
        boolean removed = getPurchasedStickers(uuid).remove(stickerId.toLowerCase());
        if (removed) {
            markDirty(uuid);
            saveUserData(uuid);
        }
        return removed;
    }

    @NotNull
    public Set<String> getPurchasedPacks(@NotNull UUID uuid) {
        return purchasedPacksCache.computeIfAbsent(uuid, this::loadUserPurchasedPacks);
    }

    public boolean hasPurchasedPack(@NotNull UUID uuid, @NotNull String packId) {
        return getPurchasedPacks(uuid).contains(packId.toLowerCase());
    }

    public void addPurchasedPack(@NotNull UUID uuid, @NotNull String packId) {
        if (getPurchasedPacks(uuid).add(packId.toLowerCase())) {
            markDirty(uuid);
            saveUserData(uuid);
        }
    }

    public boolean removePurchasedPack(@NotNull UUID uuid, @NotNull String packId) {
        boolean removed = getPurchasedPacks(uuid).remove(packId.toLowerCase());
        if (removed) {
            markDirty(uuid);
            saveUserData(uuid);
        }
        return removed;
    }

    // ── Balance ───────────────────────────────────────────────────────────────

    public double getBalance(@NotNull UUID uuid) {
        // For a player not yet cached, the value comes from the file or from
        // economy.starting-balance.
        return balanceCache.computeIfAbsent(uuid, this::loadUserBalance);
    }

    public void setBalance(@NotNull UUID uuid, double amount) {
        // Negative amounts are clamped to 0, and a change smaller than 0.0001 counts as no change
        // and is not saved.
        double newAmt = Math.max(0.0, amount);
        Double prev = balanceCache.get(uuid);
        if (prev != null && Math.abs(prev - newAmt) < 0.0001) return;
        balanceCache.put(uuid, newAmt);
        markDirty(uuid);
        saveUserData(uuid);
    }

    public boolean depositBalance(@NotNull UUID uuid, double amount) {
        // Non-positive deposits are refused with false; no upper bound is checked.
        if (amount <= 0) return false;
        setBalance(uuid, getBalance(uuid) + amount);
        return true;
    }

    public boolean withdrawBalance(@NotNull UUID uuid, double amount) {
        // Refuses non-positive amounts and amounts above the balance, e.g. withdrawing 5.0 from
        // 3.0 returns false and leaves 3.0.
        if (amount <= 0 || getBalance(uuid) < amount) return false;
        setBalance(uuid, getBalance(uuid) - amount);
        return true;
    }

    // ── Point System ──────────────────────────────────────────────────────────

    public int getPlayerPoints(@NotNull UUID uuid) {
        return pointsCache.computeIfAbsent(uuid, this::loadUserPoints);
    }

    public void setPlayerPoints(@NotNull UUID uuid, int points) {
        // Negative input is clamped to 0, so a sum that overflows past Integer.MAX_VALUE wraps
        // negative and is stored as 0.
        int newPts = Math.max(0, points);
        Integer prev = pointsCache.get(uuid);
        if (prev != null && prev == newPts) return;
        pointsCache.put(uuid, newPts);
        markDirty(uuid);
        saveUserData(uuid);
    }

    public boolean depositPlayerPoints(@NotNull UUID uuid, int points) {
        if (points <= 0) return false;
        setPlayerPoints(uuid, getPlayerPoints(uuid) + points);
        return true;
    }

    public boolean withdrawPlayerPoints(@NotNull UUID uuid, int points) {
        // Succeeds only for positive amounts not above the total, e.g. 10 minus 4 leaves 6, while
        // 10 minus 11 returns false.
        if (points <= 0 || getPlayerPoints(uuid) < points) return false;
        setPlayerPoints(uuid, getPlayerPoints(uuid) - points);
        return true;
    }

    // ── Permission Management ─────────────────────────────────────────────────

    @NotNull
    public Set<String> getGrantedPermissions(@NotNull UUID uuid) {
        // The add and remove methods store lower-cased names and hasGrantedPermission lower-cases
        // its query; this returns the live set.
        return grantedPermissionsCache.computeIfAbsent(uuid, this::loadUserGrantedPermissions);
    }

    public void addGrantedPermission(@NotNull UUID uuid, @NotNull String permission) {
        if (getGrantedPermissions(uuid).add(permission.toLowerCase())) {
            markDirty(uuid);
            saveUserData(uuid);
        }
    }

    public void removeGrantedPermission(@NotNull UUID uuid, @NotNull String permission) {
        if (getGrantedPermissions(uuid).remove(permission.toLowerCase())) {
            markDirty(uuid);
            saveUserData(uuid);
        }
    }

    public boolean hasGrantedPermission(@NotNull UUID uuid, @NotNull String permission) {
        return getGrantedPermissions(uuid).contains(permission.toLowerCase());
    }

    // ── Sound Preference ──────────────────────────────────────────────────────

    public boolean isSoundEnabled(@NotNull UUID uuid) {
        // Defaults to true when there is no file or no sound_enabled key.
        return soundPreferenceCache.computeIfAbsent(uuid, this::loadUserSoundPreference);
    }

    public boolean toggleSound(@NotNull UUID uuid) {
        // Reads the current state, loading it if needed, and stores the opposite; there is no
        // unchanged guard, so every toggle saves.
        boolean newState = !isSoundEnabled(uuid);
        soundPreferenceCache.put(uuid, newState);
        markDirty(uuid);
        saveUserData(uuid);
        return newState;
    }

    // ── Usage Statistics ──────────────────────────────────────────────────────

    public void recordUsage(@NotNull String stickerId) {
        // merge inserts 1 for a new id or adds 1 atomically to an existing count.
        usageStats.merge(stickerId.toLowerCase(), 1, Integer::sum);
    }

    public void recordPlayerUsage(@NotNull UUID uuid, @NotNull String stickerId) {
        recordUsage(stickerId);
        // Per-player counts live only in this map: neither saveGlobalStats nor the per-player
        // saves write them, so they start at zero for each new manager.
        playerUsageCount.merge(uuid, 1, Integer::sum);
    }

    public int getUsageCount(@NotNull String stickerId) {
        return usageStats.getOrDefault(stickerId.toLowerCase(), 0);
    }

    public int getPlayerUsageCount(@NotNull UUID uuid) {
        return playerUsageCount.getOrDefault(uuid, 0);
    }

    @NotNull
    public List<Map.Entry<String, Integer>> getTopStickers(int limit) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(usageStats.entrySet());
        // Sorts a snapshot by count, highest first; ArrayList.sort is stable, so ties keep the
        // map's iteration order.
        list.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        // Returns a subList view of the sorted snapshot; limit must not be negative, since subList
        // rejects a negative end index.
        if (list.size() > limit) return list.subList(0, limit);
        return list;
    }

    /** Sorts the in-memory per-player usage counts, highest first */
    @NotNull
    public List<Map.Entry<UUID, Integer>> getTopSenders(int limit) {
        // Same snapshot, sort and trim steps as getTopStickers, over playerUsageCount.
        List<Map.Entry<UUID, Integer>> list = new ArrayList<>(playerUsageCount.entrySet());
        list.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        if (list.size() > limit) return list.subList(0, limit);
        return list;
    }

    // ── I/O Helpers ───────────────────────────────────────────────────────────

    private Set<String> loadUserFavorites(UUID uuid) {
        // Each loader parses the whole player file on its own, so filling several caches reads the
        // same file several times.
        File file = new File(userDir, uuid.toString() + ".yml");
        // A missing file yields an empty concurrent set, so mutations work at once.
        if (!file.exists()) return ConcurrentHashMap.newKeySet();
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Set<String> set = ConcurrentHashMap.newKeySet();
        // Entries are copied as stored; no lower-casing happens here.
        set.addAll(cfg.getStringList("favorites"));
        return set;
    }

    private Set<String> loadUserPurchasedStickers(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return ConcurrentHashMap.newKeySet();
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Set<String> set = ConcurrentHashMap.newKeySet();
        set.addAll(cfg.getStringList("purchased_stickers"));
        return set;
    }

    private Set<String> loadUserPurchasedPacks(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return ConcurrentHashMap.newKeySet();
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Set<String> set = ConcurrentHashMap.newKeySet();
        set.addAll(cfg.getStringList("purchased_packs"));
        return set;
    }

    private List<String> loadUserRecents(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        // CopyOnWriteArrayList lets a save copy the recents while addRecent edits them.
        if (!file.exists()) return new CopyOnWriteArrayList<>();
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return new CopyOnWriteArrayList<>(cfg.getStringList("recents"));
    }

    private String loadUserMenuPref(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return "CHEST";
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return cfg.getString("menu_preference", "CHEST");
    }

    private String loadUserLanguage(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return null;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return cfg.getString("language", null);
    }

    private String loadUserPackDecision(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return "NONE";
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        String val = cfg.getString("pack_decision", null);
        // Missing or empty values become "NONE", so the cache never has to hold null.
        return (val == null || val.isEmpty()) ? "NONE" : val;
    }

    private boolean loadUserPackPromptRemember(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return true; // default: remember is ON
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return cfg.getBoolean("pack_prompt_remember", true);
    }

    private boolean loadUserHasPromptedPack(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return false;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return cfg.getBoolean("has_prompted_pack", false);
    }

    private double loadUserBalance(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        // economy.starting-balance — configurable initial balance (default 0).
        double def = plugin != null && plugin.getConfig() != null
                ? plugin.getConfig().getDouble("economy.starting-balance", 0.0) : 0.0;
        // The starting balance applies both to a player with no file and to a file that lacks the
        // balance key.
        if (!file.exists()) return def;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return cfg.getDouble("balance", def);
    }

    private int loadUserPoints(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        // economy.starting-points — configurable initial points (default 0).
        int def = plugin != null && plugin.getConfig() != null
                ? plugin.getConfig().getInt("economy.starting-points", 0) : 0;
        if (!file.exists()) return def;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return cfg.getInt("points", def);
    }

    private Set<String> loadUserGrantedPermissions(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return ConcurrentHashMap.newKeySet();
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Set<String> set = ConcurrentHashMap.newKeySet();
        set.addAll(cfg.getStringList("granted_permissions"));
        return set;
    }

    private boolean loadUserSoundPreference(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return true;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        return cfg.getBoolean("sound_enabled", true);
    }

    private BanInfo loadUserBan(UUID uuid) {
        File file = new File(userDir, uuid.toString() + ".yml");
        if (!file.exists()) return null;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // A ban is loaded only when ban.active is true; a missing until gives -1, a permanent ban,
        // and a missing reason gets the default text.
        if (!cfg.getBoolean("ban.active", false)) return null;
        long until      = cfg.getLong("ban.until", -1L);
        String reason   = cfg.getString("ban.reason", "Inappropriate sticker usage");
        return new BanInfo(until, reason);
    }

    /**
     * Runs at most one save per player at a time (async while the plugin is enabled).
     * After a write, re-checks the dirty flag and saves again if further mutations happened mid-write.
     */
    private void saveUserData(UUID uuid) {
        // A call with nothing pending does nothing, which also ends the rerun chain in finally.
        if (!isDirty(uuid)) return;
        // Only one inner loop per UUID at a time
        if (!savingPlayers.add(uuid)) return;

        Runnable saveAction = () -> {
            boolean failed = false;
            try {
                // Cleared before the snapshot is taken, so any mutation after this point sets the
                // flag again and is picked up by the rerun in finally.
                clearDirty(uuid);
                File file = new File(userDir, uuid.toString() + ".yml");
                // A fresh config is built instead of loading the file, so keys not set below are
                // dropped from the file on each save.
                FileConfiguration cfg = new YamlConfiguration();

                cfg.set("favorites",            new ArrayList<>(getFavorites(uuid)));
                cfg.set("recents",              new ArrayList<>(getRecents(uuid)));
                cfg.set("purchased_stickers",   new ArrayList<>(getPurchasedStickers(uuid)));
                cfg.set("purchased_packs",      new ArrayList<>(getPurchasedPacks(uuid)));
                // Getters load any cache not yet filled, so the write also includes values left
                // untouched in this session.
                cfg.set("balance",              getBalance(uuid));
                cfg.set("points",               getPlayerPoints(uuid));
                cfg.set("granted_permissions",  new ArrayList<>(getGrantedPermissions(uuid)));
                cfg.set("sound_enabled",        isSoundEnabled(uuid));
                cfg.set("menu_preference",      getMenuPreference(uuid));
                cfg.set("language",             getLanguagePreference(uuid));
                String dec = getPackDecision(uuid);
                // "NONE" is written as null, which removes the key; the loader turns a missing key
                // back into "NONE".
                cfg.set("pack_decision", (dec == null || dec.isEmpty() || "NONE".equalsIgnoreCase(dec)) ? null : dec);
                cfg.set("pack_prompt_remember", isPackPromptRemembered(uuid));
                cfg.set("has_prompted_pack", hasPromptedPack(uuid));

                // An expired ban is written as inactive, with until and reason removed, even if
                // isBanned has not cleared it yet.
                BanInfo ban = getBanInfo(uuid);
                if (ban != null && !ban.isExpired()) {
                    cfg.set("ban.active", true);
                    cfg.set("ban.until",  ban.expireTime);
                    cfg.set("ban.reason", ban.reason);
                } else {
                    cfg.set("ban.active", false);
                    cfg.set("ban.until",  null);
                    cfg.set("ban.reason", null);
                }

                try {
                    cfg.save(file);
                } catch (IOException e) {
                    // The player is dirty again, but failed stops the immediate rerun; the write
                    // is retried on the next saving mutation or by flushAllDirtySync.
                    markDirty(uuid); // mark dirty so the save gets retried
                    failed = true;
                    if (plugin != null) plugin.getLogger().warning("Could not save player data: " + uuid);
                }
            } finally {
                // Released before the rerun check, so the recursive saveUserData call can claim
                // the player again.
                savingPlayers.remove(uuid);
                // If more mutations arrived while this write was in flight, schedule another write
                if (!failed && isDirty(uuid)) {
                    saveUserData(uuid);
                }
            }
        };

        // With no plugin, no server or a disabled plugin, the write runs inline on the calling
        // thread.
        if (plugin != null && plugin.getServer() != null && plugin.isEnabled()) {
            SchedulerUtil.runAsync(plugin, saveAction);
        } else {
            saveAction.run();
        }
    }

    /** Forces a synchronous flush of ALL dirty players. */
    public void flushAllDirtySync() {
        // Iterates over a copy because each save removes the player from dirtyPlayers; a failed
        // save re-adds it but is not retried in this pass.
        for (UUID uuid : new ArrayList<>(dirtyPlayers)) {
            saveUserDataSync(uuid);
        }
    }

    /** Synchronous user data save */
    public void saveUserDataSync(UUID uuid) {
        // Writes the same keys as saveUserData, but on the calling thread and without claiming
        // savingPlayers.
        clearDirty(uuid);
        File file = new File(userDir, uuid.toString() + ".yml");
        FileConfiguration cfg = new YamlConfiguration();

        cfg.set("favorites",           new ArrayList<>(getFavorites(uuid)));
        cfg.set("recents",             new ArrayList<>(getRecents(uuid)));
        cfg.set("purchased_stickers",  new ArrayList<>(getPurchasedStickers(uuid)));
        cfg.set("purchased_packs",     new ArrayList<>(getPurchasedPacks(uuid)));
        cfg.set("balance",             getBalance(uuid));
        cfg.set("points",              getPlayerPoints(uuid));
        cfg.set("granted_permissions", new ArrayList<>(getGrantedPermissions(uuid)));
        cfg.set("sound_enabled",       isSoundEnabled(uuid));
        cfg.set("menu_preference",     getMenuPreference(uuid));
        cfg.set("language",            getLanguagePreference(uuid));
        String syncDec = getPackDecision(uuid);
        cfg.set("pack_decision", (syncDec == null || syncDec.isEmpty() || "NONE".equalsIgnoreCase(syncDec)) ? null : syncDec);
        cfg.set("pack_prompt_remember", isPackPromptRemembered(uuid));
        cfg.set("has_prompted_pack", hasPromptedPack(uuid));

        BanInfo ban = getBanInfo(uuid);
        if (ban != null && !ban.isExpired()) {
            cfg.set("ban.active", true);
            cfg.set("ban.until",  ban.expireTime);
            cfg.set("ban.reason", ban.reason);
        } else {
            cfg.set("ban.active", false);
            cfg.set("ban.until",  null);
            cfg.set("ban.reason", null);
        }

        // A failure leaves the player dirty for a later flush or a mutation-triggered save.
        try {
            cfg.save(file);
        } catch (IOException e) {
            markDirty(uuid); // mark dirty so the save gets retried
            if (plugin != null) plugin.getLogger().warning("Could not sync save player data: " + uuid);
        }
    }

    // ── BanInfo ───────────────────────────────────────────────────────────────

    public static class BanInfo {
        /**
         * Expiry in epoch milliseconds; zero or a negative value means the ban never expires.
         */
        public final long expireTime;
        public final String reason;

        public BanInfo(long expireTime, String reason) {
            this.expireTime = expireTime;
            this.reason     = reason;
        }

        public boolean isExpired() {
            // A non-positive expiry never expires; otherwise the ban counts as expired from that
            // exact millisecond on.
            if (expireTime <= 0) return false;
            return System.currentTimeMillis() >= expireTime;
        }

        public long getRemainingMinutes() {
            // -1 marks a permanent ban; otherwise the remaining milliseconds are divided by 60,000
            // and truncated, so 150,000 ms left gives 2, and a past expiry gives 0.
            if (expireTime <= 0) return -1;
            long rem = expireTime - System.currentTimeMillis();
            return Math.max(0, rem / (60L * 1000L));
        }
    }
}
