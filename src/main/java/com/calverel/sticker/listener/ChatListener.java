package com.calverel.sticker.listener;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.manager.StickerManager;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SchedulerUtil;
import com.calverel.sticker.util.SoundUtil;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Catches sticker codes in async chat, validates bans, limits, cooldowns and permissions,
 * replaces the codes with Unicode glyphs, and builds a rich hover tooltip.
 * Also offers tab completion for sticker codes.
 *
 * Chat is handled in two passes:
 * 1. NORMAL handler: parse sticker codes, apply cooldown/perms, BUILD the final
 * Component(s) and store them in a PENDING map keyed by player UUID. Do NOT cancel.
 * 2. MONITOR handler: fetch the pending Components, setCancelled(true) and
 * explicitly render the fitting variant with event.renderer() for each viewer
 * and for the console.
 */
public class ChatListener implements Listener {

    private final StickerPlugin plugin;
    private final Set<UUID> soundDisabledPlayers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Pending renders keyed by the INITIATING PLAYER’S UUID (one chat event per player at a time).
     * Weak-keyed map so entries can be dropped if MONITOR never fires.
     * Contains EVERYTHING needed to re-render per-viewer:
     * – transformed Java component (sticker glyphs injected, full hover/click)
     * – transformed Bedrock component (bedrock-click-inspect applied)
     * – isStandalone flag (drives the newlinePadding + 30-char hitbox block)
     * – original text and matched stickers (for the discord webhook and console)
     */
    private final Map<UUID, StickerRenderContext> pendingRenders = Collections.synchronizedMap(new WeakHashMap<>());

    // ---------- pending render context ----------
    private static final class StickerRenderContext {
        final Component javaTransformed;      // Java players: stickers injected into message
        final Component bedrockTransformed;   // Bedrock players: raw sticker glyph(s) inline
        final Component fallbackTransformed;  // Players without the pack: "[✦ name ✦]" badge / emoji fallback char
        final Component bedrockGlyph;         // Standalone-only: clickable glyph for the Bedrock block
        final boolean isStandalone;           // Drives newlinePadding + transparent hitbox for non-Bedrock
        final String originalText;            // Raw chat text (for discord webhook / console)
        final List<Sticker> stickers;         // Matched stickers (for discord webhook)

        StickerRenderContext(Component javaTransformed, Component bedrockTransformed, Component fallbackTransformed, Component bedrockGlyph, boolean standalone, String originalText, List<Sticker> stickers) {
            this.javaTransformed = javaTransformed;
            this.bedrockTransformed = bedrockTransformed;
            this.fallbackTransformed = fallbackTransformed;
            this.bedrockGlyph = bedrockGlyph;
            this.isStandalone = standalone;
            this.originalText = originalText;
            this.stickers = stickers;
        }
    }

