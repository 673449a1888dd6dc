// Stand-in for Minecraft's MutableComponent: the one Component class; a translatable renders its fallback (or key) with its %s / %1$s args.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

/**
 * Plain and translatable text share this one class here, whereas in Minecraft a MutableComponent
 * holds a separate ComponentContents for each kind.
 */
public final class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    final String text;
    final String key;
    final String fallback;
    final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent withStyle(Style s) {
        style = s.applyTo(style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats)
            style = style.applyFormat(f);
        return this;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style own = style.applyTo(parent);
        Optional<T> r = text != null ? piece(consumer, own, text) : visitFormat(consumer, own);
        for (int i = 0; r.isEmpty() && i < siblings.size(); i++)
            r = siblings.get(i).visit(consumer, own);
        return r;
    }

    private <T> Optional<T> visitFormat(StyledContentConsumer<T> consumer, Style own) {
        // The format here is the fallback, or else the key itself, whereas Minecraft's
        // translatable text first looks the key up in the current language and uses the fallback
        // only when no translation exists.
        String format = fallback != null ? fallback : key;
        Matcher m = ARG.matcher(format);
        int at = 0;
        int next = 0;
        Optional<T> r = Optional.empty();
        while (r.isEmpty() && m.find()) {
            r = piece(consumer, own, format.substring(at, m.start()));
            at = m.end();
            if (r.isPresent())
                break;
            Object arg = "%";
            if (m.group(2).equals("s")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                arg = index >= 0 && index < args.length ? args[index] : m.group();
            }
            r = arg instanceof Component c ? c.visit(consumer, own) : piece(consumer, own, String.valueOf(arg));
        }
        return r.isPresent() ? r : piece(consumer, own, format.substring(at));
    }

    private static <T> Optional<T> piece(StyledContentConsumer<T> consumer, Style style, String s) {
        return s.isEmpty() ? Optional.empty() : consumer.accept(style, s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Objects.equals(fallback, c.fallback) && Arrays.deepEquals(args, c.args)
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, Arrays.deepHashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
