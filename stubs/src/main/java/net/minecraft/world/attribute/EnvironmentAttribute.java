// Stand-in for Minecraft's EnvironmentAttribute: a value a dimension has, computed from the level.
package net.minecraft.world.attribute;

import java.util.function.Function;

import net.minecraft.world.level.Level;

public record EnvironmentAttribute<T>(Function<Level, T> value) {
}
