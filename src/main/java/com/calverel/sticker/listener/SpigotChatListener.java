/*
 * Replaces inline sticker codes in chat with glyphs chosen for each recipient. The async chat
 * handler first routes search-prompt input, then takes cheap colon checks and optional
 * auto-replacements, and lets plain messages through while forwarding them to the webhook. When
 * known codes are found, it applies ban, per-message limit, cooldown and permission checks, each
 * of which cancels the message. Otherwise it cancels the vanilla broadcast and sends each
 * recipient its own line: a glyph version for Java clients with the pack loaded, a Bedrock
 * version, or a text fallback. Usage stats, recents, a floating sticker, the cooldown and a sound
 * follow.
 */
package com.calverel.sticker.listener;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.manager.StickerManager;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SchedulerUtil;
import com.calverel.sticker.util.SoundUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class SpigotChatListener implements Listener {

    private final StickerPlugin plugin;

    public SpigotChatListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpigotChat(AsyncPlayerChatEvent event) {
        // With inline stickers disabled, the handler returns before the search-prompt routing
        // below, so search input is not intercepted either.
        if (!plugin.getConfigManager().isInlineStickersEnabled()) return;

        Player player = event.getPlayer();
        String plainText = event.getMessage();

        if (plugin.getSearchPromptManager() != null && plugin.getSearchPromptManager().isSearching(player.getUniqueId())) {
            event.setCancelled(true);
            final String query = plainText;
            // The chat event may fire off the main thread, so the search input is cancelled from
            // chat and handed to the player's scheduled task.
            SchedulerUtil.runEntity(plugin, player, () -> plugin.getSearchPromptManager().handleSearchInput(player, query));
            return;
        }

        if (plainText == null || plainText.isEmpty()) return;

        // Quick bail-out: inline codes need two colons, so skip unless an
        // auto-replacement trigger may still apply.
        int firstColon = plainText.indexOf(':');
        // With no colon, only an auto-replacement trigger that needs no colon can change the
        // message; otherwise chat proceeds untouched, apart from the webhook copy.
        if (firstColon == -1 && !plugin.getConfigManager().hasNonColonAutoReplacementTrigger(plainText)) {
            if (plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isEnabled()) {
                plugin.getDiscordWebhookManager().sendChatMessage(player, plainText, Collections.emptyList());
            }
            return;
        }
        int lastColon = plainText.lastIndexOf(':');
        // Exactly one colon, as in "ratio 3:1", cannot form a code, so the message passes unless
        // some auto-replacement trigger applies.
        if (firstColon != -1 && firstColon == lastColon && !plugin.getConfigManager().hasAnyAutoReplacementTrigger(plainText)) {
            if (plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isEnabled()) {
                plugin.getDiscordWebhookManager().sendChatMessage(player, plainText, Collections.emptyList());
            }
            return;
        }

        if (plugin.getConfigManager().isAutoReplacementsEnabled()) {
            // Replacements may add or remove colons, so the two-colon test is repeated on the new
            // text. setMessage below makes the replaced text what vanilla chat broadcasts.
            plainText = plugin.getConfigManager().applyAutoReplacements(plainText);
            // If we don't have two colons, no inline code match can occur. Bail out!
            firstColon = plainText.indexOf(':');
            if (firstColon == -1 || firstColon == plainText.lastIndexOf(':')) {
                event.setMessage(plainText);
                if (plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isEnabled()) {
                    plugin.getDiscordWebhookManager().sendChatMessage(player, plainText, Collections.emptyList());
                }
                return;
            }
        }

        // Truncation to 1000 characters happens before matching, so codes past that point are
        // neither matched nor sent.
        if (plainText.length() > 1000 && !plugin.getPermissionManager().hasLimitBypass(player)) {
            plainText = plainText.substring(0, 1000);
        }

        Matcher matcher = StickerManager.STICKER_CODE_PATTERN.matcher(plainText);
        List<StickerMatch> matches = new ArrayList<>();
        int matchCount = 0;

        // The pre-increment runs only after a successful find, so scanning stops at the 51st code
        // found; unknown codes count too. With 60 codes, only the first 50 are looked up.
        while (matcher.find() && (++matchCount) <= 50) {
            String code = matcher.group();
            Sticker sticker = plugin.getStickerManager().getStickerByCode(code);
            if (sticker != null) {
                matches.add(new StickerMatch(matcher.start(), matcher.end(), code, sticker));
            }
        }

        // No known sticker, so the possibly replaced or truncated text goes out through normal
        // chat.
        if (matches.isEmpty()) {
            event.setMessage(plainText);
            if (plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isEnabled()) {
                plugin.getDiscordWebhookManager().sendChatMessage(player, plainText, Collections.emptyList());
            }
            return;
        }

        // The ban check applies only once a known code is present; banned players can still send
        // plain chat.
        if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
            event.setCancelled(true);
            ColorUtil.sendMessage(player, plugin.getLanguageManager().getBannedMessage(player));
            return;
        }

        long stickerCount = matches.stream().filter(m -> m.sticker.isSticker()).count();
        long emojiCount = matches.stream().filter(m -> m.sticker.isEmoji()).count();
        int maxStickers = plugin.getConfigManager().getMaxStickersPerMessage();
        int maxEmojis = plugin.getConfig().getInt("settings.max-emojis-per-message", 10);

        // When both limits are exceeded, the message reports the sticker limit; a player with the
        // limit bypass skips both checks.
        if (stickerCount > maxStickers || emojiCount > maxEmojis) {
            if (!plugin.getPermissionManager().hasLimitBypass(player)) {
                event.setCancelled(true);
                ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessage(player, "max-limit-reached",
                        Collections.singletonMap("max", String.valueOf(stickerCount > maxStickers ? maxStickers : maxEmojis))));
                return;
            }
        }

        // The cooldown only gates messages containing known codes and is set at the end, after a
        // successful send.
        if (plugin.getCooldownManager().isOnCooldown(player)) {
            event.setCancelled(true);
            double remaining = plugin.getCooldownManager().getRemainingSeconds(player);
            ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessage(player, "cooldown-active",
                    Collections.singletonMap("time", String.valueOf(remaining))));
            return;
        }

        // One forbidden code cancels the whole message. Without an explicit permission, the
        // reported node is the category-based pack node in lower case.
        for (StickerMatch match : matches) {
            if (!plugin.getPermissionManager().canUseSticker(player, match.sticker)) {
                event.setCancelled(true);
                Map<String, String> p = new HashMap<>();
                p.put("sticker", match.sticker.getCode());
                p.put("permission", match.sticker.getPermission() != null
                        ? match.sticker.getPermission()
                        : "vebastickers.pack." + match.sticker.getCategory().toLowerCase());
                ColorUtil.sendMessage(player, plugin.getLanguageManager().getMessage(player, "sticker-no-permission", p));
                return;
            }
        }

        // From here the message is always cancelled, and this listener sends it to each recipient
        // itself.
        event.setCancelled(true);

        // Standalone means the trimmed message is exactly one code and it is a sticker. For
        // example, "  :wave: " qualifies, while "hi :wave:" does not.
        boolean isStandalone = matches.size() == 1
                && plainText.trim().equals(matches.get(0).code)
                && matches.get(0).sticker.isSticker();

        // All three variants are built once and shared across recipients, not rebuilt per player.
        Component javaMessage = buildMessage(plainText, matches, false, isStandalone);
        Component bedrockMessage = buildMessage(plainText, matches, true, isStandalone);
        Component fallbackMessage = buildFallbackMessage(plainText, matches);

        // The event format is filled with the display name and an empty message slot, and the
        // component content is appended after it. For example, "<%1$s> %2$s" becomes "<Name> "
        // followed by the content.
        String format = event.getFormat();
        String displayName = player.getDisplayName();

        for (Player target : event.getRecipients()) {
            boolean isBedrock = plugin.getGeyserHook() != null && plugin.getGeyserHook().isBedrockPlayer(target);
            // Bedrock recipients get the glyph version unless their stored decision is DECLINED.
            // Java recipients get glyphs only when ResourcePackManager reports them loaded;
            // everyone else gets the fallback.
            boolean bedrockPackDeclined = isBedrock && plugin.getPlayerDataManager() != null
                    && "DECLINED".equalsIgnoreCase(plugin.getPlayerDataManager().getPackDecision(target.getUniqueId()));
            boolean isLoaded = !isBedrock && plugin.getResourcePackManager().isLoaded(target.getUniqueId());

            Component content;
            if (isBedrock) {
                content = bedrockPackDeclined ? fallbackMessage : bedrockMessage;
            } else {
                content = isLoaded ? javaMessage : fallbackMessage;
            }

            Component line = Component.text()
                    .append(ColorUtil.parseLegacySection(String.format(format, displayName, "")))
                    .append(content)
                    .build();
            ColorUtil.sendMessage(target, line);
        }

        if (plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isEnabled()) {
            List<Sticker> sList = new ArrayList<>();
            for (StickerMatch m : matches) sList.add(m.sticker);
            // The webhook receives the text with its codes still in place, plus the matched
            // stickers in message order.
            plugin.getDiscordWebhookManager().sendChatMessage(player, plainText, sList);
        }

        // Usage is recorded once per match, so a code repeated in one message is counted each
        // time.
        for (StickerMatch match : matches) {
            plugin.getPlayerDataManager().recordPlayerUsage(player.getUniqueId(), match.sticker.getId());
            plugin.getPlayerDataManager().addRecent(player.getUniqueId(), match.sticker.getId());
        }

        // Only the first match can spawn a floating sticker, and only when it is a sticker rather
        // than an emoji.
        if (!matches.isEmpty() && plugin.getFloatingStickerManager() != null) {
            Sticker primary = matches.get(0).sticker;
            if (primary.isSticker()) {
                SchedulerUtil.runEntity(plugin, player, () -> plugin.getFloatingStickerManager().spawnFloatingSticker(player, primary));
            }
        }

        plugin.getCooldownManager().applyCooldown(player);

        if (plugin.getConfigManager().isSoundEnabled()) playStickerSound();
    }

    /**
     * Plays to every online player who has sounds on, not just the chat recipients. The configured
     * sound name is passed first, followed by alternative names.
     */
    private void playStickerSound() {
        String soundKey = plugin.getConfigManager().getSoundName();
        float vol = plugin.getConfigManager().getSoundVolume();
        float pitch = plugin.getConfigManager().getSoundPitch();

        for (Player target : plugin.getServer().getOnlinePlayers()) {
            if (plugin.isSoundEnabled(target.getUniqueId())) {
                SoundUtil.playSound(target, vol, pitch, soundKey, "BLOCK_NOTE_BLOCK_CHIME", "BLOCK_NOTE_CHIME", "NOTE_CHIME");
            }
        }
    }

    /**
     * Interleaves the original text with glyphs, relying on the matches being in ascending,
     * non-overlapping order as the matcher found them. For example, "hi :a: yo" with a match at
     * 3..6 becomes "hi ", the glyph, then " yo". Bedrock always gets the normal Unicode; Java gets
     * the large Unicode only for a standalone sticker that has one.
     */
    private Component buildMessage(String text, List<StickerMatch> matches, boolean isBedrock, boolean isStandalone) {
        TextComponent.Builder builder = Component.text();
        int lastIndex = 0;

        for (StickerMatch match : matches) {
            if (match.start > lastIndex) {
                builder.append(Component.text(text.substring(lastIndex, match.start)));
            }
            if (isBedrock) {
                builder.append(Component.text(match.sticker.getUnicode()));
            } else {
                builder.append(Component.text(isStandalone && !match.sticker.getLargeUnicode().isEmpty()
                        ? match.sticker.getLargeUnicode() : match.sticker.getUnicode()));
            }
            lastIndex = match.end;
        }

        if (lastIndex < text.length()) {
            builder.append(Component.text(text.substring(lastIndex)));
        }
        return builder.build();
    }

    /**
     * An emoji with a non-empty fallback char becomes that char. Every other match becomes a gold
     * "[✦ name ✦]" label, so recipients without the pack still see which sticker was sent.
     */
    private Component buildFallbackMessage(String text, List<StickerMatch> matches) {
        TextComponent.Builder builder = Component.text();
        int lastIndex = 0;

        for (StickerMatch match : matches) {
            if (match.start > lastIndex) {
                builder.append(Component.text(text.substring(lastIndex, match.start)));
            }
            if (match.sticker.isEmoji() && match.sticker.getFallbackChar() != null && !match.sticker.getFallbackChar().isEmpty()) {
                builder.append(Component.text(match.sticker.getFallbackChar()));
            } else {
                builder.append(ColorUtil.parse("<gold>[✦ " + match.sticker.getName() + " ✦]</gold>"));
            }
            lastIndex = match.end;
        }

        if (lastIndex < text.length()) {
            builder.append(Component.text(text.substring(lastIndex)));
        }
        return builder.build();
    }

    /**
     * start and end come from Matcher.start() and Matcher.end(), so end is exclusive, and the
     * builders resume copying text from end.
     */
    private static class StickerMatch {
        final int start;
        final int end;
        final String code;
        final Sticker sticker;

        StickerMatch(int start, int end, String code, Sticker sticker) {
            this.start = start;
            this.end = end;
            this.code = code;
            this.sticker = sticker;
        }
    }
}
