// Stand-in for Minecraft's text alignment of a collected line.
package net.minecraft.client.gui;

public enum TextAlignment {
    LEFT
}
