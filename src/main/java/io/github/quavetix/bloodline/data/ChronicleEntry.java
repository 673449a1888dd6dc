/*
 * Pairs a day number with its chronicle text and gives it a codec that stores them under day and
 * text, both required.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * A dated entry in a house's chronicle.
 */
public record ChronicleEntry(int day, Component text) {
    public static final Codec<ChronicleEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("day").forGetter(ChronicleEntry::day),
            ComponentSerialization.CODEC.fieldOf("text").forGetter(ChronicleEntry::text)
    ).apply(i, ChronicleEntry::new));
}
