// Stand-in for Minecraft's button widget: a rectangle that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public abstract class Button {
    public interface OnPress {
        void onPress(Button button);
    }

    public boolean visible = true;
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, OnPress onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onPress = onPress;
    }

    public void onPress(InputWithModifiers input) {
        onPress.onPress(this);
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Minecraft's widgets also ignore clicks while inactive, a state this stub does not have.
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        playDownSound(Minecraft.getInstance());
        onPress(event);
        return true;
    }

    protected abstract void playDownSound(Minecraft minecraft);

    protected abstract Identifier sprite(boolean hovered);

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(isMouseOver(mouseX, mouseY)), x, y, width, height);
        }
    }
}
