/*
 * Builds a client resource pack from the plugin's sticker and emoji list and keeps the YAML files
 * that define that list up to date. generateAndSyncPack is the central path: it finds each
 * sticker's image, writes a texture, item models and font providers for it, and writes the legacy
 * CIT rules. It then writes the item and model definitions for paper, the font's default.json and
 * a zip of the pack, and returns the zip's SHA-1. The add, remove, edit and scan methods change
 * stickers.yml and emojis.yml, reload the StickerManager, and regenerate the pack where the change
 * affects it. The methods that read or write pack files lock on this instance, so two builds never
 * overlap.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.model.StickerSizeProfile;
import com.calverel.sticker.pack.PackHttpServer;
import com.calverel.sticker.util.ImageProcessor;
import com.calverel.sticker.util.SchedulerUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * The synchronized methods and the synchronized block in addNewStickerAsync all lock on this
 * instance, so a build, an integrity check and a Unicode allocation never interleave with one
 * another.
 */
public class DynamicPackManager {

    private final StickerPlugin plugin;

    /**
     * Root of the unpacked pack. Every asset directory below is inside it, and rebuildZip zips
     * this whole tree, so any file left here ends up in the pack.
     */
    private final File packDir;
    private final File fontJsonFile;
    private final File fontTexturesDir;
    private final File fontDir;
    private final File itemTexturesDir;
    private final File itemModelsDir;
    private final File itemsDefDir;
    /**
     * Legacy CIT rule directory. It gets one .properties file for each regular sticker, but none
     * for emojis.
     */
    private final File citDir;

    /**
     * Sits in the data folder, outside packDir, so zipDirectory never reads the zip it is writing
     * into.
     */
    private final File zipOutputFile;

    /**
     * Only builds paths, creates the directory layout and writes pack.mcmeta. No sticker assets
     * are produced until generateAndSyncPack runs.
     */
    public DynamicPackManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;

        // Define core directories inside the plugin data folder
        this.packDir = new File(plugin.getDataFolder(), "resource_pack");
        this.fontJsonFile = new File(packDir, "assets/minecraft/font/default.json");
        this.fontTexturesDir = new File(packDir, "assets/minecraft/textures/font/stickers");
        this.fontDir = new File(packDir, "assets/minecraft/textures/font");
        this.itemTexturesDir = new File(packDir, "assets/minecraft/textures/item/stickers");
        this.itemModelsDir = new File(packDir, "assets/minecraft/models/item/stickers");
        this.itemsDefDir = new File(packDir, "assets/minecraft/items");
        this.citDir = new File(packDir, "assets/minecraft/mcpatcher/cit/stickers");
        this.zipOutputFile = new File(plugin.getDataFolder(), "VebaStickers_ResourcePack.zip");

