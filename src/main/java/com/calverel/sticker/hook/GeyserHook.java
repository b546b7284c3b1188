/*
 * Detects Floodgate and Geyser at startup, tells Bedrock players apart from Java players, and
 * opens Bedrock forms for them. The constructor sets each availability flag only when the plugin
 * is enabled and its API class loads, and for Geyser it also subscribes a listener that turns a
 * Bedrock client emote into opening the main menu through the entity scheduler. Every open method
 * returns false unless at least one integration is present; all but the main menu also require
 * isBedrockPlayer to pass. Each call builds a new GeyserFormService, and any error is logged and
 * returns false. isBedrockPlayer falls back to UUID and name patterns when neither API confirms.
 */
package com.calverel.sticker.hook;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.util.SchedulerUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.bedrock.ClientEmoteEvent;

/**
 * Geyser and Floodgate integration for Bedrock players.
 */
public class GeyserHook {

    private final StickerPlugin plugin;
    /**
     * Both flags are written only by checkAvailability during construction and read by every
     * public method afterwards.
     */
    private boolean floodgateAvailable = false;
    private boolean geyserAvailable = false;

    public GeyserHook(StickerPlugin plugin) {
        this.plugin = plugin;
        checkAvailability();
    }

    private void checkAvailability() {
        // Check Floodgate reflectively
        try {
            // Floodgate is looked up under the lowercase plugin name floodgate.
            if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
                // Loading the API class confirms it is on the classpath; if it is not, the catch
                // below resets the flag to false.
                Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                floodgateAvailable = true;
                plugin.getLogger().info("[Hook] Floodgate (Bedrock) detected and integrated successfully!");
            }
        } catch (Throwable ignored) {
            floodgateAvailable = false;
        }

