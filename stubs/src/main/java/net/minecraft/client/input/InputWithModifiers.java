// Stand-in for Minecraft's input event with modifier keys (a key press or a mouse click).
package net.minecraft.client.input;

public interface InputWithModifiers {
}
