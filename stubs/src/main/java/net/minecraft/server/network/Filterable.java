// Stand-in for Minecraft's Filterable: a value (e.g. a book page) with no chat-filtered variant.
package net.minecraft.server.network;

public record Filterable<T>(T raw) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value);
    }
}
