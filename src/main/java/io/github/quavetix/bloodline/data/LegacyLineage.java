/*
 * Holds one player's version-1 data as read from disk; nothing encodes it, because the legacy
 * codec's encoder throws. During migration its house-level fields become a new House and its
 * personal fields a Lineage.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * The shape a lineage was saved in before houses existed, with its house data inline.
 * Read only through {@link BloodlineState}'s legacy codec and migrated into the current
 * shape by {@link BloodlineState#fromLegacy}.
 */
record LegacyLineage(
        String house,
        Member current,
        boolean awaitingHeir,
        List<Ancestor> ancestors,
        List<ChronicleEntry> chronicle,
        List<String> milestones,
        List<Quest> quests,
        Optional<String> oath,
        int oathActs,
        int oathActGeneration,
        List<String> legacies,
        List<ItemStack> lostHeirlooms,
        int renown,
        List<String> preparations,
        List<CompletedQuest> completed
) {
    /**
     * Only house and current are required; every other key defaults to an empty list, zero or
     * false, so a sparse version-1 entry still decodes. house holds the house's name as a plain
     * string, not an id. oath_act_generation is the generation the recorded oath acts belong to.
     * Migration compares it with the current member's generation to set the house's act flag, so a
     * missing key read as 0 gives false whenever the current generation is above 0.
     */
    static final Codec<LegacyLineage> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("house").forGetter(LegacyLineage::house),
            Member.CODEC.fieldOf("current").forGetter(LegacyLineage::current),
            Codec.BOOL.optionalFieldOf("awaiting_heir", false).forGetter(LegacyLineage::awaitingHeir),
            Ancestor.CODEC.listOf().optionalFieldOf("ancestors", List.of()).forGetter(LegacyLineage::ancestors),
            ChronicleEntry.CODEC.listOf().optionalFieldOf("chronicle", List.of()).forGetter(LegacyLineage::chronicle),
            Codec.STRING.listOf().optionalFieldOf("milestones", List.of()).forGetter(LegacyLineage::milestones),
            Quest.CODEC.listOf().optionalFieldOf("quests", List.of()).forGetter(LegacyLineage::quests),
            Codec.STRING.optionalFieldOf("oath").forGetter(LegacyLineage::oath),
            Codec.INT.optionalFieldOf("oath_acts", 0).forGetter(LegacyLineage::oathActs),
            Codec.INT.optionalFieldOf("oath_act_generation", 0).forGetter(LegacyLineage::oathActGeneration),
            Codec.STRING.listOf().optionalFieldOf("legacies", List.of()).forGetter(LegacyLineage::legacies),
            ItemStack.CODEC.listOf().optionalFieldOf("lost_heirlooms", List.of()).forGetter(LegacyLineage::lostHeirlooms),
            Codec.INT.optionalFieldOf("renown", 0).forGetter(LegacyLineage::renown),
            Codec.STRING.listOf().optionalFieldOf("preparations", List.of()).forGetter(LegacyLineage::preparations),
            CompletedQuest.CODEC.listOf().optionalFieldOf("completed", List.of()).forGetter(LegacyLineage::completed)
    ).apply(i, LegacyLineage::new));
}
