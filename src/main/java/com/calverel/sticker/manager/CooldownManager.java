/*
 * Tracks per-player cooldowns by storing the wall-clock millisecond time of each player's last
 * use, keyed by UUID in a concurrent map. applyCooldown records that time, while isOnCooldown and
 * getRemainingSeconds compare the elapsed time with the configured cooldown. The cooldown length
 * is read from config on every call, so changing it affects cooldowns already running. Players
 * with the bypass permission are never recorded, and isOnCooldown always reports them as free.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class CooldownManager {

    private final StickerPlugin plugin;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public CooldownManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if the specified player is currently under cooldown.
     */
    public boolean isOnCooldown(@NotNull Player player) {
        if (plugin.getPermissionManager().hasCooldownBypass(player)) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        Long lastUse = cooldowns.get(uuid);
        if (lastUse == null) {
            return false;
        }

        double cooldownSeconds = plugin.getConfigManager().getCooldownSeconds();
        // Converts seconds to milliseconds and truncates any fraction, so a configured 2.5 becomes
        // 2500.
        long cooldownMillis = (long) (cooldownSeconds * 1000);

        long elapsed = System.currentTimeMillis() - lastUse;
        if (elapsed >= cooldownMillis) {
            // Expired entries are dropped only here; getRemainingSeconds leaves them in the map.
            cooldowns.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Returns the number of remaining seconds on the player's cooldown.
     */
    public double getRemainingSeconds(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        Long lastUse = cooldowns.get(uuid);
        if (lastUse == null) {
            return 0.0;
        }

        double cooldownSeconds = plugin.getConfigManager().getCooldownSeconds();
        long cooldownMillis = (long) (cooldownSeconds * 1000);

        long elapsed = System.currentTimeMillis() - lastUse;
        long remainingMillis = cooldownMillis - elapsed;

        if (remainingMillis <= 0) {
            return 0.0;
        }
        // For example, 1234 ms left gives 1.234 s, then 12.34, which rounds to 12, giving 1.2.
        return Math.round((remainingMillis / 1000.0) * 10.0) / 10.0; // Round to 1 decimal place
    }

    /**
     * Triggers a cooldown for the player.
     */
    public void applyCooldown(@NotNull Player player) {
        if (plugin.getPermissionManager().hasCooldownBypass(player)) {
            return;
        }
        // Overwrites any earlier timestamp, which restarts the full cooldown.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Resets a player's cooldown manually.
     */
    public void resetCooldown(@NotNull UUID uuid) {
        cooldowns.remove(uuid);
    }

    /**
     * Clears all cooldowns.
     */
    public void clearAll() {
        cooldowns.clear();
    }
}
