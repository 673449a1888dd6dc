/*
 * Shows a ScrollPayload as a centred parchment panel with a title, body text, optional character
 * cards, choice buttons and a footer. The layout helpers compute section sizes that draw() must
 * reproduce step for step. extractRenderState() scales the panel to fit the screen and animates
 * its opening, then records the click areas and the transform it used. mouseClicked() undoes that
 * transform, hit-tests the recorded areas, sends the matched command and closes. ink() and
 * darken() recolour styled text so it stays readable on the paper.
 */
package io.github.quavetix.bloodline.client;

import io.github.quavetix.bloodline.ScrollPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws a parchment scroll with a title, body text, optional character cards,
 * choice buttons and a footer. Buttons and cards carry commands that are sent
 * when the player clicks them.
 */
public class ScrollScreen extends Screen {
    /**
     * All sprites are looked up in the "bloodline" namespace through sprite(); button sprites are
     * built by name at draw time from the tone.
     */
    private static final Identifier SCROLL = sprite("scroll");
    private static final Identifier CARD = sprite("card");
    private static final Identifier CARD_HOVER = sprite("card_hover");
    private static final Identifier SEAL = sprite("seal");
    private static final Identifier FLOURISH = sprite("flourish");

    /**
     * The colours are ARGB with full alpha; darken() falls back to the RGB part of INK for
     * uncoloured text.
     */
    private static final int INK = 0xFF3B2A1A;
    private static final int FADED_INK = 0xFF6E5638;
    private static final int PAPER_TEXT = 0xFFF3E6C8;
    private static final int MARGIN = 24;
    private static final int GAP = 6;
    private static final int CARD_GAP = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PORTRAIT = 32;
    /** Ticks the unroll animation takes to play. */
    private static final int OPEN_TICKS = 6;

    private final ScrollPayload scroll;
    /**
     * Rebuilt on every render pass and read by mouseClicked, so a click can only hit something the
     * last frame drew.
     */
    private final List<Area> areas = new ArrayList<>();
    /**
     * Counts ticks since the screen opened; drives the unroll animation and keeps init() from
     * replaying the sound once a tick has passed.
     */
    private int ticksOpen;

    /** A rectangle that runs a command when clicked. */
    private record Area(int x, int y, int width, int height, String command, Component tooltip) {
        /**
         * Bounds are half-open, so a point on the right or bottom edge falls outside this area.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }
    }

    public ScrollScreen(ScrollPayload scroll) {
        super(scroll.title());
        this.scroll = scroll;
    }

    private static Identifier sprite(String name) {
        return Identifier.fromNamespaceAndPath("bloodline", name);
    }

    @Override
    protected void init() {
        super.init();
        if (ticksOpen == 0) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.9F));
        }
    }

    @Override
    public void tick() {
        ticksOpen++;
    }

    /** Does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ------------------------------------------------------------------
    // Layout helpers, shared by size computation and drawing.
    // ------------------------------------------------------------------

    private int panelWidth() {
        // The panel is 330 wide without cards and 380 with them, but at most the screen width less
        // 16; a 300-wide screen gives 284.
        return Math.min(scroll.cards().isEmpty() ? 330 : 380, width - 16);
    }

    private int contentWidth() {
        return panelWidth() - MARGIN * 2;
    }

    /**
     * Text is wrapped after ink() so measured widths match the recoloured text that is drawn.
     */
    private List<FormattedCharSequence> wrap(Component text, int width) {
        return font.split(ink(text), width);
    }

    private int bodyHeight() {
        int h = 0;
        for (Component line : scroll.body()) {
            // Each body entry adds its wrapped lines plus a 3px gap, the same steps draw() takes.
            h += wrap(line, contentWidth()).size() * font.lineHeight + 3;
        }
        return h;
    }

    private int cardWidth() {
        int n = scroll.cards().size();
        // Content width, less the gaps between cards, is split evenly and capped at 112; with
        // content width 332 and 3 cards that is (332 - 16) / 3 = 105.
        return Math.min(112, (contentWidth() - CARD_GAP * (n - 1)) / Math.max(1, n));
    }

