/*
 * Holds one lineage's mutable state and its codec: the living member, the ancestors, quests,
 * completed quests and heir-related flags. The codec writes only the house id, so a decoded
 * Lineage has a null house until something assigns it. Every method here except
 * completedThisGeneration and parent reads house, so that link must be made before they are
 * called. Quests are split between the house's shared list and ownQuests, and allQuests, addQuest
 * and removeQuest treat the two lists as one collection.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * Mutable side of the lineage record: who is alive, the ancestors before them,
 * and the chronicle.
 */
public class Lineage {
    /**
     * Optional fields fall back to false or an empty list, so stored data without those keys still
     * decodes; the house itself goes out only as its id.
     */
    public static final Codec<Lineage> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("house_id").forGetter(l -> l.house.id),
            Member.CODEC.fieldOf("current").forGetter(l -> l.current),
            Codec.BOOL.optionalFieldOf("awaiting_heir", false).forGetter(l -> l.awaitingHeir),
            Ancestor.CODEC.listOf().optionalFieldOf("ancestors", List.of()).forGetter(l -> l.ancestors),
            Quest.CODEC.listOf().optionalFieldOf("quests", List.of()).forGetter(l -> l.ownQuests),
            CompletedQuest.CODEC.listOf().optionalFieldOf("completed", List.of())
                    .forGetter(l -> l.completed),
            Codec.BOOL.optionalFieldOf("inherit_all", false).forGetter(l -> l.inheritAll),
            Member.CODEC.listOf().optionalFieldOf("heir_candidates", List.of())
                    .forGetter(l -> l.candidates),
            Codec.BOOL.optionalFieldOf("fulfilled_act", false).forGetter(l -> l.fulfilledAct),
            Codec.BOOL.optionalFieldOf("blessed_match", false).forGetter(l -> l.blessedMatch),
            Codec.BOOL.optionalFieldOf("sick", false).forGetter(l -> l.sick)
    ).apply(i, Lineage::new));

    /** Not decoded; only {@link #houseId} is read back, the house is linked afterwards. */
    public House house;
    /**
     * Kept so a decoded lineage can be matched to its house before house is set; the public
     * constructor fills it from house.id.
     */
    final UUID houseId;

    public Member current;
    public boolean awaitingHeir;

    /**
     * parent() treats the last entry as the direct parent, so new ancestors belong at the end.
     */
    public final List<Ancestor> ancestors;
    /** This lineage's own quests; shared quests live on the house. */
    public final List<Quest> ownQuests;
    public final List<CompletedQuest> completed;

    public boolean inheritAll;
    public final List<Member> candidates;
    public boolean fulfilledAct;
    public boolean blessedMatch;
    public boolean sick;

    /**
     * Copies every list into a new ArrayList so lists coming from the codec or from List.of() can
     * be added to later.
     */
    Lineage(UUID houseId, Member current, boolean awaitingHeir, List<Ancestor> ancestors,
            List<Quest> ownQuests, List<CompletedQuest> completed, boolean inheritAll,
            List<Member> candidates, boolean fulfilledAct, boolean blessedMatch, boolean sick) {
        this.houseId = houseId;
        this.current = current;
        this.awaitingHeir = awaitingHeir;
        this.ancestors = new ArrayList<>(ancestors);
        this.ownQuests = new ArrayList<>(ownQuests);
        this.completed = new ArrayList<>(completed);
        this.inheritAll = inheritAll;
        this.candidates = new ArrayList<>(candidates);
        this.fulfilledAct = fulfilledAct;
        this.blessedMatch = blessedMatch;
        this.sick = sick;
    }

    /** New lineage with no history, bound to its house. */
    public Lineage(House house, Member current) {
        this(house.id, current, false, List.of(), List.of(), List.of(), false,
                List.of(), false, false, false);
        this.house = house;
    }

    public String fullName() {
        return current.name() + " " + house.name;
    }

    /** The house's shared quests followed by this lineage's own quests. */
    public List<Quest> allQuests() {
        // House quests come first, then own quests; the result is a fresh list, and changing it
        // does not touch either source.
        List<Quest> all = new ArrayList<>(house.quests);
        all.addAll(ownQuests);
        return all;
    }

    /**
     * House.isShared on the quest type picks the target list, so shared quests are stored on the
     * house rather than on this lineage.
     */
    public void addQuest(Quest quest) {
        (House.isShared(quest.type) ? house.quests : ownQuests).add(quest);
    }

    /**
     * Removes from both lists so the caller need not know where the quest was stored; Quest does
     * not override equals, so only that same instance is removed, at most once per list.
     */
    public void removeQuest(Quest quest) {
        house.quests.remove(quest);
        ownQuests.remove(quest);
    }

    /** The current member's own traits plus the house legacies. */
    public List<String> allTraits() {
        // Returns a new list; a trait present in both sources appears twice.
        List<String> all = new ArrayList<>(current.traits());
        all.addAll(house.legacies);
        return all;
    }

    public List<CompletedQuest> completedThisGeneration() {
        // Matches on generation number, e.g. with current.generation() 3 only entries recorded
        // with generation 3 are returned; the result is unmodifiable.
        return completed.stream().filter(c -> c.generation() == current.generation()).toList();
    }

    public Ancestor parent() {
        // Null when no ancestor has been recorded, as for a lineage made by the public
        // constructor.
        return ancestors.isEmpty() ? null : ancestors.getLast();
    }

    /**
     * Calls equals on house.head, so the head must be set as well as the house.
     */
    public boolean isHead(UUID player) {
        return house.head.equals(player);
    }
}
