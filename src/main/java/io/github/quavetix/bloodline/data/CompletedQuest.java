/*
 * Snapshots a finished quest's identifying fields together with the generation that finished it,
 * in a form the codec can save.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * A completed quest as recorded for the generation that finished it.
 */
public record CompletedQuest(Quest.Type type, Component title, Component task, int generation,
                             Optional<String> line, int act) {
    /**
     * line and act are optional, so an entry saved without act reads back with act 0 and one
     * without line with an empty Optional.
     */
    public static final Codec<CompletedQuest> CODEC = RecordCodecBuilder.create(i -> i.group(
            Quest.Type.CODEC.fieldOf("type").forGetter(CompletedQuest::type),
            ComponentSerialization.CODEC.fieldOf("title").forGetter(CompletedQuest::title),
            ComponentSerialization.CODEC.fieldOf("task").forGetter(CompletedQuest::task),
            Codec.INT.fieldOf("generation").forGetter(CompletedQuest::generation),
            Codec.STRING.optionalFieldOf("line").forGetter(CompletedQuest::line),
            Codec.INT.optionalFieldOf("act", 0).forGetter(CompletedQuest::act)
    ).apply(i, CompletedQuest::new));

    /**
     * Copies type, title, task, line and act from the quest; only the generation comes from the
     * caller.
     */
    public static CompletedQuest of(Quest quest, int generation) {
        return new CompletedQuest(quest.type, quest.title, quest.task, generation, quest.line, quest.act);
    }
}
