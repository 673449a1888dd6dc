// Stand-in for Minecraft's DialogAction: what happens to a dialog after an action.
package net.minecraft.server.dialog;

public enum DialogAction {
    CLOSE
}
