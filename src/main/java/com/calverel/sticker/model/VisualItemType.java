package com.calverel.sticker.model;

/**
 * Enum demarcating the distinct types of visual objects rendered on the client.
 */
public enum VisualItemType {
    /**
     * A null type passed to Sticker or StickerCategory becomes STICKER.
     */
    STICKER,
    EMOJI
}
