/*
 * A record holding a trait's id, kind, group and attribute effects. Kind supplies the chat colour,
 * and displayName builds the name from the translation key "trait.<id>" with a hover tooltip from
 * "trait.<id>.desc", both through Text.t.
 */
package io.github.quavetix.bloodline;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A heritable trait: attribute effects that follow the blood. */
public record Trait(String id, Kind kind, String group, List<Effect> effects) {
    public enum Kind {
        BOON(ChatFormatting.GREEN),
        FLAW(ChatFormatting.RED),
        QUIRK(ChatFormatting.AQUA),
        LEGENDARY(ChatFormatting.GOLD);

        public final ChatFormatting color;

        Kind(ChatFormatting color) {
            this.color = color;
        }
    }

    /**
     * Each effect pairs an attribute with an amount and the modifier operation that applies it.
     */
    public record Effect(Holder<Attribute> attribute, double amount,
                         AttributeModifier.Operation operation) {
    }

    /** Name in the kind's color, with its description as the tooltip. */
    public MutableComponent displayName() {
        // The kind's colour and the hover tooltip are applied on top of the plain name.
        return name().withStyle(s -> s.withColor(kind.color)
                .withHoverEvent(new HoverEvent.ShowText(
                        Text.t("trait." + id + ".desc"))));
    }

    public MutableComponent name() {
        return Text.t("trait." + id);
    }
}
