// Stand-in for the Bukkit API, not the real one: the enchantment the menu buttons glint with.
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.NamespacedKey;

public class Enchantment {

    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment(NamespacedKey.minecraft("luck_of_the_sea"), "LUCK");
    /**
     * Both lookups give null for any other enchantment, unlike Bukkit, which knows every vanilla
     * one.
     */
    private static final List<Enchantment> VALUES = List.of(LUCK_OF_THE_SEA);

    private final NamespacedKey key;
    private final String name;

    private Enchantment(NamespacedKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return VALUES.stream().filter(e -> e.key.equals(key)).findFirst().orElse(null);
    }

    public static Enchantment getByName(String name) {
        return VALUES.stream().filter(e -> e.name.equals(name)).findFirst().orElse(null);
    }
}
