/*
 * Holds a fixed, insertion-ordered table of traits and rolls lists of trait ids for founders,
 * heirs and extra boons. Each trait has a kind, a group and attribute modifiers. Every roll goes
 * through addRandom, which picks uniformly among traits of one kind whose group is not yet in the
 * list, so a rolled list holds at most one trait per group. apply then turns an id list into
 * transient attribute modifiers on a player, after first removing every modifier any trait could
 * have set.
 */
package io.github.quavetix.bloodline;

import static io.github.quavetix.bloodline.Trait.Kind.BOON;
import static io.github.quavetix.bloodline.Trait.Kind.FLAW;
import static io.github.quavetix.bloodline.Trait.Kind.LEGENDARY;
import static io.github.quavetix.bloodline.Trait.Kind.QUIRK;
import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Random trait generation and application. */
public final class Traits {

    /**
     * Looked up on every use rather than stored in a field, so each roll sees whatever
     * BloodlineConfig.get() returns at that moment.
     */
    private static BloodlineConfig.Families settings() {
        return BloodlineConfig.get().families;
    }

    /**
     * Keyed by trait id. Declaration order fixes the candidate order in addRandom, and so which
     * trait a given random index selects. A repeated id would overwrite the earlier entry.
     */
    private static final Map<String, Trait> ALL = new LinkedHashMap<>();

    static {
        // BOONS — small upsides to core gameplay stats.
        add("stalwart",        BOON, "health",        e(Attributes.MAX_HEALTH, 4, ADD_VALUE));
        add("swift",           BOON, "speed",         e(Attributes.MOVEMENT_SPEED, 0.08, ADD_MULTIPLIED_BASE));
        add("mighty",          BOON, "strength",      e(Attributes.ATTACK_DAMAGE, 1, ADD_VALUE));
        add("quick_handed",    BOON, "attack_speed",  e(Attributes.ATTACK_SPEED, 0.10, ADD_MULTIPLIED_BASE));
        add("sure_footed",     BOON, "falling",       e(Attributes.SAFE_FALL_DISTANCE, 2, ADD_VALUE));
        add("stonehand",       BOON, "mining",        e(Attributes.BLOCK_BREAK_SPEED, 0.15, ADD_MULTIPLIED_BASE));
        // Traits with several effects get one modifier per effect, identified by the effect's
        // position in this argument list.
        add("long_armed",      BOON, "reach",         e(Attributes.BLOCK_INTERACTION_RANGE, 1, ADD_VALUE),
                e(Attributes.ENTITY_INTERACTION_RANGE, 0.5, ADD_VALUE));
        add("lucky",           BOON, "luck",          e(Attributes.LUCK, 1, ADD_VALUE));
        add("thick_skinned",   BOON, "armor",         e(Attributes.ARMOR, 2, ADD_VALUE));
        add("unyielding",      BOON, "knockback",     e(Attributes.KNOCKBACK_RESISTANCE, 0.2, ADD_VALUE));
        add("fireborn",        BOON, "fire",          e(Attributes.BURNING_TIME, -0.5, ADD_MULTIPLIED_BASE));
        add("waterborn",       BOON, "water",         e(Attributes.WATER_MOVEMENT_EFFICIENCY, 0.25, ADD_VALUE),
                e(Attributes.SUBMERGED_MINING_SPEED, 0.5, ADD_VALUE));
        add("deep_lunged",     BOON, "water_breathing", e(Attributes.OXYGEN_BONUS, 2, ADD_VALUE));
        add("nimble",          BOON, "jump",          e(Attributes.JUMP_STRENGTH, 0.06, ADD_VALUE));
        // FLAWS — downsides sharing a group with a boon.
        add("frail",           FLAW, "health",        e(Attributes.MAX_HEALTH, -4, ADD_VALUE));
        add("sluggish",        FLAW, "speed",         e(Attributes.MOVEMENT_SPEED, -0.06, ADD_MULTIPLIED_BASE));
        add("feeble",          FLAW, "strength",      e(Attributes.ATTACK_DAMAGE, -1, ADD_VALUE));
        // Raises a different attribute from sure_footed but shares its "falling" group, so the
        // group rule in addRandom keeps the two from being rolled together.
        add("clumsy",          FLAW, "falling",       e(Attributes.FALL_DAMAGE_MULTIPLIER, 0.5, ADD_VALUE));
        add("unlucky",         FLAW, "luck",          e(Attributes.LUCK, -1, ADD_VALUE));
        // QUIRKS — minor size oddities.
        add("tall",            QUIRK, "size",         e(Attributes.SCALE, 0.08, ADD_VALUE),
                e(Attributes.ENTITY_INTERACTION_RANGE, 0.25, ADD_VALUE));
        // Shares the "size" group with tall, so rolls never give one list both quirks.
        add("small",           QUIRK, "size",         e(Attributes.SCALE, -0.1, ADD_VALUE));
        // LEGENDARY — each in its own group; the random rolls here never produce them.
        add("oathbound",       LEGENDARY, "legacy_oathbound",
                e(Attributes.ATTACK_DAMAGE, 2, ADD_VALUE),
                e(Attributes.MAX_HEALTH, 4, ADD_VALUE));
        add("deepborn",        LEGENDARY, "legacy_deepborn",
                e(Attributes.BLOCK_BREAK_SPEED, 0.25, ADD_MULTIPLIED_BASE),
                e(Attributes.LUCK, 2, ADD_VALUE));
        add("blood_sworn",     LEGENDARY, "legacy_blood_sworn",
                e(Attributes.ATTACK_DAMAGE, 1, ADD_VALUE),
                e(Attributes.ARMOR, 2, ADD_VALUE),
                e(Attributes.MAX_HEALTH, 2, ADD_VALUE));
        add("beloved",         LEGENDARY, "legacy_beloved",
                e(Attributes.MAX_HEALTH, 4, ADD_VALUE),
                e(Attributes.LUCK, 2, ADD_VALUE),
                e(Attributes.MOVEMENT_SPEED, 0.05, ADD_MULTIPLIED_BASE));
    }

