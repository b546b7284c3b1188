package com.calverel.sticker.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class to handle downloading, processing, scaling, and saving static images.
 */
public final class ImageProcessor {

    private ImageProcessor() {
    }

    /**
     * Downloads or loads a BufferedImage from local storage or remote URL.
     *
     * @param source The local file path or remote HTTP(S) URL.
     * @return The loaded raster image.
     * @throws IOException If downloading or loading fails.
     */
    @NotNull
    public static BufferedImage loadImage(@NotNull String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            URL url = new URL(source);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) VebaStickers/1.0");
            // The connect and read timeouts are separate. The read timeout applies to each read,
            // so a download can take longer than 10 seconds in total as long as data keeps
            // arriving.
            conn.setConnectTimeout(10000); // 10s
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                BufferedImage img = ImageIO.read(in);
                // ImageIO.read returns null instead of throwing when no installed reader
                // recognises the data, so null is turned into an IOException here.
                if (img == null) {
                    throw new IOException("Image could not be read or unsupported format! (Must be PNG, JPEG, WebP, or GIF)");
                }
                return img;
            }
        } else {
            File file = new File(source);
            if (!file.exists()) {
                throw new FileNotFoundException("Specified file was not found: " + source);
            }
            BufferedImage img = ImageIO.read(file);
            if (img == null) {
                throw new IOException("Local file could not be read: " + source);
            }
            return img;
        }
    }


    /**
     * Scales and ensures the output is exactly {@code targetSize} x {@code targetSize} with
     * a fully transparent alpha background. Maintains ratio and centers pixels if requested.
     * Uses high-quality rendering hints.
     *
     * @param original     Original image.
     * @param targetSize   Output dimension.
     * @param preserveAspect Whether to maintain proportions by adding transparent background.
     * @return A transparent RGBA raster image.
     */
    @NotNull
    public static BufferedImage processToRgbaPng(@NotNull BufferedImage original, int targetSize, boolean preserveAspect) {
        // Create transparent RGBA target raster canvas
        BufferedImage canvas = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);

        // Setup graphics environment
        Graphics2D g2d = canvas.createGraphics();
        // targetSize must be positive, or the BufferedImage constructor above throws. The ARGB
        // canvas starts fully transparent, so any area the drawn image does not cover stays
        // transparent.
        try {
            // High-quality rendering hints
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            if (!preserveAspect) {
                // Forcefully stretch to full canvas square
                g2d.drawImage(original, 0, 0, targetSize, targetSize, null);
            } else {
                int origW = original.getWidth();
                int origH = original.getHeight();

                // Calculate scaling factor (fits longest axis)
                double scale = Math.min((double) targetSize / origW, (double) targetSize / origH);
                // The smaller ratio makes the longer side fill the canvas. For example, a 200x100
                // image into 64 gives a scale of 0.32 and a 64x32 draw at x=0, y=16, leaving
                // transparent bands above and below.
                int drawW = (int) Math.round(origW * scale);
                int drawH = (int) Math.round(origH * scale);

                int x = (targetSize - drawW) / 2;
                int y = (targetSize - drawH) / 2;

                g2d.drawImage(original, x, y, drawW, drawH, null);
            }
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            g2d.dispose();
        }

        return canvas;
    }

    /**
     * Calls {@link #processToRgbaPng(BufferedImage, int, boolean)} with preserveAspect=true.
     */
    @NotNull
    public static BufferedImage processToRgbaPng(@NotNull BufferedImage original, int targetSize) {
        return processToRgbaPng(original, targetSize, true);
    }

    /**
     * Slices a composed 3x3 image into 9 equal tiles.
     * Order: Top-Left, Top-Center, Top-Right, Mid-Left, Mid-Center, Mid-Right, Bot-Left, Bot-Center, Bot-Right.
     *
     * @param image The composed 3x3 raster image.
     * @return List of 9 cropped regions.
     */
    @NotNull
    public static List<BufferedImage> sliceInto3x3Tiles(@NotNull BufferedImage image) {
        // Requires a width and height of at least 3 pixels. Smaller sides produce a zero-size
        // tile, and the BufferedImage constructor throws.
        List<BufferedImage> tiles = new ArrayList<>(9);
        int w = image.getWidth();
        int h = image.getHeight();

        double tileW = w / 3.0;
        double tileH = h / 3.0;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Tile edges are rounded from fractional positions, so the nine tiles cover every
                // pixel exactly once. For a width of 100, the column edges fall at 0, 33, 67 and
                // 100, giving widths of 33, 34 and 33.
                int x = (int) Math.round(col * tileW);
                int y = (int) Math.round(row * tileH);
                int nextX = (int) Math.round((col + 1) * tileW);
                int nextY = (int) Math.round((row + 1) * tileH);

                int cropW = Math.min(w - x, nextX - x);
                int cropH = Math.min(h - y, nextY - y);

                // Drawing into a fresh ARGB image detaches each tile from the shared source raster
                // and gives every tile the same pixel type.
                BufferedImage tile = new BufferedImage(cropW, cropH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = tile.createGraphics();
                try {
                    g.drawImage(image.getSubimage(x, y, cropW, cropH), 0, 0, null);
                } finally {
                    g.dispose();
                }
                tiles.add(tile);
            }
        }
        return tiles;
    }

    /**
     * Writes the image as PNG to the target file, creating parent directories if needed.
     *
     * @param image      Processed image.
     * @param targetFile Target file destination.
     * @throws IOException If writing fails.
     */
    public static void savePng(@NotNull BufferedImage image, @NotNull File targetFile) throws IOException {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ImageIO.write(image, "PNG", targetFile);
    }

    /**
     * Sliced frame info extracted from a Minecraft block/item .mcmeta animation file.
     */
    public static final class McmetaInfo {
        public final boolean animated;
        public final int frameTime;
        public final int width;
        public final int height;
        public final List<Integer> frames;

        public McmetaInfo(boolean animated, int frameTime, int width, int height, @NotNull List<Integer> frames) {
            this.animated = animated;
            // frameTime is clamped to at least 1, and width and height to at least 0, where 0
            // means the value was not given. The frames list is wrapped, not copied, so the caller
            // must not change it afterwards.
            this.frameTime = Math.max(1, frameTime);
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.frames = Collections.unmodifiableList(frames);
        }
    }

    /**
     * Parses a Minecraft {@code .mcmeta} JSON animation file.
     */
    @Nullable
    public static McmetaInfo parseMcmeta(@Nullable File mcmetaFile) {
        if (mcmetaFile == null || !mcmetaFile.exists() || !mcmetaFile.isFile()) {
            return null;
        }

        // Read errors and parse errors both return null, the same as a missing file, so callers
        // cannot tell them apart.
        try {
            String json = Files.readString(mcmetaFile.toPath(), StandardCharsets.UTF_8);
            return parseMcmetaJson(json);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parses raw JSON from a Minecraft {@code .mcmeta} animation file into {@link McmetaInfo}.
     * Frames array supports Minecraft frame entries expressed as integers or objects with {@code index}.
     */
    @Nullable
    public static McmetaInfo parseMcmetaJson(@Nullable String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }

        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return null;
            }

            JsonObject root = parsed.getAsJsonObject();
            if (!root.has("animation") || !root.get("animation").isJsonObject()) {
                return null;
            }

            JsonObject anim = root.getAsJsonObject("animation");
            // If a key holds a non-numeric primitive, such as "frametime": "fast", getAsInt
            // throws. The whole parse then returns null rather than using the default.
            int frameTime = anim.has("frametime") && anim.get("frametime").isJsonPrimitive()
                    ? anim.get("frametime").getAsInt()
                    : 1;
            int width = anim.has("width") && anim.get("width").isJsonPrimitive()
                    ? anim.get("width").getAsInt()
                    : 0;
            int height = anim.has("height") && anim.get("height").isJsonPrimitive()
                    ? anim.get("height").getAsInt()
                    : 0;

            List<Integer> frames = new ArrayList<>();
            if (anim.has("frames") && anim.get("frames").isJsonArray()) {
                JsonArray arr = anim.getAsJsonArray("frames");
                for (JsonElement el : arr) {
                    // Entries that are neither numbers nor objects with an index are skipped, so
                    // the list can be shorter than the JSON array.
                    if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                        frames.add(el.getAsInt());
                    } else if (el.isJsonObject()) {
                        JsonObject obj = el.getAsJsonObject();
                        if (obj.has("index") && obj.get("index").isJsonPrimitive()) {
                            frames.add(obj.get("index").getAsInt());
                        }
                    }
                }
            }

            // animated is always true here, because an animation object is required above.
            return new McmetaInfo(true, frameTime, width, height, frames);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Extracts the primary animation frame from a Minecraft block/item texture PNG.
     * Parses associated {@code .mcmeta} JSON if available.
     */
    @NotNull
    public static BufferedImage extractPrimaryFrame(@NotNull BufferedImage image, @Nullable File mcmetaFile) {
        return extractPrimaryFrame(image, mcmetaFile, 1);
    }

    /**
     * Returns the first frame from a Minecraft block/item texture PNG.
     * Uses the associated {@code .mcmeta} file for frame width & height if available
     * (square frames for vertical strips when no height is given); otherwise returns
     * the top row when {@code explicitRows} is greater than 1.
     */
    @NotNull
    public static BufferedImage extractPrimaryFrame(@NotNull BufferedImage image, @Nullable File mcmetaFile, int explicitRows) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        if (imgW <= 0 || imgH <= 0) {
            return image;
        }

        McmetaInfo meta = parseMcmeta(mcmetaFile);
        if (meta != null && meta.animated) {
            int fw = meta.width > 0 ? Math.min(imgW, meta.width) : imgW;
            // Without an explicit height, a strip taller than it is wide is split into square
            // frames of the frame width; otherwise the whole height is one frame. A 16x64 texture
            // gives 16x16 frames.
            int fh = meta.height > 0 ? Math.min(imgH, meta.height) : (imgH > fw ? fw : imgH);
            fw = Math.max(1, fw);
            fh = Math.max(1, fh);

            // The first entry of the frames list picks the frame, and an empty list or a negative
            // first entry means frame 0. Frames run left to right, then down, in cells of fw by
            // fh, so on a 16x64 strip index 2 sits at x=0, y=32.
            int frameIndex = !meta.frames.isEmpty() && meta.frames.get(0) >= 0 ? meta.frames.get(0) : 0;
            // Grid offsets for sprite strips (usually vertical)
            int cols = Math.max(1, imgW / fw);
            int row = frameIndex / cols;
            int col = frameIndex % cols;

            int x = col * fw;
            int y = row * fh;

            // An index that lands outside the image falls back to the top-left frame, so
            // getSubimage is never asked for an out-of-range region here.
            if (x + fw > imgW || y + fh > imgH) {
                x = 0;
                y = 0;
                fw = Math.min(fw, imgW);
                fh = Math.min(fh, imgH);
            }

            return copySubimage(image, x, y, fw, fh);
        } else {
            // This branch is reached only when no animation metadata was parsed. Rows are found by
            // integer division and leftover pixels go unused: a 100-pixel-high image with 3 rows
            // returns its top 33 rows.
            if (explicitRows > 1 && imgH >= explicitRows) {
                int fh = Math.max(1, imgH / explicitRows);
                return copySubimage(image, 0, 0, imgW, fh);
            }
        }

        // Fallback: Return image as is
        return image;
    }

    /**
     * Slices a spritesheet/atlas into individual frame cells.
     * Slices them sequentially, reading rows first, left-to-right.
     */
    @NotNull
    public static List<BufferedImage> sliceBitmapGrid(@NotNull BufferedImage image, int rows, int cols) {
        // Non-positive row or column counts are treated as 1, so the result always holds at least
        // one cell.
        int safeRows = Math.max(1, rows);
        int safeCols = Math.max(1, cols);
        List<BufferedImage> cells = new ArrayList<>(safeRows * safeCols);
        
        int w = image.getWidth();
        int h = image.getHeight();
        
        double cellW = (double) w / safeCols;
        double cellH = (double) h / safeRows;

        for (int r = 0; r < safeRows; r++) {
            for (int c = 0; c < safeCols; c++) {
                int x = (int) Math.round(c * cellW);
                int y = (int) Math.round(r * cellH);
                int nextX = (int) Math.round((c + 1) * cellW);
                int nextY = (int) Math.round((r + 1) * cellH);
                
                // Cell sizes are clamped to at least one pixel, so copySubimage is never asked for
                // a zero-size image. With a width of 10 and 3 columns, the edges fall at 0, 3, 7
                // and 10.
                int cw = Math.max(1, Math.min(w - x, nextX - x));
                int ch = Math.max(1, Math.min(h - y, nextY - y));
                
                cells.add(copySubimage(image, x, y, cw, ch));
            }
        }
        return cells;
    }

    /**
     * Checks if a BufferedImage contains any non-transparent pixels.
     */
    public static boolean hasVisiblePixels(@NotNull BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is the top byte of the ARGB value from getRGB; the unsigned shift plus
                // mask keeps it in 0-255. Images without an alpha channel report 255 for every
                // pixel, so any non-empty one counts as visible. A zero-width or zero-height image
                // returns false.
                if (((image.getRGB(x, y) >>> 24) & 0xFF) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    private static BufferedImage copySubimage(@NotNull BufferedImage source, int x, int y, int width, int height) {
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        try {
            // getSubimage shares the source raster, so drawing it into a new ARGB image yields an
            // independent copy. The region must lie inside the source, or getSubimage throws
            // RasterFormatException.
            g.drawImage(source.getSubimage(x, y, width, height), 0, 0, null);
        } finally {
            g.dispose();
        }
        return copy;
    }
}