    public ChatListener(StickerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Tab-completion for sticker codes (:star, :heart, etc.).
     *
     * Only acts when the buffer contains a “:” and the text after the last colon
     * has no space. Candidates are filtered by permission, with the player's
     * recent stickers listed first.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onAsyncTabComplete(com.destroystokyo.paper.event.server.AsyncTabCompleteEvent event) {
        if (!plugin.getConfigManager().isInlineStickersEnabled()) return;
        if (!plugin.getConfigManager().isTabCompletionEnabled()) return;

        String buf = event.getBuffer();
        if (buf == null || buf.isEmpty()) return;

        int lastColon = buf.lastIndexOf(':');
        if (lastColon == -1) return;                    // no colon → nothing to complete
        String prefix = buf.substring(lastColon);        // e.g. “:car” or “:"
        // A space after the last colon means the cursor has moved past any code, so there is
        // nothing to complete.
        if (prefix.contains(" ")) return;                // already committed to vanilla args

        Player player = event.getSender() instanceof Player ? (Player) event.getSender() : null;

        // Text of the current word in front of the last colon is kept in the completion
        int lastSpace = buf.lastIndexOf(' ');
        int wordStart = lastSpace == -1 ? 0 : lastSpace + 1;
        // For example, buffer "hi ab:st" gives wordStart 3, lastColon 5 and beforeColon "ab". Each
        // completion is then "ab" followed by the sticker code.
        String beforeColon = buf.substring(wordStart, lastColon);

        // A bare closing “:” may finish a full code such as “:star:”; complete that whole word then
        if (prefix.equals(":") && wordStart < lastColon) {
            String wordSoFar = buf.substring(wordStart);
            if (wordSoFar.startsWith(":") && wordSoFar.endsWith(":") && wordSoFar.length() > 2) {
                Sticker exists = plugin.getStickerManager().getStickerByCode(wordSoFar);
                if (exists != null) {
                    prefix = wordSoFar;
                    beforeColon = "";
                }
            }
        }

        String pfxLower = prefix.toLowerCase();
        String lang = (player != null && plugin.getLanguageManager() != null)
                ? plugin.getLanguageManager().getPlayerLanguage(player)
                : "default";

        // Resolve recents quickly (may be empty)
        Set<String> recents = null;
        if (player != null && plugin.getPlayerDataManager() != null) {
            var r = plugin.getPlayerDataManager().getRecents(player.getUniqueId());
            if (r != null && !r.isEmpty()) {
                recents = new HashSet<>(r);
            }
        }

        // Stickers in the manager's pre-sorted order
        List<Sticker> preSorted = plugin.getStickerManager().getPreSortedAll();

        // Float recents to top of the candidate list
        List<Sticker> candidates;
        if (recents != null && !recents.isEmpty()) {
            List<Sticker> top = new ArrayList<>(recents.size());
            List<Sticker> rest = new ArrayList<>(preSorted.size());
            for (Sticker s : preSorted) {
                // Recent stickers keep their pre-sorted order among themselves. Recency only moves
                // them ahead of the rest.
                if (recents.contains(s.getId())) top.add(s);
                else rest.add(s);
            }
            candidates = new ArrayList<>(preSorted.size());
            candidates.addAll(top);
            candidates.addAll(rest);
        } else {
            candidates = preSorted;
        }

        // Collect plain-text completions for AsyncTabCompleteEvent.setCompletions
        List<String> completions = new ArrayList<>();

        // Players with blanket permissions skip the per-sticker check. When there is no player
        // sender, nothing is filtered by permission.
        boolean hasAllPerms = player != null && (player.isOp() || player.hasPermission("sticker.admin") || player.hasPermission("sticker.use.*"));

        // Rich completions use cached hover tooltips.
        List<AsyncTabCompleteEvent.Completion> richCompletions = new ArrayList<>();

        for (Sticker s : candidates) {
            // The comparison is case-insensitive because both sides are lowercased.
            if (!s.getLowerCode().startsWith(pfxLower)) continue;
            if (!hasAllPerms && player != null && !plugin.getPermissionManager().canUseSticker(player, s)) continue;
            String completion = beforeColon + s.getCode();
            completions.add(completion);

            // Cached hover so rich completions are cheap on repeated scans
            Component tooltip = s.getCachedTabTooltip(lang);
            if (tooltip == null) {
                // Emojis show their fallback character and stickers their large glyph. The
                // trailing space is added only when that glyph exists.
                String glyph = s.isEmoji() ? (s.getFallbackChar().isEmpty() ? "" : s.getFallbackChar() + " ")
                                           : (s.getLargeUnicode().isEmpty() ? "" : s.getLargeUnicode() + " ");
                String cat = plugin.getLanguageManager() != null && player != null
                        ? plugin.getLanguageManager().getLocalizedCategoryName(player, s.getCategory())
                        : s.getCategory();
                tooltip = ColorUtil.parse("<gold>" + glyph + "<b>" + s.getName() + "</b></gold> <dark_gray>|</dark_gray> <aqua>" + s.getCode() + "</aqua> <dark_gray>|</dark_gray> <gray>" + cat + "</gray>");
                // The tooltip is cached per language key, so later scans reuse it.
                s.setCachedTabTooltip(lang, tooltip);
            }
            richCompletions.add(AsyncTabCompleteEvent.Completion.completion(completion, tooltip));
        }

        // When nothing matches, the event is left alone so other completers still apply.
        // setHandled(true) tells Paper not to also run the synchronous completion.
        if (!richCompletions.isEmpty()) {
            try {
                event.completions(richCompletions);
            } catch (Throwable ignored) {
                // Fall back to plain strings when the tooltip API is missing.
                event.setCompletions(completions);
            }
            event.setHandled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        pendingRenders.remove(player.getUniqueId());

        // Search-prompt mode: intercept the next chat message and cancel it.
        // Runs first so the search query never reaches other chat systems and
        // never triggers the "disabled" pre-check.
        if (plugin.getSearchPromptManager() != null && plugin.getSearchPromptManager().isSearching(player.getUniqueId())) {
            event.setCancelled(true);
            // Paper fires AsyncChatEvent async; convert to a plain string and then
            // hop onto the player's scheduler to safely touch Bukkit inventory/state.
            String query = PlainTextComponentSerializer.plainText().serialize(event.message());
            SchedulerUtil.runEntity(plugin, player, () ->
                    plugin.getSearchPromptManager().handleSearchInput(player, query));
            return;
        }

        // ========== INLINE STICKERS DISABLED ==========
        if (!plugin.getConfigManager().isInlineStickersEnabled()) {
            // Inline stickers are disabled — stop here.
            // The message will render naturally with the vanilla pipeline.
            return;
        }

        // FAST PRE-CHECK: if message has NO ':' and NO auto-replacement trigger,
        // don't touch it.
        Component originalMessage = event.message();
        String plainText;
        
        // OPTIMIZATION: If message is pure TextComponent with no children, skip the slow serializer
        if (originalMessage instanceof TextComponent textComp && textComp.children().isEmpty()) {
            plainText = textComp.content();
        } else {
            plainText = PlainTextComponentSerializer.plainText().serialize(originalMessage);
        }
        
        if (plainText == null || plainText.isEmpty()) return;
        
        int firstColon = plainText.indexOf(':');
        if (firstColon == -1 && !plugin.getConfigManager().hasNonColonAutoReplacementTrigger(plainText)) {
            // No stickers-style trigger and no auto-replacement start char — pass through untouched
            return;
        }
        
        int lastColon = plainText.lastIndexOf(':');
        // This is only reached when there is at least one ':' or a non-colon trigger. With exactly
        // one ':' the message still continues if it holds any auto-replacement trigger.
        if (firstColon != -1 && firstColon == lastColon && !plugin.getConfigManager().hasAnyAutoReplacementTrigger(plainText)) {
            // Only single ':' (e.g. time "12:30") and no ':)' etc — skip to avoid interruption
            return;
        }

        // Apply auto-replacements FIRST (config "auto-replacements" map)
        if (plugin.getConfigManager().isAutoReplacementsEnabled()) {
            plainText = plugin.getConfigManager().applyAutoReplacements(plainText);

            // Re-run check after replacement — if the replaced version has no sticker codes, bail
            firstColon = plainText.indexOf(':');
            // Auto-replacement can remove or add colons, so the check is repeated on the new text.
            // A result with fewer than two ':' is handed to vanilla as the replaced text.
            if (firstColon == -1 || firstColon == plainText.lastIndexOf(':')) {
                // After replacement there is still no valid :code: — pass to vanilla
                event.message(Component.text(plainText));
                return;
            }
        }

        // Cap overall message length (skip for players with the bypass permission).
        if (plainText.length() > 1000 && !plugin.getPermissionManager().hasLimitBypass(player)) {
            // Truncation happens before matching. Codes past 1000 characters are ignored, and the
            // extra text is dropped from every variant, including what is sent to Discord and the
            // console.
            plainText = plainText.substring(0, 1000);
        }

        // Find all valid sticker codes
        Matcher matcher = StickerManager.STICKER_CODE_PATTERN.matcher(plainText);
        List<StickerMatch> matches = new ArrayList<>();
        int matchCount = 0;
        while (matcher.find()) {
            // The cap counts every pattern hit, unknown codes included. Once there have been 50
            // hits, later codes are ignored even if they are valid.
            if (++matchCount > 50) break; // cap per-message matches to avoid permission-check storms
            String code = matcher.group();
            Sticker s = plugin.getStickerManager().getStickerByCode(code);
            if (s != null) {
                // Matches are recorded left to right and never overlap. The message builders
                // depend on that order to slice the text between m.end and the next m.start.
                matches.add(new StickerMatch(matcher.start(), matcher.end(), code, s));
            }
        }

        if (matches.isEmpty()) {
            // Replaced text without a known :code: is handed to vanilla, as in the branch above.
            if (plugin.getConfigManager().isAutoReplacementsEnabled()) event.message(Component.text(plainText));
            return;
        }

        // Banned players can't use stickers
        if (plugin.getPlayerDataManager().isBanned(player.getUniqueId())) {
            event.setCancelled(true);
            // A banned player's whole message is dropped, not just the stickers in it.
            player.sendMessage(plugin.getLanguageManager().getBannedMessage(player));
            return;
        }

        // Count stickers by type
        long stickerCount = matches.stream().filter(m -> m.sticker.isSticker()).count();
        long emojiCount = matches.stream().filter(m -> m.sticker.isEmoji()).count();
        int maxStickers = plugin.getConfigManager().getMaxStickersPerMessage();
        // SEPARATE limit for emojis (defaults to 10, configurable)
        int maxEmojis = plugin.getConfig().getInt("settings.max-emojis-per-message", 10);

        // Enforce limits separately (unless the player has the bypass perm)
        if ((stickerCount > maxStickers || emojiCount > maxEmojis) && !plugin.getPermissionManager().hasLimitBypass(player)) {
            event.setCancelled(true);
            Map<String, String> map = new HashMap<>();
            // If both limits are exceeded, the sticker limit is the one reported.
            map.put("max", String.valueOf(stickerCount > maxStickers ? maxStickers : maxEmojis));
            player.sendMessage(plugin.getLanguageManager().getMessage(player, "max-limit-reached", map));
            return;
        }

        // Cooldown — the whole message is blocked
        if (plugin.getCooldownManager().isOnCooldown(player)) {
            event.setCancelled(true);
            double remaining = plugin.getCooldownManager().getRemainingSeconds(player);
            Map<String, String> map = new HashMap<>();
            // The raw double is shown, so 2.5 seconds appears as "2.5".
            map.put("time", String.valueOf(remaining));
            player.sendMessage(plugin.getLanguageManager().getMessage(player, "cooldown-active", map));
            return;
        }

        // Permission check for each sticker
        for (StickerMatch m : matches) {
            if (!plugin.getPermissionManager().canUseSticker(player, m.sticker)) {
                // One forbidden sticker cancels the whole message. Only the first forbidden
                // sticker is reported.
                event.setCancelled(true);
                Map<String, String> map = new HashMap<>();
                map.put("sticker", m.sticker.getCode());
                // Without an explicit permission the category pack node is shown
                map.put("permission", m.sticker.getPermission() != null
                        ? m.sticker.getPermission() : "vebastickers.pack." + m.sticker.getCategory().toLowerCase());
                player.sendMessage(plugin.getLanguageManager().getMessage(player, "sticker-no-permission", map));
                return;
            }
        }

        // ── BUILD the final Components now (so the MONITOR handler can instantly re-render) ──
        boolean isStandalone = matches.size() == 1
                && plainText.trim().equals(matches.get(0).code)
                && matches.get(0).sticker.isSticker();

        // All three variants are built here so the MONITOR pass only has to choose one per viewer.
        Component javaTransformed       = buildDecoratedMessage(plainText, matches, false);
        Component bedrockTransformed    = buildDecoratedMessage(plainText, matches, true);
        Component fallbackTransformed   = buildFallbackMessage(plainText, matches);
        Component bedrockGlyph          = Component.empty();

        if (isStandalone) {
            // Glyph for the Bedrock standalone block, clickable to /sticker info when enabled.
            Sticker solo = matches.get(0).sticker;
            String glyph = solo.getLargeUnicode().isEmpty() ? solo.getUnicode() : solo.getLargeUnicode();
            net.kyori.adventure.text.TextComponent.Builder bSolo = Component.text().content(glyph);
            if (plugin.getConfig().getBoolean("floating-stickers.bedrock-click-inspect", true)) {
                bSolo.clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/sticker info "
                        + solo.getId()));
            }
            bedrockGlyph = bSolo.build();
        }

        // ── SET the event message to the Java sticker component so later handlers
        // see the sticker glyphs instead of the raw :code:. ──
        event.message(javaTransformed);

        // Store everything for the MONITOR re-render pass
        List<Sticker> matchedStickers = new ArrayList<>();
        for (StickerMatch m : matches) matchedStickers.add(m.sticker);
        StickerRenderContext ctx = new StickerRenderContext(
                javaTransformed, bedrockTransformed, fallbackTransformed, bedrockGlyph,
                isStandalone, plainText, matchedStickers);
        // This is keyed by sender and read back by onAsyncChatMonitor for the same event.
        pendingRenders.put(player.getUniqueId(), ctx);

        // ── Post-send bookkeeping (usage, recents) ──
        for (StickerMatch m : matches) {
            plugin.getPlayerDataManager().recordPlayerUsage(player.getUniqueId(), m.sticker.getId());
            plugin.getPlayerDataManager().addRecent(player.getUniqueId(), m.sticker.getId());
        }

        // ── Spawn floating sticker for the first match if it is a sticker ──
        if (!matches.isEmpty() && plugin.getFloatingStickerManager() != null) {
            Sticker primarySticker = matches.get(0).sticker;
            if (primarySticker.isSticker()) {
                // This handler runs async, so the spawn is moved onto the player's scheduler, as
                // is done for the search prompt.
                SchedulerUtil.runEntity(plugin, player, () -> {
                    plugin.getFloatingStickerManager().spawnFloatingSticker(player, primarySticker);
                });
            }
        }

        // ── Apply cooldown ──
        plugin.getCooldownManager().applyCooldown(player);

        // ── Play sound ──
        if (plugin.getConfigManager().isSoundEnabled()) {
            // The sound plays for every online player who has sounds enabled, not only for the
            // viewers of this message.
            playStickerSound(player);
        }

        // DO NOT CANCEL here. onAsyncChatMonitor does the cancel + re-render.
    }

