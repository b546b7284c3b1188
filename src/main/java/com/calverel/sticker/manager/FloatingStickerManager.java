package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.SchedulerUtil;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;
import org.jetbrains.annotations.NotNull;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Manages "floating stickers" — short-lived holograms that appear above a player.
 *
 * The hologram is either an invisible ArmorStand with a custom-model-data helmet,
 * or a native TextDisplay entity with the sticker's unicode glyph, depending on
 * the configured type and whether the TextDisplay API is available.
 *
 * TextDisplay holograms are not shown to Bedrock players (detected via the Geyser hook).
 */
public class FloatingStickerManager {

    /** Whether the TextDisplay API is available on this server. */
    public static final boolean IS_TEXT_DISPLAY_SUPPORTED;
    static {
        // Throwable is caught, not just ClassNotFoundException, so any linkage error during the
        // probe also counts as unsupported.
        boolean supported = false;
        try {
            Class.forName("org.bukkit.entity.TextDisplay");
            supported = true;
        } catch (Throwable ignored) {}
        IS_TEXT_DISPLAY_SUPPORTED = supported;
    }

    private final StickerPlugin plugin;

    /**
     * Active floating stickers keyed by sender UUID.
     * Value records the hologram entity + the repeating task + whether it is a TextDisplay.
     */
    private final Map<UUID, ActiveHologram> activeHolograms = new ConcurrentHashMap<>();

