/*
 * Models one house as a mutable object whose collections and counters are changed in place, plus
 * the codec that saves it. Encoding reads the public fields directly, with the last five gathered
 * by extras into the Extras map codec. Decoding feeds all nineteen values into the public
 * constructor, which copies every collection into a mutable one. found builds a new single-member
 * house, and isShared decides which quest types belong on a house.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;

/**
 * A house: its name, head and members, its chronicle, its shared quests, its oath and
 * its heirlooms.
 */
public class House {
    /**
     * Only id, name, head and members are required; every other key falls back to an empty list,
     * zero, false or an empty Optional, so saves missing them still load.
     */
    public static final Codec<House> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(h -> h.id),
            Codec.STRING.fieldOf("name").forGetter(h -> h.name),
            UUIDUtil.STRING_CODEC.fieldOf("head").forGetter(h -> h.head),
            UUIDUtil.STRING_CODEC.listOf().fieldOf("members").forGetter(h -> h.members),
            ChronicleEntry.CODEC.listOf().optionalFieldOf("chronicle", List.of())
                    .forGetter(h -> h.chronicle),
            Codec.STRING.listOf().optionalFieldOf("milestones", List.of())
                    .forGetter(h -> List.copyOf(h.milestones)),
            Quest.CODEC.listOf().optionalFieldOf("quests", List.of())
                    .forGetter(h -> h.quests),
            Codec.STRING.optionalFieldOf("oath").forGetter(h -> h.oath),
            Codec.INT.optionalFieldOf("oath_acts", 0).forGetter(h -> h.oathActs),
            Codec.BOOL.optionalFieldOf("act_pending", false).forGetter(h -> h.actPending),
            Codec.STRING.listOf().optionalFieldOf("legacies", List.of())
                    .forGetter(h -> h.legacies),
            ItemStack.CODEC.listOf().optionalFieldOf("lost_heirlooms", List.of())
                    .forGetter(h -> h.lostHeirlooms),
            Codec.INT.optionalFieldOf("renown", 0).forGetter(h -> h.renown),
            Codec.STRING.listOf().optionalFieldOf("preparations", List.of())
                    .forGetter(h -> h.preparations),
            Extras.MAP_CODEC.forGetter(House::extras)
    ).apply(i, (id, name, head, members, chronicle, milestones, quests, oath, oathActs,
                actPending, legacies, lostHeirlooms, renown, preparations, extras) ->
            new House(id, name, head, members, chronicle, milestones, quests, oath,
                    oathActs, actPending, legacies, lostHeirlooms, renown, preparations,
                    extras.sacrifices(), extras.steward(), extras.fulfilledOaths(),
                    extras.nextEventDay(), extras.pendingEvent())));

    /**
     * Fixed at creation; BloodlineState keys its houses map by it.
     */
    public final UUID id;
    public String name;
    /**
     * The UUID of the player who heads the house; found also makes it the first member.
     */
    public UUID head;
    public final List<UUID> members;
    public final List<ChronicleEntry> chronicle;
    /**
     * A set, so duplicate milestones collapse when loaded; it is saved as a list in HashSet
     * iteration order.
     */
    public final Set<String> milestones;
    public final List<Quest> quests;
    public Optional<String> oath;
    public int oathActs;
    /**
     * During migration this is set from whether the old act count applied to the current
     * generation.
     */
    public boolean actPending;
    public final List<String> legacies;
    public final List<ItemStack> lostHeirlooms;
    public int renown;
    public final List<String> preparations;
    public int sacrifices;
    public Optional<Steward> steward;
    public final List<String> fulfilledOaths;
    public int nextEventDay;
    public Optional<PendingEvent> pendingEvent;

    /**
     * Builds a fresh Extras snapshot for encoding; fulfilledOaths is copied, so the saved value
     * does not follow later list changes.
     */
    private Extras extras() {
        return new Extras(sacrifices, steward, List.copyOf(fulfilledOaths),
                nextEventDay, pendingEvent);
    }

    /**
     * Takes all nineteen values in codec order; found and BloodlineState.fromLegacy pass them by
     * position, so any reordering must be matched at every call site.
     */
    public House(UUID id, String name, UUID head, List<UUID> members,
                 List<ChronicleEntry> chronicle, List<String> milestones, List<Quest> quests,
                 Optional<String> oath, int oathActs, boolean actPending,
                 List<String> legacies, List<ItemStack> lostHeirlooms, int renown,
                 List<String> preparations, int sacrifices, Optional<Steward> steward,
                 List<String> fulfilledOaths, int nextEventDay,
                 Optional<PendingEvent> pendingEvent) {
        this.id = id;
        this.name = name;
        this.head = head;
        // Every collection is copied into a new mutable one, so lists from the codec or from
        // List.of can be edited afterwards and the caller's lists are never shared.
        this.members = new ArrayList<>(members);
        this.chronicle = new ArrayList<>(chronicle);
        this.milestones = new HashSet<>(milestones);
        this.quests = new ArrayList<>(quests);
        this.oath = oath;
        this.oathActs = oathActs;
        this.actPending = actPending;
        this.legacies = new ArrayList<>(legacies);
        this.lostHeirlooms = new ArrayList<>(lostHeirlooms);
        this.renown = renown;
        this.preparations = new ArrayList<>(preparations);
        this.sacrifices = sacrifices;
        this.steward = steward;
        this.fulfilledOaths = new ArrayList<>(fulfilledOaths);
        this.nextEventDay = nextEventDay;
        this.pendingEvent = pendingEvent;
    }

    /** A newly founded house with the given head as its only member. */
    public static House found(String name, UUID head) {
        // The id is a random UUID, so two houses founded with the same name still get distinct
        // ids; every count starts at 0 and every optional is empty.
        return new House(UUID.randomUUID(), name, head, List.of(head), List.of(), List.of(),
                List.of(), Optional.empty(), 0, false, List.of(), List.of(), 0, List.of(),
                0, Optional.empty(), List.of(), 0, Optional.empty());
    }

    /** Quest types carried on the house rather than on each lineage. */
    public static boolean isShared(Quest.Type type) {
        // fromLegacy uses this to move these four types onto the house and leave every other type
        // on the lineage.
        return type == Quest.Type.BLOOD_DEBT || type == Quest.Type.QUESTLINE
                || type == Quest.Type.PREPARATION || type == Quest.Type.EVENT;
    }

    /** The later House fields, nested so the saved record stays within codec arity. */
    private record Extras(
            int sacrifices,
            Optional<Steward> steward,
            List<String> fulfilledOaths,
            int nextEventDay,
            Optional<PendingEvent> pendingEvent
    ) {
        /**
         * Being a MapCodec, its keys are written at the same level as the other House keys, not
         * under a nested object.
         */
        static final MapCodec<Extras> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("sacrifices", 0).forGetter(Extras::sacrifices),
                Steward.CODEC.optionalFieldOf("steward").forGetter(Extras::steward),
                Codec.STRING.listOf().optionalFieldOf("fulfilled_oaths", List.of())
                        .forGetter(Extras::fulfilledOaths),
                Codec.INT.optionalFieldOf("next_event_day", 0).forGetter(Extras::nextEventDay),
                PendingEvent.CODEC.optionalFieldOf("pending_event").forGetter(Extras::pendingEvent)
        ).apply(i, Extras::new));
    }
}