    /**
     * MONITOR-priority handler: fires AFTER every other plugin has processed the event.
     *
     * Messages without a pending sticker context pass through and are only forwarded
     * to the discord webhook. For sticker messages the event is cancelled and the
     * stored component fitting each viewer (Java, Bedrock or fallback) is rendered
     * explicitly with the event's renderer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChatMonitor(AsyncChatEvent event) {
        Player sender = event.getPlayer();
        
        // Pull and immediately remove the pending context
        StickerRenderContext ctx = pendingRenders.remove(sender.getUniqueId());
        if (ctx == null) {
            // No stickers matched (or the NORMAL handler returned early).
            // Standard (non-sticker) chat goes out via the normal renderer.
            // Route standard text messages to Discord
            if (plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isEnabled()) {
                String plain;
                // This is the same fast path used for plain-text extraction in onAsyncChat.
                if (event.message() instanceof net.kyori.adventure.text.TextComponent textComp && textComp.children().isEmpty()) {
                    plain = textComp.content();
                } else {
                    plain = PlainTextComponentSerializer.plainText().serialize(event.message());
                }
                plugin.getDiscordWebhookManager().sendChatMessage(sender, plain, java.util.Collections.emptyList());
            }
            return;
        }
        
        // Route sticker messages to Discord
        if (plugin.getDiscordWebhookManager() != null && plugin.getDiscordWebhookManager().isEnabled()) {
            plugin.getDiscordWebhookManager().sendChatMessage(sender, ctx.originalText, ctx.stickers);
        }
        
        // Cancelling here stops the server's own delivery, so every viewer and the console must be
        // sent a message below. This handler only runs for events nobody cancelled earlier,
        // because ignoreCancelled is true.
        event.setCancelled(true);
        
        // Get the ChatRenderer from the event once
        ChatRenderer finalRenderer = event.renderer();
        Component displayName = sender.displayName();
        
        // Collect viewers — only the players contained in event.viewers().
        Collection<Player> targetViewers = new java.util.ArrayList<>();
        for (Audience audience : event.viewers()) {
            if (audience instanceof Player pViewer) {
                targetViewers.add(pViewer);
            }
        }
        // Viewers that are not players, such as the console, are skipped in the loop. If no player
        // viewer is left, no player is sent the message.
        
        // Re-render to each viewer with the correct transformed Component
        for (Player viewer : targetViewers) {
            boolean isBedrock = plugin.getGeyserHook().isBedrockPlayer(viewer);
            boolean bedrockPackDeclined = isBedrock && plugin.getPlayerDataManager() != null
                    && "DECLINED".equalsIgnoreCase(plugin.getPlayerDataManager()
                            .getPackDecision(viewer.getUniqueId()));
            boolean isLoaded = !isBedrock && plugin.getResourcePackManager().isLoaded(viewer.getUniqueId());
            
            // The Bedrock standalone block is sent directly, not through finalRenderer, so
            // renderer formatting never applies to it. The layout is a header line, three
            // single-space lines, the glyph line, then three more single-space lines. It depends
            // on bedrockTransformed being empty for standalone stickers.
            if (isBedrock && !bedrockPackDeclined && ctx.isStandalone) {
                // Standalone Bedrock sticker: header line, then the glyph between blank padding lines.
                Component stickerBlock = Component.text()
                        .append(displayName)
                        .append(Component.text(": "))
                        .append(Component.newline())
                        .append(Component.text(" "))
                        .append(Component.newline())
                        .append(Component.text(" "))
                        .append(Component.newline())
                        .append(Component.text(" "))
                        .append(Component.newline())
                        .append(Component.text(" "))
                        .append(ctx.bedrockGlyph)
                        .append(Component.newline())
                        .append(Component.text(" "))
                        .append(Component.newline())
                        .append(Component.text(" "))
                        .append(Component.newline())
                        .append(Component.text(" "))
                        .build();
                viewer.sendMessage(stickerBlock);
                continue;
            }
            
            // Bedrock viewers who did not decline the pack get the Bedrock variant. Everyone else
            // without a loaded pack gets the fallback. isLoaded is always false for Bedrock, so a
            // Bedrock viewer who declined the pack also gets the fallback.
            Component messageContent = (isBedrock && !bedrockPackDeclined) ? ctx.bedrockTransformed
                    : (!isLoaded ? ctx.fallbackTransformed : ctx.javaTransformed);
            
            // Render through the event's ChatRenderer
            Component rendered = finalRenderer.render(sender, displayName, messageContent, viewer);
            viewer.sendMessage(rendered);
        }
        
        try {
            // The console gets the raw text instead of the glyph components. A failure here is
            // swallowed because every player has already been sent the message.
            Component consoleMsg = finalRenderer.render(sender, displayName, Component.text(ctx.originalText), Bukkit.getConsoleSender());
            Bukkit.getConsoleSender().sendMessage(consoleMsg);
        } catch (Exception ignored) {}
    }

    /**
     * Inserts sticker glyphs into a message string, returning a decorated Component.
     *
     * Bedrock standalone single-sticker messages return an empty component; they are
     * rendered as a separate block by the MONITOR handler.
     *
     * Java standalone single-sticker messages get at least 6 padding lines of 30 spaces
     * below the glyph, each carrying the sticker's hover and click action.
     *
     * Other Java messages get as many newlines as the largest newlinePadding of the
     * matched stickers.
     */
    private Component buildDecoratedMessage(String text, List<StickerMatch> matches, boolean isBedrock) {
        net.kyori.adventure.text.TextComponent.Builder builder = Component.text();
        int lastIndex = 0;

        // Check if this is a standalone single-sticker message
        boolean isStandalone = matches.size() == 1
                && matches.get(0).sticker.isSticker()
                && text.trim().equals(matches.get(0).code);

        // Bedrock standalone stickers are built separately by the MONITOR handler
        if (isBedrock && isStandalone && !matches.isEmpty()) {
            return Component.empty();
        }

        for (StickerMatch m : matches) {
            // Append text before the sticker code
            if (m.start > lastIndex) {
                builder.append(Component.text(text.substring(lastIndex, m.start)));
            }
            // For Bedrock: use plain unicode
            if (isBedrock) {
                String glyph = m.sticker.getUnicode();
                net.kyori.adventure.text.TextComponent.Builder bInline = Component.text().content(glyph);
                if (plugin.getConfig().getBoolean("floating-stickers.bedrock-click-inspect", true)) {
                    bInline.clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(
                            "/sticker info " + m.sticker.getId()
                    ));
                }
                builder.append(bInline);
            } else {
                // For Java chat — build the sticker component and check if it's standalone
                // NOTE: createStickerComponent does NOT take isBedrock; the guard above
                // only affects the Bedrock branch.
                Component stickerComponent = createStickerComponent(m.sticker, isStandalone && m.sticker.isSticker());
                builder.append(stickerComponent);
            }
            lastIndex = m.end;
        }

