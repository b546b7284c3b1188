package com.calverel.sticker.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ColorUtil class that supports modern MiniMessage and traditional color codes.
 * Caches parsed components to avoid repeated parsing.
 */
public final class ColorUtil {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer AMPERSAND_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    private static final LegacyComponentSerializer SECTION_SERIALIZER_NO_HEX = LegacyComponentSerializer.builder()
            .character('§')
            .build();

    private static final LegacyComponentSerializer SECTION_SERIALIZER_HEX = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private static final PlainTextComponentSerializer PLAIN_SERIALIZER = PlainTextComponentSerializer.plainText();

    // Pre-compiled regex pattern for legacy colors & formatting codes
    private static final Pattern LEGACY_PATTERN = Pattern.compile("(?i)[&§][0-9a-fk-or]");

    // Cache of parsed Component objects to avoid double parsing.
    private static final Map<String, Component> PARSE_CACHE = new ConcurrentHashMap<>(128);

    /**
     * Both caches are cleared together. GUI entries are built from parse() results, so clearing
     * only PARSE_CACHE would leave stale GUI components.
     */
    public static void clearCaches() {
        PARSE_CACHE.clear();
        PARSE_GUI_CACHE.clear();
    }
    /**
     * Declaring this after clearCaches() is harmless, because static fields are initialised before
     * any outside call can reach that method.
     */
    private static final Map<String, Component> PARSE_GUI_CACHE = new ConcurrentHashMap<>(128);
    private static final int MAX_CACHE_SIZE = 1000;

    private ColorUtil() {
    }

    /**
     * Translates raw strings containing MiniMessage formatting tags, legacy `&` codes,
     * or legacy `§` codes (with dynamic serializer selection) into Adventure Components.
     * Results are cached.
     *
     * @param text the raw text to parse
     * @return the parsed Adventure Component
     */
    @NotNull
    public static Component parse(@NotNull String text) {
        // Empty text returns Component.empty() and is never cached.
        if (text.isEmpty()) return Component.empty();

        Component cached = PARSE_CACHE.get(text);
        if (cached != null) {
            return cached;
        }

        Component parsed = parseInternal(text);

        // New entries are added only while the cache holds fewer than MAX_CACHE_SIZE. Nothing is
        // evicted, so once the cache is full, any uncached text is parsed on every call until
        // clearCaches() runs.
        if (PARSE_CACHE.size() < MAX_CACHE_SIZE) {
            PARSE_CACHE.put(text, parsed);
        }
        return parsed;
    }

    @NotNull
    private static Component parseInternal(@NotNull String text) {
        // 1. Fast check for modern MiniMessage tags
        if (text.indexOf('§') == -1 && text.contains("<") && text.contains(">")) {
            // MiniMessage is tried only when the text has no § and contains both < and >. If it
            // throws, the text falls through to the legacy checks instead of failing.
            try {
                return MINI_MESSAGE.deserialize(text);
            } catch (Exception ignored) {
            }
        }

        // 2. Compiled regex fallback matching
        if (LEGACY_PATTERN.matcher(text).find()) {
            // The & serializer is used only when no § is present. Text that mixes both goes to the
            // § serializer, which leaves & codes as literal characters.
            if (text.contains("&") && text.indexOf('§') == -1) {
                return AMPERSAND_SERIALIZER.deserialize(text);
            }

            // Hex support is checked on every call, so the choice follows ServerVersion at call
            // time rather than at class load.
            return ServerVersion.supportsHexColors() ?
                    SECTION_SERIALIZER_HEX.deserialize(text) :
                    SECTION_SERIALIZER_NO_HEX.deserialize(text);
        }

        // 3. Fallback to plain text component
        return Component.text(text);
    }

    /**
     * Parses a pure legacy § colored string into an Adventure component.
     *
     * @param text the legacy § colored text
     * @return the component
     */
    @NotNull
    public static Component parseLegacySection(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        return ServerVersion.supportsHexColors() ?
                SECTION_SERIALIZER_HEX.deserialize(text) :
                SECTION_SERIALIZER_NO_HEX.deserialize(text);
    }

