// Stand-in for Minecraft's key press: an SDL key code, its scancode and the held modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public int shortcutKey() {
        return key;
    }

    public boolean isEscape() {
        return key == 27;
    }
}
