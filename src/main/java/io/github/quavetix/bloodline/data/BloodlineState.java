/*
 * Keeps every house and per-player lineage as world saved data, reached through get(server).
 * Loading tries the current format first and falls back to the version-1 format, whose flat
 * lineages fromLegacy splits into houses. Both paths end in the private constructor, which links
 * each lineage to its house object. The mutators change the two maps and mark the data dirty so
 * storage writes it out.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.quavetix.bloodline.Bloodline;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The world's houses and lineages, one lineage per player.
 */
public class BloodlineState extends SavedData {
    /**
     * The data format this code writes. Saves that fail {@link #CURRENT_CODEC} are read
     * by {@link #LEGACY_CODEC} and migrated by {@link #fromLegacy}.
     */
    public static final int DATA_VERSION = 2;

    /**
     * Requires a houses key, so a version-1 save, which has only lineages, fails here and is
     * handed to the legacy codec.
     */
    private static final Codec<BloodlineState> CURRENT_CODEC = RecordCodecBuilder.create(i -> i.group(
            // Always written as DATA_VERSION; the value read back is ignored.
            Codec.INT.optionalFieldOf("version", DATA_VERSION).forGetter(s -> DATA_VERSION),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, House.CODEC)
                    .fieldOf("houses").forGetter(s -> s.houses),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Lineage.CODEC)
                    .fieldOf("lineages").forGetter(s -> s.lineages)
    ).apply(i, (version, houses, lineages) -> new BloodlineState(houses, lineages)));

    // Reads version-1 files but never writes them: saving always uses the current codec.
    private static final Codec<BloodlineState> LEGACY_CODEC = Codec.unboundedMap(
                    UUIDUtil.STRING_CODEC, LegacyLineage.CODEC)
            .fieldOf("lineages").codec()
            .xmap(BloodlineState::fromLegacy, s -> {
                // withAlternative encodes only through CURRENT_CODEC, so this side is never used
                // when saving.
                throw new UnsupportedOperationException(
                        "Bloodline Chronicles always saves in the current format");
            });

    /**
     * Decoding tries CURRENT_CODEC and tries LEGACY_CODEC only when it fails; encoding always uses
     * CURRENT_CODEC.
     */
    private static final Codec<BloodlineState> CODEC =
            Codec.withAlternative(CURRENT_CODEC, LEGACY_CODEC);

    public static final SavedDataType<BloodlineState> TYPE =
            new SavedDataType<>(Bloodline.id("lineages"),
                    BloodlineState::new, CODEC, null);

    private final Map<UUID, House> houses;
    private final Map<UUID, Lineage> lineages;

    public BloodlineState() {
        this(Map.of(), Map.of());
    }

    /**
     * Copies both maps so decoded immutable maps become mutable, then resolves each lineage's
     * houseId to the same House object held in the houses map.
     */
    private BloodlineState(Map<UUID, House> houses, Map<UUID, Lineage> lineages) {
        this.houses = new HashMap<>(houses);
        this.lineages = new HashMap<>(lineages);
        for (var entry : this.lineages.entrySet()) {
            var lineage = entry.getValue();
            lineage.house = this.houses.get(lineage.houseId);
            if (lineage.house == null) {
                // The house record is missing: found a stub house led by this player
                // so the lineage always has a house.
                lineage.house = House.found("Lost", entry.getKey());
                this.houses.put(lineage.house.id, lineage.house);
            }
        }
    }

    /**
     * Migrates each legacy lineage into its own single-member house; shared quests move
     * onto the house, the rest stay with the lineage.
     */
    private static BloodlineState fromLegacy(Map<UUID, LegacyLineage> legacy) {
        Map<UUID, House> houses = new HashMap<>();
        Map<UUID, Lineage> lineages = new HashMap<>();
        legacy.forEach((player, old) -> {
            // An act is pending only when acts exist and were recorded for the current generation
            // or a later one: 2 acts at generation 3 with the current member at generation 3 gives
            // true, at generation 4 gives false, and 0 acts always gives false.
            boolean actPending = old.oathActs() > 0
                    && old.oathActGeneration() >= old.current().generation();
            // The old house string becomes the name, the player is head and sole member, and the
            // fields the version-1 format lacked start at zero or empty.
            var house = new House(UUID.randomUUID(), old.house(), player,
                    List.of(player), old.chronicle(), old.milestones(),
                    old.quests().stream().filter(q -> House.isShared(q.type)).toList(),
                    old.oath(), old.oathActs(), actPending,
                    old.legacies(), old.lostHeirlooms(), old.renown(),
                    old.preparations(), 0, Optional.empty(), List.of(), 0, Optional.empty());
            houses.put(house.id, house);
            // The lineage keeps its personal data and only the quests isShared rejects, so each
            // old quest lands in exactly one place.
            lineages.put(player, new Lineage(house.id,
                    old.current(), old.awaitingHeir(), old.ancestors(),
                    old.quests().stream().filter(q -> !House.isShared(q.type)).toList(),
                    old.completed(), false, List.of(), false, false, false));
        });
        return new BloodlineState(houses, lineages);
    }

    /**
     * Loads the state from the server's data storage on first use, or creates an empty one, and
     * returns the same cached instance afterwards.
     */
    public static BloodlineState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Lineage get(UUID player) {
        return lineages.get(player);
    }

    /**
     * Also registers the lineage's house, so lineage.house must already be set; an existing entry
     * with the same house id is replaced.
     */
    public void put(UUID player, Lineage lineage) {
        lineages.put(player, lineage);
        houses.put(lineage.house.id, lineage.house);
        setDirty();
    }

    /**
     * Drops only the lineage; the house and its members list stay as they are.
     */
    public void remove(UUID player) {
        lineages.remove(player);
        setDirty();
    }

    public void addHouse(House house) {
        houses.put(house.id, house);
        setDirty();
    }

    public void removeHouse(House house) {
        houses.remove(house.id);
        setDirty();
    }

    public House house(UUID id) {
        return houses.get(id);
    }

    /**
     * Matches case-insensitively; if several names match, the one returned depends on HashMap
     * iteration order.
     */
    public Optional<House> houseNamed(String name) {
        return houses.values().stream()
                .filter(h -> h.name.equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * A live view of the map's values, not a copy.
     */
    public Collection<House> houses() {
        return houses.values();
    }
}
