// Stand-in for Minecraft's RegistryAccess: the built-in registries plus the data-pack structures.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Holds just the item, block, entity type, custom stat and structure registries. Any other key,
 * including biome and dimension, throws from lookupOrThrow, where the game's server has them all.
 */
public final class RegistryAccess {
    public static final RegistryAccess SERVER = new RegistryAccess();
    private static final Registry<Structure> STRUCTURES = new Registry<>(Registries.STRUCTURE);
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = Map.of(
            Registries.ITEM, BuiltInRegistries.ITEM, Registries.BLOCK, BuiltInRegistries.BLOCK,
            Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE, Registries.CUSTOM_STAT, BuiltInRegistries.CUSTOM_STAT,
            Registries.STRUCTURE, STRUCTURES);

    static {
        // The game's structures that the mod names, and the mod's own from its data pack.
        for (String id : ("minecraft:ancient_city minecraft:desert_pyramid minecraft:fortress minecraft:igloo "
                + "minecraft:jungle_pyramid minecraft:monument minecraft:pillager_outpost minecraft:shipwreck "
                + "minecraft:trail_ruins minecraft:trial_chambers minecraft:mansion bloodline:crypt bloodline:roadside_inn")
                .split(" ")) {
            STRUCTURES.register(Identifier.parse(id), new Structure());
        }
        for (String village : new String[]{"plains", "desert", "savanna", "snowy", "taiga"}) {
            STRUCTURES.register(Identifier.withDefaultNamespace("village_" + village), new Structure(), StructureTags.VILLAGE);
        }
    }

    private RegistryAccess() {
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = REGISTRIES.get(key);
        if (registry == null)
            throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}
