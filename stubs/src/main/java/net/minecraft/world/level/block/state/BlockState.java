// Stand-in for Minecraft's BlockState: a block with a value for each of its properties; equal by value.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    // Reads the console's "id[name=value,...]" form.
    public static BlockState parse(String text) {
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        BlockState state = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block: " + id)).defaultBlockState();
        if (open >= 0) {
            if (!text.endsWith("]"))
                throw new IllegalArgumentException("Unclosed properties: " + text);
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                if (pair.isBlank())
                    continue;
                String[] kv = pair.split("=", 2);
                Property<?> property = state.values.keySet().stream().filter(p -> p.getName().equals(kv[0].trim())).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(id + " has no property " + kv[0].trim()));
                state = state.with(property, kv.length < 2 ? "" : kv[1].trim());
            }
        }
        return state;
    }

    private <T extends Comparable<T>> BlockState with(Property<T> property, String value) {
        return setValue(property, property.getValue(value).orElseThrow(
                () -> new IllegalArgumentException("Bad value " + value + " for " + property.getName())));
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /**
     * Only plain air counts here; the game also treats cave air and void air as air.
     */
    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property))
            throw new IllegalArgumentException(block + " has no property " + property.getName());
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property))
            throw new IllegalArgumentException(block + " has no property " + property.getName());
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        // Any value is accepted; the game throws when the value is not one of the property's
        // possible values.
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /**
     * Each setValue makes a new object, so states must be compared with equals; the game keeps one
     * shared instance for each combination of values, so identity is enough there.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue().toString().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(",", "[", "]")));
    }
}
