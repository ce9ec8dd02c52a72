// Stand-in for the Bukkit API type org.bukkit.enchantments.Enchantment, the constants the plug-in names only;
// bodies are our own.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    public static final Enchantment LURE = new Simple("lure", 3);

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public abstract int getMaxLevel();

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }

    private static final class Simple extends Enchantment {
        private final int maxLevel;

        Simple(String name, int maxLevel) {
            super(NamespacedKey.minecraft(name));
            this.maxLevel = maxLevel;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }
    }
}