        setupInitialDirectories();
    }

    /**
     * Runs at construction and again at the start of every build, so directories deleted by hand
     * or by cleanup are recreated before anything is written into them.
     */
    private void setupInitialDirectories() {
        if (!packDir.exists()) packDir.mkdirs();
        if (!fontTexturesDir.exists()) fontTexturesDir.mkdirs();
        if (!fontDir.exists()) fontDir.mkdirs();
        if (!itemTexturesDir.exists()) itemTexturesDir.mkdirs();
        if (!itemModelsDir.exists()) itemModelsDir.mkdirs();
        if (!itemsDefDir.exists()) itemsDefDir.mkdirs();
        if (!citDir.exists()) citDir.mkdirs();

        // Rewritten on every call, so any hand edit to pack.mcmeta is lost. The format range
        // appears both in the supported_formats object and in the min_format/max_format arrays.
        File mcmeta = new File(packDir, "pack.mcmeta");
        writeStringToFile(mcmeta,
                "{\n" +
                        "  \"pack\": {\n" +
                        "    \"pack_format\": 64,\n" +
                        "    \"supported_formats\": {\n" +
                        "      \"min_inclusive\": 3,\n" +
                        "      \"max_inclusive\": 64\n" +
                        "    },\n" +
                        "    \"min_format\": [3, 0],\n" +
                        "    \"max_format\": [99, 0],\n" +
                        "    \"description\": \"§d§lVebaStickers §7- Universal HD Pack (1.12.x - 26.x+)\"\n" +
                        "  }\n" +
                        "}"
        );
    }

    /**
     * Deletes every file whose name contains "_tile_" from the top level of the item texture and
     * item model directories. Subdirectories such as stickers/ui are not scanned.
     */
    private void cleanupLegacyFiles() {
        if (itemTexturesDir.exists()) {
            File[] files = itemTexturesDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().contains("_tile_")) {
                        f.delete();
                    }
                }
            }
        }
        if (itemModelsDir.exists()) {
            File[] files = itemModelsDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().contains("_tile_")) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Empties the sticker font texture directory and then removes it. The build calls this only
     * after the sticker loop, because loadOrExtractTexture may still read sticker images from this
     * directory during the loop.
     */
    private void cleanupLegacyFontTextures() {
        if (fontTexturesDir.exists()) {
            File[] files = fontTexturesDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            fontTexturesDir.delete();
        }
    }

    /**
     * Full build. It loops over the stickers, writes the shared JSON files, writes the font file
     * and zips the pack. It returns the lowercase hex SHA-1 of the zip, or an empty string if any
     * exception escapes. It is synchronized, so the async add, remove and scan paths wait for one
     * another.
     */
    public synchronized String generateAndSyncPack() {
        try {
            setupInitialDirectories();
            cleanupLegacyFiles();

            // The collection is copied so it can be sorted by id. With the sorted file order in
            // zipDirectory, unchanged stickers then give the same file contents and the same
            // SHA-1.
            List<Sticker> stickers = new ArrayList<>(plugin.getStickerManager().getAllStickers());
            stickers.sort(Comparator.comparing(Sticker::getId));

            // Collects every custom model data value with its model path. The loop adds sticker
            // entries, generateModernGuiAssets adds the UI entries, and both paper.json writers
            // read the list.
            List<ItemModelEntry> entries = new ArrayList<>();
            // Keyed by the lowercased id so that generateUnicodeSheets, which also lowercases,
            // finds the 128px image that was just saved.
            Map<String, BufferedImage> imagesMap = new HashMap<>();

            StringBuilder fontProviders = new StringBuilder();
            boolean firstFont = true;

            for (Sticker sticker : stickers) {
                String id = sticker.getId().toLowerCase();
                
                // Ensure deterministic item custom model data
                int baseCmd = sticker.getCustomModelData();
                // A value of zero or less gets one from the id's hash. The remainder lies between
                // -7999 and 7999, so after Math.abs the result falls in 1000 to 8999; for example
                // a remainder of -42 gives 1042.
                if (baseCmd <= 0) {
                    baseCmd = 1000 + Math.abs(id.hashCode() % 8000);
                }
                // For example, a base of 1042 puts the mega model at 51042. Only regular stickers
                // register this second entry.
                int megaCmd = baseCmd + 50000; // Offset for the mega model variant

                // Load or downsample the sticker / emoji picture
                BufferedImage fullImg = loadOrExtractTexture(id);
                if (fullImg != null) {
                    // Scale high-res images down to 128px RGBA PNG inventory icons
                    BufferedImage optimized = ImageProcessor.processToRgbaPng(fullImg, 128, true);
                    ImageProcessor.savePng(optimized, new File(itemTexturesDir, id + ".png"));
                    imagesMap.put(id, optimized);

                    // Register single texture layout models (for both stickers and emojis)
                    writeModelJson(new File(itemModelsDir, id + ".json"), "minecraft:item/stickers/" + id, false);
                    entries.add(new ItemModelEntry(baseCmd, "minecraft:item/stickers/" + id));

                    // Register extra Mega stickers models & CIT rules (only for regular stickers)
                    if (sticker.isSticker()) {
                        // Uses the same texture as the plain model. Only the mega JSON's GUI
                        // display settings differ.
                        writeModelJson(new File(itemModelsDir, id + "_mega.json"), "minecraft:item/stickers/" + id, true);
                        entries.add(new ItemModelEntry(megaCmd, "minecraft:item/stickers/" + id + "_mega"));

                        // OptiFine CIT rules for legacy clients
                        writeCitProperties(new File(citDir, id + ".properties"), sticker);
                    }
                } else {
                    // With no image, no texture, model or CMD entry is written for this id. The
                    // font providers below are still built from its Unicode fields.
                    plugin.getLogger().warning("Sticker/Emoji image not found: " + id);
                }

                // Each provider after the first gets a ",\n" before it, so the joined text can be
                // spliced into a JSON array without a trailing comma.
                if (sticker.isEmoji()) {
                    // Print font provider for single unicode compact characters
                    if (!sticker.getUnicode().isEmpty()) {
                        if (!firstFont) {
                            fontProviders.append(",\n");
                        }
                        // Emojis use their own font height and ascent. A value of zero or less
                        // falls back to 9 and 7, so an emoji with height 0 and ascent 12 gets
                        // height 9 and ascent 12.
                        int h = sticker.getFontHeight() > 0 ? sticker.getFontHeight() : 9;
                        int a = sticker.getFontAscent() > 0 ? sticker.getFontAscent() : 7;
                        fontProviders.append(buildFontProvider(id, sticker.getUnicode(), h, a));
                        firstFont = false;
                    }
                    // We do NOT generate huge 56px Large Mega tiles for simple Emojis
                } else {
                    // Print font provider for single unicode compact characters
                    if (!sticker.getUnicode().isEmpty()) {
                        if (!firstFont) {
                            fontProviders.append(",\n");
                        }
                        // Compact glyphs for regular stickers always use height 10 and ascent 8,
                        // whatever is in the sticker's font settings.
                        fontProviders.append(buildFontProvider(id, sticker.getUnicode(), 10, 8));
                        firstFont = false;
                    }

                    // Print font provider for large/mega unicode characters (56px height for oversized rendering)
                    if (!sticker.getLargeUnicode().isEmpty() && !sticker.getLargeUnicode().equals(sticker.getUnicode())) {
                        if (!firstFont) {
                            fontProviders.append(",\n");
                        }
                        fontProviders.append(buildFontProvider(id, sticker.getLargeUnicode(), 56, 7));
                        firstFont = false;
                    }
                }
            }

            // Cleanup obsolete sticker font textures
            cleanupLegacyFontTextures();

            // Generate unified Unicode PUA bitmap sheets for font rendering
            generateUnicodeSheets(stickers, imagesMap);

            // Copy Modern GUI icons and register CustomModelData models
            generateModernGuiAssets(entries);

            // Sort and write overrides & paper.json
            entries.sort(Comparator.comparingDouble(e -> e.customModelData));
            writeItemsPaperJson(entries);
            writeModelsPaperJson(entries);

            // Compose the final complete font/default.json
            StringBuilder fullFontJson = new StringBuilder();
            // The JSON is built by hand. The space provider and the backdrop provider always come
            // first, and the per-sticker providers are appended after them.
            fullFontJson.append("{\n  \"providers\": [\n");

            // Negative space characters
            fullFontJson.append("    {\n");
            fullFontJson.append("      \"type\": \"space\",\n");
            fullFontJson.append("      \"advances\": {\n");
            fullFontJson.append("        \"\\uF801\": -1,\n");
            fullFontJson.append("        \"\\uF802\": -2,\n");
            fullFontJson.append("        \"\\uF803\": -3,\n");
            fullFontJson.append("        \"\\uF804\": -4,\n");
            fullFontJson.append("        \"\\uF805\": -5,\n");
            fullFontJson.append("        \"\\uF806\": -6,\n");
            fullFontJson.append("        \"\\uF807\": -7,\n");
            fullFontJson.append("        \"\\uF808\": -8,\n");
            fullFontJson.append("        \"\\uF809\": -9,\n");
            fullFontJson.append("        \"\\uF80A\": -10,\n");
            fullFontJson.append("        \"\\uF810\": -16,\n");
            fullFontJson.append("        \"\\uF820\": -32,\n");
            fullFontJson.append("        \"\\uF840\": -64,\n");
            fullFontJson.append("        \"\\uF880\": -128,\n");
            fullFontJson.append("        \"\\uF8EF\": -167,\n");
            fullFontJson.append("        \"\\uF8F0\": -168,\n");
            fullFontJson.append("        \"\\uF8F1\": -169,\n");
            fullFontJson.append("        \"\\uF8F2\": -170,\n");
            fullFontJson.append("        \"\\uF8FF\": -176\n");
            fullFontJson.append("      }\n");
            fullFontJson.append("    },\n");

            // Mega GUI backdrop glyph
            fullFontJson.append("    {\n");
            fullFontJson.append("      \"type\": \"bitmap\",\n");
            fullFontJson.append("      \"file\": \"minecraft:font/stickers/gui_mega_bg.png\",\n");
            fullFontJson.append("      \"ascent\": 14,\n");
            fullFontJson.append("      \"height\": 222,\n");
            fullFontJson.append("      \"chars\": [\n");
            fullFontJson.append("        \"\\uEE01\"\n");
            fullFontJson.append("      ]\n");
            fullFontJson.append("    }");
            // The comma goes in only when sticker providers exist. With no Unicode stickers the
            // array ends after the backdrop provider and stays valid JSON.
            if (fontProviders.length() > 0) {
                fullFontJson.append(",\n").append(fontProviders);
            }
            fullFontJson.append("\n  ]\n}");
            
            // Write out the updated font config
            writeStringToFile(fontJsonFile, fullFontJson.toString());

            // Rebuild compressed .zip
            String sha1 = rebuildZip();

            plugin.getLogger().info("[Pack] " + stickers.size() + " sticker, "
                    + entries.size() + " model entries — SHA-1: " + sha1);
            return sha1;

        } catch (Exception e) {
            plugin.getLogger().severe("Error generating automatic resource pack: " + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Tries sources in a fixed order and returns the first one ImageIO can decode. An unreadable
     * file is skipped, not reported.
     */
    private BufferedImage loadOrExtractTexture(String id) {
        // Try active PNG file in our custom textures directory
        File itemFile = new File(itemTexturesDir, id + ".png");
        // The texture already in the pack wins, so a texture written by addNewStickerAsync or the
        // directory scan is used as the source here.
        if (itemFile.exists()) {
            try { return ImageIO.read(itemFile); } catch (IOException ignored) {}
        }

        // Try font directory stickers fallback
        File fontFile = new File(fontTexturesDir, id + ".png");
        if (fontFile.exists()) {
            try { return ImageIO.read(fontFile); } catch (IOException ignored) {}
        }

        // Try other known folders on disk
        File[] candidatePaths = new File[]{
                new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/font/emojis/" + id + ".png"),
                new File(plugin.getDataFolder().getParentFile().getParentFile(), "sample_resource_pack/assets/minecraft/textures/font/stickers/" + id + ".png"),
                new File(plugin.getDataFolder().getParentFile().getParentFile(), "sample_resource_pack/assets/minecraft/textures/font/emojis/" + id + ".png"),
                new File(plugin.getDataFolder().getParentFile().getParentFile(), "sample_resource_pack/assets/minecraft/textures/item/stickers/" + id + ".png"),
                new File(plugin.getDataFolder(), "bedrock_pack/textures/items/" + id + ".png"),
                new File(plugin.getDataFolder().getParentFile().getParentFile(), "Stickerlar/" + id + ".png")
        };

        for (File candidate : candidatePaths) {
            if (candidate.exists()) {
                try { return ImageIO.read(candidate); } catch (IOException ignored) {}
            }
        }

        // Try loading from the plugin JAR resources
        String[] jarPaths = new String[]{
                "pack_template/assets/minecraft/textures/item/stickers/" + id + ".png",
                "pack_template/assets/minecraft/textures/font/stickers/" + id + ".png",
                "pack_template/assets/minecraft/textures/font/emojis/" + id + ".png",
                "assets/default_emojis/" + id + ".png"
        };

        for (String jarPath : jarPaths) {
            try (InputStream in = plugin.getResource(jarPath)) {
                if (in != null) {
                    BufferedImage img = ImageIO.read(in);
                    // ImageIO.read returns null for data it cannot decode, so that case also moves
                    // on to the next path.
                    if (img != null) {
                        return img;
                    }
                }
            } catch (IOException ignored) {}
        }

        // Last resort: if this is an emoji, draw its fallback symbol on the fly
        Sticker item = plugin.getStickerManager().getStickerById(id);
        if (item != null && item.isEmoji() && !item.getFallbackChar().isEmpty()) {
            return createEmojiFallbackImage(item.getFallbackChar());
        }

        return null;
    }

    /**
     * Draws the symbol in white, 24pt bold, centred on a transparent 32x32 ARGB canvas. If the
     * font lacks the glyph, it draws a placeholder instead.
     */
    private BufferedImage createEmojiFallbackImage(String symbol) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Font font = new Font("SansSerif", Font.BOLD, 24);
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        // Centres the text horizontally. A symbol 20px wide starts at x = (32 - 20) / 2 = 6.
        int x = (32 - fm.stringWidth(symbol)) / 2;
        // Places the baseline so the whole line box is centred vertically. The y passed to
        // drawString is the baseline, so the ascent is added back.
        int y = (32 - fm.getHeight()) / 2 + fm.getAscent();
        g2d.setColor(Color.WHITE);
        g2d.drawString(symbol, x, y);
        g2d.dispose();
        // If no pixels were drawn (AWT font doesn't have this glyph), draw a colored symbol box
        boolean hasPixels = false;
        // Looks for any pixel with non-zero alpha. The outer loop condition stops the scan as soon
        // as one is found.
        for (int py = 0; py < 32 && !hasPixels; py++) {
            for (int px = 0; px < 32; px++) {
                if (((img.getRGB(px,py) >> 24) & 0xFF) > 0) { hasPixels = true; break; }
            }
        }
        // If every pixel is still fully transparent, a gold rounded box with a black "?" is drawn
        // so the emoji still has a visible icon.
        if (!hasPixels) {
            Graphics2D gFb = img.createGraphics();
            gFb.setColor(new Color(255, 170, 0)); // Golden box
            gFb.fillRoundRect(2, 2, 28, 28, 8, 8);
            gFb.setColor(Color.BLACK);
            gFb.setFont(new Font("SansSerif", Font.BOLD, 18));
            gFb.drawString("?", 10, 22);
            gFb.dispose();
        }
        return img;
    }

    /**
     * Both variants use item/generated with a single layer0 texture. The mega variant adds
     * oversized_in_gui and scales the GUI display by 2.6 on x and y.
     */
    private void writeModelJson(File modelFile, String texturePath, boolean isMega) {
        String json;
        if (isMega) {
            json = "{\n" +
                    "  \"parent\": \"minecraft:item/generated\",\n" +
                    "  \"oversized_in_gui\": true,\n" +
                    "  \"textures\": {\n" +
                    "    \"layer0\": \"" + texturePath + "\"\n" +
                    "  },\n" +
                    "  \"display\": {\n" +
                    "    \"gui\": {\n" +
                    "      \"rotation\": [0, 0, 0],\n" +
                    "      \"translation\": [0, 0, 0],\n" +
                    "      \"scale\": [2.6, 2.6, 1.0]\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";
        } else {
            json = "{\n" +
                    "  \"parent\": \"minecraft:item/generated\",\n" +
                    "  \"textures\": {\n" +
                    "    \"layer0\": \"" + texturePath + "\"\n" +
                    "  }\n" +
                    "}";
        }
        writeStringToFile(modelFile, json);
    }

    /**
     * Writes the non-mega model for the given texture.
     */
    private void writeModelJson(File modelFile, String texturePath) {
        writeModelJson(modelFile, texturePath, false);
    }

    // ── Model Registration for Modern GUI Icons ──
    private void generateModernGuiAssets(List<ItemModelEntry> entries) {
        // The UI texture folder lies under item/stickers, so zipDirectory also copies these icons
        // into the plural items/ path.
        File uiTexturesDir = new File(packDir, "assets/minecraft/textures/item/stickers/ui");
        File guiTexturesDir = new File(packDir, "assets/minecraft/textures/gui/stickers");
        if (!uiTexturesDir.exists()) uiTexturesDir.mkdirs();
        if (!guiTexturesDir.exists()) guiTexturesDir.mkdirs();

        // 1. Inner GUI Interface Icons (Registered as ITEM models)
        String[] uiIcons = {
                "tab_all", "tab_favorites", "tab_recents", "btn_search",
                "btn_sound_on", "btn_sound_off", "btn_lang",
                "nav_prev", "nav_next", "btn_close", "slot_border", "slot_vitrin_border"
        };
        // Each icon is copied from the JAR only if that resource exists, replacing what is on
        // disk. Copy errors are ignored, so a missing icon leaves an older file or none.
        for (String icon : uiIcons) {
            File targetPng = new File(uiTexturesDir, icon + ".png");
            try (InputStream in = plugin.getResource("pack_template/assets/minecraft/textures/item/stickers/ui/" + icon + ".png")) {
                if (in != null) Files.copy(in, targetPng.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
        }

        // 2. Copy full inventory chest GUI frames
        File containerDir = new File(packDir, "assets/minecraft/textures/gui/container");
        if (!containerDir.exists()) containerDir.mkdirs();
        String[] containerGuis = {"generic_54.png", "veba_gallery_54.png", "veba_mega_54.png"};
        for (String guiFile : containerGuis) {
            File targetGuiPng = new File(containerDir, guiFile);
            try (InputStream in = plugin.getResource("pack_template/assets/minecraft/textures/gui/container/" + guiFile)) {
                if (in != null) Files.copy(in, targetGuiPng.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
        }

        // Copy the full-screen mega backdrop bitmap image
        if (!fontTexturesDir.exists()) fontTexturesDir.mkdirs();
        File targetMegaBg = new File(fontTexturesDir, "gui_mega_bg.png");
        try (InputStream in = plugin.getResource("pack_template/assets/minecraft/textures/font/stickers/gui_mega_bg.png")) {
            if (in != null) Files.copy(in, targetMegaBg.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}

        // Copy optifine chest overlay files
        File optifineContainerDir = new File(packDir, "assets/minecraft/optifine/gui/container");
        if (!optifineContainerDir.exists()) optifineContainerDir.mkdirs();
        File chestProp = new File(optifineContainerDir, "chest.properties");
        try (InputStream in = plugin.getResource("pack_template/assets/minecraft/optifine/gui/container/chest.properties")) {
            if (in != null) Files.copy(in, chestProp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}

        // Register as normal ITEM Models for these textures
        int startCmd = 90001;
        for (String icon : uiIcons) {
            // The model file is named ui_<icon>.json in the sticker model folder, while its
            // texture stays in the ui subfolder. The model path below therefore uses the ui_
            // prefix and not a folder.
            File modelFile = new File(itemModelsDir, "ui_" + icon + ".json");
            writeModelJson(modelFile, "minecraft:item/stickers/ui/" + icon, false);
            entries.add(new ItemModelEntry(startCmd++, "minecraft:item/stickers/ui_" + icon));
        }
    }

    // ── Paper (Items Composition JSON) Generation ──
    private void writeItemsPaperJson(List<ItemModelEntry> entries) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"oversized_in_gui\": true,\n");
        sb.append("  \"model\": {\n");
        sb.append("    \"type\": \"minecraft:range_dispatch\",\n");
        sb.append("    \"property\": \"minecraft:custom_model_data\",\n");
        sb.append("    \"index\": 0,\n");
        sb.append("    \"entries\": [\n");

        for (int i = 0; i < entries.size(); i++) {
            ItemModelEntry entry = entries.get(i);
            sb.append("      {\n");
            // The threshold is written as a decimal, so 1042 appears as 1042.0.
            sb.append("        \"threshold\": ").append((double) entry.customModelData).append(",\n");
            sb.append("        \"model\": {\n");
            sb.append("          \"type\": \"minecraft:model\",\n");
            sb.append("          \"model\": \"").append(entry.modelPath).append("\"\n");
            sb.append("        }\n");
            // Puts a comma after every entry except the last. An empty list leaves an empty but
            // valid entries array.
            sb.append("      }").append(i < entries.size() - 1 ? "," : "").append("\n");
        }

        sb.append("    ],\n");
        sb.append("    \"fallback\": {\n");
        sb.append("      \"type\": \"minecraft:model\",\n");
        sb.append("      \"model\": \"minecraft:item/paper\"\n");
        sb.append("    }\n");
        sb.append("  }\n");
        sb.append("}");

        File paperItemJson = new File(itemsDefDir, "paper.json");
        writeStringToFile(paperItemJson, sb.toString());
    }

    // ── Legacy Models Paper.json Fallback Generation ──
    private void writeModelsPaperJson(List<ItemModelEntry> entries) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"parent\": \"minecraft:item/generated\",\n");
        sb.append("  \"textures\": {\n    \"layer0\": \"minecraft:item/paper\"\n  },\n");
        sb.append("  \"overrides\": [\n");
        for (int i = 0; i < entries.size(); i++) {
            ItemModelEntry entry = entries.get(i);
            sb.append("    { \"predicate\": { \"custom_model_data\": ").append(entry.customModelData)
                    .append(" }, \"model\": \"").append(entry.modelPath).append("\" }")
                    .append(i < entries.size() - 1 ? "," : "").append("\n");
        }
        sb.append("  ]\n");
        sb.append("}");

        File modelsPaperDir = new File(packDir, "assets/minecraft/models/item");
        if (!modelsPaperDir.exists()) modelsPaperDir.mkdirs();
        writeStringToFile(new File(modelsPaperDir, "paper.json"), sb.toString());
    }

    /**
     * Builds one bitmap provider for a single character whose texture is the sticker's item
     * texture, not a font sheet. Only the first char of the string is used.
     */
    private String buildFontProvider(String id, String unicode, int height, int ascent) {
        String escaped = String.format("\\u%04X", (int) unicode.charAt(0));
        return "    {\n" +
                "      \"type\": \"bitmap\",\n" +
                "      \"file\": \"minecraft:item/stickers/" + id + ".png\",\n" +
                "      \"ascent\": " + ascent + ",\n" +
                "      \"height\": " + height + ",\n" +
                "      \"chars\": [\n" +
                "        \"" + escaped + "\"\n" +
                "      ]\n" +
                "    }";
    }

    // ── Unicode Font Sheet Generator ──
    private void generateUnicodeSheets(List<Sticker> stickers, Map<String, BufferedImage> imagesMap) {
        // Groups stickers into pages by the high byte of their first code point. U+E012 lands on
        // page 0xE0.
        Map<Integer, List<Sticker>> pageMap = new HashMap<>();
        for (Sticker s : stickers) {
            String u = s.getUnicode();
            if (u != null && !u.isEmpty()) {
                int cp = u.codePointAt(0);
                int page = (cp >> 8) & 0xFF;
                pageMap.computeIfAbsent(page, k -> new ArrayList<>()).add(s);
            }
        }

        int glyphSize = 128; // Downsampled font glyph size
        // 16 x 16 cells of 128px give a 2048 x 2048 sheet, one cell for each possible low byte.
        int sheetSize = glyphSize * 16; // 2048x2048 pixels

        for (Map.Entry<Integer, List<Sticker>> entry : pageMap.entrySet()) {
            int page = entry.getKey();
            List<Sticker> pageStickers = entry.getValue();

            BufferedImage sheet = new BufferedImage(sheetSize, sheetSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = sheet.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            boolean drawnAny = false;
            for (Sticker s : pageStickers) {
                int cp = s.getUnicode().codePointAt(0);
                // The low byte picks the cell. For U+E012, index 18 gives col 2 and row 1, so the
                // image is drawn at x = 256, y = 128.
                int index = cp & 0xFF;
                int col = index % 16;
                int row = index / 16;

                int x = col * glyphSize;
                int y = row * glyphSize;

                BufferedImage img = imagesMap.get(s.getId().toLowerCase());
                if (img != null) {
                    // Scales each image into its 128px cell. Stickers with no image in imagesMap
                    // leave their cell transparent.
                    g2d.drawImage(img, x, y, glyphSize, glyphSize, null);
                    drawnAny = true;
                }
            }
            g2d.dispose();

            // A page is saved only when at least one image was drawn, as unicode_page_<hex>.png,
            // for example unicode_page_e0.png. A failed save is logged and the build goes on.
            if (drawnAny) {
                String hexPage = String.format("%02x", page);
                File targetSheet = new File(fontDir, "unicode_page_" + hexPage + ".png");
                try {
                    ImageProcessor.savePng(sheet, targetSheet);
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not save unicode font page (" + hexPage + "): " + e.getMessage());
                }
            }
        }
    }

    private void writeCitProperties(File citFile, Sticker sticker) {
        String id = sticker.getId().toLowerCase();
        // Strips every colon from the chat code, so ":cat:" matches lore lines containing "cat".
        String code = sticker.getCode().replace(":", "");
        String prop = "# VebaStickers - OptiFine CIT Rule for 1.12.x Legacy Clients\n" +
                "# Links directly to texture without duplicating files on disk\n" +
                "type=item\n" +
                "items=minecraft:paper\n" +
                "texture=minecraft:item/stickers/" + id + "\n" +
                "nbt.display.Lore[*]=ipattern:*" + code + "*\n";
        writeStringToFile(citFile, prop);
    }

    /**
     * Deletes the old zip and writes a new one from packDir at the highest Deflater level, then
     * returns the SHA-1 of that file. It is public and synchronized, so it can be called alone
     * without a full build.
     */
    public synchronized String rebuildZip() throws Exception {
        if (zipOutputFile.exists()) {
            zipOutputFile.delete();
        }

        // Try-with-resources closes the zip stream, which writes the central directory, before the
        // file is copied or hashed.
        try (FileOutputStream fos = new FileOutputStream(zipOutputFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            zos.setLevel(Deflater.BEST_COMPRESSION);
            zipDirectory(packDir, packDir, zos);
        }

        // Copy the .zip two levels above the plugin data folder; failures are ignored
        try {
            // This copy is not used for the hash. The returned SHA-1 always comes from the zip in
            // the data folder.
            File rootZip = new File(plugin.getDataFolder().getParentFile().getParentFile(), "VebaStickers_ResourcePack.zip");
            Files.copy(zipOutputFile.toPath(), rootZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }

        // Calculate dynamic SHA-1 Checksum
        return calculateSha1(zipOutputFile);
    }

    /**
     * Recurses depth-first and writes each file under its path relative to rootDir. Directories
     * themselves get no zip entries.
     */
    private void zipDirectory(File rootDir, File currentDir, ZipOutputStream zos) throws IOException {
        File[] files = currentDir.listFiles();
        if (files == null) return;
        
        // Sort files alphabetically by name for deterministic ordering
        Arrays.sort(files, Comparator.comparing(File::getName));
        
        byte[] buffer = new byte[8192];

        for (File file : files) {
            if (file.isDirectory()) {
                zipDirectory(rootDir, file, zos);
            } else {
                // URI relativize always gives forward-slash paths such as
                // assets/minecraft/textures/item/stickers/cat.png, as zip entry names need.
                String relativePath = rootDir.toURI().relativize(file.toURI()).getPath();
                ZipEntry entry = new ZipEntry(relativePath);
                
                // Set a fixed modified time (1970-01-01) so file timestamps do not alter the SHA1
                entry.setTime(0L);
                zos.putNextEntry(entry);
                
                try (FileInputStream fis = new FileInputStream(file)) {
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, bytesRead);
                    }
                }
                zos.closeEntry();
                
                // Duplicate sticker item textures into the plural "textures/items/" directory for legacy clients
                if (relativePath.startsWith("assets/minecraft/textures/item/stickers/")) {
                    String pluralPath = relativePath.replace("textures/item/", "textures/items/");
                    ZipEntry virtualEntry = new ZipEntry(pluralPath);
                    virtualEntry.setTime(0L);
                    zos.putNextEntry(virtualEntry);
                    try (FileInputStream fis = new FileInputStream(file)) {
                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            zos.write(buffer, 0, bytesRead);
                        }
                    }
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * Streams the file through SHA-1 in 8 KB chunks and returns 40 lowercase hex characters.
     */
    private String calculateSha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Formatter treats a negative byte as unsigned for %x, so (byte) -1 becomes "ff" and
            // every byte gives exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Creates missing parent folders and overwrites the file. IO errors are only logged, so
     * callers carry on as if the write had worked.
     */
    private void writeStringToFile(File file, String content) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Written explicitly as UTF-8 so that non-ASCII text, such as the § codes in
            // pack.mcmeta, is encoded the same on every platform default charset.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                writer.write(content);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write file: " + file.getName() + " - " + e.getMessage());
        }
    }

    /**
     * Returns a future that completes with the reloaded Sticker, or completes exceptionally if any
     * step throws. The image is processed before the lock is taken, and the pack is rebuilt after
     * it is released.
     */
    public CompletableFuture<Sticker> addNewStickerAsync(@NotNull String id, @NotNull String imageSource,
                                                        @NotNull String code, @NotNull String category,
                                                        @NotNull String displayName, String permission,
                                                        @NotNull StickerSizeProfile profile) {
        // supplyAsync with no executor runs the task on the common ForkJoinPool, off the caller's
        // thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // 1. Read and process image into a PNG of the profile's resolution
                BufferedImage original = ImageProcessor.loadImage(imageSource);
                // The texture resolution comes from the size profile. The next build reprocesses
                // this file to 128px when it reads it back through loadOrExtractTexture.
                BufferedImage processed = ImageProcessor.processToRgbaPng(original, profile.getTextureResolution(), true);
                File targetPng = new File(itemTexturesDir, id + ".png");
                ImageProcessor.savePng(processed, targetPng);

                // Holding the instance lock from allocation to reload means a second concurrent
                // add cannot be given the same characters or CMD. The second add only allocates
                // after loadStickers has seen the first sticker.
                synchronized (DynamicPackManager.this) {
                    // 2. Dynamically allocate unique unicodes
                    String compactUnicode = allocateNextCompactUnicode();
                    String largeUnicode = allocateNextLargeUnicode();

                    // 3. Register in stickers.yml
                    int nextCmd = 1000 + plugin.getStickerManager().getAllStickers().size() + 1;
                    // After a removal the count can land on a number still held, so held numbers are skipped.
                    Set<Integer> usedCmds = new HashSet<>();
                    for (Sticker s : plugin.getStickerManager().getAllStickers()) usedCmds.add(s.getCustomModelData());
                    while (usedCmds.contains(nextCmd)) nextCmd++;
                    File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stickersFile);
                    // The id is used as the YAML key exactly as given, while removal and the pack
                    // build look it up lowercased.
                    String path = "stickers." + id;

                    yaml.set(path + ".name", displayName);
                    yaml.set(path + ".code", code);
                    yaml.set(path + ".unicode", compactUnicode);
                    yaml.set(path + ".large-unicode", largeUnicode);
                    yaml.set(path + ".category", category);
                    yaml.set(path + ".icon-material", "PAPER");
                    yaml.set(path + ".custom-model-data", nextCmd);
                    yaml.set(path + ".font-height", profile.getFontHeight());
                    yaml.set(path + ".font-ascent", profile.getFontAscent());
                    yaml.set(path + ".newline-padding", profile.getNewlinePadding());
                    if (permission != null && !permission.isEmpty()) {
                        yaml.set(path + ".permission", permission);
                    }
                    yaml.save(stickersFile);

                    // 4. Trigger full auto-generation & reload
                    plugin.getStickerManager().loadStickers();
                }
                // Called outside the synchronized block, but generateAndSyncPack is itself
                // synchronized, so it still waits for any other build.
                generateAndSyncPack();
                plugin.getResourcePackManager().updateCachedSha1();

                return plugin.getStickerManager().getStickerById(id);
            } catch (Exception e) {
                plugin.getLogger().severe("Error adding new sticker: " + e.getMessage());
                // Wrapping rethrows the error, so join() or get() on the returned future fails and
                // a null sticker is not returned.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Returns true only if a YAML entry was removed. The asset files are deleted and the pack is
     * rebuilt even when the id was in neither file.
     */
    public CompletableFuture<Boolean> removeStickerAsync(@NotNull String id) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String cleanId = id.toLowerCase();
                boolean removed = false;

                // 1. Check stickers.yml
                File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
                if (stickersFile.exists()) {
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stickersFile);
                    // The same id is removed from both stickers.yml and emojis.yml if it appears
                    // in each.
                    if (yaml.contains("stickers." + cleanId)) {
                        yaml.set("stickers." + cleanId, null);
                        yaml.save(stickersFile);
                        removed = true;
                    }
                }

                // 2. Check emojis.yml
                File emojisFile = new File(plugin.getDataFolder(), "emojis.yml");
                if (emojisFile.exists()) {
                    YamlConfiguration emojiYaml = YamlConfiguration.loadConfiguration(emojisFile);
                    if (emojiYaml.contains("emojis." + cleanId)) {
                        emojiYaml.set("emojis." + cleanId, null);
                        emojiYaml.save(emojisFile);
                        removed = true;
                    }
                }

                // 3. Remove sticker PNG and models from directories
                new File(itemTexturesDir, cleanId + ".png").delete();
                new File(fontTexturesDir, cleanId + ".png").delete();
                new File(new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/font/emojis"), cleanId + ".png").delete();

                // Clears tile files with indexes 0 to 8, both textures and models.
                for (int i = 0; i < 9; i++) {
                    new File(itemTexturesDir, cleanId + "_tile_" + i + ".png").delete();
                }

                new File(itemModelsDir, cleanId + ".json").delete();
                new File(itemModelsDir, cleanId + "_mega.json").delete();
                for (int i = 0; i < 9; i++) {
                    new File(itemModelsDir, cleanId + "_tile_" + i + ".json").delete();
                }

                // 4. Reload and regenerate entire pack
                plugin.getStickerManager().loadStickers();
                generateAndSyncPack();
                plugin.getResourcePackManager().updateCachedSha1();

                return removed;
            } catch (Exception e) {
                plugin.getLogger().severe("Error removing sticker: " + e.getMessage());
                return false;
            }
        });
    }

    public CompletableFuture<Boolean> deleteStickerAsync(@NotNull String id) {
        return removeStickerAsync(id);
    }

    /**
     * Looks in stickers.yml first and only checks emojis.yml when the id is not found there. The
     * category is stored lowercased, and the pack is not rebuilt because nothing written to the
     * pack depends on category.
     */
    public CompletableFuture<Boolean> moveStickerCategoryAsync(@NotNull String stickerId, @NotNull String newCategory) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String cleanId = stickerId.toLowerCase();
                String cleanCat = newCategory.toLowerCase();

                // Check stickers.yml
                File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
                if (stickersFile.exists()) {
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stickersFile);
                    if (yaml.contains("stickers." + cleanId)) {
                        yaml.set("stickers." + cleanId + ".category", cleanCat);
                        yaml.save(stickersFile);
                        // The reload is handed to SchedulerUtil.runGlobal, so the future may
                        // complete with true before the reloaded list is in place.
                        SchedulerUtil.runGlobal(plugin, () -> {
                            plugin.getStickerManager().loadStickers();
                        });
                        return true;
                    }
                }

                // Check emojis.yml
                File emojisFile = new File(plugin.getDataFolder(), "emojis.yml");
                if (emojisFile.exists()) {
                    YamlConfiguration emojiYaml = YamlConfiguration.loadConfiguration(emojisFile);
                    if (emojiYaml.contains("emojis." + cleanId)) {
                        emojiYaml.set("emojis." + cleanId + ".category", cleanCat);
                        emojiYaml.save(emojisFile);
                        SchedulerUtil.runGlobal(plugin, () -> {
                            plugin.getStickerManager().loadStickers();
                        });
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                plugin.getLogger().severe("Error moving sticker category: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Same lookup order as the category move. It returns true once a matching entry is saved and
     * false if the id is in neither file.
     */
    public CompletableFuture<Boolean> updateStickerPermissionAsync(@NotNull String stickerId, String permission) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String cleanId = stickerId.toLowerCase();

                // Check stickers.yml
                File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
                if (stickersFile.exists()) {
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stickersFile);
                    if (yaml.contains("stickers." + cleanId)) {
                        // A null, blank or "none" value in any case removes the key. Anything else
                        // is stored trimmed, so " vip " is saved as "vip".
                        if (permission != null && !permission.trim().isEmpty() && !"none".equalsIgnoreCase(permission)) {
                            yaml.set("stickers." + cleanId + ".permission", permission.trim());
                        } else {
                            yaml.set("stickers." + cleanId + ".permission", null);
                        }
                        yaml.save(stickersFile);
                        SchedulerUtil.runGlobal(plugin, () -> {
                            plugin.getStickerManager().loadStickers();
                        });
                        return true;
                    }
                }

                // Check emojis.yml
                File emojisFile = new File(plugin.getDataFolder(), "emojis.yml");
                if (emojisFile.exists()) {
                    YamlConfiguration emojiYaml = YamlConfiguration.loadConfiguration(emojisFile);
                    if (emojiYaml.contains("emojis." + cleanId)) {
                        if (permission != null && !permission.trim().isEmpty() && !"none".equalsIgnoreCase(permission)) {
                            emojiYaml.set("emojis." + cleanId + ".permission", permission.trim());
                        } else {
                            emojiYaml.set("emojis." + cleanId + ".permission", null);
                        }
                        emojiYaml.save(emojisFile);
                        SchedulerUtil.runGlobal(plugin, () -> {
                            plugin.getStickerManager().loadStickers();
                        });
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                plugin.getLogger().severe("Error updating sticker permission: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Runs on the caller's thread and reloads stickers before it returns. It returns false only
     * when an exception is caught.
     */
    public boolean createOrUpdateCategory(@NotNull String categoryId, @NotNull String name,
                                          @NotNull String iconMaterial, String permission, String description) {
        try {
            // Lowercases the id and replaces every character outside a-z, 0-9 and _ with an
            // underscore, so "My Cat!" becomes "my_cat_".
            String catKey = categoryId.toLowerCase().replaceAll("[^a-z0-9_]", "_");
            File targetFile;
            YamlConfiguration yaml;

            // Peek at existing categories to see where it belongs
            File emojisFile = new File(plugin.getDataFolder(), "emojis.yml");
            // A category goes to emojis.yml only if it already exists there. New categories and
            // those only in stickers.yml go to stickers.yml.
            if (emojisFile.exists()) {
                YamlConfiguration emojiYaml = YamlConfiguration.loadConfiguration(emojisFile);
                if (emojiYaml.contains("categories." + catKey)) {
                    targetFile = emojisFile;
                    yaml = emojiYaml;
                    
                    String path = "categories." + catKey;
                    yaml.set(path + ".name", name);
                    yaml.set(path + ".icon", iconMaterial);
                    if (permission != null && !permission.trim().isEmpty() && !"none".equalsIgnoreCase(permission)) {
                        yaml.set(path + ".permission", permission.trim());
                    } else {
                        yaml.set(path + ".permission", null);
                    }
                    if (description != null && !description.isEmpty()) {
                        yaml.set(path + ".description", description);
                    }
                    yaml.save(targetFile);
                    plugin.getStickerManager().loadStickers();
                    return true;
                }
            }

            // Default/Fallback to stickers.yml
            File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
            // loadConfiguration on a missing file gives an empty config, and save then creates
            // stickers.yml.
            yaml = YamlConfiguration.loadConfiguration(stickersFile);
            String path = "categories." + catKey;
            yaml.set(path + ".name", name);
            yaml.set(path + ".icon", iconMaterial);
            if (permission != null && !permission.trim().isEmpty() && !"none".equalsIgnoreCase(permission)) {
                yaml.set(path + ".permission", permission.trim());
            } else {
                yaml.set(path + ".permission", null);
            }
            // An empty or null description leaves any existing description as it is, while
            // permission is always set or cleared.
            if (description != null && !description.isEmpty()) {
                yaml.set(path + ".description", description);
            }
            yaml.save(stickersFile);
            plugin.getStickerManager().loadStickers();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Error creating or updating category: " + e.getMessage());
            return false;
        }
    }

    /**
     * Moves every entry in the category to the fallback in both files, then removes the category
     * block. It returns true even when nothing matched.
     */
    public boolean deleteCategory(@NotNull String categoryId, @NotNull String fallbackCategory) {
        try {
            // Only lowercased, not sanitized the way createOrUpdateCategory does it. A category id
            // containing other characters will not match its stored key here.
            String catKey = categoryId.toLowerCase();
            String targetCat = fallbackCategory.toLowerCase();

            // 1. Move assets inside stickers.yml
            File stickersFile = new File(plugin.getDataFolder(), "stickers.yml");
            if (stickersFile.exists()) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stickersFile);
                ConfigurationSection sec = yaml.getConfigurationSection("stickers");
                if (sec != null) {
                    for (String key : sec.getKeys(false)) {
                        String c = sec.getString(key + ".category", "");
                        // Entries are compared without regard to case, but always rewritten with
                        // the lowercased fallback name.
                        if (catKey.equalsIgnoreCase(c)) {
                            sec.set(key + ".category", targetCat);
                        }
                    }
                }
                yaml.set("categories." + catKey, null);
                yaml.save(stickersFile);
            }

            // 2. Move assets inside emojis.yml
            File emojisFile = new File(plugin.getDataFolder(), "emojis.yml");
            if (emojisFile.exists()) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(emojisFile);
                ConfigurationSection emSec = yaml.getConfigurationSection("emojis");
                if (emSec != null) {
                    for (String key : emSec.getKeys(false)) {
                        String c = emSec.getString(key + ".category", "");
                        if (catKey.equalsIgnoreCase(c)) {
                            emSec.set(key + ".category", targetCat);
                        }
                    }
                }
                yaml.set("categories." + catKey, null);
                yaml.save(emojisFile);
            }

            // A single reload after both files are saved, so the manager never sees one file
            // updated and the other not.
            plugin.getStickerManager().loadStickers();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Error deleting category: " + e.getMessage());
            return false;
        }
    }

    // --- Integrity Checks & Diagnostics ---
    public static class IntegrityReport {

        /**
         * Public mutable counters filled by verifyIntegrity. The defaults describe an empty report
         * with no zip and no HTTP server.
         */
        public int totalStickers = 0;
        public int validTextures = 0;
        /**
         * Counts mega model files found for regular stickers, not tile files.
         */
        public int validTiles = 0;
        public int validModels = 0;
        public List<String> issues = new ArrayList<>();
        public boolean zipExists = false;
        public long zipSizeBytes = 0;
        public String sha1 = "";
        public boolean httpRunning = false;
        public int httpPort = 0;
        /**
         * The default "Unknown" still passes isHealthy. Only the exact text "Not Configured" fails
         * it.
         */
        public String deliveryMethod = "Unknown";
        public String packUrl = "";

        /**
         * Healthy means no missing asset was recorded, the zip exists, and delivery is not "Not
         * Configured". HTTP server state plays no part.
         */
        public boolean isHealthy() {
            return issues.isEmpty() && zipExists && !deliveryMethod.equals("Not Configured");
        }
    }

    /**
     * Checks only that each sticker's texture, model and, for regular stickers, mega model exist
     * on disk. It reads zip, hash and delivery details from ResourcePackManager, and does not open
     * or hash the files itself.
     */
    public synchronized IntegrityReport verifyIntegrity() {
        IntegrityReport report = new IntegrityReport();
        Collection<Sticker> stickers = plugin.getStickerManager().getAllStickers();
        report.totalStickers = stickers.size();

        for (Sticker s : stickers) {
            String id = s.getId().toLowerCase();

            File itemTex = new File(itemTexturesDir, id + ".png");
            // The same file names generateAndSyncPack writes, so renaming output files there means
            // changing them here too.
            File modelJson = new File(itemModelsDir, id + ".json");
            File megaJson = new File(itemModelsDir, id + "_mega.json");

            if (itemTex.exists()) {
                report.validTextures++;
            } else {
                report.issues.add("Missing Texture: " + id + ".png");
            }

            if (modelJson.exists()) {
                report.validModels++;
            } else {
                report.issues.add("Missing Model: " + id + ".json");
            }

            if (s.isSticker()) {
                if (megaJson.exists()) {
                    report.validTiles++;
                } else {
                    report.issues.add("Missing Mega Model: " + id + "_mega.json");
                }
            }
        }

        // Check compressed ZIP status
        File zip = plugin.getResourcePackManager().getPackZipFile();
        if (zip != null && zip.exists()) {
            report.zipExists = true;
            report.zipSizeBytes = zip.length();
            report.sha1 = plugin.getResourcePackManager().getCachedSha1();
        }

        // Check HTTP Server Status
        PackHttpServer httpServer = plugin.getResourcePackManager().getHttpServer();
        if (httpServer != null) {
            report.httpRunning = httpServer.isRunning();
            report.httpPort = httpServer.getPort();
        }

        report.deliveryMethod = plugin.getResourcePackManager().getDeliveryMethodDisplay();
        // Resolved with a null argument, so the URL does not depend on any particular player.
        report.packUrl = plugin.getResourcePackManager().resolvePackUrl(null);

        return report;
    }

    // --- File Directory Scanning and Syncing ---
    public CompletableFuture<Integer> scanAndSyncStickersDirectoryAsync(File directory) {
        // Scans only the top level of the folder and returns how many images were added or
        // refreshed. A missing folder, an empty folder or any error gives 0.
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (directory == null || !directory.exists() || !directory.isDirectory()) {
                    return 0;
                }

                File[] files = directory.listFiles();
                if (files == null || files.length == 0) {
                    return 0;
                }

                int imported = 0;

                for (File file : files) {
                    if (file.isDirectory()) continue;
                    String name = file.getName().toLowerCase();

                    // Accept only image formats
                    if (!name.endsWith(".png") && !name.endsWith(".webp") && !name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
                        continue;
                    }

                    // The id is the name before the last dot, with every character outside
                    // letters, digits and _ turned into _. "Happy Cat.PNG" becomes "happy_cat",
                    // because the name was lowercased first.
                    String rawId = name.substring(0, name.lastIndexOf('.'));
                    String id = rawId.replaceAll("[^a-zA-Z0-9_]", "_").toLowerCase();
                    // Only a file named like ".png" leaves the id empty and is skipped.
                    if (id.isEmpty()) continue;

                    // Transform, downsample, and save into resource pack assets
                    BufferedImage img = ImageProcessor.loadImage(file.getAbsolutePath());
                    if (img != null) {
                        // An image with a new name is added as `/vsa add <id> <file> :<id>: default` adds it.
                        if (plugin.getStickerManager().getStickerById(id) == null) {
                            // join() waits for each add to finish, and each add runs a full pack
                            // build of its own, so stickers are imported one at a time in
                            // file-list order.
                            addNewStickerAsync(id, file.getAbsolutePath(), ":" + id + ":", "default", "<yellow>" + id + "</yellow>", "sticker.use." + id, StickerSizeProfile.COMPACT).join();
                            imported++;
                            continue;
                        }
                        // An existing sticker keeps its YAML entry, and only its item texture is
                        // overwritten at 128px.
                        BufferedImage processed = ImageProcessor.processToRgbaPng(img, 128, true);
                        ImageProcessor.savePng(processed, new File(itemTexturesDir, id + ".png"));
                        imported++;
                    }
                }

                // One more build after the loop picks up refreshed textures of existing stickers,
                // which nothing else has rebuilt. The Bedrock export is started only in this case.
                if (imported > 0) {
                    // Full generation & reloading
                    generateAndSyncPack();
                    plugin.getResourcePackManager().updateCachedSha1();
                    plugin.getBedrockPackManager().exportBedrockPackAsync();
                }

                return imported;
            } catch (Exception e) {
                plugin.getLogger().severe("Error scanning directory: " + e.getMessage());
                return 0;
            }
        });
    }

    /**
     * Immutable pair of a custom model data value and the model it selects, shared by both
     * paper.json writers.
     */
    private static class ItemModelEntry {

        final int customModelData;
        final String modelPath;

        ItemModelEntry(int customModelData, String modelPath) {
            this.customModelData = customModelData;
            this.modelPath = modelPath;
        }
    }

    /**
     * Returns the first char in [startHex, endHex] not used by any sticker's compact or large
     * Unicode. With U+E000 and U+E001 taken it returns U+E002.
     */
    public synchronized String allocateNextUnicode(int startHex, int endHex) {
        Set<String> used = new HashSet<>();
        for (Sticker sticker : plugin.getStickerManager().getAllStickers()) {
            // Strings are compared whole, so a stored value longer than one char never blocks a
            // single char.
            if (!sticker.getUnicode().isEmpty()) {
                used.add(sticker.getUnicode());
            }
            if (!sticker.getLargeUnicode().isEmpty()) {
                used.add(sticker.getLargeUnicode());
            }
        }

        // The scan is inclusive at both ends, and each value is cast to a single char.
        for (int i = startHex; i <= endHex; i++) {
            String unicodeChar = String.valueOf((char) i);
            if (!used.contains(unicodeChar)) {
                return unicodeChar;
            }
        }
        // If every char in the range is taken, startHex itself is returned again.
        return String.valueOf((char) startHex);
    }

    public String allocateNextCompactUnicode() {
        // The compact range for new stickers runs from U+E000 to U+EFFF.
        return allocateNextUnicode(0xE000, 0xEFFF);
    }

    public String allocateNextLargeUnicode() {
        // The large range for new stickers runs from U+F000 to U+F8FF.
        return allocateNextUnicode(0xF000, 0xF8FF);
    }
}
