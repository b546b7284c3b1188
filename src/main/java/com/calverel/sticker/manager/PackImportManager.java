/*
 * Imports glyph and image packs into stickers.yml, emojis.yml and the generated resource_pack
 * folder under the data folder. In importAdvancedSync, resolveSources turns a keyword, URL,
 * archive or folder into extracted roots, and parseSourceDirectory turns each root into
 * ParsedGlyphEntry records. A preparation loop then slices grids and classifies each entry as
 * sticker or emoji, and a write phase allocates code points and custom model data before saving
 * PNGs and YAML. A backup snapshot with a manifest is written before the first change, and
 * rollbackImportSync replays it. importAdvancedAsync and rollbackImportAsync run their sync
 * counterparts through supplyAsync, while importSingleImageAsync has its own one-sticker path.
 */
package com.calverel.sticker.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.VisualItemType;
import com.calverel.sticker.util.ImageProcessor;
import com.calverel.sticker.util.SchedulerUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instance state is limited to the three final fields. Every import or rollback call loads the
 * YAML files afresh and keeps its allocation sets, code map and temp lists local to that call.
 */
public class PackImportManager {

    /**
     * Null when built with the File/Logger constructor. Every plugin-dependent step checks for
     * that and is skipped: copying bundled default YAML, scanning loaded stickers for used values,
     * and scheduling a reload.
     */
    @Nullable
    private final StickerPlugin plugin;
    /**
     * Root for stickers.yml, emojis.yml, imports/, import_backups/ and resource_pack/. Its parent
     * is treated as the plugins folder and its grandparent as the server root when looking for
     * sources.
     */
    private final File dataFolder;
    private final Logger logger;

    /**
     * Captures the file id from the three Drive link shapes, e.g. ".../file/d/abc_12/view" yields
     * "abc_12". resolveDirectUrl rebuilds a direct download link from that id.
     */
    private static final Pattern GOOGLE_DRIVE_PATTERN = Pattern.compile(
            "drive\\.google\\.com/(?:file/d/|open\\?id=|uc\\?id=)([a-zA-Z0-9_-]+)"
    );
    /**
     * Pulls the confirm token out of an HTML interstitial page so downloadFileRecursive can retry
     * the same URL with confirm=<token> appended.
     */
    private static final Pattern GOOGLE_CONFIRM_PATTERN = Pattern.compile(
            "confirm=([0-9A-Za-z_\\-]+)"
    );
    /**
     * A chat code must be a colon-wrapped lowercase token such as ":happy_cat:".
     * normalizeCodeOrFallback keeps a normalized code only when it matches this pattern.
     */
    private static final Pattern VALID_CODE_PATTERN = Pattern.compile("^:[a-z0-9_]+:$");

    /**
     * Depth starts at 0 and the download throws once it exceeds this value, so at most eight
     * follow-up requests (redirects plus any confirm retry) are made per download.
     */
    private static final int MAX_REDIRECTS = 8;
    /**
     * Cap on cells taken from one sprite sheet. Cells past this index are dropped silently, both
     * in the YAML grid path and in font JSON slicing.
     */
    private static final int MAX_SHEET_CELLS = 512;

    /**
     * Source formats the parsers understand. AUTO leaves the choice to detectDirectorySourceType,
     * which guesses from folder layout and file contents.
     */
    public enum ImportSourceType {
        AUTO("Auto"),
        ITEMSADDER("ItemsAdder"),
        ORAXEN("Oraxen"),
        NEXO("Nexo"),
        RESOURCE_PACK("ResourcePack"),
        GENERIC_ARCHIVE("Archive");

        private final String displayName;

        ImportSourceType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        @NotNull
        public static ImportSourceType fromString(@Nullable String raw) {
            // Aliases are matched after trimming and lower-casing, e.g. " IA " gives ITEMSADDER
            // and "vanilla" gives RESOURCE_PACK. Null, blank or unknown text falls back to AUTO
            // instead of failing.
            if (raw == null || raw.trim().isEmpty()) return AUTO;
            String clean = raw.trim().toLowerCase(Locale.ROOT);
            switch (clean) {
                case "ia":
                case "itemsadder":
                case "items_adder":
                    return ITEMSADDER;
                case "orx":
                case "oraxen":
                    return ORAXEN;
                case "nexo":
                case "nx":
                    return NEXO;
                case "rp":
                case "resourcepack":
                case "resource_pack":
                case "vanilla":
                    return RESOURCE_PACK;
                case "zip":
                case "folder":
                case "archive":
                case "generic":
                    return GENERIC_ARCHIVE;
                default:
                    return AUTO;
            }
        }
    }

    /**
     * EMOJI or STICKER force every entry to that type in classifyEntry. AUTO lets the entry's
     * hints, font height, keywords and image size decide.
     */
    public enum ImportTargetMode {
        AUTO,
        EMOJI,
        STICKER;

        @NotNull
        public static ImportTargetMode fromString(@Nullable String raw) {
            // Matches by prefix, so "emojis" or "emoji_only" give EMOJI and "stickers" gives
            // STICKER. Anything else, including null or blank, is AUTO.
            if (raw == null || raw.trim().isEmpty()) return AUTO;
            String clean = raw.trim().toLowerCase(Locale.ROOT);
            if (clean.startsWith("emoji")) return EMOJI;
            if (clean.startsWith("sticker")) return STICKER;
            return AUTO;
        }
    }

    /**
     * Mutable options read by importAdvancedSync. With the default rawSource "auto", plugin
     * folders are scanned first and imports/ only when none is found.
     */
    public static class ImportOptions {
        public String rawSource = "auto";
        public ImportSourceType sourceType = ImportSourceType.AUTO;
        public ImportTargetMode targetMode = ImportTargetMode.AUTO;
        /**
         * Null or blank becomes "auto", which lets resolveBaseCategory derive a category name from
         * the detected source.
         */
        @Nullable public String categoryId;
        /**
         * When non-null this replaces every entry's own permission. An empty string or "none"
         * clears permissions (see resolveEffectivePermission) and is also not written to newly
         * created categories.
         */
        @Nullable public String permission;
        @Nullable public String categoryDisplayName;
        /**
         * When set, previews and counts are built and the method returns before any backup
         * snapshot or disk write.
         */
        public boolean dryRun = false;
        /**
         * Lets ids already present in either YAML file be replaced, reusing their unicode,
         * large-unicode and custom model data. Without it such ids are skipped and counted.
         */
        public boolean overwrite = false;
    }

    /**
     * One report row. status is NEW, OVERWRITE, SKIPPED_DUPLICATE or MISSING_TEXTURE, as set by
     * importAdvancedSync and prepareSingleItem.
     */
    public static class ImportedItemPreview {
        public final String id;
        public final String code;
        public final String targetType;
        public final String category;
        public final String sourceFormat;
        public final String sourceDetail;
        public final boolean animatedMcmeta;
        public final String status;

        public ImportedItemPreview(String id, String code, String targetType, String category,
                                   String sourceFormat, String sourceDetail, boolean animatedMcmeta, String status) {
            this.id = id;
            this.code = code;
            this.targetType = targetType;
            this.category = category;
            this.sourceFormat = sourceFormat;
            this.sourceDetail = sourceDetail;
            this.animatedMcmeta = animatedMcmeta;
            this.status = status;
        }
    }

    /**
     * Summary of a plugin folder built by checkPluginFolder. estimatedEntriesCount comes from
     * fully parsing every glyph YAML, and textureFilesCount counts .png files recursively.
     */
    public static class DetectedPluginSource {
        public final ImportSourceType type;
        public final File rootDir;
        public final String label;
        public final int yamlFilesCount;
        public final int estimatedEntriesCount;
        public final int textureFilesCount;

        public DetectedPluginSource(ImportSourceType type, File rootDir, String label,
                                    int yamlFilesCount, int estimatedEntriesCount, int textureFilesCount) {
            this.type = type;
            this.rootDir = rootDir;
            this.label = label;
            this.yamlFilesCount = yamlFilesCount;
            this.estimatedEntriesCount = estimatedEntriesCount;
            this.textureFilesCount = textureFilesCount;
        }
    }

    /**
     * Built from a snapshot's manifest.yml. Missing keys fall back to the folder name, the
     * folder's modification time, "unknown", "AUTO" and 0.
     */
    public static class ImportBackupInfo {
        public final String backupId;
        public final long timestamp;
        public final String source;
        public final String sourceType;
        public final int importedCount;
        public final File directory;

        public ImportBackupInfo(String backupId, long timestamp, String source, String sourceType,
                                int importedCount, File directory) {
            this.backupId = backupId;
            this.timestamp = timestamp;
            this.source = source;
            this.sourceType = sourceType;
            this.importedCount = importedCount;
            this.directory = directory;
        }
    }

    /**
     * Outcome of an import or rollback. On failure errorMessage holds the reason and most counters
     * are zero.
     */
    public static class ImportResult {
        public final boolean success;
        public final int importedCount;
        public final String category;
        public final String errorMessage;
        public final long elapsedTimeMs;
        public final ImportSourceType detectedSourceType;
        public final int stickerCount;
        public final int emojiCount;
        public final int skippedCount;
        public final int missingTextureCount;
        public final int animatedMcmetaCount;
        public final boolean dryRun;
        @Nullable public final String backupId;
        @Nullable public final String emojiCategory;
        public final List<String> warnings;
        public final List<ImportedItemPreview> previews;

        /**
         * Short form used by the single-image path and rollback errors. It reports GENERIC_ARCHIVE
         * as the detected type, sets stickerCount to importedCount, zeroes the other counters and
         * carries no warnings or previews.
         */
        public ImportResult(boolean success, int importedCount, String category, String errorMessage, long elapsedTimeMs) {
            this(success, importedCount, category, errorMessage, elapsedTimeMs,
                    ImportSourceType.GENERIC_ARCHIVE,
                    importedCount, 0, 0, 0, 0, false, null, null,
                    Collections.emptyList(), Collections.emptyList());
        }

        public ImportResult(boolean success, int importedCount, String category, @Nullable String errorMessage,
                            long elapsedTimeMs, ImportSourceType detectedSourceType, int stickerCount, int emojiCount,
                            int skippedCount, int missingTextureCount, int animatedMcmetaCount, boolean dryRun,
                            @Nullable String backupId, @Nullable String emojiCategory,
                            @NotNull List<String> warnings, @NotNull List<ImportedItemPreview> previews) {
            this.success = success;
            this.importedCount = importedCount;
            this.category = category;
            this.errorMessage = errorMessage;
            this.elapsedTimeMs = elapsedTimeMs;
            // A null type is stored as AUTO, so readers never see null here.
            this.detectedSourceType = detectedSourceType != null ? detectedSourceType : ImportSourceType.AUTO;
            this.stickerCount = stickerCount;
            this.emojiCount = emojiCount;
            this.skippedCount = skippedCount;
            this.missingTextureCount = missingTextureCount;
            this.animatedMcmetaCount = animatedMcmetaCount;
            this.dryRun = dryRun;
            this.backupId = backupId;
            this.emojiCategory = emojiCategory;
            // Both lists are copied and then wrapped. Later edits to the caller's lists do not
            // change the result, and the result's lists reject modification.
            this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
            this.previews = Collections.unmodifiableList(new ArrayList<>(previews));
        }
    }

    /**
     * Intermediate form of one glyph, produced by the three parsers and the raw-image fallback and
     * consumed by the preparation loop in importAdvancedSync.
     */
    private static class ParsedGlyphEntry {
        String rawId;
        String code;
        @Nullable String displayName;
        /**
         * The reference as written in the source. It is also the starting detail text shown in
         * previews and warnings.
         */
        @Nullable String textureRef;
        @Nullable File resolvedTextureFile;
        @Nullable File mcmetaFile;
        @Nullable String yamlNamespace;
        /**
         * A namespace, YAML file name or parent folder name. classifyEntry searches it for sticker
         * and emoji keywords.
         */
        @Nullable String sourceCategoryHint;
        @Nullable String permission;
        /**
         * 0 means no height was given. The write phase then uses 9, and classifyEntry skips its
         * height test.
         */
        int fontHeight = 0;
        /**
         * MIN_VALUE marks an absent ascent, so that an explicit 0 still counts as a real value.
         */
        int fontAscent = Integer.MIN_VALUE;
        /**
         * A value above 1 in rows or cols turns a non-animated texture into a sprite sheet that is
         * sliced into cells.
         */
        int rows = 1;
        int cols = 1;
        boolean explicitEmojiHint = false;
        boolean explicitStickerHint = false;
        boolean animatedHint = false;
        /**
         * Label shown in previews and warnings. The parsers set it to ItemsAdder, Oraxen, Nexo,
         * ResourcePackFont or RawImage.
         */
        String sourceFormat = "RawImage";
        /**
         * Set only by font JSON parsing for grid cells. Such entries skip texture lookup and
         * mcmeta handling in the preparation loop.
         */
        @Nullable BufferedImage preSlicedImage;
        /**
         * Per-cell codes for grid entries in row-major order, so index 0 names cell (0,0).
         */
        List<String> placeholders = new ArrayList<>();
    }

    public PackImportManager(@NotNull StickerPlugin plugin) {
        // Plugin-bound mode: bundled defaults, scans of loaded stickers and a reload after writes
        // are all enabled.
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
        this.logger = plugin.getLogger();
        ensureImportsDirectory();
    }

    public PackImportManager(@NotNull File dataFolder, @Nullable Logger logger) {
        // Standalone mode with no plugin. A null logger is replaced by a named JDK logger so
        // logging calls never hit null.
        this.plugin = null;
        this.dataFolder = dataFolder;
        this.logger = logger != null ? logger : Logger.getLogger("PackImportManager");
        ensureImportsDirectory();
    }

    private void ensureImportsDirectory() {
        // Creates imports/ so there is a place to drop archives. A failed mkdirs is ignored; later
        // lookups simply find nothing.
        File importsDir = getImportsDirectory();
        if (!importsDir.exists()) {
            importsDir.mkdirs();
        }
    }