    private int cardHeight() {
        int tallest = 0;
        for (ScrollPayload.Card card : scroll.cards()) {
            int lines = 0;
            for (Component line : card.lines()) {
                lines += wrap(line, cardWidth() - 10).size();
            }
            tallest = Math.max(tallest, lines);
        }
        // Follows the card layout in draw(): 8 top padding, portrait, 6, name plus 2, subtitle
        // plus 6, text lines, then 8 bottom. Every card gets the height of the card with the most
        // wrapped lines.
        return 8 + PORTRAIT + 6 + font.lineHeight + 2 + font.lineHeight + 6
                + tallest * font.lineHeight + 8;
    }

    private List<List<ScrollPayload.Choice>> buttonRows() {
        List<List<ScrollPayload.Choice>> rows = new ArrayList<>();
        int total = 0;
        for (ScrollPayload.Choice choice : scroll.choices()) {
            total += buttonWidth(choice) + GAP;
        }
        // The sum carries one trailing GAP, which is subtracted here. If all the buttons fit they
        // share one row; otherwise each choice gets its own row. No choices gives no rows.
        if (total - GAP <= contentWidth()) {
            if (!scroll.choices().isEmpty()) {
                rows.add(scroll.choices());
            }
        } else {
            for (ScrollPayload.Choice choice : scroll.choices()) {
                rows.add(List.of(choice));
            }
        }
        return rows;
    }

    private int buttonWidth(ScrollPayload.Choice choice) {
        // A button is its label width plus 24 padding, but never narrower than 80.
        return Math.max(80, font.width(choice.label()) + 24);
    }

    private int footerHeight() {
        // The footer counts only when its plain string is non-empty, matching the check in draw().
        return scroll.footer().getString().isEmpty() ? 0
                : wrap(scroll.footer(), contentWidth()).size() * font.lineHeight + 6;
    }

    /**
     * Adds the sections in the same order and with the same spacing as draw(); a change to either
     * one must be made in both, or the parchment will not match its content.
     */
    private int panelHeight() {
        int h = 30;
        h += font.lineHeight * 2 + 6;
        h += 7 + 6;
        h += bodyHeight();
        if (!scroll.cards().isEmpty()) {
            h += 6 + cardHeight();
        }
        int rows = buttonRows().size();
        if (rows > 0) {
            h += 12 + rows * (BUTTON_HEIGHT + 4) - 4;
        }
        h += 6 + footerHeight();
        return h + MARGIN - 12;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        areas.clear();

        int pw = panelWidth();
        int ph = panelHeight();

        // fit shrinks the panel so that it, plus 12px, fits the screen height, and never enlarges
        // it; a height of 200 with ph 250 gives 188 / 262 ≈ 0.72.
        float fit = Math.min(1.0F, (height - 12F) / (ph + 12F));
        // opening runs from 0 to 1 over OPEN_TICKS, using partialTick for smoothness. The
        // quadratic ease-out makes the scale grow from 94% to 100% of fit.
        float opening = Math.min(1.0F, (ticksOpen + partialTick) / OPEN_TICKS);
        float eased = 1.0F - (1.0F - opening) * (1.0F - opening);
        float scale = fit * (0.94F + 0.06F * eased);

        float cx = width / 2F;
        float cy = height / 2F;
        // Moves to the screen centre, scales, then shifts back by half the panel, so draw() works
        // in unscaled panel coordinates with the origin at the top left.
        graphics.pose().pushMatrix();
        graphics.pose().translate(cx, cy);
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(-pw / 2F, -ph / 2F);

        // The mouse is mapped into the same panel space by inverting the transform, so hover tests
        // in draw() compare like with like.
        double mx = (mouseX - cx) / scale + pw / 2F;
        double my = (mouseY - cy) / scale + ph / 2F;
        Component tooltip = draw(graphics, pw, ph, mx, my);

        graphics.pose().popMatrix();

        // The tooltip is set after popMatrix so it uses the raw screen mouse position.
        if (tooltip != null && !tooltip.getString().isEmpty()) {
            graphics.setTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }

        // Click areas are stored in unscaled panel space; remember how to undo the transform.
        lastScale = scale;
        // This is the panel's top-left corner in screen space; mouseClicked subtracts it and
        // divides by lastScale.
        lastOrigin = new double[] { cx - (pw / 2F) * scale, cy - (ph / 2F) * scale };
    }

