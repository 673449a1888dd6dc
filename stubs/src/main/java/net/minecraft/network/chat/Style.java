// Stand-in for Minecraft's Style: colour, formats and events of a piece of text; null fields inherit.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean strikethrough, Boolean shadow,
        ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(TextColor c) {
        return new Style(c, bold, italic, strikethrough, shadow, clickEvent, hoverEvent);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withColor(ChatFormatting format) {
        return withColor(TextColor.fromLegacyFormat(format));
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, italic, strikethrough, shadow, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean i) {
        return new Style(color, bold, i, strikethrough, shadow, clickEvent, hoverEvent);
    }

    public Style withStrikethrough(Boolean s) {
        return new Style(color, bold, italic, s, shadow, clickEvent, hoverEvent);
    }

    public Style withoutShadow() {
        return new Style(color, bold, italic, strikethrough, false, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, italic, strikethrough, shadow, e, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent e) {
        return new Style(color, bold, italic, strikethrough, shadow, clickEvent, e);
    }

    Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            default -> withColor(f);
        };
    }

    // This style's set fields win; unset ones come from the parent.
    public Style applyTo(Style parent) {
        return new Style(or(color, parent.color), or(bold, parent.bold), or(italic, parent.italic),
                or(strikethrough, parent.strikethrough), or(shadow, parent.shadow),
                or(clickEvent, parent.clickEvent), or(hoverEvent, parent.hoverEvent));
    }

    private static <T> T or(T mine, T parent) {
        return mine != null ? mine : parent;
    }
}
