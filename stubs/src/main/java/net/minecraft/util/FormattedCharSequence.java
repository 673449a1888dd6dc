// Stand-in for Minecraft's FormattedCharSequence: a line that feeds its characters, each with its style, to a sink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    boolean accept(Sink sink);

    interface Sink {
        boolean accept(int index, Style style, int codepoint);
    }
}