    @NotNull
    public File getImportsDirectory() {
        return new File(dataFolder, "imports");
    }

    @NotNull
    public File getBackupsDirectory() {
        return new File(dataFolder, "import_backups");
    }

    // =========================================================================
    //  PUBLIC ASYNC / SYNC API
    // =========================================================================

    @NotNull
    public CompletableFuture<ImportResult> importPackAsync(@NotNull String rawUrl, @NotNull String categoryId,
                                                           @Nullable String permission, @Nullable String categoryName) {
        // Forces every entry to STICKER. Otherwise it behaves like importAdvancedAsync with source
        // type AUTO, no dry run and no overwrite.
        ImportOptions opts = new ImportOptions();
        opts.rawSource = rawUrl;
        opts.categoryId = categoryId;
        opts.permission = permission;
        opts.categoryDisplayName = categoryName;
        opts.targetMode = ImportTargetMode.STICKER;
        return importAdvancedAsync(opts);
    }

    @NotNull
    public CompletableFuture<ImportResult> importEmojisAsync(@NotNull String rawUrl, @NotNull String categoryId,
                                                             @Nullable String permission, @Nullable String categoryName) {
        // Same as importPackAsync but forces every entry to EMOJI.
        ImportOptions opts = new ImportOptions();
        opts.rawSource = rawUrl;
        opts.categoryId = categoryId;
        opts.permission = permission;
        opts.categoryDisplayName = categoryName;
        opts.targetMode = ImportTargetMode.EMOJI;
        return importAdvancedAsync(opts);
    }

    @NotNull
    public CompletableFuture<ImportResult> importAdvancedAsync(@NotNull ImportOptions options) {
        // supplyAsync without an executor runs on the common ForkJoin pool. importAdvancedSync
        // catches its own exceptions, so the future normally completes with a result rather than
        // exceptionally.
        return CompletableFuture.supplyAsync(() -> importAdvancedSync(options));
    }

