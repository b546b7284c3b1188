/*
 * Resolves localized text for a sticker plugin from per-language YAML files kept in a languages
 * folder under the plugin's data folder, with the plugin's bundled copies supplying any missing
 * keys. load() extracts the bundled language files, moves a legacy messages.yml into place, parses
 * every .yml file into languageConfigs and picks the server language, so it must run before any
 * lookup can find text. Each lookup first picks a language for the sender: a cached or saved
 * personal choice, then the client locale, then the server language. It then searches that
 * language, the server language and English in turn. The message builders substitute placeholders
 * into the raw text, then turn it into Adventure components or legacy text.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerCategory;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.PlaceholderUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dil (i18n) sistemi yöneticisi.
 * <b>16 hazır dil paketi</b> içerir: TR, EN, ZH, JA, KO, RU, DE, ES, FR, IT, PT, PL, NL, UK, AR, HI.
 *
 * <p>Oyuncunun dili sırasıyla kişisel tercihinden, (açıksa {@code per-player-language})
 * istemci dilinden veya sunucu dilinden belirlenir.</p>
 *
 * <p><b>Akıllı eşleştirme:</b> {@code "ingilizce"} gibi dil adları da
 * "en" gibi standart koda eşlenir.</p>
 */
public class LanguageManager {

    /**
     * Used for the data folder, bundled resources, config, logger and the other managers reached
     * during lookups.
     */
    private final StickerPlugin plugin;
    private final File languagesFolder;

    /** Yüklenmiş dil konfigürasyonları: lang-code -> FileConfiguration */
    private final Map<String, FileConfiguration> languageConfigs = new ConcurrentHashMap<>();

    /** Oyuncu dil tercihleri (cache): UUID -> lang-code */
    private final Map<UUID, String> playerLanguagePreferences = new ConcurrentHashMap<>();

    /** Sunucu dil yapılandırması (tüm oyuncular için geçerli) */
    private String serverLanguage = "en";

    /** Desteklenen varsayılan diller */
    public static final String[] DEFAULT_LANGUAGES = {
            "en", "tr", "zh", "ja", "ko", "ru", "de", "es", "fr", "it", "pt", "pl", "nl", "uk", "ar", "hi"
    };

    /** Dil kod -> görünen ad haritası (yerel adlarla) */
    private static final Map<String, String> LANGUAGE_DISPLAY_NAMES = new LinkedHashMap<>();
    /** Dil kod -> bayrak emoji haritası */
    private static final Map<String, String> LANGUAGE_FLAGS = new LinkedHashMap<>();
    /** Alternatif adlar -> Standart kod haritası */
    private static final Map<String, String> LANGUAGE_ALIASES = new HashMap<>();

