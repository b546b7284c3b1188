/*
 * Four size presets, each bundling a texture resolution with font height, ascent and newline
 * padding. fromString turns free text into a preset by its id or constant name, ignoring case, and
 * falls back to COMPACT.
 */
package com.calverel.sticker.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum StickerSizeProfile {
    /**
     * Arguments run id, texture resolution, font height, font ascent, newline padding; COMPACT and
     * MEDIUM share resolution 256 and differ only in font metrics.
     */
    COMPACT("compact", 256, 12, 10, 0),
    MEDIUM("medium", 256, 24, 20, 1),
    LARGE("large", 512, 44, 36, 3),
    JUMBO("jumbo", 512, 60, 50, 5);

    private final String id;
    private final int textureResolution;
    private final int fontHeight;
    private final int fontAscent;
    private final int newlinePadding;

    StickerSizeProfile(String id, int textureResolution, int fontHeight, int fontAscent, int newlinePadding) {
        this.id = id;
        this.textureResolution = textureResolution;
        this.fontHeight = fontHeight;
        this.fontAscent = fontAscent;
        this.newlinePadding = newlinePadding;
    }

    public String getId() {
        return id;
    }

    public int getTextureResolution() {
        return textureResolution;
    }

    public int getFontHeight() {
        return fontHeight;
    }

    public int getFontAscent() {
        return fontAscent;
    }

    public int getNewlinePadding() {
        return newlinePadding;
    }

    @NotNull
    public static StickerSizeProfile fromString(@Nullable String text) {
        // Null and unmatched text both yield COMPACT, so callers never receive null; "Large"
        // matches LARGE by id, "JUMBO" by name.
        if (text == null) return COMPACT;
        for (StickerSizeProfile profile : values()) {
            if (profile.id.equalsIgnoreCase(text) || profile.name().equalsIgnoreCase(text)) {
                return profile;
            }
        }
        return COMPACT;
    }
}
