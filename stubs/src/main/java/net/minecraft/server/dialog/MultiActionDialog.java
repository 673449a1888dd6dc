// Stand-in for Minecraft's MultiActionDialog: a dialog with a column layout of action buttons.
package net.minecraft.server.dialog;

import java.util.List;
import java.util.Optional;

public record MultiActionDialog(CommonDialogData common, List<ActionButton> actions, Optional<ActionButton> exitAction,
        int columns) implements Dialog {
}
