// Stand-in for Minecraft's ComponentUtils: the text's own styles win over the merged-in style.
package net.minecraft.network.chat;

import java.util.Optional;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static FormattedText mergeStyles(FormattedText text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return text.visit(consumer, style.applyTo(parent));
            }
        };
    }
}
