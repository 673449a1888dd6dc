// Stand-in for Minecraft's font: every character 6 px wide (7 when bold), lines 9 px; wraps at spaces and '\n'.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(int codepoint, Style style) {
        // Every code point is 6 px here, 7 when bold, whereas Minecraft's font uses each glyph's
        // own advance (a space or 'i' is narrower), so widths and wrap points differ from the
        // game's.
        return style.isBold() ? 7 : 6;
    }

    public int width(String text) {
        return 6 * text.codePointCount(0, text.length());
    }

    public int width(FormattedText text) {
        int[] sum = {0};
        text.visit((style, part) -> {
            part.codePoints().forEach(cp -> sum[0] += width(cp, style));
            return Optional.empty();
        }, Style.EMPTY);
        return sum[0];
    }

    public int width(FormattedCharSequence text) {
        int[] sum = {0};
        text.accept((index, style, cp) -> {
            sum[0] += width(cp, style);
            return true;
        });
        return sum[0];
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, part) -> {
            part.codePoints().forEach(cp -> {
                cps.add(cp);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int width = 0;
        int lastSpace = -1;
        for (int i = 0; i <= cps.size(); i++) {
            if (i == cps.size() || cps.get(i) == '\n') {
                lines.add(line(cps, styles, start, i));
                start = i + 1;
                width = 0;
                lastSpace = -1;
                continue;
            }
            int w = width(cps.get(i), styles.get(i));
            if (width + w > maxWidth && i > start) {
                if (cps.get(i) == ' ') {
                    lines.add(line(cps, styles, start, i));
                    start = i + 1;
                    width = 0;
                    lastSpace = -1;
                    continue;
                }
                int end = lastSpace >= 0 ? lastSpace : i;
                lines.add(line(cps, styles, start, end));
                start = lastSpace >= 0 ? lastSpace + 1 : i;
                width = 0;
                for (int k = start; k < i; k++) {
                    width += width(cps.get(k), styles.get(k));
                }
                lastSpace = -1;
            }
            if (cps.get(i) == ' ') {
                lastSpace = i;
            }
            width += w;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Integer> cps, List<Style> styles, int start, int end) {
        List<Integer> chars = List.copyOf(cps.subList(start, end));
        List<Style> charStyles = List.copyOf(styles.subList(start, end));
        return sink -> {
            for (int k = 0; k < chars.size(); k++) {
                if (!sink.accept(k, charStyles.get(k), chars.get(k))) {
                    return false;
                }
            }
            return true;
        };
    }
}