    /**
     * Runs the whole import on the calling thread and returns a failed ImportResult instead of
     * throwing. Steps run in a fixed order: resolve sources, parse, index existing YAML, prepare
     * and classify, assign categories and codes, then, unless dryRun, back up, write textures and
     * YAML, save, finalize the manifest and reload. The backup must come before the first write so
     * that rollback can restore replaced files.
     */
    @NotNull
    public ImportResult importAdvancedSync(@NotNull ImportOptions options) {
        long startTime = System.currentTimeMillis();
        // resolveSources registers every temp download and extraction folder here, so the finally
        // block can remove them on every exit path, including early returns.
        List<Path> tempDirs = new ArrayList<>();
        List<File> tempFiles = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<ImportedItemPreview> previews = new ArrayList<>();

        String rawSource = options.rawSource != null ? options.rawSource.trim() : "auto";
        String requestedCategory = options.categoryId != null && !options.categoryId.trim().isEmpty()
                ? options.categoryId.trim() : "auto";

        try {
            // May download and extract archives. A failed download or unzip throws and is turned
            // into a failed result by the catch below.
            List<ResolvedSource> sources = resolveSources(rawSource, options.sourceType, tempDirs, tempFiles);
            if (sources.isEmpty()) {
                return new ImportResult(false, 0, requestedCategory,
                        "No valid import source found for '" + rawSource + "' (checked plugins, imports/, local paths, and URLs).",
                        System.currentTimeMillis() - startTime,
                        options.sourceType, 0, 0, 0, 0, 0, options.dryRun,
                        null, null, warnings, previews);
            }

            // 2. Parse all entries across resolved sources
            List<ParsedGlyphEntry> parsedEntries = new ArrayList<>();
            // With several sources the result reports AUTO, and resolveBaseCategory then names the
            // category "imported".
            ImportSourceType primaryDetectedType = sources.size() > 1 ? ImportSourceType.AUTO : sources.get(0).type;

            for (ResolvedSource src : sources) {
                logger.info("[PackImporter] Scanning source (" + src.type.getDisplayName() + "): " + src.rootDir.getAbsolutePath());
                List<ParsedGlyphEntry> srcEntries = parseSourceDirectory(src.rootDir, src.type, warnings);
                parsedEntries.addAll(srcEntries);
            }

            if (parsedEntries.isEmpty()) {
                return new ImportResult(false, 0, requestedCategory,
                        "No importable ItemsAdder/Oraxen/Nexo glyphs, font definitions, or PNG textures found in source!",
                        System.currentTimeMillis() - startTime,
                        primaryDetectedType, 0, 0, 0, 0, 0, options.dryRun, null, null, warnings, previews);
            }

            // 3. Load Configs and Index existing IDs to prevent duplication
            File stickersFile = new File(dataFolder, "stickers.yml");
            File emojisFile = new File(dataFolder, "emojis.yml");
            // Configs are loaded once and changed in memory. They are saved only after every
            // texture is written, so an exception inside the loop leaves both YAML files unchanged
            // on disk.
            FileConfiguration stickersConfig = loadOrCreateYaml(stickersFile, "stickers.yml", "stickers");
            FileConfiguration emojisConfig = loadOrCreateYaml(emojisFile, "emojis.yml", "emojis");

            // These sets start with reserved values and values already in use. The allocators add
            // to them, so items in this batch never share a code point or custom model data value.
            Set<Integer> usedCodepoints = collectUsedCodepoints(stickersConfig, emojisConfig);
            Set<Integer> usedCmds = collectUsedCmds(stickersConfig);

            // Lower-cased ids already in each file. They decide whether an incoming id is skipped
            // or overwritten.
            Set<String> existingStickerIds = getSectionKeysLower(stickersConfig, "stickers");
            Set<String> existingEmojiIds = getSectionKeysLower(emojisConfig, "emojis");
            // Maps each existing code to its owner id. resolveUniqueCode reads it and adds every
            // code it hands out.
            Map<String, String> codeOwnerMap = collectExistingCodes(stickersConfig, emojisConfig);

            // 4. Expand Sprite Sheets / Flatten Grid / Classify
            List<PreparedItem> preparedItems = new ArrayList<>();
            // Ids claimed in this batch across all sources. The first entry to claim an id wins,
            // and later ones are warned about and dropped.
            Set<String> seenBatchIds = new HashSet<>();
            int missingTextureCount = 0;
            int animatedMcmetaCount = 0;
            int skippedCount = 0;
            // Numbers the entries whose id sanitizes to empty, giving item_1, item_2 and so on.
            int fallbackCounter = 0;

            for (ParsedGlyphEntry entry : parsedEntries) {
                // For example, "Happy-Cat!" becomes "happy_cat".
                String baseCleanId = sanitizeId(entry.rawId);
                if (baseCleanId.isEmpty()) {
                    fallbackCounter++;
                    baseCleanId = "item_" + fallbackCounter;
                }

                // detail starts as the texture reference and is later replaced by the file name or
                // a grid coordinate. It appears in previews and warnings.
                String detail = entry.textureRef != null ? entry.textureRef : baseCleanId;
                boolean isAnimated = entry.animatedHint;

                // Cells sliced from font JSON already carry their image, so they go straight to
                // preparation without a texture or mcmeta lookup.
                if (entry.preSlicedImage != null) {
                    if (!seenBatchIds.add(baseCleanId)) {
                        warnings.add("Duplicate ID in source skipped: " + baseCleanId + " (" + entry.sourceFormat + ")");
                        continue;
                    }
                    prepareSingleItem(baseCleanId, entry, entry.preSlicedImage, isAnimated, detail, requestedCategory,
                            options, existingStickerIds, existingEmojiIds, previews, preparedItems);
                    // Repeats prepareSingleItem's duplicate test, so this counter matches the
                    // SKIPPED_DUPLICATE previews it adds.
                    if (isItemSkipped(baseCleanId, existingStickerIds, existingEmojiIds, options.overwrite)) skippedCount++;
                    continue;
                }

                File texFile = entry.resolvedTextureFile;
                // A missing texture is reported once per id. The id is claimed even though nothing
                // is prepared, so a later entry with the same id is treated as a duplicate.
                if (texFile == null || !texFile.exists()) {
                    if (seenBatchIds.add(baseCleanId)) {
                        missingTextureCount++;
                        previews.add(new ImportedItemPreview(baseCleanId, ":" + baseCleanId + ":",
                                "UNKNOWN", requestedCategory, entry.sourceFormat, detail, false, "MISSING_TEXTURE"));
                        warnings.add("Missing texture for '" + baseCleanId + "': " + detail);
                    }
                    continue;
                }

                detail = texFile.getName();
                // ImageIO.read returns null for a format it cannot decode. That case is reported
                // exactly like a missing texture.
                BufferedImage rawImg = ImageIO.read(texFile);
                if (rawImg == null) {
                    if (seenBatchIds.add(baseCleanId)) {
                        missingTextureCount++;
                        previews.add(new ImportedItemPreview(baseCleanId, ":" + baseCleanId + ":",
                                "UNKNOWN", requestedCategory, entry.sourceFormat, detail, false, "MISSING_TEXTURE"));
                        warnings.add("Unreadable image for '" + baseCleanId + "': " + texFile.getAbsolutePath());
                    }
                    continue;
                }

                // An mcmeta chosen by the parser takes priority; otherwise <name>.png.mcmeta
                // beside the texture is tried. Animated metadata overrides the grid layout below.
                File mcmeta = entry.mcmetaFile != null ? entry.mcmetaFile : findMcmetaSibling(texFile);
                ImageProcessor.McmetaInfo mcmetaInfo = ImageProcessor.parseMcmeta(mcmeta);
                if (mcmetaInfo != null && mcmetaInfo.animated) {
                    isAnimated = true;
                }

                // Animated textures are never sliced. Their rows value goes to extractPrimaryFrame
                // instead.
                boolean isBitmapGrid = !isAnimated && (entry.cols > 1 || entry.rows > 1);

                if (isBitmapGrid) {
                    // Cells come back in row-major order. With cols = 3, index 5 is row 1, column
                    // 2, and its default id is <base>_r1_c2.
                    List<BufferedImage> cells = ImageProcessor.sliceBitmapGrid(rawImg, entry.rows, entry.cols);
                    int cellCap = Math.min(cells.size(), MAX_SHEET_CELLS);
                    for (int idx = 0; idx < cellCap; idx++) {
                        BufferedImage cell = cells.get(idx);
                        // A fully transparent cell gets no preview. It keeps its index, so later
                        // cells keep their coordinates and their matching placeholders.
                        if (!ImageProcessor.hasVisiblePixels(cell)) continue;
                        int r = idx / entry.cols;
                        int c = idx % entry.cols;
                        // Placeholders pair with cells by index, and a sanitized placeholder
                        // becomes the cell id, e.g. ":fire:" becomes "fire".
                        String cellRawCode = idx < entry.placeholders.size() ? entry.placeholders.get(idx) : null;
                        String cellId = null;
                        if (cellRawCode != null && !cellRawCode.trim().isEmpty()) {
                            cellId = sanitizeId(cellRawCode);
                        }
                        if (cellId == null || cellId.isEmpty()) {
                            cellId = baseCleanId + "_r" + r + "_c" + c;
                        }
                        if (!seenBatchIds.add(cellId)) {
                            warnings.add("Duplicate ID in source skipped: " + cellId + " (" + entry.sourceFormat + ")");
                            continue;
                        }
                        // Each cell gets its own 1×1, non-animated entry. It inherits hints,
                        // permission and font metrics from the sheet, so classification treats
                        // cells like the sheet.
                        ParsedGlyphEntry cellEntry = cloneEntryForCell(entry, cellId, cellRawCode, detail + "[" + r + "," + c + "]");
                        prepareSingleItem(cellId, cellEntry, cell, false, detail + "[" + r + "," + c + "]", requestedCategory,
                                options, existingStickerIds, existingEmojiIds, previews, preparedItems);
                        if (isItemSkipped(cellId, existingStickerIds, existingEmojiIds, options.overwrite)) skippedCount++;
                    }
                } else {
                    if (!seenBatchIds.add(baseCleanId)) {
                        warnings.add("Duplicate ID in source skipped: " + baseCleanId + " (" + entry.sourceFormat + ")");
                        continue;
                    }
                    BufferedImage primaryImage;
                    if (isAnimated) {
                        // Reduces the animation strip to one frame. Only that frame is stored, and
                        // animatedMcmetaCount counts these entries.
                        primaryImage = ImageProcessor.extractPrimaryFrame(rawImg, mcmeta, entry.rows);
                        animatedMcmetaCount++;
                    } else {
                        primaryImage = rawImg;
                    }
                    prepareSingleItem(baseCleanId, entry, primaryImage, isAnimated, detail, requestedCategory,
                            options, existingStickerIds, existingEmojiIds, previews, preparedItems);
                    if (isItemSkipped(baseCleanId, existingStickerIds, existingEmojiIds, options.overwrite)) skippedCount++;
                }
            }

            // 5. Handle Dry-Run Mode
            String baseCategory = resolveBaseCategory(requestedCategory, primaryDetectedType, sources);
            long plannedStickers = preparedItems.stream().filter(p -> p.type == VisualItemType.STICKER).count();
            long plannedEmojis = preparedItems.stream().filter(p -> p.type == VisualItemType.EMOJI).count();

            String stickerCat = baseCategory;
            String emojiCat = baseCategory;
            // Splits the category when both types occur: base "pack" gives stickers "pack" and
            // emojis "pack_emojis".
            if (plannedStickers > 0 && plannedEmojis > 0) {
                emojiCat = baseCategory + "_emojis";
            }
            // A name already used as a category in the other file gets a suffix. If emojis.yml has
            // categories.pack, stickers go to "pack_stickers".
            if (plannedStickers > 0 && emojisConfig.contains("categories." + stickerCat)) {
                stickerCat = baseCategory + "_stickers";
            }
            if (plannedEmojis > 0 && stickersConfig.contains("categories." + emojiCat)) {
                emojiCat = baseCategory + "_emojis";
            }

            for (PreparedItem prep : preparedItems) {
                prep.targetCategory = (prep.type == VisualItemType.EMOJI) ? emojiCat : stickerCat;
                // Codes are resolved in list order against the shared map. An earlier item keeps a
                // contested code, and a later one gets _2, _3 and so on.
                prep.code = resolveUniqueCode(prep.entry.code, prep.id, codeOwnerMap, options.overwrite);
                // prep.overwrite can be true only when options.overwrite let an existing id
                // through.
                String status = prep.overwrite ? "OVERWRITE" : "NEW";
                previews.add(new ImportedItemPreview(prep.id, prep.code, prep.type.name(), prep.targetCategory,
                        prep.entry.sourceFormat, prep.detail, prep.animated, status));
            }

            // The dry run returns here, before the backup and any disk write. importedCount is the
            // number of items that would be written.
            if (options.dryRun) {
                String summaryCat = (plannedStickers > 0) ? stickerCat : emojiCat;
                return new ImportResult(true, preparedItems.size(), summaryCat, null, System.currentTimeMillis() - startTime,
                        primaryDetectedType, (int) plannedStickers, (int) plannedEmojis, skippedCount,
                        missingTextureCount, animatedMcmetaCount, true, null,
                        (plannedEmojis > 0) ? emojiCat : null, warnings, previews);
            }

            // A real run with nothing prepared fails. The message tells all-duplicates apart from
            // nothing usable.
            if (preparedItems.isEmpty()) {
                String reason = skippedCount > 0
                        ? "All " + skippedCount + " matching entries already exist (use --overwrite to update them)."
                        : "No valid items could be prepared (missing textures: " + missingTextureCount + ").";
                return new ImportResult(false, 0, baseCategory, reason, System.currentTimeMillis() - startTime,
                        primaryDetectedType, 0, 0, skippedCount, missingTextureCount, animatedMcmetaCount, false, null, null, warnings, previews);
            }

            // 6. Actual Import Operations & File Output
            File packDir = new File(dataFolder, "resource_pack");
            // Emoji PNGs go under textures/font/emojis and sticker PNGs under
            // textures/item/stickers. The models and cit folders are only touched when overwrite
            // deletes stale files.
            File itemTexturesDir = new File(packDir, "assets/minecraft/textures/item/stickers");
            File emojiTexturesDir = new File(packDir, "assets/minecraft/textures/font/emojis");
            File itemModelsDir = new File(packDir, "assets/minecraft/models/item/stickers");
            File citDir = new File(packDir, "assets/minecraft/mcpatcher/cit/stickers");
            itemTexturesDir.mkdirs();
            emojiTexturesDir.mkdirs();

            // Each item lists all five paths it might create or delete, whatever its type. That
            // way the snapshot also covers stale files removed during an overwrite.
            List<File> plannedTargets = new ArrayList<>();
            for (PreparedItem prep : preparedItems) {
                plannedTargets.add(new File(emojiTexturesDir, prep.id + ".png"));
                plannedTargets.add(new File(itemTexturesDir, prep.id + ".png"));
                plannedTargets.add(new File(itemModelsDir, prep.id + ".json"));
                plannedTargets.add(new File(itemModelsDir, prep.id + "_mega.json"));
                plannedTargets.add(new File(citDir, prep.id + ".properties"));
            }

            // Must run before the first write. It copies both YAML files and every planned target
            // that already exists, and saves a manifest listing the targets that do not exist yet.
            BackupContext backupCtx = createBackupSnapshot(rawSource, primaryDetectedType, stickersFile, emojisFile, plannedTargets);

            boolean saveStickers = false;
            boolean saveEmojis = false;
            int importedStickers = 0;
            int importedEmojis = 0;

            // A category section is created only when missing, so an existing category keeps its
            // name, icon and permission.
            if (plannedStickers > 0) {
                ensureCategory(stickersConfig, stickerCat, options.categoryDisplayName, options.permission, "EMERALD", "Imported " + capitalize(stickerCat) + " Pack");
                saveStickers = true;
            }
            if (plannedEmojis > 0) {
                ensureCategory(emojisConfig, emojiCat, options.categoryDisplayName, options.permission, "PLAYER_HEAD", "Imported " + capitalize(emojiCat) + " Emojis");
                saveEmojis = true;
            }

            for (PreparedItem prep : preparedItems) {
                // Uses the source display name, or else a title-cased id, e.g. "happy_cat" becomes
                // "Happy Cat".
                String dispName = (prep.entry.displayName != null && !prep.entry.displayName.isEmpty())
                        ? prep.entry.displayName : formatDisplayName(prep.id);
                String effPerm = resolveEffectivePermission(options.permission, prep.entry.permission);

                if (prep.type == VisualItemType.EMOJI) {
                    File targetPng = new File(emojiTexturesDir, prep.id + ".png");
                    // Emoji textures are saved as decoded, without the processToRgbaPng step used
                    // for stickers.
                    ImageProcessor.savePng(prep.image, targetPng);

                    // When an id switches to emoji on overwrite, the old sticker entry and its
                    // texture, model, mega model and cit file are removed, so only one type
                    // remains for the id.
                    if (options.overwrite) {
                        if (stickersConfig.contains("stickers." + prep.id)) {
                            stickersConfig.set("stickers." + prep.id, null);
                            saveStickers = true;
                        }
                        File staleItemTex = new File(itemTexturesDir, prep.id + ".png");
                        if (staleItemTex.exists()) staleItemTex.delete();
                        File staleModel = new File(itemModelsDir, prep.id + ".json");
                        if (staleModel.exists()) staleModel.delete();
                        File staleMega = new File(itemModelsDir, prep.id + "_mega.json");
                        if (staleMega.exists()) staleMega.delete();
                        File staleCit = new File(citDir, prep.id + ".properties");
                        if (staleCit.exists()) staleCit.delete();
                    }

                    // On overwrite the existing code point is reused, so text already containing
                    // it still renders. Otherwise a fresh one comes from E200–E2FF and then
                    // E300–EDFF.
                    String existingUni = emojisConfig.getString("emojis." + prep.id + ".unicode", "");
                    String unicodeStr = (!existingUni.isEmpty() && options.overwrite) ? existingUni
                            : allocateNextEmojiUnicode(usedCodepoints);

                    // Height is capped at 24 and defaults to 9. Ascent is capped at the height and
                    // defaults to min(7, height). For example, height 30 with ascent 12 gives 24
                    // and 12, and height 6 with no ascent gives 6 and 6.
                    int fontHeight = prep.entry.fontHeight > 0 ? Math.min(24, prep.entry.fontHeight) : 9;
                    int fontAscent = prep.entry.fontAscent != Integer.MIN_VALUE
                            ? Math.min(fontHeight, prep.entry.fontAscent) : Math.min(7, fontHeight);

                    String secPath = "emojis." + prep.id;
                    emojisConfig.set(secPath + ".name", "<gold>" + dispName + "</gold>");
                    emojisConfig.set(secPath + ".code", prep.code);
                    emojisConfig.set(secPath + ".unicode", unicodeStr);
                    emojisConfig.set(secPath + ".category", emojiCat);
                    emojisConfig.set(secPath + ".font-height", fontHeight);
                    emojisConfig.set(secPath + ".font-ascent", fontAscent);
                    emojisConfig.set(secPath + ".allow-on-signs", true);
                    emojisConfig.set(secPath + ".allow-on-anvils", true);
                    emojisConfig.set(secPath + ".allow-in-books", true);
                    // With overwrite and no effective permission, a permission left over from the
                    // replaced entry is removed. A new entry has nothing to clear.
                    if (effPerm != null) {
                        emojisConfig.set(secPath + ".permission", effPerm);
                    } else if (options.overwrite) {
                        emojisConfig.set(secPath + ".permission", null);
                    }
                    saveEmojis = true;
                    importedEmojis++;
                } else {
                    File targetPng = new File(itemTexturesDir, prep.id + ".png");
                    // Sticker textures pass through processToRgbaPng with 128 before saving,
                    // unlike emoji textures.
                    BufferedImage optimized = ImageProcessor.processToRgbaPng(prep.image, 128, true);
                    ImageProcessor.savePng(optimized, targetPng);

                    // Mirrors the emoji branch: an emoji entry with the same id and its font
                    // texture are removed.
                    if (options.overwrite) {
                        if (emojisConfig.contains("emojis." + prep.id)) {
                            emojisConfig.set("emojis." + prep.id, null);
                            saveEmojis = true;
                        }
                        File staleEmojiTex = new File(emojiTexturesDir, prep.id + ".png");
                        if (staleEmojiTex.exists()) staleEmojiTex.delete();
                    }

                    // Existing values are read before the entry is rewritten so that overwrite can
                    // keep them. A custom model data of 0 means none was set.
                    String existingUni = stickersConfig.getString("stickers." + prep.id + ".unicode", "");
                    String existingLarge = stickersConfig.getString("stickers." + prep.id + ".large-unicode", "");
                    int existingCmd = stickersConfig.getInt("stickers." + prep.id + ".custom-model-data", 0);

                    String unicodeStr = (!existingUni.isEmpty() && options.overwrite) ? existingUni
                            : allocateNextStickerUnicode(usedCodepoints);
                    // The large code point comes from F000–F7FF. If that range is exhausted, the
                    // inline code point is reused.
                    String largeUnicodeStr = (!existingLarge.isEmpty() && options.overwrite) ? existingLarge
                            : allocateNextLargeStickerUnicode(usedCodepoints, unicodeStr);
                    int cmd = (existingCmd > 0 && options.overwrite) ? existingCmd : allocateNextCmd(usedCmds);

                    String secPath = "stickers." + prep.id;
                    stickersConfig.set(secPath + ".name", "<white>" + dispName + "</white>");
                    stickersConfig.set(secPath + ".code", prep.code);
                    stickersConfig.set(secPath + ".unicode", unicodeStr);
                    stickersConfig.set(secPath + ".large-unicode", largeUnicodeStr);
                    stickersConfig.set(secPath + ".category", stickerCat);
                    stickersConfig.set(secPath + ".icon-material", "PAPER");
                    stickersConfig.set(secPath + ".custom-model-data", cmd);
                    if (effPerm != null) {
                        stickersConfig.set(secPath + ".permission", effPerm);
                    } else if (options.overwrite) {
                        stickersConfig.set(secPath + ".permission", null);
                    }
                    stickersConfig.set(secPath + ".hover-text", Arrays.asList(
                            "<gradient:#FF5555:#FFAA00><b>" + dispName + "</b></gradient>",
                            "<gray>Category: <yellow>" + capitalize(stickerCat) + "</yellow></gray>",
                            "<gray>Chat: <aqua>" + prep.code + "</aqua></gray>"
                    ));
                    stickersConfig.set(secPath + ".newline-padding", 3);
                    saveStickers = true;
                    importedStickers++;
                }
            }

            // Each file is saved only when something in it changed, and only after every texture
            // has been written.
            if (saveStickers) stickersConfig.save(stickersFile);
            if (saveEmojis) emojisConfig.save(emojisFile);

            // The manifest was saved earlier without a count. This adds imported-count, which
            // listImportBackups reads.
            finalizeBackupManifest(backupCtx, importedStickers + importedEmojis);
            // The reload is handed to the scheduler, so the new entries show up after the
            // scheduler runs it.
            triggerPluginReload();

            // Stickers take precedence as the reported category when both types were imported.
            String primaryCategory = importedStickers > 0 ? stickerCat : emojiCat;
            return new ImportResult(true, importedStickers + importedEmojis, primaryCategory, null,
                    System.currentTimeMillis() - startTime, primaryDetectedType,
                    importedStickers, importedEmojis, skippedCount, missingTextureCount, animatedMcmetaCount,
                    false, backupCtx.backupId, (importedEmojis > 0) ? emojiCat : null, warnings, previews);

        } catch (Exception e) {
            logger.severe("[PackImporter] Import failed: " + e.getMessage());
            // Any failure during resolving, parsing or writing ends here. The message becomes
            // errorMessage, and warnings and previews gathered so far are still returned.
            return new ImportResult(false, 0, requestedCategory, e.getMessage(),
                    System.currentTimeMillis() - startTime,
                    options.sourceType, 0, 0, 0, 0, 0, options.dryRun, null, null, warnings, previews);
        } finally {
            // Runs on every exit: temp files first, then extraction folders recursively. Files
            // written under the data folder are not touched here.
            for (File f : tempFiles) {
                if (f != null && f.exists()) f.delete();
            }
            for (Path dir : tempDirs) {
                if (dir != null) deleteRecursively(dir.toFile());
            }
        }
    }

