// Stand-in for Minecraft's collector of placed text lines (drawn, or hit-tested for a clicked style).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public interface ActiveTextCollector {
    void accept(TextAlignment alignment, int x, int y, FormattedCharSequence text);

    class ClickableStyleFinder implements ActiveTextCollector {
        private final Font font;
        private final int testX;
        private final int testY;
        private Style result;

        public ClickableStyleFinder(Font font, int testX, int testY) {
            this.font = font;
            this.testX = testX;
            this.testY = testY;
        }

        @Override
        public void accept(TextAlignment alignment, int x, int y, FormattedCharSequence text) {
            if (testY < y || testY >= y + font.lineHeight || testX < x || testX >= x + font.width(text)) {
                return;
            }
            int[] left = {x};
            text.accept((index, style, codepoint) -> {
                int right = left[0] + font.width(codepoint, style);
                if (testX < right) {
                    if (style.getClickEvent() != null) {
                        result = style;
                    }
                    return false;
                }
                left[0] = right;
                return true;
            });
        }

        public Style result() {
            return result;
        }
    }
}