        // Append remaining text after the last sticker
        if (lastIndex < text.length()) {
            builder.append(Component.text(text.substring(lastIndex)));
        }

        // SINGLE-STICKER STANDALONE: append the hover "block" below the player header
        if (isStandalone && !matches.isEmpty() && !isBedrock) {
            Sticker standaloneSticker = matches.get(0).sticker;
            Component hoverComp = buildHoverComponent(standaloneSticker);
            ClickEvent clickEv = buildClickEvent(standaloneSticker);
            // Pad to at least 6 lines so the hitbox covers the large glyph.
            int standalonePad = Math.max(6, standaloneSticker.getNewlinePadding());
            for (int p = 0; p < standalonePad; p++) {
                builder.append(Component.newline());
                // Build the 30-char line with its own click+hover so clicking anywhere
                // on the padding lines fires the action.
                net.kyori.adventure.text.TextComponent.Builder hitline = Component.text().content(
                        "                              "); // 30 spaces
                if (plugin.getConfigManager().isHoverTooltipEnabled() && hoverComp != null) {
                    hitline.hoverEvent(HoverEvent.showText(hoverComp));
                }
                if (clickEv != null) {
                    hitline.clickEvent(clickEv);
                }
                builder.append(hitline.build());
            }
        } else if (!isStandalone && !isBedrock) {
            // MULTI-STICKER INLINE (NOT standalone): max newlinePadding of all stickers
            int maxPadding = 0;
            for (StickerMatch m : matches) {
                // Only stickers count toward padding; emojis never add blank lines. For example,
                // stickers with padding 2 and 3 give 3 newlines.
                if (m.sticker.isSticker()) {
                    int pad = m.sticker.getNewlinePadding();
                    if (pad > maxPadding) {
                        maxPadding = pad;
                    }
                }
            }
            for (int p = 0; p < maxPadding; p++) {
                builder.append(Component.newline());
            }
        }

