// Stand-in for Minecraft's Component: a tree of text (literal or translatable) with style and siblings.
package net.minecraft.network.chat;

import java.util.List;

/**
 * Offers only literal and translatable text, not the game's other content kinds.
 */
public sealed interface Component extends FormattedText permits MutableComponent {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
