// Stand-in for Minecraft's EntityType: makes new entities of a kind with that kind's base attributes.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final Map<Holder<Attribute>, Double> attributes;
    private final String englishName;

    EntityType(BiFunction<EntityType<T>, Level, T> factory, Map<Holder<Attribute>, Double> attributes, String englishName) {
        this.factory = factory;
        this.attributes = attributes;
        this.englishName = englishName;
    }

    // A new entity of this type, not yet in the level (null for kinds that cannot be made this way).
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(this, level);
    }

    Map<Holder<Attribute>, Double> attributes() {
        return attributes;
    }

    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatableWithFallback("entity." + id.getNamespace() + "." + id.getPath(), englishName);
    }
}