    /**
     * Sends a message to a sender. On Paper the component is sent directly; if that fails,
     * or on other servers, it is sent as a legacy string.
     *
     * @param sender the sender to send the message to
     * @param component the component to send
     */
    public static void sendMessage(@Nullable CommandSender sender, @Nullable Component component) {
        if (sender == null || component == null) return;
        if (ServerVersion.isPaper()) {
            // Catching Throwable also covers errors such as NoSuchMethodError, so any failure of
            // the component overload falls back to the legacy string below.
            try {
                sender.sendMessage(component);
                return;
            } catch (Throwable ignored) {
            }
        }
        sender.sendMessage(toLegacy(component));
    }

    /**
     * Sends a message (with color codes) to a sender, falling back to a legacy string
     * if sending a component fails or the server is not Paper.
     *
     * @param sender the sender to send the message to
     * @param text the text to parse and send
     */
    public static void sendMessage(@Nullable CommandSender sender, @Nullable String text) {
        if (sender == null || text == null) return;
        if (ServerVersion.isPaper()) {
            try {
                // parse() fills PARSE_CACHE, so the toLegacy(text) fallback below usually reuses
                // the same parsed component.
                sender.sendMessage(parse(text));
                return;
            } catch (Throwable ignored) {
            }
        }
        sender.sendMessage(toLegacy(text));
    }

    /**
     * Parses translations for inventory GUI UI titles/lore elements.
     * Automatically de-italicizes it as Minecraft inventory items default
     * to italic rendering when custom display names/lore are assigned.
     *
     * @param text the raw text to parse
     * @return the parsed, cleaned (non-italic) Component
     */
    @NotNull
    public static Component parseGuiText(@NotNull String text) {
        if (text.isEmpty()) return Component.empty();

        Component cached = PARSE_GUI_CACHE.get(text);
        if (cached != null) {
            return cached;
        }

        // The non-italic copy is cached separately, so the PARSE_CACHE entry stays undecorated for
        // other callers.
        Component parsed = parse(text).decoration(TextDecoration.ITALIC, false);

        if (PARSE_GUI_CACHE.size() < MAX_CACHE_SIZE) {
            PARSE_GUI_CACHE.put(text, parsed);
        }
        return parsed;
    }

    /**
     * Serializes an Adventure component into plain text.
     *
     * @param component the component to serialize
     * @return the serialized string
     */
    @NotNull
    public static String toPlainText(@NotNull Component component) {
        return PLAIN_SERIALIZER.serialize(component);
    }

    /**
     * Strips color codes & MiniMessage tags from raw text string.
     */
    @NotNull
    public static String stripColor(@NotNull String text) {
        if (text == null || text.isEmpty()) return "";
        // Tags are removed before legacy codes. Any text between < and > is dropped, tag or not:
        // "a <b> c" becomes "a  c", and "1 < 2 > 0" becomes "1  0".
        return LEGACY_PATTERN.matcher(text
                .replaceAll("<[^>]*>", "")) // Strip MiniMessage tags
                .replaceAll("") // Strip legacy codes
                .trim();
    }

    /**
     * Serializes an Adventure Component into a raw text string, stripping colors/formatting.
     */
    @NotNull
    public static String stripColor(@NotNull Component component) {
        if (component == null) return "";
        return PLAIN_SERIALIZER.serialize(component).trim();
    }

    /**
     * Directly parses text solely using MiniMessage without the legacy serializer fallbacks.
     *
     * @param text the text
     * @return the deserialized component
     */
    @NotNull
    public static Component parseMiniMessage(@NotNull String text) {
        return MINI_MESSAGE.deserialize(text);
    }

    /**
     * Converts an Adventure component into traditional legacy color code format (§).
     * Falls back to plain text if serialization fails.
     *
     * @param component the adventure component
     * @return the legacy formatted text string
     */
    @NotNull
    public static String toLegacy(@NotNull Component component) {
        if (component == null) return "";
        try {
            return ServerVersion.supportsHexColors() ?
                    SECTION_SERIALIZER_HEX.serialize(component) :
                    SECTION_SERIALIZER_NO_HEX.serialize(component);
        } catch (Exception e) {
            // On a serializer error, plain text is returned and all colours are lost.
            return PLAIN_SERIALIZER.serialize(component);
        }
    }