    /**
     * These are identity defaults until the first render stores real values.
     */
    private float lastScale = 1;
    private double[] lastOrigin = { 0, 0 };

    /**
     * Advances a y cursor with the same increments panelHeight() uses and registers a click area
     * for each card and button. It returns the tooltip of the last hovered element, or null if
     * none is hovered.
     */
    private Component draw(GuiGraphicsExtractor graphics, int pw, int ph, double mx, double my) {
        Component tooltip = null;

        // Parchment and wax seal.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SCROLL, 0, 0, pw, ph);
        // The seal straddles the top edge, starting 10px above it, and the optional item icon is
        // centred on it.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SEAL, pw / 2 - 14, -10, 28, 28);
        if (!scroll.icon().isEmpty()) {
            graphics.item(scroll.icon(), pw / 2 - 8, -4);
        }

        int y = 30;

        // Title.
        var title = ink(scroll.title().copy().withStyle(style -> style.withBold(false)));
        // The title is drawn at double scale around the panel centre, so its half width, measured
        // unscaled, centres it; it takes font.lineHeight * 2 of vertical space.
        graphics.pose().pushMatrix();
        graphics.pose().translate(pw / 2F, y);
        graphics.pose().scale(2F, 2F);
        graphics.text(font, title, -font.width(title) / 2, 0, INK, false);
        graphics.pose().popMatrix();
        y += font.lineHeight * 2 + 6;

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FLOURISH, pw / 2 - 48, y, 96, 7);
        y += 7 + 6;

        // Body.
        for (Component line : scroll.body()) {
            for (FormattedCharSequence part : wrap(line, contentWidth())) {
                graphics.text(font, part, (pw - font.width(part)) / 2, y, INK, false);
                y += font.lineHeight;
            }
            y += 3;
        }

        // Character cards.
        if (!scroll.cards().isEmpty()) {
            y += 6;
            int cw = cardWidth();
            int ch = cardHeight();
            int n = scroll.cards().size();
            // The starting x centres the whole row of cards and the gaps between them.
            int x = (pw - (n * cw + (n - 1) * CARD_GAP)) / 2;

            for (ScrollPayload.Card card : scroll.cards()) {
                // Hovering lifts the card 2px for the visuals only; the hit test and the area use
                // the unlifted y, so the clickable box does not move.
                boolean hover = mx >= x && mx < x + cw && my >= y && my < y + ch;
                int lift = hover ? -2 : 0;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        hover ? CARD_HOVER : CARD, x, y + lift, cw, ch);

                int cy = y + lift + 8;
                // Each portrait shows the local player's skin face inside two filled frames; the
                // face is skipped when there is no player.
                LocalPlayer player = Minecraft.getInstance().player;
                int px = x + (cw - PORTRAIT) / 2;
                graphics.fill(px - 2, cy - 2, px + PORTRAIT + 2, cy + PORTRAIT + 2, 0xFF6B4A2A);
                graphics.fill(px - 1, cy - 1, px + PORTRAIT + 1, cy + PORTRAIT + 1, 0xFFC9A24A);
                if (player != null) {
                    PlayerFaceExtractor.extractRenderState(graphics, player.getSkin(), px, cy, PORTRAIT, 0xFFE9D7B0);
                }
                cy += PORTRAIT + 6;

                var name = ink(card.name().copy().withStyle(style -> style.withBold(true)));
                graphics.text(font, name, x + (cw - font.width(name)) / 2, cy, INK, false);
                cy += font.lineHeight + 2;
                var sub = ink(card.subtitle().copy().withStyle(style -> style.withItalic(true)));
                graphics.text(font, sub, x + (cw - font.width(sub)) / 2, cy, FADED_INK, false);
                cy += font.lineHeight + 6;

                for (Component line : card.lines()) {
                    for (FormattedCharSequence part : wrap(line, cw - 10)) {
                        graphics.text(font, part, x + (cw - font.width(part)) / 2, cy, INK, false);
                        cy += font.lineHeight;
                    }
                }

                areas.add(new Area(x, y, cw, ch, card.command(), card.tooltip()));
                if (hover) {
                    tooltip = card.tooltip();
                }

                x += cw + CARD_GAP;
            }
            y += ch;
        }

