// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.PlaceholderAPI), for building and running the plug-in here.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isEmpty()) {
            return false;
        }
        EXPANSIONS.put(id.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Player online = player instanceof Player p ? p : null;
        if (online == null && player != null && player.isOnline() && org.bukkit.Bukkit.getServer() != null) {
            online = org.bukkit.Bukkit.getServer().getPlayer(player.getUniqueId());
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            // A known identifier is answered here by calling onPlaceholderRequest with the online
            // Player or null. PlaceholderAPI itself goes through the expansion's onRequest with
            // the OfflinePlayer.
            String replacement = expansion == null ? null : expansion.onPlaceholderRequest(online, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
        }
        m.appendTail(out);
        return out.toString();
    }
}