        return builder.build();
    }

    /**
     * Builds the fallback version of the message for players without the resource pack.
     * Emojis are shown as their fallback character; stickers as a gradient [✦ name ✦] badge.
     */
    private Component buildFallbackMessage(String text, List<StickerMatch> matches) {
        net.kyori.adventure.text.TextComponent.Builder builder = Component.text();
        int lastIndex = 0;
        for (StickerMatch m : matches) {
            if (m.start > lastIndex) {
                builder.append(Component.text(text.substring(lastIndex, m.start)));
            }
            // Emojis render a Unicode fallback character; stickers get a badge
            if (m.sticker.isEmoji() && m.sticker.getFallbackChar() != null
                    && !m.sticker.getFallbackChar().isEmpty()) {
                net.kyori.adventure.text.TextComponent.Builder emojiB = Component.text().content(
                        m.sticker.getFallbackChar());
                if (plugin.getConfigManager().isHoverTooltipEnabled()) {
                    Component hoverComp = buildHoverComponent(m.sticker);
                    if (hoverComp != null) {
                        emojiB.hoverEvent(HoverEvent.showText(hoverComp));
                    }
                }
                ClickEvent clickAction = buildClickEvent(m.sticker);
                if (clickAction != null) {
                    emojiB.clickEvent(clickAction);
                }
                builder.append(emojiB.build());
            } else {
                // The badge hover is localized without a player, and clicking it runs "/sticker
                // pack".
                Component badge = ColorUtil.parse("<gradient:#FF8C00:#FFD700><b>[✦ "
                        + m.sticker.getName() + " ✦]</b></gradient>")
                        .hoverEvent(HoverEvent.showText(plugin.getLanguageManager().getMessageWithoutPrefix(null, 
                            "pack-fallback-badge-hover", 
                            java.util.Collections.singletonMap("name", m.sticker.getName()))))
                        .clickEvent(ClickEvent.runCommand("/sticker pack"));
                builder.append(badge);
            }
            lastIndex = m.end;
        }
        if (lastIndex < text.length()) {
            builder.append(Component.text(text.substring(lastIndex)));
        }
        return builder.build();
    }

    /**
     * Creates a sticker/emoji component with hover and click events.
     *
     * @param sticker the sticker to render
     * @param isStandalone if true and sticker has largeUnicode, render the large version
     */
    public Component createStickerComponent(Sticker sticker, boolean isStandalone) {
        net.kyori.adventure.text.TextComponent.Builder stickerBuilder = Component.text();
        String displayGlyph;
        
        // If standalone and sticker has a large_unicode, use it
        if (isStandalone && !sticker.getLargeUnicode().isEmpty()) {
            displayGlyph = sticker.getLargeUnicode();
        } else if (!sticker.getUnicode().isEmpty()) {
            displayGlyph = sticker.getUnicode();
        } else {
            displayGlyph = sticker.getCode();
        }
        
        stickerBuilder.content(displayGlyph);

        // Hover tooltip
        if (plugin.getConfigManager().isHoverTooltipEnabled()) {
            Component hoverComp = buildHoverComponent(sticker);
            if (hoverComp != null) {
                stickerBuilder.hoverEvent(HoverEvent.showText(hoverComp));
            }
        }

        // Click action
        ClickEvent clickAction = buildClickEvent(sticker);
        if (clickAction != null) {
            stickerBuilder.clickEvent(clickAction);
        }

        return stickerBuilder.build();
    }

    /**
     * Builds a badge for a sticker.
     * Format: [Name], falling back to the sticker id when the plain name is empty.
     */
    private Component buildBedrockBadge(Sticker sticker) {
        // Name reduced to plain text before wrapping it in the badge colors.
        String plainName = ColorUtil.toPlainText(ColorUtil.parse(sticker.getName())).trim();
        if (plainName.isEmpty()) plainName = sticker.getId();
        String badgeText = "<gold>[</gold><yellow>" + plainName + "</yellow><gold>]</gold>";
        return ColorUtil.parse(badgeText);
    }

    private Component buildHoverComponent(Sticker sticker) {
        // No player is passed, so the hover text is not localized for a specific viewer.
        return buildHoverComponent(null, sticker);
    }

    private Component buildHoverComponent(Player sender, Sticker sticker) {
        net.kyori.adventure.text.TextComponent.Builder hoverBuilder = Component.text();
        List<String> lines = plugin.getLanguageManager() != null
                ? plugin.getLanguageManager().getLocalizedHoverText(sender, sticker) : sticker.getHoverText();

        if (lines != null && !lines.isEmpty()) {
            for (int i = 0; i < lines.size(); i++) {
                hoverBuilder.append(ColorUtil.parse(lines.get(i)));
                // Lines are joined with a newline between them and none after the last.
                if (i < lines.size() - 1) {
                    hoverBuilder.append(Component.newline());
                }
            }
        } else {
            // When there are no hover lines, the tooltip shows the name followed by the code in
            // gray.
            String name = plugin.getLanguageManager() != null
                    ? plugin.getLanguageManager().getLocalizedItemName(sender, sticker) : sticker.getName();
            hoverBuilder.append(ColorUtil.parse(name + " <gray>(" + sticker.getCode() + ")</gray>"));
        }
        return hoverBuilder.build();
    }

    private ClickEvent buildClickEvent(Sticker sticker) {
        // Any value other than the two handled ones returns null, and callers then attach no click
        // action. RUN_COMMAND always runs "/sticker", whichever sticker was clicked.
        String clickAction = plugin.getConfigManager().getClickAction();
        if ("SUGGEST_COMMAND".equalsIgnoreCase(clickAction)) {
            return ClickEvent.suggestCommand(sticker.getCode());
        } else if ("RUN_COMMAND".equalsIgnoreCase(clickAction)) {
            return ClickEvent.runCommand("/sticker");
        }
        return null;
    }

    private void playStickerSound(Player sender) {
        String soundKey = plugin.getConfigManager().getSoundName();
        float volume = plugin.getConfigManager().getSoundVolume();
        float pitch = plugin.getConfigManager().getSoundPitch();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (plugin.isSoundEnabled(player.getUniqueId())) {
                // Sound names are tried in this order, starting with the configured key, and then
                // the chime names.
                SoundUtil.playSound(player, volume, pitch, new String[]{soundKey, "BLOCK_NOTE_BLOCK_CHIME", "BLOCK_NOTE_CHIME", "NOTE_CHIME"});
            }
        }
    }

    /**
     * Toggles sticker sounds for a player through the plugin.
     */
    public boolean toggleSound(UUID uuid) { return plugin.toggleSound(uuid); }

    /** Checks if a player has sticker sounds enabled. */
    public boolean isSoundEnabled(UUID uuid) { return plugin.isSoundEnabled(uuid); }

    /**
     * This holds one recognised code found in the chat text. start and end come from Matcher, so
     * end is exclusive, and code is the text exactly as it was matched.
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