    static {
        // Görünen adlar ve bayraklar
        registerMeta("tr", "Türkçe", "🇹🇷");
        // Each code is a key in both static maps, and matchLanguageCode treats a display-name key
        // as an already valid code.
        registerMeta("en", "English", "🇺🇸");
        registerMeta("zh", "简体中文", "🇨🇳");
        registerMeta("ja", "日本語", "🇯🇵");
        registerMeta("ko", "한국어", "🇰🇷");
        registerMeta("ru", "Русский", "🇷🇺");
        registerMeta("de", "Deutsch", "🇩🇪");
        registerMeta("es", "Español", "🇪🇸");
        registerMeta("fr", "Français", "🇫🇷");
        registerMeta("it", "Italiano", "🇮🇹");
        registerMeta("pt", "Português", "🇧🇷");
        registerMeta("pl", "Polski", "🇵🇱");
        registerMeta("nl", "Nederlands", "🇳🇱");
        registerMeta("uk", "Українська", "🇺🇦");
        registerMeta("ar", "العربية", "🇸🇦");
        registerMeta("hi", "हिन्दी", "🇮🇳");

        // Alternatifler (TR, EN ve Diğer Diller)
        registerAlias("turkish", "tr");
        // Aliases are stored lowercased, and matchLanguageCode lowercases its input with
        // Locale.ROOT before the lookup, so only lowercase spellings matter here; accented and
        // unaccented forms are registered separately.
        registerAlias("turkce", "tr");
        registerAlias("turk", "tr");
        registerAlias("türkçe", "tr");

        registerAlias("english", "en");
        registerAlias("ingilizce", "en");
        registerAlias("ing", "en");

        registerAlias("chinese", "zh");
        registerAlias("cince", "zh");
        registerAlias("çince", "zh");

        registerAlias("japanese", "ja");
        registerAlias("japonca", "ja");

        registerAlias("korean", "ko");
        registerAlias("korece", "ko");

        registerAlias("russian", "ru");
        registerAlias("rusca", "ru");
        registerAlias("rusça", "ru");

        registerAlias("german", "de");
        registerAlias("almanca", "de");
        registerAlias("deutsch", "de");

        registerAlias("spanish", "es");
        registerAlias("ispanyolca", "es");
        registerAlias("espanol", "es");

        registerAlias("french", "fr");
        registerAlias("fransizca", "fr");
        registerAlias("fransızca", "fr");
        registerAlias("francais", "fr");

        registerAlias("italian", "it");
        registerAlias("italyanca", "it");
        registerAlias("italiano", "it");

        registerAlias("portuguese", "pt");
        registerAlias("portekizce", "pt");

        registerAlias("polish", "pl");
        registerAlias("polski", "pl");
        registerAlias("lehce", "pl");

        registerAlias("dutch", "nl");
        registerAlias("nederlands", "nl");
        registerAlias("hollandaca", "nl");

        registerAlias("ukrainian", "uk");
        registerAlias("ukraynaca", "uk");

        registerAlias("arabic", "ar");
        registerAlias("arapca", "ar");
        registerAlias("arapça", "ar");

        registerAlias("hindi", "hi");
        registerAlias("hintce", "hi");
        registerAlias("hintçe", "hi");
    }

    private static void registerMeta(String code, String name, String flag) {
        // The same code keys both maps, so a code with a display name also has a flag.
        LANGUAGE_DISPLAY_NAMES.put(code, name);
        LANGUAGE_FLAGS.put(code, flag);
    }

    private static void registerAlias(String alias, String targetCode) {
        // A later call with the same alias would replace the earlier target.
        LANGUAGE_ALIASES.put(alias.toLowerCase(), targetCode.toLowerCase());
    }

    /**
     * Dil kodunu veya ismini eşleştirir, tam kod döndürür.
     * Örn: "ingilizce" -> "en", "tr" -> "tr", "deutsch" -> "de"
     */
    @NotNull
    public static String matchLanguageCode(@NotNull String input) {
        // Input is trimmed and lowercased first, so "  Ingilizce " becomes "ingilizce" and then
        // maps to "en".
        String clean = input.trim().toLowerCase(Locale.ROOT);
        if (LANGUAGE_DISPLAY_NAMES.containsKey(clean)) {
            // A known code is returned as is without consulting aliases, so an alias can never
            // shadow a real code.
            return clean;
        }
        // An unknown input comes back cleaned but otherwise unchanged, for example "XX " gives
        // "xx"; callers check languageConfigs to see whether such a code is actually loaded.
        return LANGUAGE_ALIASES.getOrDefault(clean, clean);
    }

    /** Dil için görsel adı döndürür (Örn: "tr" -> "Türkçe") */
    @NotNull
    public static String getDisplayName(@NotNull String code) {
        String matched = matchLanguageCode(code);
        // Codes without a registered name fall back to the uppercased code, so "xx" is displayed
        // as "XX".
        return LANGUAGE_DISPLAY_NAMES.getOrDefault(matched, matched.toUpperCase());
    }

    /** Dil için görsel bayrak döndürür (Örn: "tr" -> "🇹🇷") */
    @NotNull
    public static String getFlag(@NotNull String code) {
        String matched = matchLanguageCode(code);
        // Codes without a registered flag get the globe emoji.
        return LANGUAGE_FLAGS.getOrDefault(matched, "🌐");
    }

