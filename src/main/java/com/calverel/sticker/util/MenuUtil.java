package com.calverel.sticker.util;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Envanter GUI penceresi oluştururken sürüm bağımsızlık (API versiyon farkı) sağlayan yardımcı sınıf.
 *
 * Yeni API'lerde Inventory başlıkları Adventure Component olarak desteklenir,
 * eski API'ler ise klasik String tipinde bir başlık bekler.
 * Bu yardımcı sınıf Reflection kullanarak her iki durumda da çalışmayı sağlar.
 */
public final class MenuUtil {

    /**
     * Resolved once at class load. It is null when the running API has no Component-title
     * overload.
     */
    private static final Method CREATE_INVENTORY_COMPONENT_METHOD;

    static {
        Method method = null;
        try {
            // Component başlıklı createInventory metodunu aramaya çalış
            method = Bukkit.class.getMethod("createInventory", InventoryHolder.class, int.class, Component.class);
        } catch (Throwable ignored) {
            // Metot bulunamazsa eski String yapısı kullanılacaktır.
            method = null;
        }
        CREATE_INVENTORY_COMPONENT_METHOD = method;
    }

    private MenuUtil() {
    }

    /**
     * Sürüm tipine göre güvenli (backward compatible) envanter (inventory) arayüzü oluşturur.
     *
     * @param owner Envanterin sahibi
     * @param size Envanter boyutu
     * @param title Component tipinde başlık yazısı
     * @return Oluşturulan Envanter (Inventory) objesi
     */
    @NotNull
    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title) {
        // Component destekleyen API mevcutsa onu kullan
        if (CREATE_INVENTORY_COMPONENT_METHOD != null) {
            try {
                // The method is static, so the target is null. Any failure, including an exception
                // thrown inside createInventory, falls back to the String path below.
                return (Inventory) CREATE_INVENTORY_COMPONENT_METHOD.invoke(null, owner, size, title);
            } catch (Throwable ignored) {
                // Beklenmedik hata durumunda klasik metoda dön
            }
        }

        // Component'i düz metne çevirip klasik (eski) parametreyle Bukkit tarafından oluştur.
        String plain = ColorUtil.toPlainText(title);
        // Başlığı en fazla 32 karaktere kırp
        if (plain.length() > 32) {
            // The legacy String title is cut to at most 32 characters.
            plain = plain.substring(0, 32);
        }
        return Bukkit.createInventory(owner, size, plain);
    }
}
