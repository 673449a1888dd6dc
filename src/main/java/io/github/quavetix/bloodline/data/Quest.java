/*
 * Defines a quest and its codec, together with the Type and Goal enums whose serialized names are
 * the stored strings. of() builds a quest with default optional parts, which at, scaled and inLine
 * then set by mutating and returning the same instance. Progress is held in progress and seen, and
 * isDone compares progress with required. The codec reads the legacy last_seen key into
 * legacyLastSeen but writes 0 for it, and lastContributor is never encoded, so it is null after
 * loading.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.util.StringRepresentable;

/**
 * A quest: its type, the goal to reach with its targets and required count,
 * optional place binding and quest-line membership, and the reward.
 */
public class Quest {
    public enum Type implements StringRepresentable {
        BLOOD_DEBT("blood_debt"),
        RESTING_PLACE("resting_place"),
        UNFINISHED_BUSINESS("unfinished_business"),
        FOUNDING("founding"),
        QUESTLINE("questline"),
        PREPARATION("preparation"),
        INN("inn"),
        EVENT("event");
        /**
         * fromEnum maps by getSerializedName, so changing one of these strings stops saved quests
         * of that type from decoding.
         */
        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);
        private final String name;
        Type(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    /** The condition a quest counts towards. */
    public enum Goal implements StringRepresentable {
        KILL("kill"),
        MINE("mine"),
        CRAFT("craft"),
        USE("use"),
        CUSTOM_STAT("custom_stat"),
        KILL_PLAYER("kill_player"),
        VISIT("visit"),
        DIMENSION("dimension"),
        DEPTH("depth"),
        BIOME("biome"),
        KILL_WITH_OATHBLADE("kill_with_oathblade"),
        KILL_CHAMPION("kill_champion"),
        MANUAL("manual");
        public static final Codec<Goal> CODEC = StringRepresentable.fromEnum(Goal::values);
        private final String name;
        Goal(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    /**
     * Optional keys default to the same values of() uses: display_scale 1, progress 0, radius 6,
     * act and step 0, and no place or line.
     */
    public static final Codec<Quest> CODEC = RecordCodecBuilder.create(i -> i.group(
            Type.CODEC.fieldOf("type").forGetter(q -> q.type),
            ComponentSerialization.CODEC.fieldOf("title").forGetter(q -> q.title),
            ComponentSerialization.CODEC.fieldOf("task").forGetter(q -> q.task),
            Goal.CODEC.fieldOf("goal").forGetter(q -> q.goal),
            Codec.STRING.listOf().fieldOf("targets").forGetter(q -> q.targets),
            Codec.INT.fieldOf("required").forGetter(q -> q.required),
            Codec.INT.optionalFieldOf("display_scale", 1).forGetter(q -> q.displayScale),
            Codec.INT.optionalFieldOf("progress", 0).forGetter(q -> q.progress),
            // Legacy last-seen baseline: still read, always written as 0
            Codec.INT.optionalFieldOf("last_seen", 0).forGetter(q -> 0),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("seen", Map.of())
                    .forGetter(q -> q.seen),
            GlobalPos.MAP_CODEC.codec().optionalFieldOf("place").forGetter(q -> q.place),
            Codec.INT.optionalFieldOf("radius", 6).forGetter(q -> q.radius),
            Reward.CODEC.fieldOf("reward").forGetter(q -> q.reward),
            Codec.STRING.optionalFieldOf("line").forGetter(q -> q.line),
            Codec.INT.optionalFieldOf("act", 0).forGetter(q -> q.act),
            Codec.INT.optionalFieldOf("step", 0).forGetter(q -> q.step)
    ).apply(i, Quest::new));

    public final Type type;
    public final Component title;
    public final Component task;
    public final Goal goal;
    /**
     * Immutable copy made in the constructor; List.copyOf rejects null elements.
     */
    public final List<String> targets;
    public final int required;
    /** Scale used when displaying progress. */
    public int displayScale;
    /**
     * Compared with required by isDone; nothing in this class caps it at required.
     */
    public int progress;
    /** Counted values keyed by string id. */
    public final Map<String, Integer> seen;
    /** Place the quest is bound to, with its radius. */
    public Optional<GlobalPos> place;
    /**
     * Defaults to 6 both in of() and when the key is missing from stored data.
     */
    public int radius;
    public final Reward reward;
    /** Quest-line membership; empty for standalone quests. */
    public Optional<String> line;
    /**
     * Position within the quest line set by inLine; 0 when the quest is not in a line.
     */
    public int act;
    public int step;
    /** Last player credited with progress. Not persisted. */
    public UUID lastContributor;
    /** Legacy last-seen baseline as decoded. */
    public int legacyLastSeen;

    /**
     * Parameter order follows the codec group exactly, since Quest::new is the codec's apply
     * function; reordering either breaks decoding or, for neighbouring int parameters, silently
     * swaps values.
     */
    public Quest(Type type, Component title, Component task, Goal goal, List<String> targets,
                 int required, int displayScale, int progress, int legacyLastSeen,
                 Map<String, Integer> seen, Optional<GlobalPos> place, int radius, Reward reward,
                 Optional<String> line, int act, int step) {
        this.type = type;
        this.title = title;
        this.task = task;
        this.goal = goal;
        this.targets = List.copyOf(targets);
        this.required = required;
        this.displayScale = displayScale;
        this.progress = progress;
        // Copied into a HashMap so a map from the codec, which may be immutable, can be updated
        // later.
        this.seen = new HashMap<>(seen);
        this.legacyLastSeen = legacyLastSeen;
        this.place = place;
        this.radius = radius;
        this.reward = reward;
        this.line = line;
        this.act = act;
        this.step = step;
    }

    public static Quest of(Type type, Component title, Component task, Goal goal,
                           List<String> targets, int required, Reward reward) {
        // Defaults: displayScale 1, progress 0, legacyLastSeen 0, empty seen, no place, radius 6,
        // no line, act and step 0.
        return new Quest(type, title, task, goal, targets, required, 1, 0, 0, Map.of(), Optional.empty(), 6, reward, Optional.empty(), 0, 0);
    }

    /**
     * Mutates this quest and returns it so calls can be chained after of().
     */
    public Quest at(GlobalPos place, int radius) {
        this.place = Optional.of(place);
        this.radius = radius;
        return this;
    }

    public Quest scaled(int factor) {
        this.displayScale = factor;
        return this;
    }

    public Quest inLine(String lineId, int act, int step) {
        this.line = Optional.of(lineId);
        this.act = act;
        this.step = step;
        return this;
    }

    /**
     * For example with required 5, progress 4 is not done and 5 or more is; required 0 or less
     * counts as done at once.
     */
    public boolean isDone() {
        return progress >= required;
    }

    /**
     * Only item is optional; the other three components default to 0 or false when absent from
     * stored data.
     */
    public record Reward(int levels, Optional<String> item, int count, boolean trait) {
        public static final Codec<Reward> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("levels", 0).forGetter(Reward::levels),
                Codec.STRING.optionalFieldOf("item").forGetter(Reward::item),
                Codec.INT.optionalFieldOf("count", 0).forGetter(Reward::count),
                Codec.BOOL.optionalFieldOf("trait", false).forGetter(Reward::trait)
        ).apply(i, Reward::new));

        public static Reward levels(int levels) {
            return new Reward(levels, Optional.empty(), 0, false);
        }

        /**
         * Gives the item id with its count in addition to the levels.
         */
        public static Reward item(int levels, String item, int count) {
            return new Reward(levels, Optional.of(item), count, false);
        }

        /** A trait reward, carrying fallback levels. */
        public static Reward newTrait(int fallbackLevels) {
            return new Reward(fallbackLevels, Optional.empty(), 0, true);
        }

        /**
         * Same value as decoding an empty object, since every field then takes its default.
         */
        public static Reward none() {
            return new Reward(0, Optional.empty(), 0, false);
        }
    }
}
