package com.calverel.sticker.hook;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Utility for converting custom emojis between Minecraft context and Discord
 * client when DiscordSRV is available. DiscordSRV itself does not need a hard
 * dependency for core translation.
 */
public class DiscordSRVHook {

    private final StickerPlugin plugin;
    private final boolean available;

    // Custom mapper for sticker id -> discord custom emoji code, e.g. smile -> ":custom_smile:"
    private final Map<String, String> customDiscordEmojiMap = new HashMap<>();
    /**
     * Matches a colon-wrapped run of ASCII letters, digits and underscores, e.g. ":smile_2:" but
     * not ":smile-2:" or ":ÿ:".
     */
    private static final Pattern CODE_PATTERN = Pattern.compile(":[a-zA-Z0-9_]+:");

    public DiscordSRVHook(StickerPlugin plugin) {
        this.plugin = plugin;
        // Checked once at construction, so a DiscordSRV enabled later is not seen. Custom mappings
        // still load either way.
        this.available = Bukkit.getPluginManager().isPluginEnabled("DiscordSRV");

        loadCustomMappings();

        if (available) {
            plugin.getLogger().info("[DiscordSRVHook] DiscordSRV detected; translation helpers ready (native webhooks recommended for full embed mirroring).");
        }
    }

    private void loadCustomMappings() {
        customDiscordEmojiMap.clear();
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("integrations.discordsrv.custom-emoji-mapping");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                // Keys are lowercased so lookups by lowercased sticker id ignore case. Two keys
                // differing only in case collapse to whichever comes last.
                customDiscordEmojiMap.put(key.toLowerCase(), sec.getString(key));
            }
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Convert Minecraft Unicode custom chars to Discord custom emoji codes so that
     * Discord clients can render official custom server emotes.
     */
    public String convertMinecraftToDiscord(String text) {
        if (text == null || text.isEmpty()) return text;

        String result = text;
        for (Sticker item : plugin.getStickerManager().getAllStickers()) {
            String u = item.getUnicode();
            // An empty unicode is skipped because contains("") is always true and replace("", x)
            // would insert x between every character.
            if (!u.isEmpty() && result.contains(u)) {
                String discordEmoji = customDiscordEmojiMap.get(item.getId().toLowerCase());
                if (discordEmoji == null) {
                    // Fallback to default friendly text code
                    discordEmoji = item.getCode();
                }
                result = result.replace(u, discordEmoji);
            }
            String lu = item.getLargeUnicode();
            // Skipped when equal to the small form, which the block above already replaced.
            if (!lu.isEmpty() && !lu.equals(u) && result.contains(lu)) {
                String discordEmoji = customDiscordEmojiMap.get(item.getId().toLowerCase());
                if (discordEmoji == null) {
                    discordEmoji = item.getCode();
                }
                result = result.replace(lu, discordEmoji);
            }
        }
        return result;
    }

    /**
     * Convert friendly text codes (e.g. ":smile:") into Minecraft Unicode characters
     * so that Minecraft clients render them.
     */
    public String convertDiscordToMinecraft(String text) {
        if (text == null || text.isEmpty()) return text;
        // Without a colon no code can match, so the regex pass is skipped.
        if (!text.contains(":")) return text;

        Matcher matcher = CODE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String code = matcher.group();
            Sticker item = plugin.getStickerManager().getStickerByCode(code);
            if (item != null && !item.getUnicode().isEmpty()) {
                // quoteReplacement keeps a '$' or '\' in the replacement from being read as a
                // group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(item.getUnicode()));
            } else {
                // Unknown codes are written back unchanged.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(code));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
