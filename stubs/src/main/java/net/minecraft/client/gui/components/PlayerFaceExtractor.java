// Stand-in for Minecraft's player face drawer: records the skin's face as a sprite.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int tint) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, skin.texture(), x, y, size, size);
    }
}
