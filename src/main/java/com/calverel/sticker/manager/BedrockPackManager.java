/*
 * Builds a Bedrock resource pack (.mcpack) from the plugin's sticker list and can place copies of
 * it in Geyser's packs folders. The constructor and each export wipe and rebuild the working
 * directory bedrock_pack. An export then follows a fixed path. It hashes sticker data and images
 * to get a stable version and UUIDs. It writes the manifest and copies each sticker PNG into three
 * texture folders. It draws glyph atlases from those copies, writes the JSON indexes, zips the
 * directory, and copies the archive onward. findStickerSourcePng is shared by hashing and export,
 * and it may write files into cache/textures.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BedrockPackManager {

    /**
     * Its data folder anchors every path used here, including the Geyser lookup in its parent.
     */
    private final StickerPlugin plugin;
    /**
     * Working directory that each export deletes and rebuilds before zipping it.
     */
    private final File bedrockPackDir;
    /**
     * Fixed output path, overwritten by every export and returned by the future.
     */
    private final File outputMcPackFile;

    private static final String HEADER_UUID = "a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d";
    private static final String MODULE_UUID = "b2c3d4e5-f6a7-5b8c-9d0e-1f2a3b4c5d6e";

    /**
     * Building the manager already deletes any earlier working directory, so leftover files from a
     * previous run never end up in a pack.
     */
    public BedrockPackManager(StickerPlugin plugin) {
        this.plugin = plugin;
        this.bedrockPackDir = new File(plugin.getDataFolder(), "bedrock_pack");
        this.outputMcPackFile = new File(plugin.getDataFolder(), "VebaStickers_Bedrock.mcpack");
        initDirs();
    }

    /**
     * A full delete comes first so textures of removed stickers cannot survive into the next zip.
     * mkdirs also creates missing parents, so textures/font already exists by the time it is
     * requested.
     */
    private void initDirs() {
        if (bedrockPackDir.exists()) {
            deleteDirectory(bedrockPackDir);
        }
        bedrockPackDir.mkdirs();
        new File(bedrockPackDir, "textures/font/stickers").mkdirs();
        new File(bedrockPackDir, "textures/font").mkdirs();
        new File(bedrockPackDir, "textures/items").mkdirs();
        new File(bedrockPackDir, "textures/stickers").mkdirs();
        new File(bedrockPackDir, "font").mkdirs();
    }

    /**
     * Deletes depth first, because File.delete only removes a directory once it is empty.
     * listFiles returns null on an I/O error, and failed deletes are ignored.
     */
    private void deleteDirectory(File file) {
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    deleteDirectory(entry);
                }
            }
        }
        file.delete();
    }

    /**
     * Gives a 64-character hex SHA-256 over every sticker's id, code, unicode and large unicode.
     * It also covers the length and bytes of each sticker's source PNG. Sorting by id makes the
     * digest independent of the order getAllStickers returns.
     */
    public String calculatePackContentHash() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            List<Sticker> stickers = new ArrayList<>(plugin.getStickerManager().getAllStickers());
            stickers.sort(Comparator.comparing(Sticker::getId));

            byte[] buf = new byte[4096];
            for (Sticker s : stickers) {
                // String.valueOf turns a null field into the text "null" instead of throwing.
                md.update(String.valueOf(s.getId()).getBytes(StandardCharsets.UTF_8));
                md.update(String.valueOf(s.getCode()).getBytes(StandardCharsets.UTF_8));
                md.update(String.valueOf(s.getUnicode()).getBytes(StandardCharsets.UTF_8));
                md.update(String.valueOf(s.getLargeUnicode()).getBytes(StandardCharsets.UTF_8));

                // This lookup can create cache files as a side effect, so hashing alone may
                // populate cache/textures.
                File png = findStickerSourcePng(s.getId());
                if (png != null && png.exists()) {
                    md.update(String.valueOf(png.length()).getBytes(StandardCharsets.UTF_8));
                    try (InputStream fis = new FileInputStream(png)) {
                        int r;
                        // A read error inside this loop is swallowed, so the digest then covers
                        // only the bytes read before it.
                        while ((r = fis.read(buf)) != -1) {
                            md.update(buf, 0, r);
                        }
                    } catch (Exception ignored) {}
                }
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a Byte adds 256 to negative values, so each byte always gives exactly
                // two hex digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any other failure is rethrown, and the export logs it, so no export is given a
            // shared fixed patch number and UUIDs.
            throw new IllegalStateException("Could not calculate pack content hash: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first existing PNG for the id, searching in this order: the resource_pack
     * folders, the sample_resource_pack folders two levels above the data folder, the texture
     * cache, jar resources, and finally an emoji fallback glyph. If none of these is found, it
     * returns null.
     */
    private File findStickerSourcePng(String stickerId) {
        List<File> searchDirs = new ArrayList<>();
        searchDirs.add(new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/font/stickers"));
        searchDirs.add(new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/font/emojis"));
        searchDirs.add(new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/item/stickers"));

        // The two parent checks keep getParentFile from throwing a NullPointerException when the
        // data folder sits too close to the filesystem root.
        if (plugin.getDataFolder().getParentFile() != null && plugin.getDataFolder().getParentFile().getParentFile() != null) {
            searchDirs.add(new File(plugin.getDataFolder().getParentFile().getParentFile(), "sample_resource_pack/assets/minecraft/textures/font/stickers"));
            searchDirs.add(new File(plugin.getDataFolder().getParentFile().getParentFile(), "sample_resource_pack/assets/minecraft/textures/item/stickers"));
        }

        for (File dir : searchDirs) {
            File candidate = new File(dir, stickerId + ".png");
            if (candidate.exists()) {
                return candidate;
            }
        }

        // The cache is checked before the jar. Once a jar image or fallback render has been
        // cached, later calls return it here without copying or drawing again.
        File cacheDir = new File(plugin.getDataFolder(), "cache/textures");
        File cached = new File(cacheDir, stickerId + ".png");
        if (cached.exists()) {
            return cached;
        }

        String[] jarPaths = {
                "pack_template/assets/minecraft/textures/item/stickers/" + stickerId + ".png",
                "pack_template/assets/minecraft/textures/font/stickers/" + stickerId + ".png",
                "pack_template/assets/minecraft/textures/font/emojis/" + stickerId + ".png",
                "assets/default_emojis/" + stickerId + ".png"
        };
        for (String jarPath : jarPaths) {
            // A null stream means the jar has no such path, so the next candidate is tried. Copy
            // errors are swallowed the same way.
            try (InputStream in = plugin.getResource(jarPath)) {
                if (in != null) {
                    if (!cacheDir.exists()) cacheDir.mkdirs();
                    java.nio.file.Files.copy(in, cached.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    return cached;
                }
            } catch (Exception ignored) {}
        }

        // Render the emoji's fallback character into a 32x32 image and cache it
        Sticker item = plugin.getStickerManager().getStickerById(stickerId);
        // Only emoji stickers with a non-empty fallback character can be rendered. Every other
        // sticker with no file ends in null.
        if (item != null && item.isEmoji() && item.getFallbackChar() != null && !item.getFallbackChar().isEmpty()) {
            try {
                if (!cacheDir.exists()) cacheDir.mkdirs();
                BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = img.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                
                g2d.setFont(new Font("SansSerif", Font.PLAIN, 24));
                
                FontMetrics fm = g2d.getFontMetrics();
                // This centres the text horizontally in the 32-pixel tile. For example, a glyph 24
                // pixels wide starts at x = 4.
                int x = (32 - fm.stringWidth(item.getFallbackChar())) / 2;
                // This puts the baseline so the line box is centred vertically. With a height of
                // 28 and an ascent of 22, y = 2 + 22 = 24.
                int y = (32 - fm.getHeight()) / 2 + fm.getAscent();
                
                g2d.setColor(Color.WHITE);
                g2d.drawString(item.getFallbackChar(), x, y);
                g2d.dispose();
                
                ImageIO.write(img, "PNG", cached);
                return cached;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Runs the whole export off the calling thread, on the common ForkJoin pool. The future
     * completes with the .mcpack file, or completes exceptionally after a severe log.
     */
    public CompletableFuture<File> exportBedrockPackAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Resetting the directory first keeps textures of deleted stickers out of this
                // export.
                initDirs();

                String contentHash = calculatePackContentHash();
                // A remainder of hashCode by 10000 lies between -9999 and 9999, so abs gives 0 to
                // 9999 and cannot overflow. Unchanged content keeps the same patch number.
                int patchVersion = Math.abs(contentHash.hashCode() % 10000);
                // nameUUIDFromBytes gives the same UUID for the same bytes, so the UUIDs change
                // only when the content hash changes. The distinct prefixes keep the header UUID
                // and module UUID apart.
                String dynamicHeaderUuid = UUID.nameUUIDFromBytes(("VebaBedrockHeader_" + contentHash).getBytes(StandardCharsets.UTF_8)).toString();
                String dynamicModuleUuid = UUID.nameUUIDFromBytes(("VebaBedrockModule_" + contentHash).getBytes(StandardCharsets.UTF_8)).toString();

                File manifestFile = new File(bedrockPackDir, "manifest.json");
                String manifestContent = "{\n" +
                        "  \"format_version\": 2,\n" +
                        "  \"header\": {\n" +
                        "    \"description\": \"VebaStickers Bedrock Edition HD Pack v2.0." + patchVersion + "\",\n" +
                        "    \"name\": \"VebaStickers Bedrock\",\n" +
                        "    \"uuid\": \"" + dynamicHeaderUuid + "\",\n" +
                        "    \"version\": [2, 0, " + patchVersion + "],\n" +
                        "    \"min_engine_version\": [1, 16, 0]\n" +
                        "  },\n" +
                        "  \"modules\": [\n" +
                        "    {\n" +
                        "      \"description\": \"VebaStickers Font & Textures for Geyser/Bedrock\",\n" +
                        "      \"type\": \"resources\",\n" +
                        "      \"uuid\": \"" + dynamicModuleUuid + "\",\n" +
                        "      \"version\": [2, 0, " + patchVersion + "]\n" +
                        "    }\n" +
                        "  ]\n" +
                        "}";
                writeStringToFile(manifestFile, manifestContent);

                File bedrockFontTextures = new File(bedrockPackDir, "textures/font/stickers");
                File bedrockItemTextures = new File(bedrockPackDir, "textures/items");
                File bedrockStickerTextures = new File(bedrockPackDir, "textures/stickers");

                List<String> textureListEntries = new ArrayList<>();
                List<com.calverel.sticker.model.Sticker> sortedStickers = new ArrayList<>(plugin.getStickerManager().getAllStickers());
                sortedStickers.sort(java.util.Comparator.comparing(com.calverel.sticker.model.Sticker::getId));

                // Each found image is copied under the same name into three folders. Each copy
                // gets a list entry without the .png extension. A sticker whose image is missing
                // is only logged, and it gets no texture entries.
                for (com.calverel.sticker.model.Sticker s : sortedStickers) {
                    String stickerId = s.getId();
                    File sourcePng = findStickerSourcePng(stickerId);

                    if (sourcePng != null && sourcePng.exists()) {
                        Files.copy(sourcePng.toPath(), new File(bedrockFontTextures, stickerId + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Files.copy(sourcePng.toPath(), new File(bedrockItemTextures, stickerId + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Files.copy(sourcePng.toPath(), new File(bedrockStickerTextures, stickerId + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);

                        textureListEntries.add("textures/font/stickers/" + stickerId);
                        textureListEntries.add("textures/items/" + stickerId);
                        textureListEntries.add("textures/stickers/" + stickerId);
                    } else {
                        plugin.getLogger().warning("[Bedrock] Sticker image not found: " + stickerId);
                    }
                }

                // ---- Generate 16×16 glyph atlas PNGs (E0, E1, E2, F0) ----
                generateGlyphSheets(bedrockPackDir);
                // The glyph sheets are listed under both font/ and textures/font/ because
                // generateGlyphSheets writes every sheet to both places.
                textureListEntries.add("font/glyph_E0");
                textureListEntries.add("font/glyph_E1");
                textureListEntries.add("font/glyph_E2");
                textureListEntries.add("font/glyph_F0");
                textureListEntries.add("textures/font/glyph_E0");
                textureListEntries.add("textures/font/glyph_E1");
                textureListEntries.add("textures/font/glyph_E2");
                textureListEntries.add("textures/font/glyph_F0");

                File texturesListFile = new File(bedrockPackDir, "textures/textures_list.json");
                StringBuilder tlist = new StringBuilder("[\n");
                for (int i = 0; i < textureListEntries.size(); i++) {
                    tlist.append("  \"").append(textureListEntries.get(i)).append("\"");
                    // A comma goes after every entry except the last, so the output stays valid
                    // JSON even when there is only one entry.
                    if (i < textureListEntries.size() - 1) tlist.append(",");
                    tlist.append("\n");
                }
                tlist.append("]");
                writeStringToFile(texturesListFile, tlist.toString());

                File itemTextureFile = new File(bedrockPackDir, "textures/item_texture.json");
                StringBuilder itex = new StringBuilder("{\n");
                itex.append("  \"resource_pack_name\": \"VebaStickers\",\n");
                itex.append("  \"texture_name\": \"atlas.items\",\n");
                itex.append("  \"texture_data\": {\n");
                int sIndex = 0;
                // Unlike the other outputs, this one uses the unsorted getAllStickers order. It
                // also includes every sticker, even one whose image was not found above.
                for (com.calverel.sticker.model.Sticker s : plugin.getStickerManager().getAllStickers()) {
                    if (sIndex > 0) itex.append(",\n");
                    itex.append("    \"").append(s.getId()).append("\": {\n");
                    itex.append("      \"textures\": \"textures/items/").append(s.getId()).append("\"\n");
                    itex.append("    }");
                    sIndex++;
                }
                itex.append("\n  }\n}");
                writeStringToFile(itemTextureFile, itex.toString());

                File defaultFontFile = new File(bedrockPackDir, "font/default_font.json");
                StringBuilder fontJsonBuilder = new StringBuilder();
                fontJsonBuilder.append("{\n  \"providers\": [\n");

                String[] sheets = {"textures/font/glyph_E0.png", "textures/font/glyph_E1.png", "textures/font/glyph_E2.png", "textures/font/glyph_F0.png"};
                // These parallel arrays are read by the same index s, so they must stay as long as
                // sheets. The first three sheets get height 9; the large F0 sheet gets 36.
                int[] ascents = {8, 8, 8, 8};
                int[] heights = {9, 9, 9, 36};
                char[] prefixes = {'E', 'E', 'E', 'F'};
                char[] secondChars = {'0', '1', '2', '0'};

                for (int s = 0; s < sheets.length; s++) {
                    if (s > 0) fontJsonBuilder.append(",\n");
                    fontJsonBuilder.append("    {\n");
                    fontJsonBuilder.append("      \"type\": \"bitmap\",\n");
                    fontJsonBuilder.append("      \"file\": \"").append(sheets[s]).append("\",\n");
                    fontJsonBuilder.append("      \"ascent\": ").append(ascents[s]).append(",\n");
                    fontJsonBuilder.append("      \"height\": ").append(heights[s]).append(",\n");
                    fontJsonBuilder.append("      \"chars\": [\n");

                    for (int row = 0; row < 16; row++) {
                        String hexRow = Integer.toHexString(row).toUpperCase();
                        fontJsonBuilder.append("        \"");
                        for (int col = 0; col < 16; col++) {
                            String hexCol = Integer.toHexString(col).toUpperCase();
                            fontJsonBuilder.append("\\u").append(prefixes[s]).append(secondChars[s]).append(hexRow).append(hexCol);
                        }
                        fontJsonBuilder.append("\"");
                        if (row < 15) fontJsonBuilder.append(",");
                        fontJsonBuilder.append("\n");
                    }

                    fontJsonBuilder.append("      ]\n    }");
                }

                fontJsonBuilder.append("\n  ]\n}");
                writeStringToFile(defaultFontFile, fontJsonBuilder.toString());

                File fontJson = new File(bedrockPackDir, "font/glyph_mapping.json");
                StringBuilder sb = new StringBuilder("{\n  \"stickers\": [\n");
                int count = 0;
                // Records id, code and unicode for each sticker in id order, whether or not its
                // image was found.
                for (com.calverel.sticker.model.Sticker s : sortedStickers) {
                    if (count > 0) sb.append(",\n");
                    sb.append("    {\"id\": \"").append(s.getId()).append("\", \"code\": \"")
                            .append(s.getCode()).append("\", \"unicode\": \"").append(s.getUnicode()).append("\"}");
                    count++;
                }
                sb.append("\n  ]\n}");
                writeStringToFile(fontJson, sb.toString());

                // Zipping runs only after every file above has been written, so the archive holds
                // the finished directory.
                zipDirectory(bedrockPackDir, outputMcPackFile);

                File serverPlugins = plugin.getDataFolder().getParentFile();
                if (serverPlugins != null && serverPlugins.exists()) {
                    // Every listed folder that exists beside the data folder gets its own copy. A
                    // packs subfolder is created when missing, and an older pack of the same name
                    // is replaced.
                    String[] geyserFolderNames = {"Geyser-Spigot", "Geyser", "geyser"};
                    for (String folderName : geyserFolderNames) {
                        File geyserDir = new File(serverPlugins, folderName);
                        if (geyserDir.exists() && geyserDir.isDirectory()) {
                            File geyserPacks = new File(geyserDir, "packs");
                            if (!geyserPacks.exists()) geyserPacks.mkdirs();
                            File geyserTarget = new File(geyserPacks, "VebaStickers_Bedrock.mcpack");
                            Files.copy(outputMcPackFile.toPath(), geyserTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            plugin.getLogger().info("[Bedrock] Pack automatically copied to " + folderName + "/packs folder!");
                        }
                    }
                }

                plugin.getLogger().info("[Bedrock] Bedrock pack generated successfully: " + outputMcPackFile.getName());
                return outputMcPackFile;

            } catch (Exception e) {
                // Wrapping in a RuntimeException lets supplyAsync complete the future
                // exceptionally, so callers see the failure.
                plugin.getLogger().severe("[Bedrock] Error while generating pack: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Generates 4 glyph atlas PNGs, each a 16×16 grid of cells
     */
    private void generateGlyphSheets(File targetPackDir) {
        // This reads the sticker copies from textures/items, so it must run after the export loop
        // has copied them. Stickers without a copy are skipped with a warning.
        File fontDir = new File(targetPackDir, "font");
        File texturesFontDir = new File(targetPackDir, "textures/font");
        fontDir.mkdirs();
        texturesFontDir.mkdirs();

        int cellSize = 64;
        int sheetSize = cellSize * 16; // 1024×1024

        java.awt.image.BufferedImage e0Sheet = new java.awt.image.BufferedImage(sheetSize, sheetSize, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.image.BufferedImage e1Sheet = new java.awt.image.BufferedImage(sheetSize, sheetSize, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.image.BufferedImage e2Sheet = new java.awt.image.BufferedImage(sheetSize, sheetSize, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.image.BufferedImage f0Sheet = new java.awt.image.BufferedImage(sheetSize, sheetSize, java.awt.image.BufferedImage.TYPE_INT_ARGB);

        java.awt.Graphics2D gE0 = e0Sheet.createGraphics();
        java.awt.Graphics2D gE1 = e1Sheet.createGraphics();
        java.awt.Graphics2D gE2 = e2Sheet.createGraphics();
        java.awt.Graphics2D gF0 = f0Sheet.createGraphics();
        // Bilinear interpolation smooths source images of any size as they are scaled into
        // 64-pixel cells.
        java.awt.RenderingHints hints = new java.awt.RenderingHints(
                java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        hints.put(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        gE0.setRenderingHints(hints);
        gE1.setRenderingHints(hints);
        gE2.setRenderingHints(hints);
        gF0.setRenderingHints(hints);

        int drawn = 0;
        File itemsDir = new File(targetPackDir, "textures/items");

        List<com.calverel.sticker.model.Sticker> sortedStickers = new ArrayList<>(plugin.getStickerManager().getAllStickers());
        sortedStickers.sort(Comparator.comparing(com.calverel.sticker.model.Sticker::getId));

        // Each sticker's image can land in two sheets: one chosen by the first code point of
        // unicode, and F0 chosen by large unicode.
        for (com.calverel.sticker.model.Sticker sticker : sortedStickers) {
            File imgFile = new File(itemsDir, sticker.getId() + ".png");
            if (!imgFile.exists()) {
                plugin.getLogger().warning("[Bedrock] Sticker PNG not found: " + imgFile.getAbsolutePath());
                continue;
            }
            try {
                java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(imgFile);
                if (img == null) continue;

                String u = sticker.getUnicode();
                if (u != null && !u.isEmpty()) {
                    // Only the first code point is used. Code points outside E000 to E2FF draw
                    // nothing on the small sheets.
                    int cp = u.codePointAt(0);
                    if (cp >= 0xE000 && cp <= 0xE0FF) {
                        // The low byte picks the cell. For example, U+E023 gives offset 35, so row
                        // 2 and column 3, drawn at x 192 and y 128.
                        int offset = cp - 0xE000;
                        int row = offset / 16;
                        int col = offset % 16;
                        gE0.drawImage(img, col * cellSize, row * cellSize, cellSize, cellSize, null);
                        drawn++;
                    } else if (cp >= 0xE100 && cp <= 0xE1FF) {
                        int offset = cp - 0xE100;
                        int row = offset / 16;
                        int col = offset % 16;
                        gE1.drawImage(img, col * cellSize, row * cellSize, cellSize, cellSize, null);
                        drawn++;
                    } else if (cp >= 0xE200 && cp <= 0xE2FF) {
                        int offset = cp - 0xE200;
                        int row = offset / 16;
                        int col = offset % 16;
                        gE2.drawImage(img, col * cellSize, row * cellSize, cellSize, cellSize, null);
                        drawn++;
                    }
                }

                String lu = sticker.getLargeUnicode();
                if (lu != null && !lu.isEmpty()) {
                    int cp = lu.codePointAt(0);
                    // Large glyphs are placed the same way on F0, but they are not added to drawn,
                    // so the logged count covers the small sheets only.
                    if (cp >= 0xF000 && cp <= 0xF0FF) {
                        int offset = cp - 0xF000;
                        int row = offset / 16;
                        int col = offset % 16;
                        gF0.drawImage(img, col * cellSize, row * cellSize, cellSize, cellSize, null);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[Bedrock] Failed to draw glyph: " + sticker.getId() + " - " + e.getMessage());
            }
        }

        // The graphics contexts are released before writing, once all drawing is done.
        gE0.dispose();
        gE1.dispose();
        gE2.dispose();
        gF0.dispose();

        try {
            // Each sheet is written to both font/ and textures/font/. A single IOException stops
            // the writes that follow it, and it is only logged.
            javax.imageio.ImageIO.write(e0Sheet, "PNG", new File(fontDir, "glyph_E0.png"));
            javax.imageio.ImageIO.write(e0Sheet, "PNG", new File(texturesFontDir, "glyph_E0.png"));
            javax.imageio.ImageIO.write(e1Sheet, "PNG", new File(fontDir, "glyph_E1.png"));
            javax.imageio.ImageIO.write(e1Sheet, "PNG", new File(texturesFontDir, "glyph_E1.png"));
            javax.imageio.ImageIO.write(e2Sheet, "PNG", new File(fontDir, "glyph_E2.png"));
            javax.imageio.ImageIO.write(e2Sheet, "PNG", new File(texturesFontDir, "glyph_E2.png"));
            javax.imageio.ImageIO.write(f0Sheet, "PNG", new File(fontDir, "glyph_F0.png"));
            javax.imageio.ImageIO.write(f0Sheet, "PNG", new File(texturesFontDir, "glyph_F0.png"));
            plugin.getLogger().info("[Bedrock] glyph_E0.png + glyph_E1.png + glyph_E2.png + glyph_F0.png generated (" + drawn + " glyphs)");
        } catch (IOException e) {
            plugin.getLogger().warning("[Bedrock] Could not save glyph atlases: " + e.getMessage());
        }
    }

    /**
     * The archive entries are relative to sourceDir, so manifest.json sits at the root of the
     * .mcpack.
     */
    private void zipDirectory(File sourceDir, File zipFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            zipSubFolder(sourceDir, sourceDir, zos);
        }
    }

    private void zipSubFolder(File rootDir, File currentDir, ZipOutputStream zos) throws IOException {
        File[] files = currentDir.listFiles();
        if (files == null) {
            return;
        }

        // Sorting by name gives a deterministic entry order regardless of how listFiles orders the
        // directory.
        Arrays.sort(files, java.util.Comparator.comparing(File::getName));

        for (File file : files) {
            if (file.isDirectory()) {
                zipSubFolder(rootDir, file, zos);
            } else {
                // URI relativize gives forward-slash paths such as textures/items/foo.png on every
                // OS. Directories get no entries of their own, so empty folders are left out.
                String relativePath = rootDir.toURI().relativize(file.toURI()).getPath();
                ZipEntry entry = new ZipEntry(relativePath);
                // A fixed timestamp, together with the sorted order, keeps run-dependent times out
                // of the archive.
                entry.setTime(0);
                zos.putNextEntry(entry);

                try (FileInputStream fis = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Creates missing parent folders and overwrites any existing file, always writing UTF-8. Every
     * caller passes a file inside the working directory, so getParentFile is not null.
     */
    private void writeStringToFile(File file, String content) throws IOException {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    /**
     * The path is fixed at construction. The file exists only after an export has written it.
     */
    public File getOutputMcPackFile() {
        return outputMcPackFile;
    }
}