    public FloatingStickerManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
    }

    // ────────────────────────────────────────────────────────────
    //  Enabled state
    // ────────────────────────────────────────────────────────────

    public boolean isEnabled() {
        // A missing key counts as enabled.
        return plugin.getConfig().getBoolean("floating-stickers.enabled", true);
    }

    /** Toggle floating stickers and persist to config. */
    public void setEnabled(boolean enabled) {
        plugin.getConfig().set("floating-stickers.enabled", enabled);
        // The change is written to the config file at once, so it survives a restart.
        plugin.saveConfig();
    }

    // ────────────────────────────────────────────────────────────
    //  Spawn
    // ────────────────────────────────────────────────────────────

    /**
     * Spawn a floating sticker hologram above {@code sender}.
     * Uses TextDisplay when configured and supported;
     * otherwise uses an ArmorStand with a custom-model-data helmet.
     *
     * @param sender  the player above whom the sticker floats
     * @param sticker the sticker to show
     */
    public void spawnFloatingSticker(@NotNull Player sender, @NotNull Sticker sticker) {
        // A disabled feature or an offline sender returns before any existing hologram is touched.
        if (!isEnabled() || !sender.isOnline()) return;

        // Remove any existing hologram for this player first
        removeHologram(sender.getUniqueId());

        // Determine which entity type to use
        String engineType = plugin.getConfig().getString("floating-stickers.type", "ARMOR_STAND")
                .toUpperCase();

        // The type check is case-insensitive. Any value other than TEXT_DISPLAY, or a server
        // without the TextDisplay class, uses the ArmorStand.
        if ("TEXT_DISPLAY".equals(engineType) && IS_TEXT_DISPLAY_SUPPORTED) {
            spawnTextDisplayHologram(sender, sticker);
        } else {
            spawnArmorStandHologram(sender, sticker);
        }
    }

    // ────────────────────────────────────────────────────────────
    //  ArmorStand fallback
    // ────────────────────────────────────────────────────────────

    /**
     * Spawns an invisible, zero-gravity, marker ArmorStand with a custom-model-data
     * helmet above the sender. Each online player gets the entity shown only if
     * eligible (respecting hide-from-sender).
     *
     * The hologram follows the sender each tick, bobbing on a sine
     * based on tick count, until the configured duration runs out.
     */
    private void spawnArmorStandHologram(Player sender, Sticker sticker) {
        try {
            double heightOffset = plugin.getConfig().getDouble("floating-stickers.height-offset", 2.15);
            int maxTicks = plugin.getConfig().getInt("floating-stickers.duration-ticks", 70);
            boolean hideFromSender = plugin.getConfig().getBoolean("floating-stickers.hide-from-sender", true);

            Location spawnLoc = sender.getLocation().add(0, heightOffset, 0);

            // Compute a mega-resourcepack custom model data.
            int baseCmd = sticker.getCustomModelData();
            if (baseCmd <= 0) {
                // hashCode() can be negative, so the remainder lies in -7999..7999. Math.abs maps
                // it to 0..7999 and the base to 1000..8999. No overflow is possible because abs
                // only sees the remainder. Example: a remainder of -4345 gives 1000 + 4345 = 5345.
                baseCmd = 1000 + Math.abs(sticker.getId().toLowerCase().hashCode() % 8000);
            }
            // A fixed 50000 is added to every base value, so 5345 becomes 55345.
            int megaCmd = baseCmd + 50000; 

            org.bukkit.Material mat = sticker.getIconMaterial() != null
                    ? sticker.getIconMaterial() : org.bukkit.Material.PAPER;
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                ItemUtil.setDisplayName(meta, sticker.getName());
                ItemUtil.setLore(meta, Collections.singletonList(sticker.getCode()));
                ItemUtil.setCustomModelData(meta, megaCmd);
                item.setItemMeta(meta);
            }

            // Spawn the invisible hologram armorstand; fall back to configuring after spawn.
            ArmorStand spawned;
            try {
                // The consumer configures the stand before spawn() returns, so it is never present
                // in its default visible state. If that overload throws, the stand is spawned
                // plain and configured right after.
                spawned = spawnLoc.getWorld().spawn(spawnLoc, ArmorStand.class, as -> configureArmorStand(as));
            } catch (Throwable t) {
                spawned = spawnLoc.getWorld().spawn(spawnLoc, ArmorStand.class);
                configureArmorStand(spawned);
            }
            ArmorStand stand = spawned;
            
            try {
                if (stand.getEquipment() != null) {
                    stand.getEquipment().setHelmet(item);
                }
            } catch (Throwable ignored) {}

            // Show the hologram to the entire server (except sender when suppressed).
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                showToViewerIfEligible(viewer, sender, stand, hideFromSender, false);
            }

            // Animation tick counter — bob up/down for visual appeal.
            int[] ticks = {0};
            SchedulerUtil.TaskHandle task = SchedulerUtil.runEntityTimer(plugin, stand, 1L, 1L, handle -> {
                // Stop early if the sender leaves or dies, or the stand is removed elsewhere. The
                // map entry is dropped here too so it never points to a dead entity.
                if (!sender.isOnline() || sender.isDead() || !stand.isValid() || stand.isDead()) {
                    handle.cancel();
                    safeRemove(stand);
                    activeHolograms.remove(sender.getUniqueId());
                    return;
                }
                ticks[0]++;
                // The counter is raised before this check, so the stand is removed on the
                // maxTicks-th run. With the default 70, that is about 3.5 seconds at 20 ticks per
                // second. Any value of 1 or less removes it on the first run.
                if (ticks[0] >= maxTicks) {
                    handle.cancel();
                    safeRemove(stand);
                    activeHolograms.remove(sender.getUniqueId());
                    return;
                }

                // Bob the hologram up/down using a gentle sine
                double yBob = Math.sin(ticks[0] * 0.12) * 0.06;
                Location loc = sender.getLocation().add(0, heightOffset + yBob, 0);
                // The stand copies the sender's yaw so the helmet turns with them. The TextDisplay
                // path skips this because its billboard always faces the viewer.
                loc.setYaw(sender.getLocation().getYaw());
                SchedulerUtil.teleportEntity(stand, loc);
            });

            activeHolograms.put(sender.getUniqueId(),
                    new ActiveHologram(stand, task, /* isTextDisplay */ false));
        } catch (Throwable t) {
            // Failures are logged at FINE, which the default INFO level hides. The player just
            // sees no hologram.
            plugin.getLogger().fine("[FloatingStickers] ArmorStand spawn error: " + t.getMessage());
        }
    }

    private void configureArmorStand(ArmorStand as) {
        // These two calls are not guarded. If either throws, the caller's catch logs it and no
        // hologram is tracked.
        as.setVisible(false);
        as.setGravity(false);
        // Each setter has its own try so that one missing method does not skip the rest.
        try {
            as.setMarker(true);
        } catch (Throwable ignored) {}
        try {
            as.setSmall(true);
        } catch (Throwable ignored) {}
        try {
            as.setBasePlate(false);
        } catch (Throwable ignored) {}
        try {
            as.setArms(false);
        } catch (Throwable ignored) {}
        try {
            as.setCustomNameVisible(false);
        } catch (Throwable ignored) {}
        try {
            as.setCanPickupItems(false);
        } catch (Throwable ignored) {}
        try {
            as.setCollidable(false);
        } catch (Throwable ignored) {}
        try {
            as.setInvulnerable(true);
        } catch (Throwable ignored) {}
        try {
            as.setPersistent(false);
        } catch (Throwable ignored) {}
        // Mark the stand invisible from default-rendering so only explicit showEntity() makes it visible.
        try {
            as.setVisibleByDefault(false);
        } catch (Throwable ignored) {}
    }

    // ────────────────────────────────────────────────────────────
    //  TextDisplay
    // ────────────────────────────────────────────────────────────

    /**
     * TextDisplay hologram showing the sticker's Unicode glyph as a native entity.
     */
    private void spawnTextDisplayHologram(Player sender, Sticker sticker) {
        try {
            double heightOffset = plugin.getConfig().getDouble("floating-stickers.height-offset", 2.15);
            // One value scales all three axes, so the glyph keeps its proportions.
            float scale = (float) plugin.getConfig().getDouble("floating-stickers.scale", 2.2);
            int maxTicks = plugin.getConfig().getInt("floating-stickers.duration-ticks", 70);
            boolean hideFromSender = plugin.getConfig().getBoolean("floating-stickers.hide-from-sender", true);

            Location spawnLoc = sender.getLocation().add(0, heightOffset, 0);

            // Build the display text from the sticker's unicode glyph
            String glyph = sticker.getUnicode();
            if (glyph == null || glyph.isEmpty()) {
                // With no glyph, the text falls back to the id in colons, e.g. ":wave:".
                glyph = ":" + sticker.getId() + ":";
            }
            final Component glyphComponent = Component.text(glyph);

            // Spawn the TextDisplay above the sender's location
            TextDisplay display = spawnLoc.getWorld().spawn(spawnLoc, TextDisplay.class, ent -> {
                // Always face the player (billboard)
                ent.setBillboard(Display.Billboard.CENTER);
                // Set the glyph text
                ent.text(glyphComponent);
                // Transparent background
                ent.setBackgroundColor(org.bukkit.Color.fromARGB(0, 0, 0, 0));
                // Scale
                ent.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),         // translation
                    new AxisAngle4f(0, 0, 0, 1),   // left rotation
                    new Vector3f(scale, scale, scale), // scale
                    new AxisAngle4f(0, 0, 0, 1)    // right rotation
                ));
                ent.setShadowed(false);
                ent.setSeeThrough(false);
                ent.setViewRange(32.0f);
                ent.setInterpolationDuration(2);
                ent.setInterpolationDelay(0);
                // Don't let Bukkit show it to everyone; we'll show per-player in the loop
                ent.setVisibleByDefault(false);
            });

            // Show to eligible viewers on the server.
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                showToViewerIfEligible(viewer, sender, display, hideFromSender, /* isTextDisplay */ true);
            }

            int[] ticks = {0};
            SchedulerUtil.TaskHandle task = SchedulerUtil.runEntityTimer(plugin, display, 1L, 1L, handle -> {
                if (!sender.isOnline() || sender.isDead() || !display.isValid() || display.isDead()) {
                    handle.cancel();
                    safeRemove(display);
                    activeHolograms.remove(sender.getUniqueId());
                    return;
                }

                ticks[0]++;
                if (ticks[0] >= maxTicks) {
                    handle.cancel();
                    safeRemove(display);
                    activeHolograms.remove(sender.getUniqueId());
                    return;
                }

                // Smooth bobbing using sine
                double yBob = Math.sin(ticks[0] * 0.12) * 0.06;
                Location tpTo = sender.getLocation().add(0, heightOffset + yBob, 0);
                SchedulerUtil.teleportEntity(display, tpTo);
            });

            activeHolograms.put(sender.getUniqueId(),
                new ActiveHologram(display, task, /* isTextDisplay */ true));
        } catch (Throwable t) {
            // Failures are logged at FINE, which the default INFO level hides. The player just
            // sees no hologram.
            plugin.getLogger().fine("[FloatingStickers] TextDisplay spawn error: " + t.getMessage());
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Visibility helpers
    // ────────────────────────────────────────────────────────────

    /**
     * Makes {@code entity} visible to {@code viewer} if:
     *   1. The viewer is not the sender while hide-from-sender is enabled
     *      (in that case the entity is hidden from the sender)
     *   2. The viewer is not a Bedrock player when dealing with a TextDisplay entity
     */
    private void showToViewerIfEligible(Player viewer, Player sender, Entity entity,
                                         boolean hideFromSender, boolean isTextDisplay) {
        try {
            // 1. Hide-from-sender check
            if (hideFromSender && viewer.getUniqueId().equals(sender.getUniqueId())) {
                // The sender is hidden explicitly, so the rule still holds when
                // setVisibleByDefault(false) could not be applied.
                try { viewer.hideEntity(plugin, entity); } catch (Throwable ignored) {}
                return;
            }

            // 2. Bedrock compatibility check
            if (isTextDisplay) {
                // Without a Geyser hook, every viewer counts as a Java player.
                boolean isBedrock = plugin.getGeyserHook() != null
                        && plugin.getGeyserHook().isBedrockPlayer(viewer);
                if (isBedrock) {
                    // Bedrock clients can't render TextDisplay entities,
                    // so the hologram is simply not shown to them.
                    return;
                }
            }

            // Show to this viewer
            viewer.showEntity(plugin, entity);
        } catch (Throwable ignored) {}
    }

    /**
     * Re-show all current active floating-sticker holograms to {@code newViewer},
     * so players who join mid-hologram don't miss it.
     */
    public void onPlayerJoin(Player newViewer) {
        boolean hideFromSender = plugin.getConfig().getBoolean("floating-stickers.hide-from-sender", true);
        // ConcurrentHashMap iteration does not throw if timers remove entries during the loop.
        // Entries removed mid-loop may or may not be visited.
        for (Map.Entry<UUID, ActiveHologram> entry : activeHolograms.entrySet()) {
            Player sender = Bukkit.getPlayer(entry.getKey());
            // A sender who is no longer online is skipped, since the eligibility check needs the
            // Player.
            if (sender == null) continue;
            ActiveHologram holo = entry.getValue();
            showToViewerIfEligible(newViewer, sender, holo.entity, hideFromSender, holo.isTextDisplay);
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Cleanup
    // ────────────────────────────────────────────────────────────

    /** Remove and clean up the active hologram for a player. */
    public void removeHologram(UUID uuid) {
        ActiveHologram holo = activeHolograms.remove(uuid);
        if (holo != null) {
            holo.cleanup();
        }
    }

    /** Clean up all active holograms. */
    public void cleanupAll() {
        // Each hologram's task is cancelled and its entity removed before the map is cleared, so
        // no timer outlives its entry.
        for (ActiveHologram holo : activeHolograms.values()) {
            holo.cleanup();
        }
        activeHolograms.clear();
    }

    // ────────────────────────────────────────────────────────────
    //  Internal helpers
    // ────────────────────────────────────────────────────────────

    private static void safeRemove(Entity e) {
        try {
            // The isValid check skips entities already removed, e.g. by the timer before cleanup
            // runs.
            if (e != null && e.isValid()) e.remove();
        } catch (Throwable ignored) {}
    }

    /**
     * Internal record that tracks an active hologram entity + its cancellable task.
     */
    private static class ActiveHologram {
        final Entity entity;
        final SchedulerUtil.TaskHandle task;
        final boolean isTextDisplay;

        ActiveHologram(Entity entity, SchedulerUtil.TaskHandle task, boolean isTextDisplay) {
            this.entity = entity;
            this.task = task;
            this.isTextDisplay = isTextDisplay;
        }

        void cleanup() {
            try {
                // A null task is tolerated, and the entity is still removed.
                if (task != null) {
                    task.cancel();
                }
            } catch (Throwable ignored) {}
            safeRemove(entity);
        }
    }
}