        // Buttons.
        List<List<ScrollPayload.Choice>> rows = buttonRows();
        if (!rows.isEmpty()) {
            y += 12;
        }
        for (List<ScrollPayload.Choice> row : rows) {
            int total = 0;
            for (ScrollPayload.Choice choice : row) {
                // A button alone in its row widens to at least min(200, content width). The same
                // width expression is used for centring and for drawing, so the two must stay
                // identical.
                total += (row.size() == 1
                        ? Math.max(buttonWidth(choice), Math.min(200, contentWidth()))
                        : buttonWidth(choice)) + GAP;
            }
            int x = (pw - (total - GAP)) / 2;
            for (ScrollPayload.Choice choice : row) {
                int bw = row.size() == 1
                        ? Math.max(buttonWidth(choice), Math.min(200, contentWidth()))
                        : buttonWidth(choice);
                boolean hover = mx >= x && mx < x + bw && my >= y && my < y + BUTTON_HEIGHT;

                // The tone picks the sprite base name, and hovering appends "_hover".
                String tone = switch (choice.toneOf()) {
                    case BLOOD -> "button_blood";
                    case PRIMARY -> "button_primary";
                    default -> "button";
                };
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        sprite(hover ? tone + "_hover" : tone), x, y, bw, BUTTON_HEIGHT);

                // Button labels skip ink() and are drawn light with a shadow on top of the button
                // sprite.
                var label = choice.label().copy().withStyle(Style.EMPTY.withColor(0xF3E6C8));
                graphics.text(font, label, x + (bw - font.width(label)) / 2,
                        y + (BUTTON_HEIGHT - font.lineHeight) / 2 + 1, PAPER_TEXT, true);

                areas.add(new Area(x, y, bw, BUTTON_HEIGHT, choice.command(), choice.tooltip()));
                if (hover) {
                    tooltip = choice.tooltip();
                }
                x += bw + GAP;
            }
            y += BUTTON_HEIGHT + 4;
        }

        // Footer.
        if (!scroll.footer().getString().isEmpty()) {
            y += 6;
            // The footer also skips ink() and is forced to italic in the faded ink colour.
            for (FormattedCharSequence part : font.split(
                    scroll.footer().copy().withStyle(style -> style.withItalic(true).withColor(0x6E5638)),
                    contentWidth())) {
                graphics.text(font, part, (pw - font.width(part)) / 2, y, FADED_INK, false);
                y += font.lineHeight;
            }
        }

        return tooltip;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converts the click into panel space with the scale and origin stored by the last render.
        double mx = (event.x() - lastOrigin[0]) / lastScale;
        double my = (event.y() - lastOrigin[1]) / lastScale;
        // The first matching area in draw order wins. The click sound plays and the screen closes
        // even when the command is empty, and a leading slash is stripped before sending.
        for (Area area : areas) {
            if (area.contains(mx, my)) {
                Minecraft minecraft = Minecraft.getInstance();
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
                if (!area.command().isEmpty() && minecraft.player != null) {
                    String command = area.command().startsWith("/")
                            ? area.command().substring(1) : area.command();
                    minecraft.player.connection.sendCommand(command);
                }
                onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Recolours styled text for the parchment: keeps each segment's hue but clamps it
     * dark enough to read against the paper background.
     */
    static Component ink(Component text) {
        // visit() walks each styled segment and keeps going because the callback returns empty.
        // Each segment becomes a flat literal with a darkened colour.
        MutableComponent out = Component.empty();
        text.visit((style, part) -> {
            out.append(Component.literal(part).withStyle(
                    style.withColor(TextColor.fromRgb(darken(style.getColor())))));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    private static int darken(TextColor color) {
        if (color == null) {
            return INK & 0xFFFFFF;
        }
        int rgb = color.getValue();
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Perceived brightness uses the 0.299/0.587/0.114 weights. Colours below 0.30 are kept,
        // and others are scaled by 0.30 / light, clamped to 0.5–0.85. Pure white has light 1.0,
        // which clamps to 0.5 and gives 127 per channel.
        double light = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        if (light < 0.30) {
            return rgb;
        }
        double f = Math.max(0.5, Math.min(0.85, 0.30 / light));
        return ((int) (r * f)) << 16 | ((int) (g * f)) << 8 | (int) (b * f);
    }
}
