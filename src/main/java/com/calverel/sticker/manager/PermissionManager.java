package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.hook.LuckPermsHook;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Permission management system.
 * Designed to work with LuckPerms or fallback to standard Bukkit permissions.
 * 
 * Permission Structure:
 * - sticker.use.[id] - Use specific sticker
 * - vebastickers.pack.[category] - Access specific category/pack
 * - sticker.use.* - Use all stickers
 * - sticker.category.* - Access all categories
 * - sticker.bypass.cooldown - Bypass cooldowns
 * - sticker.bypass.limit - Bypass category limits
 * - sticker.admin - Full admin access
 */
public class PermissionManager {

    private final StickerPlugin plugin;
    /**
     * Set only during construction; every LuckPerms call below is gated on it.
     */
    private boolean luckPermsHooked = false;

    // Permission constants
    public static final String ADMIN_PERMISSION = "sticker.admin";
    public static final String USE_ALL_PERMISSION = "sticker.use.*";
    public static final String COOLDOWN_BYPASS_PERMISSION = "sticker.bypass.cooldown";
    public static final String LIMIT_BYPASS_PERMISSION = "sticker.bypass.limit";

    public PermissionManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
        setupLuckPerms();
    }

    /**
     * Setup LuckPerms integration if available.
     */
    private void setupLuckPerms() {
        try {
            // Check if LuckPerms is enabled first
            if (plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
                // Try to access a LuckPerms class to verify it's properly loaded
                Class.forName("net.luckperms.api.LuckPermsProvider");
                // Class.forName runs first, so a missing LuckPerms API fails here and
                // LuckPermsHook is only asked once the API class resolves.
                if (LuckPermsHook.isAvailable()) {
                    luckPermsHooked = true;
                    plugin.getLogger().info("LuckPerms detected and integrated successfully!");
                }
            }
        } catch (Throwable ignored) {
            // LuckPerms not available or incompatible - use fallback permissions
            // NoClassDefFoundError extends Error which is not caught by 'catch (Exception)'
            luckPermsHooked = false;
        }
    }

    /**
     * Check if a player can use a specific sticker.
     * @param player The player to check
     * @param sticker The sticker to check permission for
     * @return true if player can use the sticker
     */
    public boolean canUseSticker(@NotNull Player player, @NotNull Sticker sticker) {
        // Admin and wildcard checks
        if (player.isOp() || player.hasPermission(ADMIN_PERMISSION) || player.hasPermission(USE_ALL_PERMISSION)) {
            return true;
        }

        // DB-based permission checks
        if (plugin.getPlayerDataManager() != null) {
            UUID u = player.getUniqueId();
            
            // Check if player has purchased this specific sticker
            if (plugin.getPlayerDataManager().hasPurchasedSticker(u, sticker.getId())) {
                return true;
            }

            // Check if player has purchased this category pack
            if (plugin.getPlayerDataManager().hasPurchasedPack(u, sticker.getCategory())) {
                return true;
            }

            // The data store is matched by exact string, so sticker.admin and sticker.use.* are
            // looked up as literal entries rather than expanded as wildcards. Ids are lowercased,
            // so a sticker "Smile" matches "sticker.use.smile".
            if (plugin.getPlayerDataManager().hasGrantedPermission(u, ADMIN_PERMISSION) ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, USE_ALL_PERMISSION) ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, "sticker.use." + sticker.getId().toLowerCase()) ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, "vebastickers.sticker." + sticker.getId().toLowerCase()) ||
                (sticker.getPermission() != null && plugin.getPlayerDataManager().hasGrantedPermission(u, sticker.getPermission()))) {
                return true;
            }
        }

        // ---- CATEGORY PERMISSION ACCESS (hasPermission check) ----
        String catLower = sticker.getCategory().toLowerCase();
        // Category nodes take the lowercased category, so category "Food" is checked as
        // "vebastickers.pack.food". A null category throws here.
        if (player.hasPermission("vebastickers.pack." + catLower)
                || player.hasPermission("sticker.category." + catLower)
                || player.hasPermission("sticker.pack." + catLower)
                || player.hasPermission("vebastickers.category." + catLower)) {
            return true;
        }

        // DB-granted category permissions
        if (plugin.getPlayerDataManager() != null) {
            UUID u = player.getUniqueId();
            if (plugin.getPlayerDataManager().hasGrantedPermission(u, "vebastickers.pack." + catLower)
                    || plugin.getPlayerDataManager().hasGrantedPermission(u, "sticker.category." + catLower)
                    || plugin.getPlayerDataManager().hasGrantedPermission(u, "sticker.pack." + catLower)
                    || plugin.getPlayerDataManager().hasGrantedPermission(u, "vebastickers.category." + catLower)) {
                return true;
            }
        }

        // Check sticker-specific permission node (from sticker config)
        String stickerPerm = sticker.getPermission();
        if (stickerPerm != null && !stickerPerm.isEmpty()) {
            // A non-empty sticker permission decides the result by itself, so the id-based
            // sticker.use and vebastickers.sticker nodes below are never consulted for such a
            // sticker.
            return player.hasPermission(stickerPerm);
        }

        // Fallback: sticker/category permission by ID
        return player.hasPermission("sticker.use." + sticker.getId().toLowerCase())
                || player.hasPermission("vebastickers.sticker." + sticker.getId().toLowerCase());
    }


    /**
     * Check if a player can access a category.
     * Also supports purchased packs.
     */
    public boolean canAccessCategory(@NotNull Player player, @NotNull StickerCategory category) {
        // Admin and wildcard checks
        if (player.isOp() || player.hasPermission(ADMIN_PERMISSION)
                || player.hasPermission(USE_ALL_PERMISSION)
                || player.hasPermission("sticker.category.*")) {
            return true;
        }

        // Lowercased for permission nodes only; hasPurchasedPack still gets the raw id.
        String catId = category.getId().toLowerCase();

        // DB-based purchased pack and granted permission check
        if (plugin.getPlayerDataManager() != null) {
            UUID u = player.getUniqueId();

            // Check if player has purchased this category/pack
            if (plugin.getPlayerDataManager().hasPurchasedPack(u, category.getId())) {
                return true;
            }

            if (plugin.getPlayerDataManager().hasGrantedPermission(u, ADMIN_PERMISSION) ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, USE_ALL_PERMISSION) ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, "sticker.category.*") ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, "vebastickers.pack." + catId) ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, "sticker.category." + catId) ||
                plugin.getPlayerDataManager().hasGrantedPermission(u, "sticker.pack." + catId)) {
                return true;
            }
        }

        // ---- PERMISSION ACCESS ----
        String accessPerm = category.getPermission();
        // The category's own node can only grant access here. Unlike a sticker node, it never
        // denies, and the id-based nodes are still checked.
        if (accessPerm != null && !accessPerm.isEmpty() && player.hasPermission(accessPerm)) {
            return true;
        }

        // Accepts vebastickers.pack, sticker.category and sticker.pack. vebastickers.category is
        // honoured only in canUseSticker.
        return player.hasPermission("vebastickers.pack." + catId)
                || player.hasPermission("sticker.category." + catId)
                || player.hasPermission("sticker.pack." + catId);
    }


    /**
     * Check if player can bypass cooldowns.
     */
    public boolean hasCooldownBypass(@NotNull Player player) {
        return player.isOp() || player.hasPermission(COOLDOWN_BYPASS_PERMISSION) || player.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Check if player can bypass category limits.
     */
    public boolean hasLimitBypass(@NotNull Player player) {
        return player.isOp() || player.hasPermission(LIMIT_BYPASS_PERMISSION) || player.hasPermission(ADMIN_PERMISSION);
    }

    // ── Dynamic permission attachments ──
    private final java.util.Map<UUID, org.bukkit.permissions.PermissionAttachment> attachments = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Grant a permission to a player.
     * Uses LuckPerms if hooked, and also stores it in player data and uses a Bukkit attachment.
     * 
     * @param playerUuid The player's UUID
     * @param permission The permission node
     * @return true if successful
     */
    public boolean grantPermission(@NotNull UUID playerUuid, @NotNull String permission) {
        boolean result = false;
        if (luckPermsHooked) {
            result = LuckPermsHook.givePermission(playerUuid, permission);
        }

        // Always store in player data
        if (plugin.getPlayerDataManager() != null) {
            plugin.getPlayerDataManager().addGrantedPermission(playerUuid, permission);
            // Once the data manager has stored the node, the result is true whatever LuckPerms
            // returned. The LuckPerms result only decides the return value when there is no data
            // manager.
            result = true;
        }

        // If online, force refresh their permissions and chat completions
        org.bukkit.entity.Player online = plugin.getServer().getPlayer(playerUuid);
        if (online != null) {
            // Re-applies every stored node, including the new one, to the player's single
            // attachment.
            applyPermissions(online);
            if (plugin.getStickerManager() != null) {
                plugin.getStickerManager().updatePlayerChatCompletions(online);
            }
        }

        return result;
    }

    /**
     * Revoke a permission from a player.
     * 
     * @param playerUuid The player's UUID
     * @param permission The permission node
     * @return true if successful
     */
    public boolean revokePermission(@NotNull UUID playerUuid, @NotNull String permission) {
        boolean result = false;
        if (luckPermsHooked) {
            result = LuckPermsHook.takePermission(playerUuid, permission);
        }

        // Always remove from player data
        if (plugin.getPlayerDataManager() != null) {
            plugin.getPlayerDataManager().removeGrantedPermission(playerUuid, permission);
            result = true;
        }

        // If online, remove from bukkit attachment live
        org.bukkit.entity.Player online = plugin.getServer().getPlayer(playerUuid);
        // Offline players are not touched here; their next applyPermissions reads the stored set,
        // which no longer holds the node.
        if (online != null) {
            org.bukkit.permissions.PermissionAttachment att = attachments.get(playerUuid);
            // applyPermissions only ever sets nodes to true and never unsets them, so a revoked
            // node has to be unset on the attachment directly. Re-applying would not drop it.
            if (att != null) att.unsetPermission(permission);
            // Refresh chat completions to remove from Tab menu
            if (plugin.getStickerManager() != null) {
                plugin.getStickerManager().updatePlayerChatCompletions(online);
            }
        }

        return result;
    }

    /**
     * Apply DB-stored dynamic permissions to a player via a Bukkit attachment.
     */
    public void applyPermissions(@NotNull Player player) {
        if (plugin.getPlayerDataManager() == null) return;

        java.util.Set<String> perms = plugin.getPlayerDataManager().getGrantedPermissions(player.getUniqueId());
        // With no stored nodes, no attachment is created and an existing one is left unchanged.
        if (perms == null || perms.isEmpty()) return;

        // Each UUID has one attachment that is reused on later calls. computeIfAbsent on the
        // concurrent map creates at most one per player.
        org.bukkit.permissions.PermissionAttachment attachment = attachments.computeIfAbsent(
                player.getUniqueId(), u -> player.addAttachment(plugin));

        for (String perm : perms) {
            attachment.setPermission(perm, true);
        }
    }

    /**
     * Remove a player's permission attachment.
     */
    public void removeAttachment(@NotNull UUID uuid) {
        // The entry is dropped before the attachment is removed, so a later applyPermissions
        // always creates a fresh attachment. Errors from remove are ignored.
        org.bukkit.permissions.PermissionAttachment att = attachments.remove(uuid);
        if (att != null) {
            try { att.remove(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Remove all attachments.
     */
    public void clearAllAttachments() {
        for (org.bukkit.permissions.PermissionAttachment att : attachments.values()) {
            // A failure on one attachment does not stop the others from being removed or the map
            // from being cleared.
            try { att.remove(); } catch (Throwable ignored) {}
        }
        attachments.clear();
    }

    /**
     * Check if LuckPerms is hooked.
     */
    public boolean isLuckPermsHooked() {
        return luckPermsHooked;
    }

    /**
     * Get all loaded LuckPerms groups.
     */
    @NotNull
    public java.util.List<String> getLuckPermsGroups() {
        // Without LuckPerms, or if the lookup fails, a fixed list of four group names is returned.
        if (!luckPermsHooked) return java.util.Arrays.asList("default", "vip", "mvp", "admin");
        try {
            return LuckPermsHook.getLoadedGroups();
        } catch (Throwable t) {
            return java.util.Arrays.asList("default", "vip", "mvp", "admin");
        }
    }

    /**
     * Check if a group has a specific permission.
     */
    public boolean hasGroupPermission(@NotNull String group, @NotNull String permission) {
        // False covers both "group lacks the node" and "LuckPerms unavailable or failed".
        if (!luckPermsHooked) return false;
        try {
            return LuckPermsHook.hasGroupPermission(group, permission);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Toggle a permission for a group.
     */
    public boolean toggleGroupPermission(@NotNull String group, @NotNull String permission) {
        // Returns false without LuckPerms or on any error, so callers cannot tell a failed toggle
        // from one that turned the node off.
        if (!luckPermsHooked) return false;
        try {
            return LuckPermsHook.toggleGroupPermission(group, permission);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Set a permission for a group.
     */
    public boolean setGroupPermission(@NotNull String group, @NotNull String permission, boolean value) {
        // Returns false when not hooked or when the LuckPerms call throws.
        if (!luckPermsHooked) return false;
        try {
            return LuckPermsHook.setGroupPermission(group, permission, value);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Get primary group of a player.
     */
    @NotNull
    public String getPrimaryGroup(@NotNull Player player) {
        // Order: LuckPerms primary group, then the player's scoreboard team name, then "admin" for
        // operators and "default" otherwise. A null or empty LuckPerms group falls through.
        if (player == null) return "default";
        if (luckPermsHooked) {
            try {
                String grp = LuckPermsHook.getPrimaryGroup(player);
                if (grp != null && !grp.isEmpty()) return grp;
            } catch (Throwable ignored) {}
        }
        
        // Vanilla/Scoreboard fallback: check registered teams
        try {
            org.bukkit.scoreboard.Scoreboard sb = player.getScoreboard();
            if (sb != null) {
                org.bukkit.scoreboard.Team team = sb.getEntryTeam(player.getName());
                if (team != null && team.getName() != null && !team.getName().isEmpty()) {
                    return team.getName();
                }
            }
        } catch (Throwable ignored) {}
        
        return player.isOp() ? "admin" : "default";
    }

    /**
     * Get player's display prefix.
     */
    @NotNull
    public String getPlayerPrefix(@NotNull Player player) {
        // An empty LuckPerms prefix falls through to team prefixes, checked on the player's
        // scoreboard first and then on the main scoreboard. Any error yields "".
        if (player == null) return "";
        if (luckPermsHooked) {
            try {
                String p = LuckPermsHook.getPlayerPrefix(player);
                if (p != null && !p.isEmpty()) return p;
            } catch (Throwable ignored) {}
        }
        
        // Vanilla/Scoreboard fallback: check registered team prefixes
        try {
            org.bukkit.scoreboard.Scoreboard sb = player.getScoreboard();
            if (sb != null) {
                org.bukkit.scoreboard.Team team = sb.getEntryTeam(player.getName());
                if (team != null && team.getPrefix() != null && !team.getPrefix().isEmpty()) {
                    return team.getPrefix();
                }
            }
            if (org.bukkit.Bukkit.getScoreboardManager() == null) return "";
            org.bukkit.scoreboard.Scoreboard mainSb = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard();
            if (mainSb == null) return "";
            org.bukkit.scoreboard.Team team = mainSb.getEntryTeam(player.getName());
            if (team != null && team.getPrefix() != null && !team.getPrefix().isEmpty()) {
                return team.getPrefix();
            }
        } catch (Throwable ignored) {}
        
        return "";
    }

    /**
     * Get player's display suffix.
     */
    @NotNull
    public String getPlayerSuffix(@NotNull Player player) {
        // Same fallback order as the prefix: LuckPerms, then the player's scoreboard team, then
        // the main scoreboard team, else "".
        if (player == null) return "";
        if (luckPermsHooked) {
            try {
                String s = LuckPermsHook.getPlayerSuffix(player);
                if (s != null && !s.isEmpty()) return s;
            } catch (Throwable ignored) {}
        }
        
        // Vanilla/Scoreboard fallback: check registered team suffixes
        try {
            org.bukkit.scoreboard.Scoreboard sb = player.getScoreboard();
            if (sb != null) {
                org.bukkit.scoreboard.Team team = sb.getEntryTeam(player.getName());
                if (team != null && team.getSuffix() != null && !team.getSuffix().isEmpty()) {
                    return team.getSuffix();
                }
            }
            if (org.bukkit.Bukkit.getScoreboardManager() == null) return "";
            org.bukkit.scoreboard.Scoreboard mainSb = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard();
            if (mainSb == null) return "";
            org.bukkit.scoreboard.Team team = mainSb.getEntryTeam(player.getName());
            if (team != null && team.getSuffix() != null && !team.getSuffix().isEmpty()) {
                return team.getSuffix();
            }
        } catch (Throwable ignored) {}
        
        return "";
    }

    /**
     * Grant a permission to a player.
     */
    public boolean grantPermission(@NotNull Player player, @NotNull String permission) {
        return grantPermission(player.getUniqueId(), permission);
    }

    /**
     * Revoke a permission from a player.
     */
    public boolean revokePermission(@NotNull Player player, @NotNull String permission) {
        return revokePermission(player.getUniqueId(), permission);
    }

    /**
     * Get a permission node for a category pack.
     */
    @NotNull
    public String getPackPermissionNode(@NotNull String categoryId) {
        // Produces the same node that the access checks test, so "Food" becomes
        // "vebastickers.pack.food".
        return "vebastickers.pack." + categoryId.toLowerCase();
    }
}