    private Traits() {}

    private static void add(String id, Trait.Kind kind, String group, Trait.Effect... effects) {
        ALL.put(id, new Trait(id, kind, group, List.of(effects)));
    }

    private static Trait.Effect e(Holder<Attribute> attribute, double amount,
                                  AttributeModifier.Operation op) {
        return new Trait.Effect(attribute, amount, op);
    }

    /**
     * Returns null for an unknown id; the callers in this class skip such ids instead of failing.
     */
    public static Trait get(String id) {
        return ALL.get(id);
    }

    /** A first-generation bearer: one boon plus a second trait, occasionally a flaw. */
    public static List<String> rollFounder(RandomSource random) {
        // The first pick is always a boon. The second is a flaw 20% of the time and otherwise a
        // boon from a different group. The result of addRandom is ignored, so the list holds fewer
        // than two ids if no candidate remains.
        List<String> traits = new ArrayList<>();
        addRandom(traits, random, BOON);
        addRandom(traits, random, random.nextFloat() < 0.2f ? FLAW : BOON);
        return traits;
    }

    /** An heir inherits each of their parent's own traits with some chance, plus maybe a new one. */
    public static List<String> rollHeir(List<String> parentTraits, RandomSource random) {
        return rollHeir(parentTraits, random, false);
    }

