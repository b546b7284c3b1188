/*
 * Stores and checks byte flags in an item's persistent data container, reaching that API only
 * through reflection. The static block looks up the container getter, its set and has methods, and
 * the BYTE type constant once; if one lookup throws, it and every later one stay null. setByte and
 * hasByte check the handles they need, then do nothing or return false when one is null or a
 * reflective call fails.
 */
package com.calverel.sticker.util;

import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/** Compatibility helpers for PersistentDataContainer. */
public final class PdcUtil {

    private static final Method GET_PDC_METHOD;
    private static final Method PDC_SET_METHOD;
    private static final Method PDC_HAS_METHOD;
    /**
     * Typed as Object so the class needs no compile-time reference to the persistence types.
     */
    private static final Object BYTE_DATA_TYPE;

    static {
        Method getPdc = null;
        Method pdcSet = null;
        Method pdcHas = null;
        Object byteType = null;
        try {
            getPdc = ItemMeta.class.getMethod("getPersistentDataContainer");

            // Load persistence types via reflection
            Class<?> pdcClass = Class.forName("org.bukkit.persistence.PersistentDataContainer");
            Class<?> pdtClass = Class.forName("org.bukkit.persistence.PersistentDataType");
            // PersistentDataType.BYTE is a static field
            byteType = pdtClass.getField("BYTE").get(null);

            // The value parameter is Object because set's generic value type erases to Object in
            // the reflected signature.
            pdcSet = pdcClass.getMethod("set", NamespacedKey.class, pdtClass, Object.class);
            pdcHas = pdcClass.getMethod("has", NamespacedKey.class, pdtClass);
        } catch (Throwable ignored) {
            // Leave fields null to indicate unavailability
        }
        // The locals are copied here after the try so each static final field is assigned exactly
        // once.
        GET_PDC_METHOD = getPdc;
        PDC_SET_METHOD = pdcSet;
        PDC_HAS_METHOD = pdcHas;
        BYTE_DATA_TYPE = byteType;
    }

    private PdcUtil() { }

    /**
     * Mark an ItemMeta with a byte value in its PersistentDataContainer.
     */
    public static void setByte(@Nullable ItemMeta meta, @Nullable NamespacedKey key, byte value) {
        if (meta == null || key == null) return;
        // Every needed handle is checked, since a failed lookup can leave some handles set and
        // others null.
        if (GET_PDC_METHOD == null || PDC_SET_METHOD == null || BYTE_DATA_TYPE == null) return;
        try {
            Object pdc = GET_PDC_METHOD.invoke(meta);
            if (pdc == null) return;
            // set(NamespacedKey, PersistentDataType, Object)
            PDC_SET_METHOD.invoke(pdc, key, BYTE_DATA_TYPE, value);
        } catch (Throwable ignored) {
            // No-op on failure; best-effort compatibility
        }
    }

    /**
     * Check whether ItemMeta has a byte value stored at the given key.
     */
    public static boolean hasByte(@Nullable ItemMeta meta, @Nullable NamespacedKey key) {
        if (meta == null || key == null) return false;
        if (GET_PDC_METHOD == null || PDC_HAS_METHOD == null || BYTE_DATA_TYPE == null) return false;
        try {
            Object pdc = GET_PDC_METHOD.invoke(meta);
            if (pdc == null) return false;
            Object res = PDC_HAS_METHOD.invoke(pdc, key, BYTE_DATA_TYPE);
            // Boolean.TRUE.equals turns a null or non-true result into false.
            return Boolean.TRUE.equals(res);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
