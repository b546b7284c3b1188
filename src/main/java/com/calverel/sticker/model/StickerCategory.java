/*
 * Holds one category's fixed settings (display name, icon material with optional head texture,
 * description, optional permission, price, currency and item type) for grouping stickers or
 * emojis. The main constructor normalises price, currency and type once, and the shorter
 * constructors delegate to it with defaults, so the getters only return stored values.
 */
package com.calverel.sticker.model;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a category that groups stickers together.
 */
public class StickerCategory {

    private final String id;
    private final String name;
    private final Material icon;
    private final String headTexture;  // Optional head texture for the icon (may be null)
    private final String description;
    private final String permission;
    /**
     * Never negative, because the constructor clamps it with Math.max, so a configured price of -5
     * is stored as 0.0.
     */
    private final double price;
    /**
     * Always upper-case: "vault" is stored as "VAULT", and null falls back to "VAULT".
     */
    private final String currency;
    /**
     * Never null after construction, since a null argument becomes STICKER.
     */
    private final VisualItemType type;

    public StickerCategory(@NotNull String id, @NotNull String name,
                           @NotNull Material icon, @Nullable String headTexture,
                           @NotNull String description, @Nullable String permission,
                           double price, @Nullable String currency, @Nullable VisualItemType type) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.headTexture = headTexture;
        this.description = description;
        this.permission = permission;
        this.price = Math.max(0, price);
        this.currency = (currency != null) ? currency.toUpperCase() : "VAULT";
        this.type = type != null ? type : VisualItemType.STICKER;
    }

    /**
     * Same as the main constructor, with the type fixed to STICKER.
     */
    public StickerCategory(@NotNull String id, @NotNull String name,
                           @NotNull Material icon, @Nullable String headTexture,
                           @NotNull String description, @Nullable String permission,
                           double price, @Nullable String currency) {
        this(id, name, icon, headTexture, description, permission, price, currency, VisualItemType.STICKER);
    }

    /**
     * Builds a free sticker category: price 0.0, currency "VAULT" and type STICKER.
     */
    public StickerCategory(@NotNull String id, @NotNull String name,
                           @NotNull Material icon, @Nullable String headTexture,
                           @NotNull String description, @Nullable String permission) {
        this(id, name, icon, headTexture, description, permission, 0.0, "VAULT", VisualItemType.STICKER);
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull Material getIcon() {
        return icon;
    }

    public @Nullable String getHeadTexture() {
        return headTexture;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public @Nullable String getPermission() {
        return permission;
    }

    public double getPrice() {
        return price;
    }

    public @NotNull String getCurrency() {
        return currency;
    }

    public @NotNull VisualItemType getType() {
        return type;
    }

    /**
     * The type is never null and the enum has only two values, so exactly one of this method and
     * isEmojiCategory returns true.
     */
    public boolean isStickerCategory() {
        return type == VisualItemType.STICKER;
    }

    public boolean isEmojiCategory() {
        return type == VisualItemType.EMOJI;
    }
}
