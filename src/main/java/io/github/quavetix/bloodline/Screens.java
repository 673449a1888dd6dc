package io.github.quavetix.bloodline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.action.StaticAction;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Screens {

	public record Button(Component label, Component tooltip, String command) {}

	public record Card(Component name, Component subtitle, List<Component> lines,
			Component tooltip, String command) {
	}

	/**
	 * One scroll window: a body of text, an optional list of {@link #cards()}
	 * to choose among, the buttons, and a footer.
	 */
	public record Window(ItemStack icon, Component title, List<Component> body, List<Card> cards,
			List<Button> buttons, Component footer) {
		public static Window of(ItemStack icon, Component title, List<Component> body, List<Button> buttons) {
			return new Window(icon, title, body, List.of(), buttons, Component.empty());
		}
	}

	private static final int TEXT_WIDTH = 260;
	private static final int BUTTON_WIDTH = 200;

	/** A window queued by {@link #showLater}, with the server tick it is due. */
	private record Delayed(UUID player, long dueTick, Window window) {
	}

	private static final List<Delayed> DELAYED = new ArrayList<>();

	private Screens() {
	}

	/**
	 * Shows a window — as a scroll when the client can receive the scroll
	 * packet, otherwise as a vanilla dialog built from the same {@link Window}.
	 */
	public static void show(ServerPlayer player, Window window) {
		// Only clients that registered the scroll channel get the custom screen; all others get
		// the vanilla dialog.
		if (ServerPlayNetworking.canSend(player, ScrollPayload.TYPE.id()))
			ServerPlayNetworking.send(player, scroll(window));
		else
			player.openDialog(dialog(window));
	}

	/** Shows a window a number of server ticks from now. */
	public static void showLater(ServerPlayer player, int delayTicks, Window window) {
		// The due time is in server ticks and the player is held by UUID, so a player who relogs
		// before it is due still sees it.
		long due = player.level().getServer().getTickCount() + delayTicks;
		DELAYED.add(new Delayed(player.getUUID(), due, window));
	}

	/** Shows every queued window that is due, if its player is still online. */
	public static void tick(net.minecraft.server.MinecraftServer server) {
		if (DELAYED.isEmpty())
			return;
		List<Delayed> due = new ArrayList<>();
		// Entries are removed through the iterator so the list can shrink during the scan.
		for (java.util.Iterator<Delayed> it = DELAYED.iterator(); it.hasNext();) {
			Delayed delayed = it.next();
			// An entry is due once the tick count reaches dueTick, not only when it matches
			// exactly.
			if (server.getTickCount() < delayed.dueTick())
				continue;
			// A due window is dropped even if its player is offline; it is never retried.
			it.remove();
			due.add(delayed);
		}
		for (Delayed delayed : due) {
			var player = server.getPlayerList().getPlayer(delayed.player());
			if (player != null)
				show(player, delayed.window());
		}
	}

	private static ScrollPayload scroll(Window window) {
		List<ScrollPayload.Card> cards = window.cards().stream()
				.map(c -> new ScrollPayload.Card(c.name(), c.subtitle(), c.lines(),
						orEmpty(c.tooltip()), c.command()))
				.toList();
		List<ScrollPayload.Choice> choices = new ArrayList<>();
		for (int i = 0; i < window.buttons().size(); i++) {
			var b = window.buttons().get(i);
			choices.add(new ScrollPayload.Choice(b.label(), orEmpty(b.tooltip()),
					b.command() == null ? "" : b.command(), toneOf(b, i).ordinal()));
		}
		return new ScrollPayload(window.title(), window.body(), cards, choices,
				window.footer(), window.icon());
	}

	/**
	 * What kind of button this is: a dark-red label means {@code BLOOD}, the
	 * first button with a command is {@code PRIMARY}, and the rest are plain.
	 */
	private static ScrollPayload.Tone toneOf(Button button, int index) {
		// The colour is tested first, so a dark-red first button becomes BLOOD, not PRIMARY.
		TextColor color = button.label().getStyle().getColor();
		if (color != null && color.equals(TextColor.fromLegacyFormat(ChatFormatting.DARK_RED)))
			return ScrollPayload.Tone.BLOOD;
		// Only the button at index 0 can be PRIMARY, and only if it has a command.
		return index == 0 && button.command() != null
				? ScrollPayload.Tone.PRIMARY : ScrollPayload.Tone.PLAIN;
	}

	private static Component orEmpty(Component component) {
		return component == null ? Component.empty() : component;
	}

	private static Holder<Dialog> dialog(Window window) {
		// The body lines, then one line per card, then the footer; each card
		// also becomes a button ahead of the window's own buttons.
		List<Component> lines = new ArrayList<>(window.body());
		List<Button> buttons = new ArrayList<>();

		for (Card card : window.cards()) {
			MutableComponent line = Component.empty()
					.append(card.name().copy().withStyle(ChatFormatting.BOLD))
					.append(": ");
			for (int i = 0; i < card.lines().size(); i++) {
				if (i > 0)
					line.append(", ");
				line.append(card.lines().get(i));
			}
			lines.add(line);
			// A card's button comes before the window's own buttons, as the order of the added
			// lines implies.
			buttons.add(new Button(card.name(), card.tooltip(), card.command()));
		}
		buttons.addAll(window.buttons());
		// An empty footer adds no line.
		if (!window.footer().getString().isEmpty())
			lines.add(window.footer().copy().withStyle(ChatFormatting.DARK_GRAY));

		List<DialogBody> text = lines.stream()
				.map(line -> (DialogBody) new PlainMessage(line, TEXT_WIDTH))
				.toList();
		// Escape closes the dialog, the game is not paused, any action closes it, and there are no
		// inputs.
		CommonDialogData common = new CommonDialogData(window.title(), Optional.empty(),
				true, false, DialogAction.CLOSE, text, List.of());

		List<ActionButton> actions = buttons.stream()
				.map(b -> new ActionButton(
						new CommonButtonData(b.label(), Optional.ofNullable(b.tooltip()), BUTTON_WIDTH),
						b.command() == null ? Optional.empty()
								: Optional.of(new StaticAction(new ClickEvent.RunCommand(b.command())))))
				.toList();

		// The dialog has no separate exit button and lays the buttons out in a single column.
		return Holder.direct(new MultiActionDialog(common, actions, Optional.empty(), 1));
	}
}
