/*
 * Carries a whole scroll window from server to client as one custom packet. It holds the title,
 * body lines, selectable cards, button choices, footer and an icon. The codecs write the fields in
 * declaration order and read them back through the record constructors. Every component and string
 * field must be non-null when encoding. Screens fills absent tooltips with empty text and absent
 * commands with an empty string.
 */
package io.github.quavetix.bloodline;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * "Open this scroll". Server to client.
 *
 * <p>{@link Screens} sends this when the client can receive it, and a vanilla
 * dialog otherwise.
 */
public record ScrollPayload(
		Component title,
		List<Component> body,
		List<ScrollPayload.Card> cards,
		List<ScrollPayload.Choice> choices,
		Component footer,
		ItemStack icon) implements CustomPacketPayload {

	/**
	 * The client must register the same identifier for Screens' canSend check to pick the scroll
	 * over the vanilla dialog.
	 */
	public static final Type<ScrollPayload> TYPE = new Type<>(Bloodline.id("scroll"));

	public record Card(Component name, Component subtitle, List<Component> lines,
			Component tooltip, String command) {

		/**
		 * A card may carry at most 8 lines.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Card> CODEC = StreamCodec.composite(
				ComponentSerialization.TRUSTED_STREAM_CODEC, Card::name,
				ComponentSerialization.TRUSTED_STREAM_CODEC, Card::subtitle,
				ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(8)), Card::lines,
				ComponentSerialization.TRUSTED_STREAM_CODEC, Card::tooltip,
				ByteBufCodecs.STRING_UTF8, Card::command,
				Card::new);
	}

	/** Which treatment a button gets; chosen by the server. */
	public enum Tone {
		/**
		 * The tone crosses the wire as an ordinal, so reordering these constants changes how every
		 * button sent is shown.
		 */
		PLAIN,
		/** The default way forward. */
		PRIMARY,
		/** For buttons with a dark-red label. */
		BLOOD;
	}

	public record Choice(Component label, Component tooltip, String command, int tone) {

		static final StreamCodec<RegistryFriendlyByteBuf, Choice> CODEC = StreamCodec.composite(
				ComponentSerialization.TRUSTED_STREAM_CODEC, Choice::label,
				ComponentSerialization.TRUSTED_STREAM_CODEC, Choice::tooltip,
				ByteBufCodecs.STRING_UTF8, Choice::command,
				ByteBufCodecs.VAR_INT, Choice::tone,
				Choice::new);

		/**
		 * Values outside the enum's range fall back to PLAIN instead of throwing. For example,
		 * tone 5 with three constants gives PLAIN.
		 */
		public Tone toneOf() {
			return tone >= 0 && tone < Tone.values().length ? Tone.values()[tone] : Tone.PLAIN;
		}
	}

	/**
	 * Lists are capped at 16 body lines, 6 cards and 6 choices. The icon uses the optional item
	 * codec, so an empty stack can be sent.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ScrollPayload> CODEC = StreamCodec.composite(
			ComponentSerialization.TRUSTED_STREAM_CODEC, ScrollPayload::title,
			ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(16)), ScrollPayload::body,
			Card.CODEC.apply(ByteBufCodecs.list(6)), ScrollPayload::cards,
			Choice.CODEC.apply(ByteBufCodecs.list(6)), ScrollPayload::choices,
			ComponentSerialization.TRUSTED_STREAM_CODEC, ScrollPayload::footer,
			ItemStack.OPTIONAL_STREAM_CODEC, ScrollPayload::icon,
			ScrollPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
