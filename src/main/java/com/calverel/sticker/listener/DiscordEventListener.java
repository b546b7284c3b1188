/*
 * Forwards join, quit, death and advancement events to the Discord webhook manager at MONITOR
 * priority, observing outcomes without changing them. Each handler does nothing while
 * getDiscordWebhookManager returns null. Advancements are reduced to plain-text title, description
 * and frame name. Recipe unlocks, advancements without a display and those with an empty title are
 * skipped.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class DiscordEventListener implements Listener {
    private final StickerPlugin plugin;

    public DiscordEventListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only the join handler sets ignoreCancelled; the quit, death and advancement handlers run
     * regardless.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.getDiscordWebhookManager() != null) {
            plugin.getDiscordWebhookManager().sendJoinMessage(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (plugin.getDiscordWebhookManager() != null) {
            plugin.getDiscordWebhookManager().sendQuitMessage(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (plugin.getDiscordWebhookManager() != null && event.getEntity() != null) {
            // The dying player and the event's current death message text are passed on.
            plugin.getDiscordWebhookManager().sendDeathMessage(event.getEntity(), event.getDeathMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        if (plugin.getDiscordWebhookManager() == null) return;
        if (event.getAdvancement() == null || event.getAdvancement().getKey() == null) return;

        // Skip recipe unlock advancements
        if (event.getAdvancement().getKey().getKey().startsWith("recipes/")) return;

        // Any exception from the advancement display calls is swallowed here, so that advancement
        // is simply not sent.
        try {
            if (event.getAdvancement().getDisplay() != null) {
                Component titleComp = event.getAdvancement().getDisplay().title();
                // The plain-text serializer drops colours and formatting, leaving only the title's
                // text.
                String title = PlainTextComponentSerializer.plainText().serialize(titleComp);
                
                // Stays empty when the description is null or reading it throws, and the message
                // is still sent.
                String description = "";
                try {
                    Component descComp = event.getAdvancement().getDisplay().description();
                    if (descComp != null) {
                        description = PlainTextComponentSerializer.plainText().serialize(descComp);
                    }
                } catch (Throwable ignored) {}

                // Stays "Task" when the frame is null or reading it throws; otherwise it becomes
                // the frame constant's name().
                String frameType = "Task";
                try {
                    if (event.getAdvancement().getDisplay().frame() != null) {
                        frameType = event.getAdvancement().getDisplay().frame().name();
                    }
                } catch (Throwable ignored) {}

                // A blank serialized title sends nothing, even when a display exists.
                if (title != null && !title.isEmpty()) {
                    plugin.getDiscordWebhookManager().sendAdvancementMessage(event.getPlayer(), title, description, frameType);
                }
            }
        } catch (Throwable ignored) {}
    }
}
