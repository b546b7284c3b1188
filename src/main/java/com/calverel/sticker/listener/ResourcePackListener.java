/*
 * Reacts to player joins, resource-pack status events and quits to track whether each player can
 * see sticker glyphs. On join, every step runs 40 ticks later on the player's scheduler:
 * permissions, chat completions and the floating-sticker join hook, then an optional admin setup
 * prompt, then a pack decision that reads the saved decision, remember flag and prompted flag from
 * the player data manager. Bedrock clients get form prompts or are marked loaded directly; Java
 * clients get the pack resent or a prompt menu. Status events then move the ResourcePackManager
 * state, and quitting clears the per-player state so the next join starts unloaded.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.gui.PackPromptMenu;
import com.calverel.sticker.manager.ResourcePackManager;
import com.calverel.sticker.util.SchedulerUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

public class ResourcePackListener implements Listener {

    private final StickerPlugin plugin;

    public ResourcePackListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGH priority but defers all of its work by 40 ticks (2 seconds) via
     * SchedulerUtil.runEntityLater, so nothing here changes the join event itself.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Delay pack or menu prompts by 2 seconds
        SchedulerUtil.runEntityLater(plugin, player, () -> {
            // The player may have left during the delay; any later step would then act on an
            // offline player.
            if (!player.isOnline()) return;
            
            // Apply permissions on join
            if (plugin.getPermissionManager() != null) {
                plugin.getPermissionManager().applyPermissions(player);
            }

            // Update chat completions
            if (plugin.getStickerManager() != null) {
                plugin.getStickerManager().updatePlayerChatCompletions(player);
            }

            plugin.getFloatingStickerManager().onPlayerJoin(player);

            // Check 1 — Admin needs setup?
            if (plugin.getSetupManager() != null && plugin.getSetupManager().shouldPromptAdmin(player)) {
                // The version is marked acknowledged at once, while the welcome book opens another
                // 10 ticks later and only if the player is still online.
                plugin.getSetupManager().markVersionAcknowledged(player);
                SchedulerUtil.runEntityLater(plugin, player, () -> {
                    if (player.isOnline()) {
                        plugin.getSetupManager().openWelcomeBook(player);
                        player.sendMessage(plugin.getLanguageManager().getMessage(player, "admin-welcome-prompt"));
                    }
                }, 10L);
            }

            // Check 2 — Pack enabled?
            if (!plugin.getConfigManager().isPackSendOnJoin()) {
                return;
            }

            // Determine client type
            boolean isBedrock = plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(player);

            if (isBedrock) {
                UUID uuid = player.getUniqueId();
                String decision = plugin.getPlayerDataManager().getPackDecision(uuid);
                boolean remember = plugin.getPlayerDataManager().isPackPromptRemembered(uuid);
                boolean hasPrompted = plugin.getPlayerDataManager().hasPromptedPack(uuid);

                // A stored DECLINED decision, compared case-insensitively, is final only when the
                // remember flag is set; without it the player falls through to the first-time
                // prompt again.
                if ("DECLINED".equalsIgnoreCase(decision) && remember) {
                    // Bedrock declined before and we shouldn't ask again -> do nothing, they use fallback char forever
                    return;
                }

                // Any other remembered decision marks the player loaded and sends a notice; no
                // pack is sent from this branch.
                if (decision != null && remember) {
                    // Remembered decision -> mark as loaded and notify
                    plugin.getResourcePackManager().markLoaded(uuid);
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-bedrock-synced"));
                } else if (hasPrompted && remember) {
                    // Already prompted before -> open reminder prompt
                    plugin.getResourcePackManager().markLoaded(uuid);
                    plugin.getGeyserHook().openBedrockWelcomePrompt(player);
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-bedrock-synced"));
                } else {
                    // First time prompt or remember is off
                    plugin.getGeyserHook().openBedrockPackPrompt(player);
                }
            } else {
                UUID uuid = player.getUniqueId();
                String decision = plugin.getPlayerDataManager().getPackDecision(uuid);
                boolean remember = plugin.getPlayerDataManager().isPackPromptRemembered(uuid);
                boolean hasPrompted = plugin.getPlayerDataManager().hasPromptedPack(uuid);

                // Same decision table as the Bedrock branch; only the actions taken differ.
                if ("DECLINED".equalsIgnoreCase(decision) && remember) {
                    // Already declined before -> do nothing, they use fallback char forever
                    return;
                }

                // Both remembered cases resend the pack, passing the configured force flag, and
                // leave the loaded state to the status event that follows.
                if (decision != null && remember) {
                    // Remembered decision -> send the pack again
                    plugin.getResourcePackManager().sendPack(player, plugin.getConfigManager().isPackForce());
                } else if (hasPrompted && remember) {
                    // Already prompted before -> send the pack again
                    plugin.getResourcePackManager().sendPack(player, plugin.getConfigManager().isPackForce());
                } else {
                    // First time prompt or remember is off
                    new PackPromptMenu(plugin, player).open();
                }
            }
        }, 40L); // 2 seconds
    }

    /**
     * Bedrock players are marked loaded whatever status arrives; Java players move through
     * ACCEPTED, SUCCESSFULLY_LOADED, DECLINED or FAILED, and any other status is ignored.
     */
    @EventHandler
    public void onPackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        
        boolean isBedrock = plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(player);
        if (isBedrock) {
            plugin.getResourcePackManager().markLoaded(player.getUniqueId());
            return;
        }

        switch (event.getStatus()) {
            case ACCEPTED:
                plugin.getResourcePackManager().setStatus(player.getUniqueId(), ResourcePackManager.PackStatus.ACCEPTED);
                // ACCEPTED is only an intermediate state; the player counts as loaded once
                // SUCCESSFULLY_LOADED arrives.
                player.sendActionBar(plugin.getLanguageManager().getMessageWithoutPrefix(player, "pack-loading-actionbar", null));
                break;

            case SUCCESSFULLY_LOADED:
                plugin.getResourcePackManager().markLoaded(player.getUniqueId());
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-loaded-success"));
                SoundUtil.playSound(player, 0.6f, 1.8f, "ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
                break;

            case DECLINED:
                plugin.getResourcePackManager().setStatus(player.getUniqueId(), ResourcePackManager.PackStatus.DECLINED);
                // Warn only when the pack isn't forced
                if (!plugin.getConfigManager().isPackForce()) {
                    player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-declined-warning"));
                }
                break;

            case FAILED_DOWNLOAD:
                plugin.getResourcePackManager().setStatus(player.getUniqueId(), ResourcePackManager.PackStatus.FAILED);
                // The URL is resolved per player, and that same value is both logged with the
                // player's address and passed as the url placeholder in the error message.
                String url = plugin.getResourcePackManager().resolvePackUrl(player);
                plugin.getLogger().warning("[Pack] " + player.getName() + " (" + player.getAddress() + ") failed to download the pack. URL: " + url);
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "pack-failed-error", Map.of("url", url)));
                break;

            default:
                break;
        }
    }

    /**
     * Clears the cooldown and the loaded mark, so a returning Java player gets fallback chat text
     * until a new SUCCESSFULLY_LOADED status arrives.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.getCooldownManager().resetCooldown(uuid);
        plugin.getResourcePackManager().markUnloaded(uuid);
        
        if (plugin.getPermissionManager() != null) {
            plugin.getPermissionManager().removeAttachment(uuid);
        }
        if (plugin.getFloatingStickerManager() != null) {
            plugin.getFloatingStickerManager().removeHologram(uuid);
        }
    }
}
