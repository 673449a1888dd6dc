// Stand-in for Minecraft's GUI draw list: draws nothing, records each draw call in screen coordinates.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public enum HoveredTextEffects { TOOLTIP_AND_CURSOR }

    // kind: sprite, text, item, fill or tooltip; what: sprite/item id, the text, or the fill colour.
    public record Drawn(String kind, String what, int x, int y, int width, int height) {
        @Override
        public String toString() {
            return kind + " " + x + "," + y + " " + width + "x" + height + " " + what;
        }
    }

    // A 2D transform of scale then offset: screen = offset + scale * local.
    public static class Pose {
        /**
         * Only scale and offset are kept, whereas Minecraft's pose is a full 2D matrix stack, so
         * rotation has no effect here.
         */
        private float sx = 1, sy = 1, tx, ty;
        private final Deque<float[]> saved = new ArrayDeque<>();

        public void pushMatrix() {
            saved.push(new float[] {sx, sy, tx, ty});
        }

        public void popMatrix() {
            float[] m = saved.pop();
            sx = m[0];
            sy = m[1];
            tx = m[2];
            ty = m[3];
        }

        public void translate(float x, float y) {
            tx += sx * x;
            ty += sy * y;
        }

        public void scale(float x, float y) {
            sx *= x;
            sy *= y;
        }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final Pose pose = new Pose();
    private final Font font = new Font();

    public Pose pose() {
        return pose;
    }

    private void add(String kind, String what, int x, int y, int width, int height) {
        if (what.isEmpty()) {
            return;
        }
        drawn.add(new Drawn(kind, what, Math.round(pose.tx + pose.sx * x), Math.round(pose.ty + pose.sy * y),
                Math.round(pose.sx * width), Math.round(pose.sy * height)));
    }

    public void blitSprite(String pipeline, Identifier sprite, int x, int y, int width, int height) {
        add("sprite", sprite.toString(), x, y, width, height);
    }

    public void item(ItemStack stack, int x, int y) {
        add("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), x, y, 16, 16);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        add("fill", String.format("#%08X", argb), x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * The colour and shadow arguments are not recorded.
     */
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        add("text", text.getString(), x, y, font.width(text), font.lineHeight);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        add("text", out.toString(), x, y, font.width(text), font.lineHeight);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        add("tooltip", text.getString(), x, y, font.width(text), font.lineHeight);
    }

    public ActiveTextCollector textRenderer(HoveredTextEffects effects) {
        // The effects argument is ignored, so hovered text shows no tooltip and does not change
        // the cursor as it does in Minecraft.
        return (alignment, x, y, text) -> text(font, text, x, y, 0xFF000000, false);
    }
}
