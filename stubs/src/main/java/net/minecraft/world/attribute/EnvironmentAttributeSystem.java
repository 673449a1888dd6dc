// Stand-in for Minecraft's EnvironmentAttributeSystem: reads environment attributes for one level.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

public record EnvironmentAttributeSystem(Level level) {
    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) {
        return attribute.value().apply(level);
    }
}