    public LanguageManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
        // Only the folder path is fixed here; nothing is read until load() runs.
        this.languagesFolder = new File(plugin.getDataFolder(), "languages");
    }

    /** Tüm dil dosyalarını yükler; mevcut dosyaların üzerine yazmaz */
    public void load() {
        // mkdirs failing is not checked; listFiles later returns null and the folder scan is
        // skipped.
        if (!languagesFolder.exists()) {
            languagesFolder.mkdirs();
        }

        // 1. JAR içindeki tüm varsayılan hazır dillerin var olduğundan emin ol
        for (String lang : DEFAULT_LANGUAGES) {
            // Only missing files are extracted, so a language file the admin has edited is never
            // overwritten.
            File langFile = new File(languagesFolder, lang + ".yml");
            if (!langFile.exists()) {
                String resourcePath = "languages/" + lang + ".yml";
                // The resource stream is opened only to test that the language is bundled, and
                // try-with-resources closes it; saveResource with false then writes it without
                // replacing.
                try (InputStream in = plugin.getResource(resourcePath)) {
                    if (in != null) {
                        plugin.saveResource(resourcePath, false);
                    }
                } catch (Exception e) {
                    // An extraction failure affects only that language; the loop goes on to the
                    // next language.
                    plugin.getLogger().warning("Could not extract default language " + lang + ": " + e.getMessage());
                }
            }
        }

        // 2. Eski messages.yml dosyası varsa ve en.yml yoksa onu en.yml olarak taşı
        File legacyMessages = new File(plugin.getDataFolder(), "messages.yml");
        if (legacyMessages.exists()) {
            File enTarget = new File(languagesFolder, "en.yml");
            // Step 1 runs first and creates en.yml whenever the bundled English file was
            // extracted, so this rename takes effect only when that extraction did not happen.
            if (!enTarget.exists()) {
                legacyMessages.renameTo(enTarget);
            }
        }

        // 3. Tüm dil dosyalarını languagesFolder içerisinden yükle ve mevcut JAR ile Birleştir
        languageConfigs.clear();
        // Clearing before rescanning lets a reload drop a file that was deleted. The filter is
        // case-sensitive, so only names ending in lowercase ".yml" are loaded.
        File[] files = languagesFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // The key is the file name without its 4-character ".yml" suffix, lowercased;
                // "En.yml" is stored as "en".
                String langKey = file.getName().substring(0, file.getName().length() - 4).toLowerCase();
                FileConfiguration config = YamlConfiguration.loadConfiguration(file);

                // JAR içindeki varsayılan dosyayla birleştir (Eksik anahtarlar için güvenli fallback)
                String resourcePath = "languages/" + langKey + ".yml";
                InputStream defStream = plugin.getResource(resourcePath);
                if (defStream != null) {
                    // With the bundled file set as defaults, getString and contains also see keys
                    // that the file on disk lacks, so holdsText counts them as present.
                    config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defStream, StandardCharsets.UTF_8)));
                }

                languageConfigs.put(langKey, config);
            }
        }

        // Klasörde bulunmayan varsayılan dilleri doğrudan JAR'dan yükle
        for (String lang : DEFAULT_LANGUAGES) {
            // A bundled language whose file could not be written to the folder is still served
            // from memory, without any defaults layer.
            if (!languageConfigs.containsKey(lang)) {
                InputStream in = plugin.getResource("languages/" + lang + ".yml");
                if (in != null) {
                    languageConfigs.put(lang,
                            YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            }
        }

        plugin.getLogger().info("[Lang] " + languageConfigs.size() + " language packs loaded.");

        // Sunucu dil varsayılanını yükle
        serverLanguage = matchLanguageCode(plugin.getConfig().getString("language", "en"));
        // An unloaded language falls back to "en", which relies on English itself having been
        // loaded.
        if (!languageConfigs.containsKey(serverLanguage)) {
            plugin.getLogger().warning("Configured language '" + serverLanguage + "' not found! Defaulting to 'en'.");
            serverLanguage = "en";
        }

        // Tooltip'leri yeni dil verileriyle yeniden hesapla
        if (plugin.getStickerManager() != null) {
            plugin.getStickerManager().precomputeTooltips();
        }
    }

    /** Reload dil paketlerini */
    public void reload() {
        // Player preferences in playerLanguagePreferences are not cleared here; a cached code that
        // is no longer loaded is skipped in getEffectiveLanguage.
        load();
    }

    /**
     * Bir oyuncunun hangi dili kullanacağını belirler.
     *
     * <p><b>Öncelik sırası:</b></p>
     * <ol>
     *   <li>Bellek önbelleği</li>
     *   <li>Diske kaydedilmiş kişisel tercih</li>
     *   <li>Oyuncu client dili ({@code per-player-language} açıksa)</li>
     *   <li>Sunucu varsayılan dili</li>
     * </ol>
     *
     * @param sender Bildirim alacak kişi (Player veya konsol)
     * @return Çözümlenmiş dil kod adı (örn: "en", "tr")
     */
    @NotNull
    public String getEffectiveLanguage(@Nullable CommandSender sender) {
        // Console senders, other non-player senders and null skip straight to the server language.
        if (sender instanceof Player player) {
            UUID uuid = player.getUniqueId();

            // 1. Bellek önbelleği
            String pref = playerLanguagePreferences.get(uuid);
            // A cached code is used only while that language is still loaded, so a preference for
            // a language dropped by a reload falls through to the later steps.
            if (pref != null && languageConfigs.containsKey(pref)) {
                return pref;
            }

            // 2. Diske Kaydedilmiş kişisel tercih
            if (plugin.getPlayerDataManager() != null) {
                // The saved value goes through matchLanguageCode, so a stored alias or code in any
                // letter case still resolves, and a valid result is cached for later calls.
                String saved = plugin.getPlayerDataManager().getLanguagePreference(uuid);
                if (saved != null) {
                    String matched = matchLanguageCode(saved);
                    if (languageConfigs.containsKey(matched)) {
                        playerLanguagePreferences.put(uuid, matched);
                        return matched;
                    }
                }
            }

            // 3. Per-player-language açıksa, client dilini algılamaya çalış
            if (plugin.getConfig().getBoolean("per-player-language", true)) {
                try {
                    Locale locale = player.locale();
                    if (locale != null) {
                        // Only the language part of the locale is used, so a client locale of
                        // de_DE becomes "de".
                        String clientLang = matchLanguageCode(locale.getLanguage());
                        if (languageConfigs.containsKey(clientLang)) {
                            return clientLang;
                        }
                    }
                } catch (Throwable ignored) {
                    // Client dili okunamazsa sunucu diline düşülür
                }
            }
        }

        // 4. Sunucu varsayılanı
        return serverLanguage;
    }

    /** Oyuncunun dilini çözümle (wrapper) */
    @NotNull
    public String getPlayerLanguage(@NotNull Player player) {
        return getEffectiveLanguage(player);
    }

    /**
     * Oyuncunun kişisel dil tercihini ayarlar (Eşleştirme ve kalıcı kaydetme).
     */
    public void setPlayerLanguage(@NotNull UUID uuid, @NotNull String langCode) {
        // An unknown or unloaded code is silently ignored; nothing is cached or saved and the
        // caller gets no signal.
        String code = matchLanguageCode(langCode);
        if (languageConfigs.containsKey(code)) {
            playerLanguagePreferences.put(uuid, code);
            // Diske kaydet
            if (plugin.getPlayerDataManager() != null) {
                // The memory cache is updated first, so the choice applies at once even without a
                // player data manager.
                plugin.getPlayerDataManager().setLanguagePreference(uuid, code);
            }
        }
    }

    /** Sunucu-geneli dil ayarını günceller */
    public void setServerLanguage(@NotNull String langCode) {
        String code = matchLanguageCode(langCode);
        // Invalid codes are ignored. A valid code is stored under "language" and the config file
        // is saved, so the choice survives a restart.
        if (languageConfigs.containsKey(code)) {
            this.serverLanguage = code;
            plugin.getConfig().set("language", code);
            plugin.saveConfig();
        }
    }

    /** Sunucu varsayılan dili */
    @NotNull
    public String getServerLanguage() {
        return serverLanguage;
    }

    /** Tüm yüklü dillerin kod kümesi */
    @NotNull
    public Set<String> getAvailableLanguages() {
        // This is a read-only view of the live key set, so it reflects later loads and reloads.
        return Collections.unmodifiableSet(languageConfigs.keySet());
    }

    /** Dil var mı? */
    public boolean hasLanguage(@NotNull String langCode) {
        // Names and aliases are accepted, so hasLanguage("english") is true when "en" is loaded.
        return languageConfigs.containsKey(matchLanguageCode(langCode));
    }

    /** A section under the path, such as an entry with only a hover-text, is no message. */
    private static boolean holdsText(@Nullable FileConfiguration config, @NotNull String path) {
        // contains also sees bundled defaults, so a key missing from the file on disk but present
        // in the bundled copy counts as text.
        return config != null && config.contains(path) && !config.isConfigurationSection(path);
    }

    /** Ham mesaj metnini döndürür; oyuncu dili, sunucu dili ve İngilizce sırasıyla aranır */
    @NotNull
    public String getRawMessage(@Nullable CommandSender sender, @NotNull String path, @Nullable String def) {
        // Search order, with lang "de" and server "tr": de, then tr, then en. Steps whose language
        // was already searched are skipped.
        String lang = getEffectiveLanguage(sender);
        FileConfiguration config = languageConfigs.get(lang);

        // 1. Önce oyuncunun kendi dilinde ara
        if (holdsText(config, path)) {
            // holdsText has already confirmed the key, so a null here would only come from the
            // config and would throw at once.
            return Objects.requireNonNull(config.getString(path));
        }

        // 2. Sunucu varsayılan dilinde ara (oyuncu dilinde yoksa)
        if (!lang.equals(serverLanguage)) {
            FileConfiguration serverConfig = languageConfigs.get(serverLanguage);
            if (holdsText(serverConfig, path)) {
                return Objects.requireNonNull(serverConfig.getString(path));
            }
        }

        // 3. English fallback (dil dosyalarında eksik anahtar varsa)
        if (!"en".equals(lang) && !"en".equals(serverLanguage)) {
            FileConfiguration enConfig = languageConfigs.get("en");
            if (holdsText(enConfig, path)) {
                return Objects.requireNonNull(enConfig.getString(path));
            }
        }

        // When nothing is found, the default is returned, or the path itself when the default is
        // null. The category and item helpers rely on this by passing null and comparing the
        // result with the path.
        return (def != null) ? def : path;
    }

    @NotNull
    public String getRawMessage(@Nullable CommandSender sender, @NotNull String path) {
        // Passing the path as the default makes a missing key show up as its own path.
        return getRawMessage(sender, path, path);
    }

    /** Oyuncunun dili ne olursa olsun, belirli bir dilin değerini döndürür */
    @NotNull
    public String getRawMessageByLang(@NotNull String lang, @NotNull String path, @Nullable String def) {
        // Same three-step chain as getRawMessage, but starting from a given language instead of
        // the sender's; an unloaded code gives a null config and moves straight to the server
        // language.
        String matched = matchLanguageCode(lang);
        FileConfiguration config = languageConfigs.get(matched);

        if (holdsText(config, path)) {
            return Objects.requireNonNull(config.getString(path));
        }

        if (!matched.equals(serverLanguage)) {
            FileConfiguration serverConfig = languageConfigs.get(serverLanguage);
            if (holdsText(serverConfig, path)) {
                return Objects.requireNonNull(serverConfig.getString(path));
            }
        }

        if (!"en".equals(matched) && !"en".equals(serverLanguage)) {
            FileConfiguration enConfig = languageConfigs.get("en");
            if (holdsText(enConfig, path)) {
                return Objects.requireNonNull(enConfig.getString(path));
            }
        }

        return (def != null) ? def : path;
    }

    /** Ham liste (List<String>) döndürür */
    @NotNull
    public List<String> getRawList(@Nullable CommandSender sender, @NotNull String path) {
        String lang = getEffectiveLanguage(sender);
        FileConfiguration config = languageConfigs.get(lang);

        // Unlike text lookups, any existing key counts here, and whatever getStringList returns
        // for it is used without trying the other languages.
        if (config != null && config.contains(path)) {
            return config.getStringList(path);
        }

        if (!lang.equals(serverLanguage)) {
            FileConfiguration serverConfig = languageConfigs.get(serverLanguage);
            if (serverConfig != null && serverConfig.contains(path)) {
                return serverConfig.getStringList(path);
            }
        }

        // English is searched here even when it was already covered by an earlier step; a repeat
        // lookup just misses again.
        FileConfiguration enConfig = languageConfigs.get("en");
        if (enConfig != null && enConfig.contains(path)) {
            return enConfig.getStringList(path);
        }

        // A miss gives an empty immutable list, never null.
        return Collections.emptyList();
    }

    /** Belirtilen path'den dil mesajını yükler, placeholder'ları uygular ve prefix ekler */
    @NotNull
    public Component getMessage(@Nullable CommandSender sender, @NotNull String path,
                                @Nullable Map<String, String> placeholders) {
        return getMessage(sender, path, path, placeholders);
    }

    /** Belirtilen path'den dil mesajını varsayılan değerle birlikte çözer */
    @NotNull
    public Component getMessage(@Nullable CommandSender sender, @NotNull String path, @NotNull String def,
                                @Nullable Map<String, String> placeholders) {
        String raw = getRawMessage(sender, path, def);

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Each placeholder is replaced in both brace and percent form, so {"time":"5"}
                // turns both "{time}" and "%time%" into "5".
                raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
                raw = raw.replace("%" + entry.getKey() + "%", entry.getValue());
            }
        }

        Player player = (sender instanceof Player) ? (Player) sender : null;
        // Local placeholders are applied before PlaceholderUtil.resolve, so its placeholders can
        // appear inside substituted values. Console and null senders are passed as a null player.
        raw = com.calverel.sticker.util.PlaceholderUtil.resolve(player, raw, plugin);

        // The prefix is joined to the text before parsing, so its color codes and those in
        // substituted values are parsed together with the message.
        return ColorUtil.parse(plugin.getConfigManager().getPrefix() + raw);
    }

    /** Prefix olmadan mesaj çözümle */
    @NotNull
    public Component getMessageWithoutPrefix(@Nullable CommandSender sender, @NotNull String path,
                                             @Nullable Map<String, String> placeholders) {
        return getMessageWithoutPrefix(sender, path, path, placeholders);
    }

    /** Prefixsiz ve placeholder'sız mesaj çözümle */
    @NotNull
    public Component getMessageWithoutPrefix(@Nullable CommandSender sender, @NotNull String path) {
        return getMessageWithoutPrefix(sender, path, path, null);
    }

    /**
     * Prefixsiz yerelleşmiş mesaj çözümleyici (varsayılan değerli)
     */
    @NotNull
    public Component getMessageWithoutPrefix(@Nullable CommandSender sender, @NotNull String path,
                                             @NotNull String def, @Nullable Map<String, String> placeholders) {
        // Same pipeline as getMessage except that no prefix is added.
        String raw = getRawMessage(sender, path, def);

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
                raw = raw.replace("%" + entry.getKey() + "%", entry.getValue());
            }
        }

        Player player = (sender instanceof Player) ? (Player) sender : null;
        raw = com.calverel.sticker.util.PlaceholderUtil.resolve(player, raw, plugin);

        return ColorUtil.parse(raw);
    }

    /** Bedrock formları için legacy renk kodlu metin döndürür. */
    @NotNull
    public String getBedrockText(@Nullable Player player, @NotNull String path, @NotNull String def,
                                 @Nullable Map<String, String> placeholders) {
        String raw = getRawMessage(player, path, def);
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
                raw = raw.replace("%" + entry.getKey() + "%", entry.getValue());
            }
        }
        raw = PlaceholderUtil.resolve(player, raw, plugin);
        // The final text goes through ColorUtil.toLegacy instead of being parsed into a component.
        return ColorUtil.toLegacy(raw);
    }

    @NotNull
    public String getBedrockText(@Nullable Player player, @NotNull String path, @NotNull String def) {
        // No placeholder map is passed, so only PlaceholderUtil placeholders are resolved.
        return getBedrockText(player, path, def, null);
    }

    @NotNull
    public Component getMessage(@Nullable CommandSender sender, @NotNull String path) {
        // Uses the path as the default, so a missing key produces the path with the prefix in
        // front.
        return getMessage(sender, path, null);
    }

    /** Liste mesajını yükle ve renklerini çözümle */
    @NotNull
    public List<Component> getMessageList(@Nullable CommandSender sender, @NotNull String path,
                                          @Nullable Map<String, String> placeholders) {
        List<String> rawList = getRawList(sender, path);
        List<Component> result = new ArrayList<>(rawList.size());

        // The sender is checked once, and the result is reused for every line.
        Player player = (sender instanceof Player) ? (Player) sender : null;

        for (String line : rawList) {
            if (placeholders != null) {
                for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                    // Placeholders are substituted line by line, in the same two forms as
                    // getMessage, and each line becomes its own component with no prefix.
                    line = line.replace("{" + entry.getKey() + "}", entry.getValue());
                    line = line.replace("%" + entry.getKey() + "%", entry.getValue());
                }
            }
            line = com.calverel.sticker.util.PlaceholderUtil.resolve(player, line, plugin);
            result.add(ColorUtil.parse(line));
        }
        return result;
    }

    /**
     * Kategori isim çevirisi!
     * Dil dosyasındaki "categories.kategori_id.name" veya mevcut yerel anahtarlara bakar.
     */
    @NotNull
    public String getLocalizedCategoryName(@Nullable CommandSender sender, @NotNull String categoryId) {
        // The id is lowercased so that "Animals" looks up "categories.animals.name" and then
        // "categories.animals".
        String cleanId = categoryId.toLowerCase();
        String pathWithName = "categories." + cleanId + ".name";
        String pathDirect = "categories." + cleanId;

        // 1. Önce merkezi "categories." konfigürasyon bölümünü tara
        String localized = getRawMessage(sender, pathWithName, null);
        // A miss comes back as the path itself (the default is null), which is why the result is
        // compared with the path.
        if (localized != null && !localized.equals(pathWithName)) {
            return localized;
        }
        // When the name is nested under the category, this direct path is a section; holdsText
        // rejects sections, so it cannot be returned as text.
        localized = getRawMessage(sender, pathDirect, null);
        if (localized != null && !localized.equals(pathDirect)) {
            return localized;
        }

        // 2. StickerManager üzerindeki kategorinin kendi adını kullan
        if (plugin.getStickerManager() != null) {
            StickerCategory cat = plugin.getStickerManager().getCategory(cleanId);
            if (cat != null) {
                // The category's own name is used only when no language has a translation.
                return cat.getName();
            }
        }

        // The id is returned as it was passed in, not lowercased.
        return categoryId; // Bulunamazsa ID döndür
    }

    /** Belirli bir dil için kategori ismi çözücü */
    @NotNull
    public String getLocalizedCategoryNameByLang(@NotNull String lang, @NotNull String categoryId) {
        String cleanId = categoryId.toLowerCase();
        String pathWithName = "categories." + cleanId + ".name";
        String pathDirect = "categories." + cleanId;

        // Same lookup as getLocalizedCategoryName, but through getRawMessageByLang for a fixed
        // language.
        String localized = getRawMessageByLang(lang, pathWithName, null);
        if (localized != null && !localized.equals(pathWithName)) {
            return localized;
        }
        localized = getRawMessageByLang(lang, pathDirect, null);
        if (localized != null && !localized.equals(pathDirect)) {
            return localized;
        }

        if (plugin.getStickerManager() != null) {
            StickerCategory cat = plugin.getStickerManager().getCategory(cleanId);
            if (cat != null) {
                return cat.getName();
            }
        }
        return categoryId;
    }

    /**
     * Kategori açıklama (Description) çevirisi!
     */
    @NotNull
    public String getLocalizedCategoryDescription(@Nullable CommandSender sender, @NotNull String categoryId) {
        String cleanId = categoryId.toLowerCase();
        String path = "categories." + cleanId + ".description";

        // Only the nested description key is tried; there is no direct-path form for descriptions.
        String localized = getRawMessage(sender, path, null);
        if (localized != null && !localized.equals(path)) {
            return localized;
        }

        if (plugin.getStickerManager() != null) {
            StickerCategory cat = plugin.getStickerManager().getCategory(cleanId);
            if (cat != null) {
                return cat.getDescription();
            }
        }
        // An unknown category gives an empty description rather than the id.
        return "";
    }

    /**
     * Emoji & Öğe isim çevirisi!
     */
    @NotNull
    public String getLocalizedItemName(@Nullable CommandSender sender, @NotNull Sticker item) {
        String id = item.getId().toLowerCase();
        // Emojis and stickers are looked up under separate top-level sections, for example
        // "emojis.smile.name" for an emoji with id "Smile".
        String path = item.isEmoji() ? "emojis." + id + ".name" : "stickers." + id + ".name";

        String localized = getRawMessage(sender, path, null);
        if (localized != null && !localized.equals(path)) {
            return localized;
        }

        String directPath = item.isEmoji() ? "emojis." + id : "stickers." + id;
        // A flat entry directly under the id is also accepted as the name.
        localized = getRawMessage(sender, directPath, null);
        if (localized != null && !localized.equals(directPath)) {
            return localized;
        }

        // The item's own name is the last fallback.
        return item.getName();
    }

    /**
     * Emoji & Öğe tooltip / hover açıklama çevirisi!
     */
    @NotNull
    public List<String> getLocalizedHoverText(@Nullable CommandSender sender, @NotNull Sticker item) {
        String id = item.getId().toLowerCase();
        String path = item.isEmoji() ? "emojis." + id + ".hover-text" : "stickers." + id + ".hover-text";

        List<String> raw = getRawList(sender, path);
        // An empty translated list counts as missing, so the item's own hover text is used.
        if (raw != null && !raw.isEmpty()) {
            return raw;
        }
        return item.getHoverText();
    }

    /**
     * Dinamik ve Yerelleşmiş banlı bildirim mesajı inşaatçısı
     */
    @NotNull
    public Component getBannedMessage(@NotNull Player player) {
        // Without a player data manager or ban record, ban is null and the message shows the
        // default reason and permanent time.
        PlayerDataManager.BanInfo ban = (plugin.getPlayerDataManager() != null) ? plugin.getPlayerDataManager().getBanInfo(player.getUniqueId()) : null;
        // A blank or missing reason is replaced by the localized default reason.
        String reason = (ban != null && ban.reason != null && !ban.reason.isEmpty()) ? ban.reason : getRawMessage(player, "ban-default-reason", "Inappropriate usage");

        // -1 is used for a missing ban and treated as permanent. Any remaining time above zero is
        // shown in minutes, and 0 or any negative value other than -1 counts as expired.
        long rem = (ban != null) ? ban.getRemainingMinutes() : -1L;
        String timeText;
        if (rem > 0) {
            // With rem 30 and no translation this yields "30 minutes".
            timeText = getRawMessage(player, "ban-time-minutes", "{minutes} minutes").replace("{minutes}", String.valueOf(rem));
        } else if (rem == -1) {
            timeText = getRawMessage(player, "ban-time-permanent", "Permanent");
        } else {
            timeText = getRawMessage(player, "ban-time-expired", "Expired");
        }

        Map<String, String> ph = new HashMap<>();
        ph.put("reason", reason);
        ph.put("time", timeText);

        // The reason and time are substituted into "banned-message", which is shown with the
        // prefix.
        return getMessage(player, "banned-message", ph);
    }
}