    /**
     * Inheritance with an option to keep every inherited BOON; other traits still pass by chance.
     */
    public static List<String> rollHeir(List<String> parentTraits, RandomSource random, boolean allBoons) {
        List<String> traits = new ArrayList<>();
        for (String id : parentTraits) {
            Trait t = get(id);
            // Ids no longer in the table are dropped from the heir's list.
            if (t == null) continue;
            // Kept boons skip both the chance roll and the maxTraits cap, so with allBoons set the
            // list can exceed the cap.
            if (allBoons && t.kind() == BOON) {
                traits.add(id);
                continue;
            }
            double chance = t.kind() == FLAW ? settings().flawPassChance : settings().boonPassChance;
            // Chance-inherited traits stop at maxTraits - 1, which leaves one slot for the new
            // trait below. For example, with maxTraits 4 at most three traits pass this way.
            if (random.nextDouble() < chance && traits.size() < settings().maxTraits - 1) {
                traits.add(id);
            }
        }
        // one new trait per generation — a quirk, a flaw or a boon, falling back to a boon
        float roll = random.nextFloat();
        double quirk = settings().newTraitQuirkChance;
        double flaw = settings().newTraitFlawChance;
        // Splits one roll into bands. With quirk 0.1 and flaw 0.15, a roll of 0.05 gives QUIRK,
        // 0.2 gives FLAW and 0.3 gives BOON.
        Trait.Kind newKind = roll < quirk ? QUIRK : roll < quirk + flaw ? FLAW : BOON;
        if (traits.size() < settings().maxTraits) {
            // Excluding parentTraits means the new trait is never one the parent had, even when it
            // was not inherited. If the chosen kind has no candidate left, a boon is tried; if
            // that also fails, no new trait is added.
            if (!addRandom(traits, random, newKind, parentTraits)) addRandom(traits, random, BOON, parentTraits);
        }
        return traits;
    }

    /** An extra boon from a group not yet present, if there is room for another trait. */
    public static Optional<String> rollExtraBoon(List<String> current, RandomSource random) {
        // Works on a copy, so the caller's list is untouched. A successful addRandom appends, so
        // the new id is the copy's last element. With an empty exclude list, only the group rule
        // limits the choice.
        if (current.size() >= settings().maxTraits) return Optional.empty();
        List<String> traits = new ArrayList<>(current);
        return addRandom(traits, random, BOON, List.of()) ? Optional.of(traits.getLast()) : Optional.empty();
    }

    private static void addRandom(List<String> traits, RandomSource random, Trait.Kind kind) {
        addRandom(traits, random, kind, List.of());
    }

    private static boolean addRandom(List<String> traits, RandomSource random, Trait.Kind kind,
                                     List<String> exclude) {
        // A candidate is rejected if any current id resolves to a trait in the same group; ids
        // that resolve to null are ignored.
        List<Trait> candidates = ALL.values().stream()
                .filter(t -> t.kind() == kind)
                .filter(t -> !exclude.contains(t.id()))
                .filter(t -> traits.stream().map(Traits::get).noneMatch(o -> o != null && o.group().equals(t.group())))
                .toList();
        if (candidates.isEmpty()) return false;
        // The pick is uniform over the candidates that remain.
        traits.add(candidates.get(random.nextInt(candidates.size())).id());
        return true;
    }

    /** Reconcile a player's transient modifiers with their current trait stack. */
    public static void apply(ServerPlayer player, List<String> traitIds) {
        // remove every modifier we might have added, then re-add from scratch
        for (Trait t : ALL.values()) {
            // Walks every known trait rather than only the player's, so modifiers from traits that
            // have since left the list are also cleared.
            for (int i = 0; i < t.effects().size(); i++) {
                AttributeInstance ai = player.getAttribute(t.effects().get(i).attribute());
                if (ai != null) ai.removeModifier(modifierId(t, i));
            }
        }
        for (String id : traitIds) {
            Trait t = get(id);
            if (t == null) continue;
            for (int i = 0; i < t.effects().size(); i++) {
                Trait.Effect eff = t.effects().get(i);
                AttributeInstance ai = player.getAttribute(eff.attribute());
                if (ai != null) {
                    // The modifier id is derived from the trait and the effect index, so a re-add
                    // replaces the modifier instead of stacking it. Transient modifiers are not
                    // saved with the player, so the stack only holds while this method keeps
                    // reapplying it.
                    ai.addOrUpdateTransientModifier(
                            new AttributeModifier(modifierId(t, i), eff.amount(), eff.operation()));
                }
            }
        }
        // clamp health to the new maximum
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Produces one stable id per trait and effect, for example "trait/long_armed/1" for the entity
     * reach effect. Removal and addition in apply depend on both computing the same value.
     */
    private static Identifier modifierId(Trait t, int index) {
        return Bloodline.id("trait/" + t.id() + "/" + index);
    }
}