    /**
     * Downloads one image and adds it to stickers.yml as a sticker. emojis.yml is read only so
     * that new code points avoid values emojis already use. No backup snapshot is taken, and an
     * existing entry with the same cleaned id has its keys set again.
     */
    @NotNull
    public CompletableFuture<ImportResult> importSingleImageAsync(@NotNull String rawUrl, @NotNull String stickerId,
                                                                  @NotNull String categoryId, @Nullable String displayName,
                                                                  @Nullable String permission, double price,
                                                                  @Nullable String currency) {
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            File tempFile = null;
            try {
                // Drive links are rewritten first. The temp file is named .png whatever was
                // downloaded, and ImageIO recognizes the format from the content.
                String downloadUrl = resolveDirectUrl(rawUrl);
                tempFile = File.createTempFile("veba_single_img_", ".png");
                downloadFile(downloadUrl, tempFile);
                BufferedImage original = ImageIO.read(tempFile);
                if (original == null) {
                    return new ImportResult(false, 0, categoryId, "Invalid image format at URL!", System.currentTimeMillis() - startTime);
                }

                File stickersFile = new File(dataFolder, "stickers.yml");
                File emojisFile = new File(dataFolder, "emojis.yml");
                FileConfiguration config = loadOrCreateYaml(stickersFile, "stickers.yml", "stickers");
                FileConfiguration emojisConfig = loadOrCreateYaml(emojisFile, "emojis.yml", "emojis");

                // For example, "Funny Memes" becomes "funny_memes", and an id that sanitizes to
                // empty becomes "default".
                String catKey = sanitizeId(categoryId);
                if (catKey.isEmpty()) catKey = "default";
                ensureCategory(config, catKey, null, null, "EMERALD", capitalize(catKey) + " Pack");

                Set<Integer> usedCodepoints = collectUsedCodepoints(config, emojisConfig);
                Set<Integer> usedCmds = collectUsedCmds(config);

                File packDir = new File(dataFolder, "resource_pack");
                File itemTexturesDir = new File(packDir, "assets/minecraft/textures/item/stickers");
                itemTexturesDir.mkdirs();

                String cleanId = sanitizeId(stickerId);
                // An id that sanitizes to empty is replaced with a millisecond timestamp, so
                // repeated blank ids do not collide.
                if (cleanId.isEmpty()) cleanId = "sticker_" + System.currentTimeMillis();

                BufferedImage optimized = ImageProcessor.processToRgbaPng(original, 128, true);
                ImageProcessor.savePng(optimized, new File(itemTexturesDir, cleanId + ".png"));

                int finalCmd = allocateNextCmd(usedCmds);
                String unicodeStr = allocateNextStickerUnicode(usedCodepoints);
                String largeUnicodeStr = allocateNextLargeStickerUnicode(usedCodepoints, unicodeStr);

                // A supplied displayName is used as given, also as the first hover line. Otherwise
                // the formatted id is wrapped in white tags.
                String disp = (displayName != null && !displayName.isEmpty()) ? displayName : "<white>" + formatDisplayName(cleanId) + "</white>";
                String stickerSecPath = "stickers." + cleanId;
                config.set(stickerSecPath + ".name", disp);
                config.set(stickerSecPath + ".code", ":" + cleanId + ":");
                config.set(stickerSecPath + ".unicode", unicodeStr);
                config.set(stickerSecPath + ".large-unicode", largeUnicodeStr);
                config.set(stickerSecPath + ".category", catKey);
                config.set(stickerSecPath + ".icon-material", "PAPER");
                config.set(stickerSecPath + ".custom-model-data", finalCmd);
                if (permission != null && !permission.isEmpty()) {
                    config.set(stickerSecPath + ".permission", permission);
                }
                // Price and currency are stored only for a positive price. The currency is
                // upper-cased, and a fixed default is used when null.
                if (price > 0) {
                    config.set(stickerSecPath + ".price", price);
                    config.set(stickerSecPath + ".currency", (currency != null ? currency : "VAULT").toUpperCase());
                }
                config.set(stickerSecPath + ".hover-text", Arrays.asList(
                        disp,
                        "<gray>Category: <yellow>" + capitalize(catKey) + "</yellow></gray>",
                        "<gray>Chat: <aqua>:" + cleanId + ":</aqua></gray>"
                ));
                config.set(stickerSecPath + ".newline-padding", 3);

                config.save(stickersFile);
                triggerPluginReload();
                return new ImportResult(true, 1, catKey, null, System.currentTimeMillis() - startTime);

            } catch (Exception e) {
                logger.severe("[PackImporter] Single image import failed: " + e.getMessage());
                return new ImportResult(false, 0, categoryId, e.getMessage(), System.currentTimeMillis() - startTime);
            } finally {
                // The temp download is removed on every exit, whether or not the import succeeded.
                if (tempFile != null && tempFile.exists()) tempFile.delete();
            }
        });
    }

    // =========================================================================
    //  AUTO-DETECTION & HELPERS
    // =========================================================================

    @NotNull
    public List<DetectedPluginSource> detectAvailableSources() {
        // The plugins folder is taken to be the data folder's parent. The three known plugin
        // folders are checked in a fixed order, so results always follow that order.
        List<DetectedPluginSource> detected = new ArrayList<>();
        File pluginsDir = dataFolder.getParentFile();
        if (pluginsDir == null || !pluginsDir.exists() || !pluginsDir.isDirectory()) {
            return detected;
        }

        checkPluginFolder(pluginsDir, "ItemsAdder", ImportSourceType.ITEMSADDER, detected);
        checkPluginFolder(pluginsDir, "Oraxen", ImportSourceType.ORAXEN, detected);
        checkPluginFolder(pluginsDir, "Nexo", ImportSourceType.NEXO, detected);
        return detected;
    }

    @NotNull
    public List<File> detectLocalImportArchives() {
        // Only the top level of imports/ is listed: folders, .zip and .mcpack files, sorted
        // case-insensitively. resolveLocalFileOrFolder also accepts .jar when given directly, but
        // .jar files are not listed here.
        File importsDir = getImportsDirectory();
        if (!importsDir.exists() || !importsDir.isDirectory()) return Collections.emptyList();
        File[] files = importsDir.listFiles();
        if (files == null) return Collections.emptyList();

        List<File> results = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")
                    || f.getName().toLowerCase(Locale.ROOT).endsWith(".mcpack")) {
                results.add(f);
            }
        }
        results.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    private void checkPluginFolder(File pluginsDir, String pluginName, ImportSourceType type,
                                   List<DetectedPluginSource> out) {
        // The folder is found case-insensitively. The estimate parses every YAML the import would
        // parse, so it counts each entry that has a texture reference, even when the file is
        // missing. Warnings go to a discarded list, and a folder with no YAML and no PNG is not
        // reported.
        File dir = findChildIgnoreCase(pluginsDir, pluginName);
        if (dir == null || !dir.isDirectory()) return;

        int yamlCount = 0;
        int entryEstimate = 0;
        int pngCount = countFilesWithExtension(dir, ".png");
        List<File> ymlFiles = new ArrayList<>();

        if (type == ImportSourceType.ITEMSADDER) {
            collectItemsAdderConfigYamls(dir, ymlFiles);
        } else {
            collectGlyphYamls(dir, ymlFiles, type);
        }
        yamlCount = ymlFiles.size();

        List<String> dummyWarnings = new ArrayList<>();
        for (File yml : ymlFiles) {
            if (type == ImportSourceType.ITEMSADDER) {
                entryEstimate += parseItemsAdderYaml(yml, dir, dummyWarnings).size();
            } else {
                entryEstimate += parseOraxenOrNexoYaml(yml, dir, type, dummyWarnings).size();
            }
        }

        if (yamlCount > 0 || pngCount > 0) {
            out.add(new DetectedPluginSource(type, dir, pluginName, yamlCount, entryEstimate, pngCount));
        }
    }

    // =========================================================================
    //  UNDO / ROLLBACK SYSTEM
    // =========================================================================

    @NotNull
    public List<ImportBackupInfo> listImportBackups() {
        // Each subfolder with a manifest.yml becomes one entry; folders without one are ignored.
        // Newest timestamp comes first, and rollbackImportSync relies on that for "latest".
        File backupsDir = getBackupsDirectory();
        if (!backupsDir.exists() || !backupsDir.isDirectory()) return Collections.emptyList();
        File[] dirs = backupsDir.listFiles(File::isDirectory);
        if (dirs == null) return Collections.emptyList();

        List<ImportBackupInfo> list = new ArrayList<>();
        for (File d : dirs) {
            File manifest = new File(d, "manifest.yml");
            if (manifest.exists()) {
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(manifest);
                String id = cfg.getString("backup-id", d.getName());
                long ts = cfg.getLong("timestamp", d.lastModified());
                String src = cfg.getString("source", "unknown");
                String srcType = cfg.getString("source-type", "AUTO");
                int count = cfg.getInt("imported-count", 0);
                list.add(new ImportBackupInfo(id, ts, src, srcType, count, d));
            }
        }
        list.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return list;
    }

    @NotNull
    public CompletableFuture<ImportResult> rollbackImportAsync(@Nullable String backupId) {
        // Same pool and error handling pattern as importAdvancedAsync.
        return CompletableFuture.supplyAsync(() -> rollbackImportSync(backupId));
    }

    /**
     * Restores the YAML files, deletes the files the import created and copies back the files it
     * replaced. Null, blank or "latest" picks the newest snapshot; otherwise the id is matched
     * case-insensitively. The snapshot folder itself is kept, so the same rollback can run again.
     */
    @NotNull
    public ImportResult rollbackImportSync(@Nullable String backupId) {
        long start = System.currentTimeMillis();
        List<ImportBackupInfo> backups = listImportBackups();
        if (backups.isEmpty()) {
            return new ImportResult(false, 0, "rollback", "No import backups available to roll back.",
                    System.currentTimeMillis() - start);
        }

        ImportBackupInfo target = null;
        if (backupId == null || backupId.trim().isEmpty() || "latest".equalsIgnoreCase(backupId.trim())) {
            target = backups.get(0);
        } else {
            for (ImportBackupInfo info : backups) {
                if (info.backupId.equalsIgnoreCase(backupId.trim())) {
                    target = info;
                    break;
                }
            }
        }

        if (target == null) {
            return new ImportResult(false, 0, "rollback", "Backup snapshot '" + backupId + "' not found.",
                    System.currentTimeMillis() - start);
        }

        try {
            File manifestFile = new File(target.directory, "manifest.yml");
            YamlConfiguration manifest = YamlConfiguration.loadConfiguration(manifestFile);

            File stickersFile = new File(dataFolder, "stickers.yml");
            File emojisFile = new File(dataFolder, "emojis.yml");
            File bakStickers = new File(target.directory, "stickers.yml");
            File bakEmojis = new File(target.directory, "emojis.yml");

            // stickers-existed defaults to true. A manifest without the flag restores from the
            // copy when one exists and otherwise leaves the file alone. A file that did not exist
            // before the import is deleted.
            if (manifest.getBoolean("stickers-existed", true) && bakStickers.exists()) {
                Files.copy(bakStickers.toPath(), stickersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (!manifest.getBoolean("stickers-existed", true) && stickersFile.exists()) {
                stickersFile.delete();
            }

            if (manifest.getBoolean("emojis-existed", true) && bakEmojis.exists()) {
                Files.copy(bakEmojis.toPath(), emojisFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (!manifest.getBoolean("emojis-existed", true) && emojisFile.exists()) {
                emojisFile.delete();
            }

            // Each listed relative path is resolved under the data folder and used only when the
            // normalized result stays inside it, so an entry like "../x" is ignored.
            Path dataRoot = dataFolder.toPath().toAbsolutePath().normalize();
            for (String rel : manifest.getStringList("created-files")) {
                Path targetPath = dataRoot.resolve(rel).normalize();
                if (targetPath.startsWith(dataRoot)) {
                    Files.deleteIfExists(targetPath);
                }
            }

            // Copies of replaced files mirror their relative paths under textures/ in the
            // snapshot. Missing parent folders are recreated before copying back.
            File texBackupRoot = new File(target.directory, "textures");
            for (String rel : manifest.getStringList("overwritten-files")) {
                File bakTex = new File(texBackupRoot, rel);
                Path targetPath = dataRoot.resolve(rel).normalize();
                if (bakTex.exists() && targetPath.startsWith(dataRoot)) {
                    File parent = targetPath.toFile().getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    Files.copy(bakTex.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            triggerPluginReload();
            // Reports the imported count and source type recorded for the snapshot that was
            // reverted.
            return new ImportResult(true, target.importedCount, "rollback", null, System.currentTimeMillis() - start,
                    ImportSourceType.fromString(target.sourceType), 0, 0, 0, 0, 0, false, target.backupId, null, Collections.emptyList(), Collections.emptyList());
        } catch (Exception e) {
            return new ImportResult(false, 0, "rollback", "Rollback error: " + e.getMessage(),
                    System.currentTimeMillis() - start);
        }
    }

    // =========================================================================
    //  SOURCE RESOLUTION & ARCHIVE PARSING
    // =========================================================================

    private static class ResolvedSource {
        /**
         * label is the shown name: a plugin name, a file name or the raw URL. resolveBaseCategory
         * turns it into a category name.
         */
        final ImportSourceType type;
        final File rootDir;
        final String label;
        ResolvedSource(ImportSourceType type, File rootDir, String label) {
            this.type = type;
            this.rootDir = rootDir;
            this.label = label;
        }
    }

    /**
     * Checks input kinds in a fixed order: auto/all, plugin keywords, http(s) URLs, then local
     * paths. The first kind that matches decides the result even when it finds nothing, so "nexo"
     * always means the plugin keyword and never a folder of that name. An empty list means nothing
     * matched.
     */
    private List<ResolvedSource> resolveSources(String rawSource, ImportSourceType requestedType,
                                                List<Path> tempDirs, List<File> tempFiles) throws IOException {
        List<ResolvedSource> resolved = new ArrayList<>();
        // Lower case is used only for matching. rawSource keeps its original case for URLs and
        // paths.
        String lower = rawSource.toLowerCase(Locale.ROOT);

        // A. Auto-detect all available sources if auto/all keyword
        if ("auto".equals(lower) || "all".equals(lower)) {
            for (DetectedPluginSource det : detectAvailableSources()) {
                resolved.add(new ResolvedSource(det.type, det.rootDir, det.label));
            }
            // Plugin folders take precedence: archives and folders in imports/ are used only when
            // no plugin folder was detected.
            if (!resolved.isEmpty()) {
                return resolved;
            }
            for (File arch : detectLocalImportArchives()) {
                ResolvedSource rs = resolveLocalFileOrFolder(arch, requestedType, tempDirs);
                if (rs != null) resolved.add(rs);
            }
            return resolved;
        }

        // B. Direct plugin keywords
        if ("itemsadder".equals(lower) || "ia".equals(lower) || "items_adder".equals(lower)) {
            File dir = findPluginDirectory("ItemsAdder");
            if (dir != null) resolved.add(new ResolvedSource(ImportSourceType.ITEMSADDER, dir, "ItemsAdder"));
            return resolved;
        }
        if ("oraxen".equals(lower) || "orx".equals(lower)) {
            File dir = findPluginDirectory("Oraxen");
            if (dir != null) resolved.add(new ResolvedSource(ImportSourceType.ORAXEN, dir, "Oraxen"));
            return resolved;
        }
        if ("nexo".equals(lower) || "nx".equals(lower)) {
            File dir = findPluginDirectory("Nexo");
            if (dir != null) resolved.add(new ResolvedSource(ImportSourceType.NEXO, dir, "Nexo"));
            return resolved;
        }

        // C. HTTP URL download
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // The temp zip and extraction folder are registered for cleanup before they are
            // filled, so a failure partway through still gets them deleted.
            String downloadUrl = resolveDirectUrl(rawSource);
            logger.info("[PackImporter] Downloading archive from: " + downloadUrl);
            File tempZip = File.createTempFile("veba_pack_import_", ".zip");
            tempFiles.add(tempZip);
            downloadFile(downloadUrl, tempZip);

            Path tempDir = Files.createTempDirectory("veba_extracted_pack_");
            tempDirs.add(tempDir);
            unzip(tempZip, tempDir.toFile());
            File effectiveRoot = unwrapWrapperDirectory(tempDir.toFile());
            ImportSourceType detected = detectDirectorySourceType(effectiveRoot, requestedType);
            resolved.add(new ResolvedSource(detected, effectiveRoot, rawSource));
            return resolved;
        }

        // D. Local file/folder path
        File local = resolveLocalPath(rawSource);
        // Anything that is neither a folder nor a .zip, .mcpack or .jar file yields no source.
        if (local != null) {
            ResolvedSource rs = resolveLocalFileOrFolder(local, requestedType, tempDirs);
            if (rs != null) resolved.add(rs);
            return resolved;
        }

        return resolved;
    }

    @Nullable
    private File findPluginDirectory(String name) {
        File pluginsDir = dataFolder.getParentFile();
        if (pluginsDir != null && pluginsDir.exists()) {
            return findChildIgnoreCase(pluginsDir, name);
        }
        return null;
    }

    @Nullable
    private File findChildIgnoreCase(File parent, String targetName) {
        // Tries the exact name first. On a case-sensitive file system the scan then also finds,
        // for example, "itemsadder" when looking for "ItemsAdder". Only folders match.
        File direct = new File(parent, targetName);
        if (direct.exists() && direct.isDirectory()) return direct;
        File[] children = parent.listFiles(File::isDirectory);
        if (children != null) {
            for (File c : children) {
                if (c.getName().equalsIgnoreCase(targetName)) return c;
            }
        }
        return null;
    }

    @Nullable
    private File resolveLocalPath(String rawPath) {
        // Tried in order: as given (absolute, or relative to the process working folder), inside
        // imports/, then relative to the folder two levels above the data folder. The first
        // existing file or folder wins.
        File direct = new File(rawPath);
        if (direct.exists()) return direct;
        File inImports = new File(getImportsDirectory(), rawPath);
        if (inImports.exists()) return inImports;
        if (dataFolder.getParentFile() != null && dataFolder.getParentFile().getParentFile() != null) {
            File serverRoot = dataFolder.getParentFile().getParentFile();
            File fromRoot = new File(serverRoot, rawPath);
            if (fromRoot.exists()) return fromRoot;
        }
        return null;
    }

    @Nullable
    private ResolvedSource resolveLocalFileOrFolder(File file, ImportSourceType requestedType, List<Path> tempDirs) throws IOException {
        if (file.isDirectory()) {
            File effectiveRoot = unwrapWrapperDirectory(file);
            ImportSourceType detected = detectDirectorySourceType(effectiveRoot, requestedType);
            return new ResolvedSource(detected, effectiveRoot, file.getName());
        }

        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip") || name.endsWith(".mcpack") || name.endsWith(".jar")) {
            Path tempDir = Files.createTempDirectory("veba_local_import_");
            tempDirs.add(tempDir);
            unzip(file, tempDir.toFile());
            File effectiveRoot = unwrapWrapperDirectory(tempDir.toFile());
            ImportSourceType detected = detectDirectorySourceType(effectiveRoot, requestedType);
            return new ResolvedSource(detected, effectiveRoot, file.getName());
        }
        return null;
    }

    @NotNull
    private File unwrapWrapperDirectory(@NotNull File root) {
        File current = root;
        for (int depth = 0; depth < 3; depth++) {
            File[] children = current.listFiles(f -> !f.getName().startsWith(".") && !"__MACOSX".equals(f.getName()));
            if (children == null || children.length != 1 || !children[0].isDirectory()) {
                break;
            }
            String subName = children[0].getName().toLowerCase(Locale.ROOT);
            if ("contents".equals(subName) || "glyphs".equals(subName) || "pack".equals(subName)
                    || "assets".equals(subName) || "data".equals(subName) || "textures".equals(subName)) {
                break;
            }
            current = children[0];
        }
        return current;
    }

    @NotNull
    ImportSourceType detectDirectorySourceType(@NotNull File rootDir, @NotNull ImportSourceType requestedType) {
        if (requestedType != ImportSourceType.AUTO) return requestedType;

        String dirName = rootDir.getName().toLowerCase(Locale.ROOT);

        if (new File(rootDir, "contents").isDirectory() || new File(rootDir, "data/items_packs").isDirectory()) {
            return ImportSourceType.ITEMSADDER;
        }
        if (new File(rootDir, "glyphs").isDirectory()) {
            if (dirName.contains("nexo") || (new File(rootDir, "pack/assets").isDirectory() && !new File(rootDir, "pack/textures").isDirectory())) {
                return ImportSourceType.NEXO;
            }
            return ImportSourceType.ORAXEN;
        }

        // Scan root and subdirectories for catalog YAMLs
        List<File> ymls = new ArrayList<>();
        // YAML files are visited in name-sorted, depth-first order, so the first matching file
        // decides the type.
        collectFiles(rootDir, ymls, ".yml", ".yaml");
        for (File yml : ymls) {
            YamlConfiguration cfg = safeLoadYaml(yml);
            if (cfg == null) continue;
            if (cfg.isConfigurationSection("font_images")) return ImportSourceType.ITEMSADDER;
            if (looksLikeOraxenOrNexoGlyphYaml(cfg)) {
                return dirName.contains("nexo") ? ImportSourceType.NEXO : ImportSourceType.ORAXEN;
            }
        }

        // Scan for font/*.json
        List<File> fontJsons = collectFontJsons(rootDir);
        if (!fontJsons.isEmpty()) return ImportSourceType.RESOURCE_PACK;

        if (dirName.contains("itemsadder")) return ImportSourceType.ITEMSADDER;
        if (dirName.contains("nexo")) return ImportSourceType.NEXO;
        if (dirName.contains("oraxen")) return ImportSourceType.ORAXEN;

        return ImportSourceType.GENERIC_ARCHIVE;
    }

    // =========================================================================
    //  PARSING ENGINES
    // =========================================================================

    private List<ParsedGlyphEntry> parseSourceDirectory(File rootDir, ImportSourceType sourceType, List<String> warnings) {
        // ITEMSADDER, ORAXEN and NEXO use their own parsers. The font JSON and raw-image fallbacks
        // run only while nothing has been found, so a pack with working YAML never also imports
        // its loose images.
        List<ParsedGlyphEntry> entries = new ArrayList<>();

        if (sourceType == ImportSourceType.ITEMSADDER) {
            List<File> ymls = new ArrayList<>();
            collectItemsAdderConfigYamls(rootDir, ymls);
            for (File yml : ymls) {
                entries.addAll(parseItemsAdderYaml(yml, rootDir, warnings));
            }
        } else if (sourceType == ImportSourceType.ORAXEN || sourceType == ImportSourceType.NEXO) {
            List<File> ymls = new ArrayList<>();
            collectGlyphYamls(rootDir, ymls, sourceType);
            for (File yml : ymls) {
                entries.addAll(parseOraxenOrNexoYaml(yml, rootDir, sourceType, warnings));
            }
        }

        // Font JSON fallback (assets/*/font)
        if (entries.isEmpty()) {
            List<File> fontJsons = collectFontJsons(rootDir);
            for (File fj : fontJsons) {
                entries.addAll(parseResourcePackFontJson(fj, rootDir, warnings));
            }
        }

        // Raw PNG fallback
        if (entries.isEmpty()) {
            List<File> images = new ArrayList<>();
            collectRawImages(rootDir, images);
            for (File img : images) {
                ParsedGlyphEntry e = new ParsedGlyphEntry();
                // The id comes from the file name without its image extension. The emoji or
                // sticker hint comes from the whole absolute path, and emoji wins when both words
                // appear, e.g. ".../emotes/wave.png" is hinted as emoji.
                e.rawId = stripImageExtension(img.getName());
                e.code = ":" + sanitizeId(e.rawId) + ":";
                e.resolvedTextureFile = img;
                e.mcmetaFile = findMcmetaSibling(img);
                e.textureRef = img.getName();
                e.sourceFormat = "RawImage";
                e.sourceCategoryHint = inferHintFromPath(rootDir, img);
                String lowerPath = img.getAbsolutePath().toLowerCase(Locale.ROOT);
                if (lowerPath.contains("emoji") || lowerPath.contains("emote")) e.explicitEmojiHint = true;
                else if (lowerPath.contains("sticker")) e.explicitStickerHint = true;
                entries.add(e);
            }
        }

        return entries;
    }

    /**
     * Namespaces under contents/ are visited alphabetically, each using its configs/ folder when
     * present or else the whole namespace folder. data/items_packs is added after that. Only when
     * both give nothing is every YAML under the root taken.
     */
    private void collectItemsAdderConfigYamls(File rootDir, List<File> out) {
        File contentsDir = new File(rootDir, "contents");
        if (contentsDir.isDirectory()) {
            File[] namespaces = contentsDir.listFiles(File::isDirectory);
            if (namespaces != null) {
                Arrays.sort(namespaces, Comparator.comparing(File::getName));
                for (File nsDir : namespaces) {
                    File configsDir = new File(nsDir, "configs");
                    if (configsDir.isDirectory()) {
                        collectFiles(configsDir, out, ".yml", ".yaml");
                    } else {
                        collectFiles(nsDir, out, ".yml", ".yaml");
                    }
                }
            }
        }

        File legacyPacks = new File(rootDir, "data/items_packs");
        if (legacyPacks.isDirectory()) {
            collectFiles(legacyPacks, out, ".yml", ".yaml");
        }

        if (out.isEmpty()) {
            collectFiles(rootDir, out, ".yml", ".yaml");
        }
    }

    /**
     * Prefers the glyphs/ folder. Otherwise every YAML is loaded and kept when
     * looksLikeOraxenOrNexoGlyphYaml accepts it. The type argument is not consulted.
     */
    private void collectGlyphYamls(File rootDir, List<File> out, ImportSourceType type) {
        File glyphsDir = new File(rootDir, "glyphs");
        if (glyphsDir.isDirectory()) {
            collectFiles(glyphsDir, out, ".yml", ".yaml");
        }
        // Fallback for any loose or nested definitions matching glyph layout
        if (out.isEmpty()) {
            List<File> all = new ArrayList<>();
            collectFiles(rootDir, all, ".yml", ".yaml");
            for (File yml : all) {
                YamlConfiguration cfg = safeLoadYaml(yml);
                if (cfg != null && looksLikeOraxenOrNexoGlyphYaml(cfg)) {
                    out.add(yml);
                }
            }
        }
    }

    /**
     * Inspects the glyphs section, or the top-level keys when that section is absent. A single
     * entry with texture plus any one of the listed layout keys is enough.
     */
    private boolean looksLikeOraxenOrNexoGlyphYaml(YamlConfiguration cfg) {
        ConfigurationSection glyphRoot = cfg.isConfigurationSection("glyphs") ? cfg.getConfigurationSection("glyphs") : cfg;
        if (glyphRoot == null) return false;
        for (String key : glyphRoot.getKeys(false)) {
            ConfigurationSection sec = glyphRoot.getConfigurationSection(key);
            if (sec == null) continue;
            if (sec.contains("texture") && (sec.contains("ascent") || sec.contains("height") || sec.contains("char") || sec.contains("chars") || sec.contains("placeholders") || sec.contains("rows") || sec.contains("columns") || sec.contains("is_emoji") || sec.contains("tabcomplete") || sec.contains("chat"))) {
                return true;
            }
        }
        return false;
    }

    private List<ParsedGlyphEntry> parseItemsAdderYaml(File ymlFile, File rootDir, List<String> warnings) {
        List<ParsedGlyphEntry> result = new ArrayList<>();
        YamlConfiguration cfg = safeLoadYaml(ymlFile);
        if (cfg == null) return result;

        // The namespace comes from info.namespace, or failing that from a contents/<ns>/ path, and
        // may stay null.
        String ns = cfg.getString("info.namespace");
        if (ns == null || ns.trim().isEmpty()) {
            ns = inferItemsAdderNamespaceFromPath(rootDir, ymlFile);
        }

        parseItemsAdderSection(cfg.getConfigurationSection("font_images"), ns, ymlFile, rootDir, false, result);
        // Entries in the emojis section are marked as emoji. Entries in font_images keep only
        // their own is_emoji flag.
        parseItemsAdderSection(cfg.getConfigurationSection("emojis"), ns, ymlFile, rootDir, true, result);

        return result;
    }

    private void parseItemsAdderSection(@Nullable ConfigurationSection sec, @Nullable String yamlNamespace,
                                        File ymlFile, File rootDir, boolean isEmojiSection, List<ParsedGlyphEntry> out) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            ConfigurationSection entrySec = sec.getConfigurationSection(key);
            if (entrySec == null) continue;

            // The texture is read from path, then texture, then image. An entry with none of these
            // is skipped without a warning.
            String texPath = entrySec.getString("path");
            if (texPath == null || texPath.trim().isEmpty()) texPath = entrySec.getString("texture");
            if (texPath == null || texPath.trim().isEmpty()) texPath = entrySec.getString("image");
            if (texPath == null || texPath.trim().isEmpty()) continue;

            ParsedGlyphEntry e = new ParsedGlyphEntry();
            e.rawId = key;
            e.code = ":" + sanitizeId(key) + ":";
            e.displayName = entrySec.getString("name");
            e.textureRef = texPath.trim();
            e.yamlNamespace = yamlNamespace;
            // Uses the namespace, or the YAML file name without extension when there is no
            // namespace.
            e.sourceCategoryHint = (yamlNamespace != null && !yamlNamespace.isEmpty()) ? yamlNamespace : stripExtension(ymlFile.getName());
            e.permission = entrySec.getString("permission");

            // scale_ratio takes precedence over height, and y_position over ascent. An absent
            // ascent keeps its MIN_VALUE marker.
            e.fontHeight = entrySec.getInt("scale_ratio", entrySec.getInt("height", 0));
            if (entrySec.contains("y_position")) {
                e.fontAscent = entrySec.getInt("y_position");
            } else if (entrySec.contains("ascent")) {
                e.fontAscent = entrySec.getInt("ascent");
            }

            // columns takes precedence over cols. Both rows and columns are at least 1, so zero or
            // negative values mean a single image.
            e.rows = Math.max(1, entrySec.getInt("rows", 1));
            e.cols = Math.max(1, entrySec.getInt("columns", entrySec.getInt("cols", 1)));
            e.animatedHint = entrySec.getBoolean("animated", false);
            e.explicitEmojiHint = isEmojiSection || entrySec.getBoolean("is_emoji", false);
            e.sourceFormat = "ItemsAdder";

            List<String> phs = entrySec.getStringList("placeholders");
            if (!phs.isEmpty()) e.placeholders.addAll(phs);

            // The namespace and the YAML's folder widen the search, so relative references next to
            // the config also resolve.
            e.resolvedTextureFile = resolveTextureFile(e.textureRef, yamlNamespace, rootDir, ymlFile.getParentFile());
            if (e.resolvedTextureFile != null) {
                e.mcmetaFile = findMcmetaSibling(e.resolvedTextureFile);
            }

            out.add(e);
        }
    }

    private List<ParsedGlyphEntry> parseOraxenOrNexoYaml(File ymlFile, File rootDir, ImportSourceType type, List<String> warnings) {
        List<ParsedGlyphEntry> result = new ArrayList<>();
        YamlConfiguration cfg = safeLoadYaml(ymlFile);
        if (cfg == null) return result;

        ConfigurationSection glyphRoot = cfg.isConfigurationSection("glyphs") ? cfg.getConfigurationSection("glyphs") : cfg;
        if (glyphRoot == null) return result;

        String formatLabel = (type == ImportSourceType.NEXO) ? "Nexo" : "Oraxen";
        String catHint = stripExtension(ymlFile.getName());

        for (String key : glyphRoot.getKeys(false)) {
            ConfigurationSection sec = glyphRoot.getConfigurationSection(key);
            if (sec == null) continue;

            String tex = sec.getString("texture");
            if (tex == null || tex.trim().isEmpty()) continue;

            ParsedGlyphEntry e = new ParsedGlyphEntry();
            e.rawId = key;
            e.textureRef = tex.trim();
            e.displayName = sec.getString("name");
            // Falls back to chat.permission when there is no top-level permission.
            e.permission = sec.getString("permission", sec.getString("chat.permission"));

            e.fontHeight = sec.getInt("height", 0);
            if (sec.contains("ascent")) e.fontAscent = sec.getInt("ascent");

            e.rows = Math.max(1, sec.getInt("rows", 1));
            e.cols = Math.max(1, sec.getInt("columns", sec.getInt("cols", 1)));
            e.animatedHint = sec.getBoolean("animated", false);
            // is_emoji takes precedence over emoji. Neither key sets a sticker hint, so non-emoji
            // glyphs are left to the other tests.
            e.explicitEmojiHint = sec.getBoolean("is_emoji", sec.getBoolean("emoji", false));
            e.sourceCategoryHint = catHint;
            e.sourceFormat = formatLabel;

            // Lookup order is the placeholders list, then placeholder, then chat.placeholders,
            // then chat.placeholder; the first non-empty source wins.
            List<String> placeholders = sec.getStringList("placeholders");
            if (placeholders.isEmpty() && sec.isString("placeholder")) placeholders = Collections.singletonList(sec.getString("placeholder"));
            if (placeholders.isEmpty()) placeholders = sec.getStringList("chat.placeholders");
            if (placeholders.isEmpty() && sec.isString("chat.placeholder")) placeholders = Collections.singletonList(sec.getString("chat.placeholder"));
            e.placeholders.addAll(placeholders);

            if (!placeholders.isEmpty()) {
                // The first placeholder becomes the chat code. Without placeholders the key is
                // used, e.g. "Big Smile" gives ":big_smile:".
                e.code = normalizeCodeOrFallback(placeholders.get(0), sanitizeId(key));
            } else {
                e.code = ":" + sanitizeId(key) + ":";
            }

            // No namespace is passed, so a reference without one resolves under minecraft.
            e.resolvedTextureFile = resolveTextureFile(e.textureRef, null, rootDir, ymlFile.getParentFile());
            if (e.resolvedTextureFile != null) {
                e.mcmetaFile = findMcmetaSibling(e.resolvedTextureFile);
            }
            result.add(e);
        }

        return result;
    }

    /**
     * Reads bitmap providers from a font JSON. Any exception becomes one warning, and entries
     * parsed before the failure are still returned.
     */
    private List<ParsedGlyphEntry> parseResourcePackFontJson(File jsonFile, File rootDir, List<String> warnings) {
        List<ParsedGlyphEntry> result = new ArrayList<>();
        try {
            String raw = Files.readString(jsonFile.toPath(), StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) return result;

            JsonObject obj = parsed.getAsJsonObject();
            if (!obj.has("providers") || !obj.get("providers").isJsonArray()) return result;

            JsonArray providers = obj.getAsJsonArray("providers");
            for (JsonElement el : providers) {
                if (!el.isJsonObject()) continue;
                JsonObject p = el.getAsJsonObject();
                String type = p.has("type") ? p.get("type").getAsString() : "";
                if (!"bitmap".equalsIgnoreCase(type)) continue;
                if (!p.has("file")) continue;

                String fileRef = p.get("file").getAsString();
                // Providers whose file reference contains gui_mega_bg are skipped entirely.
                if (fileRef.contains("gui_mega_bg")) continue;

                // Missing or non-primitive height gives 0 and ascent gives MIN_VALUE, the same
                // "not given" markers the YAML parsers use.
                int height = p.has("height") && p.get("height").isJsonPrimitive() ? p.get("height").getAsInt() : 0;
                int ascent = p.has("ascent") && p.get("ascent").isJsonPrimitive() ? p.get("ascent").getAsInt() : Integer.MIN_VALUE;

                List<String> rows = new ArrayList<>();
                if (p.has("chars") && p.get("chars").isJsonArray()) {
                    for (JsonElement r : p.getAsJsonArray("chars")) {
                        if (r.isJsonPrimitive()) rows.add(r.getAsString());
                    }
                }

                File texFile = resolveTextureFile(fileRef, null, rootDir, jsonFile.getParentFile());

                String baseId = sanitizeId(stripImageExtension(extractFilename(fileRef)));
                if (baseId.isEmpty()) baseId = "font_glyph";

                // For example, chars ["ab", "cde"] gives rowCount 2 and colCount 3, so six cells
                // are sliced. Counting code points treats a supplementary character as one column.
                int rowCount = Math.max(1, rows.size());
                int colCount = 1;
                for (String r : rows) colCount = Math.max(colCount, r.codePointCount(0, r.length()));

                // A single-character provider becomes a texture entry that is read later, so a
                // missing texture is reported then as MISSING_TEXTURE.
                if (rowCount == 1 && colCount == 1) {
                    ParsedGlyphEntry e = new ParsedGlyphEntry();
                    e.rawId = baseId;
                    e.code = ":" + baseId + ":";
                    e.textureRef = fileRef;
                    e.resolvedTextureFile = texFile;
                    if (texFile != null) e.mcmetaFile = findMcmetaSibling(texFile);
                    e.fontHeight = height;
                    e.fontAscent = ascent;
                    e.sourceFormat = "ResourcePackFont";
                    result.add(e);
                } else {
                    // Grids are sliced here. A missing or unreadable sheet skips the provider with
                    // no warning.
                    if (texFile == null || !texFile.exists()) continue;
                    BufferedImage sheet = ImageIO.read(texFile);
                    if (sheet == null) continue;

                    List<BufferedImage> cells = ImageProcessor.sliceBitmapGrid(sheet, rowCount, colCount);
                    int cellCap = Math.min(cells.size(), MAX_SHEET_CELLS);
                    for (int idx = 0; idx < cellCap; idx++) {
                        BufferedImage cell = cells.get(idx);
                        if (!ImageProcessor.hasVisiblePixels(cell)) continue;
                        int r = idx / colCount;
                        int c = idx % colCount;
                        String cellId = baseId + "_r" + r + "_c" + c;

                        ParsedGlyphEntry e = new ParsedGlyphEntry();
                        e.rawId = cellId;
                        e.code = ":" + cellId + ":";
                        e.textureRef = fileRef + "[" + r + "," + c + "]";
                        e.preSlicedImage = cell;
                        e.fontHeight = height;
                        e.fontAscent = ascent;
                        e.sourceFormat = "ResourcePackFont";
                        result.add(e);
                    }
                }
            }
        } catch (Exception e) {
            warnings.add("Failed to parse font JSON " + jsonFile.getName() + ": " + e.getMessage());
        }
        return result;
    }

    @Nullable
    File resolveTextureFile(@NotNull String textureRef, @Nullable String yamlNamespace, @NotNull File rootDir, @Nullable File yamlParentDir) {
        String ref = textureRef.trim().replace('\\', '/');
        if (ref.isEmpty()) return null;

        String texNs = null;
        String subPath = ref;

        // Only a colon after the first character splits off a namespace, e.g. "myns:emoji/smile"
        // gives namespace myns and path emoji/smile.
        int colon = ref.indexOf(':');
        if (colon > 0) {
            texNs = ref.substring(0, colon);
            subPath = ref.substring(colon + 1);
        }

        while (subPath.startsWith("/")) subPath = subPath.substring(1);
        // Leading slashes and a textures/ prefix are dropped, and .png is added when missing, so
        // "textures/emoji/smile" becomes "emoji/smile.png".
        if (subPath.startsWith("textures/")) subPath = subPath.substring("textures/".length());
        if (!subPath.toLowerCase(Locale.ROOT).endsWith(".png")) subPath = subPath + ".png";

        // The namespace comes from the reference, then from the YAML, then defaults to minecraft.
        String effectiveNs = (texNs != null && !texNs.isEmpty()) ? texNs
                : (yamlNamespace != null && !yamlNamespace.isEmpty() ? yamlNamespace : "minecraft");

        // Candidates are checked in insertion order, and the first existing regular file wins.
        List<File> candidates = new ArrayList<>();

        // 1. Patterns matching ItemsAdder / Oraxen structures under rootDir
        candidates.add(new File(rootDir, "contents/" + effectiveNs + "/resourcepack/assets/" + effectiveNs + "/textures/" + subPath));
        candidates.add(new File(rootDir, "contents/" + effectiveNs + "/resourcepack/" + effectiveNs + "/textures/" + subPath));

        if (yamlNamespace != null && !yamlNamespace.isEmpty()) {
            candidates.add(new File(rootDir, "contents/" + yamlNamespace + "/resourcepack/assets/" + effectiveNs + "/textures/" + subPath));
            candidates.add(new File(rootDir, "contents/" + yamlNamespace + "/resourcepack/" + effectiveNs + "/textures/" + subPath));
            candidates.add(new File(rootDir, "contents/" + yamlNamespace + "/textures/" + subPath));
            candidates.add(new File(rootDir, "contents/" + yamlNamespace + "/" + subPath));
        }

        // 2. Paths matching typical local exports under rootDir
        candidates.add(new File(rootDir, "data/resource_pack/assets/" + effectiveNs + "/textures/" + subPath));
        candidates.add(new File(rootDir, "output/generated/assets/" + effectiveNs + "/textures/" + subPath));
        candidates.add(new File(rootDir, "pack/textures/" + subPath));
        candidates.add(new File(rootDir, "pack/assets/" + effectiveNs + "/textures/" + subPath));
        candidates.add(new File(rootDir, "pack/assets/minecraft/textures/" + subPath));
        candidates.add(new File(rootDir, "pack/" + subPath));
        candidates.add(new File(rootDir, "resourcepack/" + subPath));
        candidates.add(new File(rootDir, "assets/" + effectiveNs + "/textures/" + subPath));
        candidates.add(new File(rootDir, "assets/minecraft/textures/" + subPath));
        candidates.add(new File(rootDir, "textures/" + subPath));
        candidates.add(new File(rootDir, subPath));

        if (yamlParentDir != null) {
            // Looks next to the YAML both at the full sub-path and at the bare file name.
            candidates.add(new File(yamlParentDir, subPath));
            candidates.add(new File(yamlParentDir, extractFilename(subPath)));
        }

        for (File c : candidates) {
            if (c.exists() && c.isFile()) return c;
        }

        // 3. Search every contents namespace, then fall back to a recursive search by file name
        File contentsDir = new File(rootDir, "contents");
        if (contentsDir.isDirectory()) {
            File[] nsDirs = contentsDir.listFiles(File::isDirectory);
            if (nsDirs != null) {
                for (File nsDir : nsDirs) {
                    File c1 = new File(nsDir, "resourcepack/assets/" + effectiveNs + "/textures/" + subPath);
                    if (c1.exists() && c1.isFile()) return c1;
                    File c2 = new File(nsDir, "resourcepack/assets/minecraft/textures/" + subPath);
                    if (c2.exists() && c2.isFile()) return c2;
                    File c3 = new File(nsDir, "textures/" + subPath);
                    if (c3.exists() && c3.isFile()) return c3;
                }
            }
        }

        // Last resort: the first file found depth-first under the root whose name matches,
        // ignoring case.
        String targetName = extractFilename(subPath);
        return findFileByName(rootDir, targetName);
    }

    @Nullable
    private File findMcmetaSibling(@NotNull File textureFile) {
        // For example, wave.png is paired with wave.png.mcmeta in the same folder.
        File mcmeta = new File(textureFile.getParentFile(), textureFile.getName() + ".mcmeta");
        return (mcmeta.exists() && mcmeta.isFile()) ? mcmeta : null;
    }

    @NotNull
    VisualItemType classifyEntry(@NotNull ParsedGlyphEntry entry, @NotNull BufferedImage primaryImage, @NotNull ImportTargetMode mode) {
        if (mode == ImportTargetMode.EMOJI) return VisualItemType.EMOJI;
        if (mode == ImportTargetMode.STICKER) return VisualItemType.STICKER;

        // Explicit YAML hints
        if (entry.explicitEmojiHint && !entry.explicitStickerHint) return VisualItemType.EMOJI;
        if (entry.explicitStickerHint && !entry.explicitEmojiHint) return VisualItemType.STICKER;

        // Font height metrics
        if (entry.fontHeight > 0) {
            // Heights from 19 to 23 match neither test and fall through to keywords and size.
            if (entry.fontHeight <= 18) return VisualItemType.EMOJI;
            if (entry.fontHeight >= 24) return VisualItemType.STICKER;
        }

        int maxDim = Math.max(primaryImage.getWidth(), primaryImage.getHeight());
        // Keywords are searched in the id, texture reference and category hint together,
        // lower-cased.
        String combinedHints = (entry.rawId + " " + (entry.textureRef != null ? entry.textureRef : "") + " " + (entry.sourceCategoryHint != null ? entry.sourceCategoryHint : "")).toLowerCase(Locale.ROOT);

        boolean hasEmojiKeyword = combinedHints.contains("emoji") || combinedHints.contains("emote")
                || combinedHints.contains("badge") || combinedHints.contains("rank")
                || combinedHints.contains("icon") || combinedHints.contains("symbol");
        boolean hasStickerKeyword = combinedHints.contains("sticker") || combinedHints.contains("meme")
                || combinedHints.contains("portrait");

        // A sticker keyword decides only without an emoji keyword, and an emoji keyword decides
        // only for images at most 64 pixels on their longest side.
        if (hasStickerKeyword && !hasEmojiKeyword) return VisualItemType.STICKER;
        if (hasEmojiKeyword && maxDim <= 64) return VisualItemType.EMOJI;

        // For example, a 32×32 image becomes EMOJI, while a 128×128 image named "rank_icon"
        // becomes STICKER because it fails both the keyword size limit and this one.
        return maxDim <= 48 ? VisualItemType.EMOJI : VisualItemType.STICKER;
    }

    // =========================================================================
    //  ID MANAGERS, DATA LOADERS, DISK UPDATING
    // =========================================================================

    private Set<Integer> collectUsedCodepoints(FileConfiguration stickersCfg, FileConfiguration emojisCfg) {
        // Seeds the set with reserved values. It then adds the first code point of every unicode
        // and large-unicode in both files, and of every loaded sticker when a plugin is present.
        Set<Integer> used = new HashSet<>();
        // Reserved codepoints that are never allocated
        used.add(0xEE01);
        for (int cp = 0xF800; cp <= 0xF8FF; cp++) used.add(cp);

        collectYamlCodepoints(stickersCfg.getConfigurationSection("stickers"), used);
        collectYamlCodepoints(emojisCfg.getConfigurationSection("emojis"), used);

        // Also covers stickers loaded in memory that may not be in the file just read.
        if (plugin != null && plugin.getStickerManager() != null) {
            for (Sticker s : plugin.getStickerManager().getAllStickers()) {
                if (!s.getUnicode().isEmpty()) used.add(s.getUnicode().codePointAt(0));
                if (!s.getLargeUnicode().isEmpty()) used.add(s.getLargeUnicode().codePointAt(0));
            }
        }
        return used;
    }

    /**
     * Only the first code point of each value is recorded, so a multi-character value reserves
     * just its first character.
     */
    private void collectYamlCodepoints(@Nullable ConfigurationSection sec, Set<Integer> used) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            String u = sec.getString(key + ".unicode", "");
            if (!u.isEmpty()) used.add(u.codePointAt(0));
            String lu = sec.getString(key + ".large-unicode", "");
            if (!lu.isEmpty()) used.add(lu.codePointAt(0));
        }
    }

    private Set<Integer> collectUsedCmds(FileConfiguration stickersCfg) {
        Set<Integer> used = new HashSet<>();
        // 90001–90099 are always reserved. Each used value also blocks value + 50000, matching
        // allocateNextCmd, which checks and claims both.
        for (int ui = 90001; ui <= 90099; ui++) used.add(ui);
        ConfigurationSection sec = stickersCfg.getConfigurationSection("stickers");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                int cmd = sec.getInt(key + ".custom-model-data", 0);
                if (cmd > 0) {
                    used.add(cmd);
                    used.add(cmd + 50000);
                }
            }
        }
        if (plugin != null && plugin.getStickerManager() != null) {
            for (Sticker s : plugin.getStickerManager().getAllStickers()) {
                int cmd = s.getCustomModelData();
                if (cmd > 0) {
                    used.add(cmd);
                    used.add(cmd + 50000);
                }
            }
        }
        return used;
    }

    private String allocateNextStickerUnicode(Set<Integer> used) {
        for (int cp = 0xE100; cp <= 0xE1FF; cp++) if (used.add(cp)) return String.valueOf((char) cp);
        for (int cp = 0xE300; cp <= 0xEDFF; cp++) if (used.add(cp)) return String.valueOf((char) cp);
        for (int cp = 0xE000; cp <= 0xE0FF; cp++) if (used.add(cp)) return String.valueOf((char) cp);
        return "\uE100";
    }

    /**
     * Claims from F000–F7FF. When that range is full, the inline code point is returned as the
     * large one too.
     */
    private String allocateNextLargeStickerUnicode(Set<Integer> used, String fallbackInline) {
        for (int cp = 0xF000; cp <= 0xF7FF; cp++) if (used.add(cp)) return String.valueOf((char) cp);
        return fallbackInline;
    }

    private String allocateNextEmojiUnicode(Set<Integer> used) {
        for (int cp = 0xE200; cp <= 0xE2FF; cp++) if (used.add(cp)) return String.valueOf((char) cp);
        for (int cp = 0xE300; cp <= 0xEDFF; cp++) if (used.add(cp)) return String.valueOf((char) cp);
        return "\uE200";
    }

    /**
     * Starts at 1001 and takes the first value for which neither it nor value + 50000 is used and
     * that lies outside 90001–90099. With used {1001, 51001}, the result is 1002, which then
     * reserves 1002 and 51002.
     */
    private int allocateNextCmd(Set<Integer> usedCmds) {
        int candidate = 1001;
        while (true) {
            if (!usedCmds.contains(candidate) && !usedCmds.contains(candidate + 50000)) {
                if (candidate < 90001 || candidate > 90099) break;
            }
            candidate++;
        }
        usedCmds.add(candidate);
        usedCmds.add(candidate + 50000);
        return candidate;
    }

    /**
     * Holds the manifest in memory between createBackupSnapshot and finalizeBackupManifest, so the
     * second call only adds the count and saves again.
     */
    private static class BackupContext {
        String backupId;
        File snapshotDir;
        YamlConfiguration manifest;
        File manifestFile;
    }

    private BackupContext createBackupSnapshot(String rawSource, ImportSourceType sourceType,
                                               File stickersFile, File emojisFile,
                                               List<File> plannedTargets) throws IOException {
        // The folder name has millisecond precision, e.g. import_yyyyMMdd_HHmmss_SSS, and
        // listImportBackups falls back to it when the manifest lacks a backup-id.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date());
        String backupId = "import_" + stamp;
        File snapshotDir = new File(getBackupsDirectory(), backupId);
        snapshotDir.mkdirs();

        YamlConfiguration manifest = new YamlConfiguration();
        manifest.set("backup-id", backupId);
        manifest.set("timestamp", System.currentTimeMillis());
        manifest.set("source", rawSource);
        manifest.set("source-type", sourceType.name());
        // These flags decide whether rollback restores a copy or deletes a file the import
        // created.
        manifest.set("stickers-existed", stickersFile.exists());
        manifest.set("emojis-existed", emojisFile.exists());

        if (stickersFile.exists()) {
            Files.copy(stickersFile.toPath(), new File(snapshotDir, "stickers.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (emojisFile.exists()) {
            Files.copy(emojisFile.toPath(), new File(snapshotDir, "emojis.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Path dataRoot = dataFolder.toPath().toAbsolutePath().normalize();
        List<String> createdFiles = new ArrayList<>();
        List<String> overwrittenFiles = new ArrayList<>();
        File texBackupRoot = new File(snapshotDir, "textures");

        // Targets outside the data folder are left out. Paths are stored relative with forward
        // slashes, e.g. resource_pack/assets/minecraft/textures/item/stickers/cat.png. Existing
        // targets are copied under textures/ at that path; missing ones are listed as created, so
        // rollback deletes them.
        for (File target : plannedTargets) {
            Path tPath = target.toPath().toAbsolutePath().normalize();
            if (!tPath.startsWith(dataRoot)) continue;
            String rel = dataRoot.relativize(tPath).toString().replace('\\', '/');
            if (target.exists()) {
                overwrittenFiles.add(rel);
                File bak = new File(texBackupRoot, rel);
                if (bak.getParentFile() != null) bak.getParentFile().mkdirs();
                Files.copy(tPath, bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                createdFiles.add(rel);
            }
        }

        manifest.set("created-files", createdFiles);
        manifest.set("overwritten-files", overwrittenFiles);

        BackupContext ctx = new BackupContext();
        ctx.backupId = backupId;
        ctx.snapshotDir = snapshotDir;
        ctx.manifest = manifest;
        ctx.manifestFile = new File(snapshotDir, "manifest.yml");
        // The manifest is saved at once, before any import write, so a crash after this point
        // still leaves a snapshot rollback can use.
        manifest.save(ctx.manifestFile);
        return ctx;
    }

    private void finalizeBackupManifest(BackupContext ctx, int importedCount) throws IOException {
        ctx.manifest.set("imported-count", importedCount);
        ctx.manifest.save(ctx.manifestFile);
    }

    private void triggerPluginReload() {
        // Does nothing without a plugin or server. reloadAll is handed to SchedulerUtil.runGlobal.
        if (plugin != null && plugin.getServer() != null) {
            SchedulerUtil.runGlobal(plugin, plugin::reloadAll);
        }
    }

    private FileConfiguration loadOrCreateYaml(File file, String resourceName, String itemsKey) {
        // With a plugin, a missing file is first copied from the bundled resource, and errors
        // there are ignored. If the file still does not exist, an empty config with the categories
        // and item sections is returned in memory only.
        if (!file.exists() && plugin != null) {
            try { plugin.saveResource(resourceName, false); } catch (Exception ignored) {}
        }
        FileConfiguration cfg;
        if (file.exists()) {
            cfg = YamlConfiguration.loadConfiguration(file);
        } else {
            cfg = new YamlConfiguration();
            cfg.createSection("categories");
            cfg.createSection(itemsKey);
        }
        return cfg;
    }

    /**
     * Only creates a missing category. The display name defaults to the capitalized key in bold
     * gold, and the permission is written unless it is null, empty or "none".
     */
    private void ensureCategory(FileConfiguration config, String catKey, @Nullable String dispName,
                                @Nullable String permission, String defaultIcon, String defaultDesc) {
        String catSectionPath = "categories." + catKey;
        if (!config.contains(catSectionPath)) {
            String effectiveDisp = (dispName != null && !dispName.isEmpty()) ? dispName : "<gold><b>" + capitalize(catKey) + "</b></gold>";
            config.set(catSectionPath + ".name", effectiveDisp);
            config.set(catSectionPath + ".icon", defaultIcon);
            config.set(catSectionPath + ".description", "<gray>" + defaultDesc + "</gray>");
            if (permission != null && !permission.isEmpty() && !"none".equalsIgnoreCase(permission)) {
                config.set(catSectionPath + ".permission", permission);
            }
        }
    }

    private String resolveBaseCategory(String requestedCategory, ImportSourceType primaryType, List<ResolvedSource> sources) {
        if (!"auto".equalsIgnoreCase(requestedCategory) && !requestedCategory.isEmpty()) {
            String sanitized = sanitizeId(requestedCategory);
            return sanitized.isEmpty() ? "imported" : sanitized;
        }
        if (sources.size() > 1) return "imported";
        if (primaryType == ImportSourceType.ITEMSADDER) return "itemsadder";
        if (primaryType == ImportSourceType.ORAXEN) return "oraxen";
        if (primaryType == ImportSourceType.NEXO) return "nexo";

        if (!sources.isEmpty()) {
            String label = sanitizeId(stripExtension(sources.get(0).label));
            if (!label.isEmpty() && !label.startsWith("http")) return label;
        }
        return "imported";
    }

    /**
     * An explicit permission always wins, and "" or "none" clears the source's own permission.
     * Otherwise the trimmed source permission is used, and blank becomes null.
     */
    @Nullable
    private String resolveEffectivePermission(@Nullable String explicitPerm, @Nullable String sourcePerm) {
        if (explicitPerm != null) {
            return (explicitPerm.isEmpty() || "none".equalsIgnoreCase(explicitPerm)) ? null : explicitPerm;
        }
        return (sourcePerm != null && !sourcePerm.trim().isEmpty()) ? sourcePerm.trim() : null;
    }

    /**
     * Keys are lower-cased, matching the lower-case ids that sanitizeId produces for incoming
     * entries.
     */
    private Set<String> getSectionKeysLower(FileConfiguration cfg, String section) {
        Set<String> set = new HashSet<>();
        ConfigurationSection sec = cfg.getConfigurationSection(section);
        if (sec != null) {
            for (String k : sec.getKeys(false)) set.add(k.toLowerCase(Locale.ROOT));
        }
        return set;
    }

    /**
     * Emojis are added after stickers, so an emoji becomes the owner when both files use the same
     * code.
     */
    private Map<String, String> collectExistingCodes(FileConfiguration stickersCfg, FileConfiguration emojisCfg) {
        Map<String, String> map = new HashMap<>();
        collectCodesFromSection(stickersCfg.getConfigurationSection("stickers"), map);
        collectCodesFromSection(emojisCfg.getConfigurationSection("emojis"), map);
        return map;
    }

    private void collectCodesFromSection(@Nullable ConfigurationSection sec, Map<String, String> map) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            // An entry without a code is treated as owning :key:, and both the code and the owner
            // are lower-cased.
            String code = sec.getString(key + ".code", ":" + key + ":");
            map.put(code.toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Keeps the preferred code when it is free, or when overwrite is on and the code's owner is
     * this same id. Otherwise it appends _2, _3 and so on until a free code is found, e.g.
     * ":smile:" owned by "grin" becomes ":smile_2:". The chosen code is recorded so later items in
     * the batch see it.
     */
    private String resolveUniqueCode(@Nullable String preferredCode, String itemId,
                                     Map<String, String> codeOwnerMap, boolean overwrite) {
        String candidate = normalizeCodeOrFallback(preferredCode, itemId);
        String owner = codeOwnerMap.get(candidate);
        if (owner != null && (!overwrite || !owner.equalsIgnoreCase(itemId))) {
            String base = candidate.substring(1, candidate.length() - 1);
            int idx = 2;
            while (true) {
                String alt = ":" + base + "_" + idx + ":";
                if (!codeOwnerMap.containsKey(alt)) {
                    codeOwnerMap.put(alt, itemId);
                    return alt;
                }
                idx++;
            }
        }
        codeOwnerMap.put(candidate, itemId);
        return candidate;
    }

    /**
     * Returns the normalized code when it fits VALID_CODE_PATTERN. Otherwise the sanitized raw
     * code is wrapped in colons, then the sanitized fallback, then ":item:". For example, a null
     * code with fallback "Cool-Cat" gives ":cool_cat:".
     */
    private String normalizeCodeOrFallback(@Nullable String rawCode, String fallbackId) {
        if (rawCode != null && !rawCode.trim().isEmpty()) {
            String norm = StickerManager.normalizeCode(rawCode);
            if (VALID_CODE_PATTERN.matcher(norm).matches()) return norm;
            String inner = sanitizeId(rawCode);
            if (!inner.isEmpty()) return ":" + inner + ":";
        }
        String clean = sanitizeId(fallbackId);
        return ":" + (clean.isEmpty() ? "item" : clean) + ":";
    }

    /**
     * An id counts as skipped only without overwrite and when it already exists in either file,
     * whatever the type it would be imported as.
     */
    private boolean isItemSkipped(String cleanId, Set<String> existingStickerIds, Set<String> existingEmojiIds, boolean overwrite) {
        return !overwrite && (existingStickerIds.contains(cleanId) || existingEmojiIds.contains(cleanId));
    }

    /**
     * Classifies the entry, then records a SKIPPED_DUPLICATE preview or adds a PreparedItem.
     * Previews for prepared items come later, once category and code are known.
     */
    private void prepareSingleItem(String cleanId, ParsedGlyphEntry entry, BufferedImage primaryImage,
                                   boolean isAnimated, String detail, String requestedCategory,
                                   ImportOptions options, Set<String> existingStickerIds, Set<String> existingEmojiIds,
                                   List<ImportedItemPreview> previews, List<PreparedItem> preparedItems) {
        VisualItemType classifiedType = classifyEntry(entry, primaryImage, options.targetMode);
        boolean existsAny = existingStickerIds.contains(cleanId) || existingEmojiIds.contains(cleanId);

        if (existsAny && !options.overwrite) {
            previews.add(new ImportedItemPreview(cleanId, normalizeCodeOrFallback(entry.code, cleanId), classifiedType.name(),
                    requestedCategory, entry.sourceFormat, detail, isAnimated, "SKIPPED_DUPLICATE"));
            return;
        }

        PreparedItem prep = new PreparedItem();
        prep.id = cleanId;
        prep.entry = entry;
        prep.image = primaryImage;
        prep.type = classifiedType;
        prep.animated = isAnimated;
        prep.overwrite = existsAny;
        prep.detail = detail;
        preparedItems.add(prep);
    }

    /**
     * The cell entry gets no display name, no placeholders and no texture file; its image is
     * passed separately. Its code comes from the cell's placeholder or its generated id.
     */
    private ParsedGlyphEntry cloneEntryForCell(ParsedGlyphEntry parent, String cellId, @Nullable String cellRawCode, String detail) {
        ParsedGlyphEntry e = new ParsedGlyphEntry();
        e.rawId = cellId;
        e.code = normalizeCodeOrFallback(cellRawCode, cellId);
        e.displayName = null;
        e.textureRef = detail;
        e.yamlNamespace = parent.yamlNamespace;
        e.sourceCategoryHint = parent.sourceCategoryHint;
        e.permission = parent.permission;
        e.fontHeight = parent.fontHeight;
        e.fontAscent = parent.fontAscent;
        e.rows = 1;
        e.cols = 1;
        e.explicitEmojiHint = parent.explicitEmojiHint;
        e.explicitStickerHint = parent.explicitStickerHint;
        e.animatedHint = false;
        e.sourceFormat = parent.sourceFormat;
        return e;
    }

    // =========================================================================
    //  IO & UTILITY HELPERS
    // =========================================================================

    public static String resolveDirectUrl(String rawUrl) {
        // Any of the three Drive link forms is rewritten to a direct download link. All other
        // input is returned unchanged, and null gives "".
        if (rawUrl == null) return "";
        Matcher matcher = GOOGLE_DRIVE_PATTERN.matcher(rawUrl);
        if (matcher.find()) {
            String fileId = matcher.group(1);
            return "https://drive.google.com/uc?export=download&id=" + fileId;
        }
        return rawUrl;
    }

    /**
     * Starts the redirect chain at depth 0.
     */
    private void downloadFile(String urlString, File targetFile) throws IOException {
        downloadFileRecursive(urlString, targetFile, 0);
    }

    /**
     * Each hop opens a fresh connection. Redirects and the Drive confirm retry recurse with depth
     * + 1, and the final 200 response is written to targetFile.
     */
    private void downloadFileRecursive(String urlString, File targetFile, int depth) throws IOException {
        if (depth > MAX_REDIRECTS) {
            throw new IOException("Too many HTTP redirects while downloading: " + urlString);
        }

        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are followed manually so each hop counts against MAX_REDIRECTS.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) VebaStickers/2.0");
        // Timeouts are 15 seconds to connect and 30 seconds per read, applied to each hop
        // separately.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);

        int responseCode = conn.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307 || responseCode == 308) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (location == null || location.isEmpty()) {
                throw new IOException("HTTP redirect missing Location header from " + urlString);
            }
            // A relative Location header is resolved against the current URL.
            URL resolved = new URL(url, location);
            downloadFileRecursive(resolved.toString(), targetFile, depth + 1);
            return;
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {
            String msg = conn.getResponseMessage();
            conn.disconnect();
            throw new IOException("HTTP server returned error response: " + responseCode + " " + msg);
        }

        String contentType = conn.getContentType();

        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream bufferStream = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[8192];
            int bytesRead;

            // An HTML reply may be the Google Drive confirmation page for large files
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("text/html")) {
                while ((bytesRead = in.read(buffer)) != -1) {
                    bufferStream.write(buffer, 0, bytesRead);
                }
                String html = bufferStream.toString(StandardCharsets.UTF_8);
                Matcher confirmMatcher = GOOGLE_CONFIRM_PATTERN.matcher(html);
                // Retries only for Drive URLs that do not already carry confirm=, so this path
                // recurses at most once. Any other HTML reply throws.
                if (urlString.contains("drive.google.com") && confirmMatcher.find() && !urlString.contains("confirm=")) {
                    String confirm = confirmMatcher.group(1);
                    String nextUrl = urlString + (urlString.contains("?") ? "&" : "?") + "confirm=" + confirm;
                    conn.disconnect();
                    downloadFileRecursive(nextUrl, targetFile, depth + 1);
                    return;
                }
                throw new IOException("Remote URL returned an HTML page instead of a binary ZIP/PNG file.");
            }

            // A non-HTML body is streamed straight into the target file, replacing its content.
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                while ((bytesRead = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Each entry path is normalized under destDir, and one that leaves it aborts the whole
     * extraction with an IOException. Directory entries create folders; file entries create
     * missing parents and stream their content.
     */
    private void unzip(File zipFile, File destDir) throws IOException {
        Path destPath = destDir.toPath().toAbsolutePath().normalize();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path newPath = destPath.resolve(entry.getName()).normalize();
                if (!newPath.startsWith(destPath)) {
                    throw new IOException("Bad zip entry (Zip Slip blocked): " + entry.getName());
                }
                File newFile = newPath.toFile();
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    File parent = newFile.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Only assets/<namespace>/font/ directly under the root is searched, recursively, for .json
     * files.
     */
    private List<File> collectFontJsons(File rootDir) {
        List<File> out = new ArrayList<>();
        File assetsDir = new File(rootDir, "assets");
        if (!assetsDir.isDirectory()) return out;
        File[] namespaces = assetsDir.listFiles(File::isDirectory);
        if (namespaces == null) return out;
        for (File ns : namespaces) {
            File fontDir = new File(ns, "font");
            if (fontDir.isDirectory()) {
                collectFiles(fontDir, out, ".json");
            }
        }
        return out;
    }

    /**
     * Walks name-sorted and depth-first. It skips ui, container and import_backups folders, plus
     * pack.png, gui_mega_bg.png and files starting with unicode_page_ or glyph_.
     */
    private void collectRawImages(File dir, List<File> list) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            if (f.isDirectory()) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                if ("ui".equals(n) || "container".equals(n) || "import_backups".equals(n)) continue;
                collectRawImages(f, list);
            } else {
                String n = f.getName().toLowerCase(Locale.ROOT);
                if (n.equals("pack.png") || n.equals("gui_mega_bg.png") || n.startsWith("unicode_page_") || n.startsWith("glyph_")) continue;
                if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".webp")) {
                    list.add(f);
                }
            }
        }
    }

    /**
     * Walks name-sorted and depth-first, matching extensions against lower-cased file names, so
     * callers pass lower-case extensions.
     */
    private void collectFiles(File dir, List<File> out, String... extensions) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            if (f.isDirectory()) {
                collectFiles(f, out, extensions);
            } else {
                String lower = f.getName().toLowerCase(Locale.ROOT);
                for (String ext : extensions) {
                    if (lower.endsWith(ext)) {
                        out.add(f);
                        break;
                    }
                }
            }
        }
    }

    private int countFilesWithExtension(File dir, String ext) {
        List<File> out = new ArrayList<>();
        collectFiles(dir, out, ext);
        return out.size();
    }

    /**
     * Depth-first in listing order, ignoring case. The first match wins, and null means no match.
     */
    @Nullable
    private File findFileByName(File dir, String targetFileName) {
        if (!dir.exists()) return null;
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isDirectory()) {
                File found = findFileByName(f, targetFileName);
                if (found != null) return found;
            } else if (f.getName().equalsIgnoreCase(targetFileName)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Any exception while loading becomes null, and callers skip that file.
     */
    @Nullable
    private YamlConfiguration safeLoadYaml(File file) {
        try {
            return YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For example, <root>/contents/mypack/configs/emoji.yml gives "mypack". Paths outside the root
     * or outside contents give null.
     */
    @Nullable
    private String inferItemsAdderNamespaceFromPath(File rootDir, File ymlFile) {
        Path root = rootDir.toPath().toAbsolutePath().normalize();
        Path yml = ymlFile.toPath().toAbsolutePath().normalize();
        if (yml.startsWith(root)) {
            Path rel = root.relativize(yml);
            if (rel.getNameCount() >= 2 && "contents".equalsIgnoreCase(rel.getName(0).toString())) {
                return rel.getName(1).toString();
            }
        }
        return null;
    }

    /**
     * Returns the image's parent folder name, or null when the image sits directly in the root.
     */
    @Nullable
    private String inferHintFromPath(File rootDir, File imgFile) {
        File parent = imgFile.getParentFile();
        if (parent != null && !parent.equals(rootDir)) {
            return parent.getName();
        }
        return null;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. Failures are
     * ignored.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Lower-cases the name, maps other characters to _, collapses runs of _ and trims them at both
     * ends, e.g. "My-Cool Emoji!" gives "my_cool_emoji". Null gives "".
     */
    private String sanitizeId(String name) {
        if (name == null) return "";
        String cleaned = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_").replaceAll("_+", "_");
        while (cleaned.startsWith("_")) cleaned = cleaned.substring(1);
        while (cleaned.endsWith("_")) cleaned = cleaned.substring(0, cleaned.length() - 1);
        return cleaned;
    }

    /**
     * dot > 0 keeps a name such as ".hidden" whole.
     */
    private String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension is matched ignoring case, but the rest of the name keeps its original case.
     */
    private String stripImageExtension(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : new String[]{".png", ".jpg", ".jpeg", ".webp"}) {
            if (lower.endsWith(ext)) {
                return name.substring(0, name.length() - ext.length());
            }
        }
        return name;
    }

    /**
     * Handles both slash styles, e.g. "a\\b/c.png" gives "c.png".
     */
    private String extractFilename(String path) {
        String norm = path.replace('\\', '/');
        int slash = norm.lastIndexOf('/');
        return slash >= 0 ? norm.substring(slash + 1) : norm;
    }

    /**
     * Splits on _, - and whitespace and title-cases each part, e.g. "happy_cat-face" gives "Happy
     * Cat Face". When nothing is left, the id is returned as is.
     */
    private String formatDisplayName(String id) {
        String[] parts = id.replace('_', ' ').replace('-', ' ').split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase(Locale.ROOT)).append(" ");
            }
        }
        String out = sb.toString().trim();
        return out.isEmpty() ? id : out;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "MY_pack" gives "My_pack".
     */
    private String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * code and targetCategory are filled in only after all items are classified and categories are
     * known. overwrite marks an id that already exists in either file.
     */
    private static class PreparedItem {
        String id;
        String code;
        String targetCategory;
        ParsedGlyphEntry entry;
        BufferedImage image;
        VisualItemType type;
        boolean animated;
        boolean overwrite;
        String detail;
    }
}
