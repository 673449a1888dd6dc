// Stand-in for Minecraft's render pipelines: names only, since nothing is rendered.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";
}
