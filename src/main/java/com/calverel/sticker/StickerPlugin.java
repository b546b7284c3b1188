/*
 * Starts the sticker plugin on a Bukkit-style server and shuts it down again. onEnable detects the
 * platform, builds each manager in a fixed order, then registers listeners, commands and optional
 * integrations such as PlaceholderAPI, bStats and Discord. The managers are kept in fields and
 * reached through getters and a static instance, so the rest of the plugin shares state through
 * this object. reloadAll re-runs the loading steps on managers that already exist instead of
 * building new ones, and onDisable releases resources in its own order. Each manager step in
 * reloadAll and onDisable checks for null, so a field that was never assigned is skipped.
 */
package com.calverel.sticker;

import com.calverel.sticker.command.EmojiCommand;
import com.calverel.sticker.command.StickerAdminCommand;
import com.calverel.sticker.command.StickerCommand;
import com.calverel.sticker.discord.DiscordWebhookManager;
import com.calverel.sticker.gui.StickerBookMenu;
import com.calverel.sticker.hook.GeyserHook;
import com.calverel.sticker.hook.StickerExpansion;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import com.calverel.sticker.listener.AnvilEmojiListener;
import com.calverel.sticker.listener.BookEmojiListener;
import com.calverel.sticker.listener.ChatListener;
import com.calverel.sticker.listener.CommandEmojiListener;
import com.calverel.sticker.listener.DiscordEventListener;
import com.calverel.sticker.listener.InventoryClickListener;
import com.calverel.sticker.listener.QuickAccessListener;
import com.calverel.sticker.listener.ResourcePackListener;
import com.calverel.sticker.listener.SignEmojiListener;
import com.calverel.sticker.listener.SpigotChatListener;
import com.calverel.sticker.manager.BedrockPackManager;
import com.calverel.sticker.manager.ConfigManager;
import com.calverel.sticker.manager.CooldownManager;
import com.calverel.sticker.manager.DynamicPackManager;
import com.calverel.sticker.manager.EconomyManager;
import com.calverel.sticker.manager.FloatingStickerManager;
import com.calverel.sticker.manager.LanguageManager;
import com.calverel.sticker.manager.PackImportManager;
import com.calverel.sticker.manager.PermissionManager;
import com.calverel.sticker.manager.PlayerDataManager;
import com.calverel.sticker.manager.ResourcePackManager;
import com.calverel.sticker.manager.SearchPromptManager;
import com.calverel.sticker.manager.SetupManager;
import com.calverel.sticker.manager.StickerManager;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.ItemUtil;
import com.calverel.sticker.util.ServerVersion;
import com.calverel.sticker.util.UpdateChecker;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StickerPlugin extends JavaPlugin {

    /**
     * Assigned at the very start of onEnable and never reset in onDisable, so getInstance returns
     * null only before the first enable.
     */
    private static StickerPlugin instance;
    /**
     * Passed to the bStats Metrics constructor in onEnable, and to nothing else.
     */
    private static final int BSTATS_PLUGIN_ID = 0;

    // Managers
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private PermissionManager permissionManager;
    private CooldownManager cooldownManager;
    private StickerManager stickerManager;
    private PlayerDataManager playerDataManager;
    private DynamicPackManager dynamicPackManager;
    private BedrockPackManager bedrockPackManager;
    private PackImportManager packImportManager;
    private ResourcePackManager resourcePackManager;

    private EconomyManager economyManager;
    private FloatingStickerManager floatingStickerManager;
    private SearchPromptManager searchPromptManager;
    /**
     * Kept as a field, unlike most listeners, which are created inline and dropped, so that
     * getQuickAccessListener can return the exact registered instance.
     */
    private QuickAccessListener quickAccessListener;

    // Hooks
    private GeyserHook geyserHook;
    /**
     * Assigned only on Paper; on Spigot the chat listener is created inline and this field stays
     * null, so getChatListener returns null there.
     */
    private ChatListener chatListener;
    private UpdateChecker updateChecker;
    private DiscordWebhookManager discordWebhookManager;
    private SetupManager setupManager;

    @Override
    public void onEnable() {
        // Set before any manager is constructed, so getInstance already returns this object while
        // the managers below are being built.
        instance = this;

        // ═══════════════════════════════════════════════════════
        //  ADIM 0: UNIVERSAL ENGINE PLATFORM INITIALIZATION
        // ═══════════════════════════════════════════════════════
        ServerVersion.init();
        // ServerVersion.init has already run, and the banner only reports the values it detected;
        // each capability line picks one of two labels from a boolean check.
        getLogger().info("=================================================");
        getLogger().info(" VebaStickers - Universal Multi-Version Engine");
        getLogger().info(" Detected Platform : " + ServerVersion.getPlatform());
        getLogger().info(" Minecraft Version : " + ServerVersion.getFullVersion() + " (Tier: " + ServerVersion.getTier() + ")");
        getLogger().info(" Modern Materials  : " + (ServerVersion.supportsModernMaterials() ? "Enabled (1.13+)" : "Legacy Durabilities (1.12.x)"));
        getLogger().info(" CustomModelData   : " + (ServerVersion.supportsCustomModelData() ? "Enabled (1.14+)" : "OptiFine CIT Fallback (1.12-1.13)"));
        getLogger().info(" Hex Color Support : " + (ServerVersion.supportsHexColors() ? "Enabled (1.16+)" : "Downsampled to 16 Colors"));
        getLogger().info(" Display Pipeline  : " + (ServerVersion.supportsTextDisplay() ? "Modern TextDisplay (1.19.4+)" : "Invisible ArmorStand"));
        getLogger().info("=================================================");

        // ═══════════════════════════════════════════════════════
        //  ADIM 1: PLAYER DATA MANAGER
        // ═══════════════════════════════════════════════════════
        playerDataManager = new PlayerDataManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 2: LANGUAGE MANAGER (i18n)
        // ═══════════════════════════════════════════════════════
        languageManager = new LanguageManager(this);
        // Language files are loaded right after construction, ahead of the config manager and
        // every later manager.
        languageManager.load();

        // ═══════════════════════════════════════════════════════
        //  ADIM 3: CONFIG MANAGER
        // ═══════════════════════════════════════════════════════
        configManager = new ConfigManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 4: PERMISSION MANAGER
        // ═══════════════════════════════════════════════════════
        permissionManager = new PermissionManager(this);
        // Zaten oyunda olanlar varsa izinleri uygula
        for (Player p : getServer().getOnlinePlayers()) {
            // Covers players who are already connected when the plugin is enabled, since no join
            // event fires for them; players joining later are not handled in this method.
            permissionManager.applyPermissions(p);
        }

        // ═══════════════════════════════════════════════════════
        //  ADIM 5: COOLDOWN MANAGER
        // ═══════════════════════════════════════════════════════
        cooldownManager = new CooldownManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 6: STICKER MANAGER
        // ═══════════════════════════════════════════════════════
        stickerManager = new StickerManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 6.1: ECONOMY MANAGER
        // ═══════════════════════════════════════════════════════
        economyManager = new EconomyManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 6.2: FLOATING STICKER MANAGER
        // ═══════════════════════════════════════════════════════
        floatingStickerManager = new FloatingStickerManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 6.3: SEARCH PROMPT MANAGER
        // ═══════════════════════════════════════════════════════
        searchPromptManager = new SearchPromptManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 6.4: PACK IMPORT MANAGER
        // ═══════════════════════════════════════════════════════
        packImportManager = new PackImportManager(this);

        // ═══════════════════════════════════════════════════════
        //  ADIM 6.5: DYNAMIC PACK MANAGER
        // ═══════════════════════════════════════════════════════
        dynamicPackManager = new DynamicPackManager(this);
        // The Bedrock pack manager is created next to the Java pack manager, and the setup manager
        // after it, so all exist before the generation calls below.
        bedrockPackManager = new BedrockPackManager(this);
        
        // ═══════════════════════════════════════════════════════
        //  ADIM 6.6: SETUP MANAGER
        // ═══════════════════════════════════════════════════════
        setupManager = new SetupManager(this);
        
        // İlk başlangıçta senkronize et ve Bedrock paketini üret
        dynamicPackManager.generateAndSyncPack();
        // Runs only after generateAndSyncPack has returned on this thread, and unlike that call it
        // is the asynchronous export variant.
        bedrockPackManager.exportBedrockPackAsync();

        // ═══════════════════════════════════════════════════════
        //  ADIM 6.7: RESOURCE PACK MANAGER (Delivery)
        // ═══════════════════════════════════════════════════════
        resourcePackManager = new ResourcePackManager(this);
        // The delivery manager is built only after the pack has been generated; its delivery
        // method display is read again by the metrics chart and the startup summary.
        resourcePackManager.initDelivery();

        // ═══════════════════════════════════════════════════════
        //  ADIM 7: GEYSER HOOK
        // ═══════════════════════════════════════════════════════
        geyserHook = new GeyserHook(this);

        // ═══════════════════════════════════════════════════════
        //  CHAT ENGINE: Paper / Spigot hibrit dinleyici
        // ═══════════════════════════════════════════════════════
        boolean isPaper = ServerVersion.isPaper();
        // The flag is captured once in a local so the chat_engine metrics lambda can reuse it;
        // exactly one of the two chat listeners is ever registered.
        if (isPaper) {
            chatListener = new ChatListener(this);
            getServer().getPluginManager().registerEvents(chatListener, this);
            getLogger().info("[ChatEngine] Paper AsyncChatEvent engine active.");
        } else {
            getServer().getPluginManager().registerEvents(new SpigotChatListener(this), this);
            getLogger().info("[ChatEngine] Spigot AsyncPlayerChatEvent legacy engine active.");
        }

        // ═══════════════════════════════════════════════════════
        //  LISTENERS
        // ═══════════════════════════════════════════════════════
        // NOT: ChatListener zaten yukarıda (Chat Engine bölümünde) kaydedildi, ikinci kez kaydetmiyoruz
        quickAccessListener = new QuickAccessListener(this);
        // These listeners are registered inline with no reference kept, so nothing in the plugin
        // can reach them afterwards.
        getServer().getPluginManager().registerEvents(new InventoryClickListener(this), this);
        getServer().getPluginManager().registerEvents(new ResourcePackListener(this), this);
        getServer().getPluginManager().registerEvents(quickAccessListener, this);

        // ════════════════════════════════════════════════════
        //  EMOJI LISTENERS
        // ════════════════════════════════════════════════════
        // Sign Emoji
        getServer().getPluginManager().registerEvents(new SignEmojiListener(this), this);
        // Anvil Emoji
        getServer().getPluginManager().registerEvents(new AnvilEmojiListener(this), this);
        // Book Emoji
        getServer().getPluginManager().registerEvents(new BookEmojiListener(this), this);
        // Command Emoji
        getServer().getPluginManager().registerEvents(new CommandEmojiListener(this), this);

        // ═══════════════════════════════════════════════════════
        //  PLACEHOLDER API HOOK
        // ═══════════════════════════════════════════════════════
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Two expansions with different identifiers are registered, so the same placeholders
            // resolve under either prefix; the whole block is skipped if PlaceholderAPI is not
            // enabled at this moment.
            new StickerExpansion(this, "vebastickers").register();
            new StickerExpansion(this, "veba").register();
            getLogger().info("[Hook] PlaceholderAPI integrated (vebastickers & veba)!");
        }

        // ═══════════════════════════════════════════════════════
        //  DISCORD WEBHOOK MANAGER
        // ═══════════════════════════════════════════════════════
        discordWebhookManager = new DiscordWebhookManager(this);
        // The Discord listener is registered after the webhook manager exists, which lets it use
        // the manager as soon as events arrive.
        getServer().getPluginManager().registerEvents(new DiscordEventListener(this), this);

        // ═══════════════════════════════════════════════════════
        //  COMMANDS
        // ═══════════════════════════════════════════════════════
        PluginCommand emojiCmd = getCommand("emoji");
        // Bukkit returns null for a command that is not declared in the plugin description, so the
        // guard lets enabling continue without that command.
        if (emojiCmd != null) {
            EmojiCommand cmd = new EmojiCommand(this);
            // One object serves as both executor and tab completer, so they share whatever state
            // it holds.
            emojiCmd.setExecutor(cmd);
            emojiCmd.setTabCompleter(cmd);
        }

        PluginCommand stickerCmd = getCommand("sticker");
        if (stickerCmd != null) {
            StickerCommand cmd = new StickerCommand(this);
            stickerCmd.setExecutor(cmd);
            stickerCmd.setTabCompleter(cmd);
        }

        // /sbook komutu -> Doğrudan sticker book menüsünü açar
        PluginCommand sbookCmd = getCommand("sbook");
        if (sbookCmd != null) {
            // A new StickerBookMenu is built for every use, so no menu state carries over between
            // calls; the lambda always returns true, so Bukkit never prints the usage text, even
            // for the console.
            sbookCmd.setExecutor((sender, command, label, args) -> {
                if (sender instanceof Player) {
                    new StickerBookMenu(this, (Player) sender).open();
                } else {
                    sender.sendMessage("§cThis command is only for players!");
                }
                return true;
            });
        }

        // /stickeradmin komutu -> Admin yönetim araçları
        PluginCommand adminCmd = getCommand("stickeradmin");
        if (adminCmd != null) {
            StickerAdminCommand cmd = new StickerAdminCommand(this);
            adminCmd.setExecutor(cmd);
            adminCmd.setTabCompleter(cmd);
        }

        // ═══════════════════════════════════════════════════════
        //  bSTATS METRIKS
        // ═══════════════════════════════════════════════════════
        if (getConfig().getBoolean("metrics.enabled", true)) {
            // Catching Throwable rather than Exception means even class-loading errors from a
            // missing bStats library cannot stop the plugin; the cause is logged at FINE, which
            // the default INFO level hides.
            try {
                Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
                // Each chart takes a supplier that bStats calls later, so it reports the sticker
                // count and manager states at collection time, not at startup.
                metrics.addCustomChart(new SingleLineChart("total_stickers",
                        () -> stickerManager.getAllStickers().size()));
                metrics.addCustomChart(new SimplePie("delivery_method",
                        () -> resourcePackManager.getDeliveryMethodDisplay()));
                metrics.addCustomChart(new SimplePie("chat_engine",
                        () -> isPaper ? "Paper" : "Spigot"));
                metrics.addCustomChart(new SimplePie("economy_enabled",
                        () -> economyManager.isEnabled() ? "Enabled" : "Disabled"));
            } catch (Throwable t) {
                // Hata fırlatsa bile devam et — bStats kritik değil
                getLogger().fine("[Metrics] bStats initialization skipped: " + t.getMessage());
            }
        }

        // ═══════════════════════════════════════════════════════
        //  UPDATE CHECKER
        // ═══════════════════════════════════════════════════════
        updateChecker = new UpdateChecker(this);
        // The update check is asynchronous, so startup goes on without waiting for its result.
        updateChecker.checkAsync();

        // ═══════════════════════════════════════════════════════
        //  DISCORD LIFECYCLE: Server Online
        // ═══════════════════════════════════════════════════════
        if (discordWebhookManager != null) {
            // The online notice is sent only after listeners, commands and metrics are in place.
            discordWebhookManager.sendServerLifecycleMessage(true);
        }

        // ═══════════════════════════════════════════════════════
        //  STARTUP SUMMARY
        // ═══════════════════════════════════════════════════════
        getLogger().info("=========================================");
        // The version comes from the plugin description, and the delivery method is read again
        // from the resource pack manager.
        getLogger().info("  VebaStickers v" + getDescription().getVersion() + " successfully enabled!");
        getLogger().info("  Pack Delivery: " + resourcePackManager.getDeliveryMethodDisplay());
        getLogger().info("  Developer: Jordan Reed");
        getLogger().info("=========================================");
    }

    /**
     * The null checks cover an enable that stopped partway, which leaves later fields unassigned.
     * The Discord offline message goes out first, before the hologram, pack, data and permission
     * cleanup.
     */
    @Override
    public void onDisable() {
        // Discord Lifecycle: Server Offline
        if (discordWebhookManager != null) {
            discordWebhookManager.sendServerLifecycleMessage(false);
        }

        // Tüm hologramları temizle
        if (floatingStickerManager != null) {
            // Floating stickers are removed first among the cleanup steps, so none are left in the
            // world after the plugin stops.
            floatingStickerManager.cleanupAll();
        }

        if (resourcePackManager != null) {
            resourcePackManager.shutdown();
        }
        
        // Veri kalıcılık koruması: Kalan cache'ler senkron yazılır
        if (playerDataManager != null) {
            // Pending player data is written synchronously on this thread, so the data is saved
            // before onDisable returns; global stats are saved right after.
            playerDataManager.flushAllDirtySync();
            playerDataManager.saveGlobalStats();
        }

        if (searchPromptManager != null) {
            searchPromptManager.cleanup();
        }

        // The webhook manager is shut down only near the end, well after the offline message was
        // sent at the top of this method.
        if (discordWebhookManager != null) {
            discordWebhookManager.shutdown();
        }

        // Tüm izinleri temizle
        if (permissionManager != null) {
            // Permission attachments are cleared last among the managers, after player data has
            // been flushed.
            permissionManager.clearAllAttachments();
        }

        // Tüm cache'leri temizle
        ItemUtil.clearCaches();
        // Both utility caches are static, so they are cleared explicitly here; otherwise they
        // would outlive this plugin object if it is enabled again in the same JVM.
        ColorUtil.clearCaches();

        getLogger().info("VebaStickers disabled.");
    }

    // ═══════════════════════════════════════════
    //  GETTERS
    // ═══════════════════════════════════════════

    public static StickerPlugin getInstance() { return instance; }

    /**
     * Each getter returns its field as is, which is null until the matching onEnable step has run,
     * and also for a step an aborted enable never reached.
     */
    public EconomyManager getEconomyManager() { return economyManager; }

    public FloatingStickerManager getFloatingStickerManager() { return floatingStickerManager; }

    public SearchPromptManager getSearchPromptManager() { return searchPromptManager; }

    public ConfigManager getConfigManager() { return configManager; }

    public PermissionManager getPermissionManager() { return permissionManager; }

    public CooldownManager getCooldownManager() { return cooldownManager; }

    public StickerManager getStickerManager() { return stickerManager; }

    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }

    public DynamicPackManager getDynamicPackManager() { return dynamicPackManager; }

    public ResourcePackManager getResourcePackManager() { return resourcePackManager; }

    public BedrockPackManager getBedrockPackManager() { return bedrockPackManager; }

    public PackImportManager getPackImportManager() { return packImportManager; }

    public GeyserHook getGeyserHook() { return geyserHook; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public UpdateChecker getUpdateChecker() { return updateChecker; }

    /**
     * The order matters: caches are cleared first, then language, config and sticker definitions
     * are reloaded, and only then is the pack regenerated from the fresh stickers. After that the
     * pack hash is refreshed, delivery is restarted and the Bedrock export, Discord settings and
     * setup state are reloaded. Managers are reused rather than rebuilt, and each step is skipped
     * if its manager is null.
     */
    public void reloadAll() {
        ItemUtil.clearCaches();
        ColorUtil.clearCaches();
        if (languageManager != null) {
            languageManager.reload();
        }
        if (configManager != null) {
            configManager.loadConfigurations();
        }
        if (stickerManager != null) {
            stickerManager.loadStickers();
        }
        if (dynamicPackManager != null) {
            dynamicPackManager.generateAndSyncPack();
        }
        if (resourcePackManager != null) {
            // The cached SHA-1 is refreshed after generateAndSyncPack has rebuilt the pack above,
            // so it is taken from the regenerated pack.
            resourcePackManager.updateCachedSha1();
            // Delivery mode'u da yeniden başlat
            if (resourcePackManager.getDeliveryManager() != null) {
                // Delivery is restarted only when the resource pack manager exposes a delivery
                // manager; otherwise only the hash is refreshed.
                resourcePackManager.getDeliveryManager().reinitialize();
            }
        }
        if (bedrockPackManager != null) {
            // Bedrock export starts after the Java pack has been regenerated, using the same async
            // call as startup.
            bedrockPackManager.exportBedrockPackAsync();
        }
        if (discordWebhookManager != null) {
            discordWebhookManager.reloadConfig();
        }
        if (setupManager != null) {
            // Setup state is reloaded last, after the Discord config.
            setupManager.loadState();
        }
    }

    public SetupManager getSetupManager() {
        return setupManager;
    }

    public DiscordWebhookManager getDiscordWebhookManager() { return discordWebhookManager; }

    public ChatListener getChatListener() { return chatListener; }

    public QuickAccessListener getQuickAccessListener() { return quickAccessListener; }

    /**
     * Oyuncunun ses bildirimlerinin açık mı olduğunu kontrol eder.
     *
     * @param playerId Oyuncu UUID'si
     * @return true → sesler açık, false → sesler kapalı
     */
    public boolean isSoundEnabled(java.util.UUID playerId) {
        // Returns false when the player data manager is missing, so sounds count as off until data
        // is available; otherwise it delegates the lookup.
        return playerDataManager != null && playerDataManager.isSoundEnabled(playerId);
    }

    /**
     * Oyuncunun ses bildirimlerini açar/kapatır.
     *
     * @param playerId Oyuncu UUID'si
     * @return Yeni durum (true=açık, false=kapalı)
     */
    public boolean toggleSound(java.util.UUID playerId) {
        // With no player data manager it changes nothing and returns true, so while the manager is
        // null this reports sounds as on even though isSoundEnabled reports them as off.
        return playerDataManager != null ? playerDataManager.toggleSound(playerId) : true;
    }
}
