// Stand-in for the Paper API (org.bukkit.enchantments.Enchantment), for building and running the plug-in here.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    /**
     * Only this constant exists here; Paper has one per vanilla enchantment.
     */
    public static final Enchantment LURE = new KeyedEnchantment(new NamespacedKey("minecraft", "lure"));

    public abstract NamespacedKey getKey();

    private static final class KeyedEnchantment extends Enchantment {
        private final NamespacedKey key;

        KeyedEnchantment(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "Enchantment[" + key + "]";
        }
    }
}
