// Stand-in for the Paper API (org.bukkit.entity.Player), for building and running the plug-in here.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    void chat(String msg);

    Component displayName();

    String getDisplayName();

    InetSocketAddress getAddress();

    Locale locale();

    int getPing();

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    Scoreboard getScoreboard();

    void setCustomChatCompletions(Collection<String> completions);

    void setResourcePack(String url);

    void setResourcePack(String url, byte[] hash, Component prompt, boolean force);

    void setResourcePack(UUID id, String url, byte[] hash, Component prompt, boolean force);

    void setResourcePack(String url, String hash, boolean required, Component resourcePackPrompt);
}
