// Stand-in for Minecraft's DialogBody: one element of a dialog's body.
package net.minecraft.server.dialog.body;

public interface DialogBody {
}