        // Check Geyser API reflectively
        try {
            // Either plugin name is accepted as evidence that Geyser is installed.
            if (Bukkit.getPluginManager().isPluginEnabled("Geyser-Spigot") || Bukkit.getPluginManager().isPluginEnabled("Geyser")) {
                Class.forName("org.geysermc.geyser.api.GeyserApi");
                Class.forName("org.geysermc.geyser.api.event.EventRegistrar");
                geyserAvailable = true;
                plugin.getLogger().info("[Hook] GeyserMC (Bedrock) detected and integrated successfully!");
                // Must run after geyserAvailable is set, because registerGeyserEvents returns
                // immediately while the flag is false.
                registerGeyserEvents();
            }
        } catch (Throwable ignored) {
            geyserAvailable = false;
        }
    }

    private void registerGeyserEvents() {
        if (!geyserAvailable) return;
        try {
            // A failure here is only logged; geyserAvailable stays true, so forms and Bedrock
            // detection still work without the emote shortcut.
            GeyserEventListener.register(plugin, this);
        } catch (Throwable t) {
            plugin.getLogger().warning("[Hook] Could not register Geyser Emote listener: " + t.getMessage());
        }
    }

    /**
     * Subscribes to Bedrock emote events. Only referenced inside a try-catch block
     * so that missing Geyser classes cannot break loading.
     */
    private static class GeyserEventListener implements EventRegistrar {
        static void register(StickerPlugin plugin, GeyserHook hook) {
            GeyserApi.api().eventBus().subscribe(
                    new GeyserEventListener(),
                    ClientEmoteEvent.class,
                    event -> {
                        // The player is found by connection UUID first, then by exact connection
                        // name when no online player has that UUID; if both miss, the emote is
                        // ignored.
                        UUID uuid = event.connection().playerUuid();
                        Player player = Bukkit.getPlayer(uuid);
                        if (player == null && event.connection().name() != null) {
                            player = Bukkit.getPlayerExact(event.connection().name());
                        }

                        if (player != null && player.isOnline()) {
                            // With a config manager present, the emote only opens the menu when
                            // both the general shortcut setting and the Bedrock emote setting are
                            // on; without one, the menu always opens.
                            if (plugin.getConfigManager() != null) {
                                if (!plugin.getConfigManager().isShortcutsEnabled() || !plugin.getConfigManager().isShortcutsBedrockEmote()) {
                                    return;
                                }
                            }
                            final Player finalPlayer = player;
                            plugin.getLogger().info("[Hook] Bedrock Sticker button clicked: " + finalPlayer.getName() + " -> Opening form...");
                            // The menu is opened through SchedulerUtil.runEntity for this player
                            // instead of directly inside the event callback.
                            SchedulerUtil.runEntity(plugin, finalPlayer, () -> {
                                hook.openBedrockMainMenu(finalPlayer);
                            });
                        }
                    }
            );
            plugin.getLogger().info("[Hook] Geyser Emote listener successfully activated!");
        }
    }

    /**
     * Checks if the specified player is a Bedrock edition player.
     */
    public boolean isBedrockPlayer(Player player) {
        // Checks run in order: Floodgate, then Geyser, then the UUID prefix, then the name prefix;
        // the first match returns true.
        if (player == null) return false;
        UUID uuid = player.getUniqueId();

        // 1. Try Floodgate API
        if (floodgateAvailable && checkFloodgatePlayer(uuid)) {
            return true;
        }

        // 2. Try Geyser API
        if (geyserAvailable && checkGeyserPlayer(uuid)) {
            return true;
        }

        // 3. Fallback checks for pure Geyser / offline config
        if (uuid.toString().startsWith("00000000-0000-0000-")) {
            return true;
        }
        // A name starting with a dot also counts as Bedrock, so a Java player with such a name
        // would be treated as Bedrock.
        if (player.getName().startsWith(".")) {
            return true;
        }

        return false;
    }

    private boolean checkFloodgatePlayer(UUID uuid) {
        try {
            // Any exception from the Floodgate API is read as not Bedrock, letting the next check
            // in isBedrockPlayer run.
            return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean checkGeyserPlayer(UUID uuid) {
        try {
            // Same as the Floodgate check: any error reads as not Bedrock.
            return GeyserApi.api().isBedrockPlayer(uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Opens Main Menu UI for a Bedrock Edition player.
     */
    public boolean openBedrockMainMenu(Player player) {
        if (player == null || !player.isOnline()) return false;
        // Unlike the other open methods, this one does not call isBedrockPlayer; it only requires
        // the player to be online and one integration to be present.
        if (!floodgateAvailable && !geyserAvailable) return false;

        try {
            // A new form service is built per call, so nothing is kept between form openings.
            return new GeyserFormService(plugin).openMainMenu(player);
        } catch (Throwable t) {
            plugin.getLogger().warning("Error opening Bedrock form: " + t.getMessage());
            return false;
        }
    }

    /**
     * Opens the resource pack prompt for a Bedrock player.
     */
    public boolean openBedrockPackPrompt(Player player) {
        if (!floodgateAvailable && !geyserAvailable) return false;
        if (!isBedrockPlayer(player)) return false;

        try {
            return new GeyserFormService(plugin).openPackPromptForm(player);
        } catch (Throwable t) {
            plugin.getLogger().warning("Error opening Bedrock pack prompt form: " + t.getMessage());
            return false;
        }
    }

    /**
     * Opens the welcome prompt for a Bedrock player.
     */
    public boolean openBedrockWelcomePrompt(Player player) {
        if (!floodgateAvailable && !geyserAvailable) return false;
        if (!isBedrockPlayer(player)) return false;

        try {
            return new GeyserFormService(plugin).openWelcomePrompt(player);
        } catch (Throwable t) {
            plugin.getLogger().warning("Error opening Bedrock welcome prompt form: " + t.getMessage());
            return false;
        }
    }

    /**
     * Opens the detail form for a specific sticker.
     */
    public boolean openBedrockStickerDetails(Player player, Sticker sticker) {
        if (!floodgateAvailable && !geyserAvailable) return false;
        if (!isBedrockPlayer(player)) return false;

        try {
            return new GeyserFormService(plugin).openStickerDetails(player, sticker);
        } catch (Throwable t) {
            plugin.getLogger().warning("Error opening Bedrock sticker detail form: " + t.getMessage());
            return false;
        }
    }

    public boolean isFloodgateAvailable() {
        return floodgateAvailable;
    }

    public boolean isGeyserAvailable() {
        return geyserAvailable;
    }
}
