/*
 * Holds one dead generation's details as an immutable record, with a codec that writes them under
 * snake_case keys and a helper that builds the display name from the stored name and epithet key.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.quavetix.bloodline.Epithets;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;

/**
 * A record of a fallen generation, with the place of death when one is known.
 */
public record Ancestor(
        String name,
        String epithet,
        int generation,
        List<String> traits,
        int bornDay,
        int diedDay,
        Component deathMessage,
        Optional<GlobalPos> place) {
    /**
     * Every key is required except place; an empty place is left out of the saved data, and a
     * missing one reads back as empty.
     */
    public static final Codec<Ancestor> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(Ancestor::name),
            Codec.STRING.fieldOf("epithet").forGetter(Ancestor::epithet),
            Codec.INT.fieldOf("generation").forGetter(Ancestor::generation),
            Codec.STRING.listOf().fieldOf("traits").forGetter(Ancestor::traits),
            Codec.INT.fieldOf("born_day").forGetter(Ancestor::bornDay),
            Codec.INT.fieldOf("died_day").forGetter(Ancestor::diedDay),
            ComponentSerialization.CODEC.fieldOf("death_message").forGetter(Ancestor::deathMessage),
            GlobalPos.MAP_CODEC.codec().optionalFieldOf("place").forGetter(Ancestor::place)
    ).apply(i, Ancestor::new));

    /**
     * Returns a new mutable component: the name and one space as literal text, followed by
     * whatever Epithets.display produces for the stored epithet.
     */
    public MutableComponent fullName() {
        return Component.literal(name + " ")
                .append(Epithets.display(epithet));
    }
}