    /**
     * Converts a raw string with color/MiniMessage formatting into legacy § codes.
     *
     * @param text the formatted text
     * @return the legacy color formatted text string
     */
    @NotNull
    public static String toLegacy(@NotNull String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            Component comp = parse(text);
            String legacy = ServerVersion.supportsHexColors() ?
                    SECTION_SERIALIZER_HEX.serialize(comp) :
                    SECTION_SERIALIZER_NO_HEX.serialize(comp);
            // Angle-bracket text that was not a valid MiniMessage tag stays as literal text in the
            // component, so it is removed from the serialized result as well.
            return legacy.replaceAll("<[^>]*>", ""); // Ensure zero MiniMessage tags survive
        } catch (Exception e) {
            return text.replaceAll("<[^>]*>", "");
        }
    }

    /**
     * Converts MiniMessage strings into Bedrock-compatible Legacy formatting,
     * replacing gradients and hex colors with a single leading color code,
     * and sanitizing problematic unicode characters for Bedrock clients.
     *
     * @param text the formatted text string
     * @return Bedrock-safe text
     */
    @NotNull
    public static String toBedrockLegacy(@NotNull String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            Component comp = parse(text);
            String legacy = ServerVersion.supportsHexColors() ?
                    SECTION_SERIALIZER_HEX.serialize(comp) :
                    SECTION_SERIALIZER_NO_HEX.serialize(comp);

            // Ensure no HTML/MiniMessage tags leak
            legacy = legacy.replaceAll("<[^>]*>", "");

            // Gradients/hex colors: use the plain text prefixed with the first color code (white by default)
            if (text.contains("<gradient:") || text.contains("<color:#")) {
                // The check runs on the raw input, so only these two tag forms trigger the
                // collapse. Other colour tags keep the per-segment codes produced by the
                // serializer.
                String plain = PLAIN_SERIALIZER.serialize(comp);
                // When the text serialized without hex starts with §, its first two characters are
                // kept; otherwise white (§f) is used. "<gradient:red:blue>Hi</gradient>" thus becomes
                // one leading code followed by "Hi".
                String firstCode = "§f";
                String named = SECTION_SERIALIZER_NO_HEX.serialize(comp);
                if (named.startsWith("§") && named.length() >= 2) {
                    firstCode = named.substring(0, 2);
                }
                return cleanBedrockText(firstCode + plain);
            }
            return cleanBedrockText(legacy);
        } catch (Exception e) {
            // If parsing or serialising fails, tags are stripped from the raw input and any legacy
            // codes in it are kept as written.
            return cleanBedrockText(text.replaceAll("<[^>]*>", ""));
        }
    }

    /**
     * Removes or replaces non-supported / problematic Unicode characters in texts for Bedrock clients.
     *
     * @param text the text to clean
     * @return cleaned text
     */
    @NotNull
    public static String cleanBedrockText(@NotNull String text) {
        if (text == null || text.isEmpty()) return "";
        // Replacements match exact strings, so symbols not listed here pass through unchanged.
        String sanitized = text
                .replaceAll("<[^>]*>", "")
                .replace("✦", "*")
                .replace("═", "-")
                .replace("✓", "+")
                .replace("✖", "-")
                .replace("⭐", "*")
                .replace("📁", ">")
                .replace("🕒", "*")
                .replace("🔊", "*")
                .replace("🔇", "*")
                .replace("🔍", "")
                .replace("📨", ">")
                .replace("📖", "*")
                .replace("«", "<<")
                .replace("»", ">>")
                .replace("🛡️", "*")
                .replace("😄", "")
                .replace("✨", "*");

        StringBuilder sb = new StringBuilder();
        for (char c : sanitized.toCharArray()) {
            // Newlines and carriage returns are kept, and every other ISO control character is
            // dropped, tab included: "a\tb" becomes "ab".
            if (!Character.isISOControl(c) || c == '\n' || c == '\r') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}
