// Stand-in for Minecraft's PoiManager: the level's points of interest by position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/**
 * Stores one point per position in a flat map; findClosest returns the nearest match within radius
 * by squared distance.
 */
public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> points = new LinkedHashMap<>();

    public void add(BlockPos pos, ResourceKey<PoiType> type) {
        points.put(pos, new Holder.Reference<>(type, new PoiType(), Set.of()));
    }

    public void remove(BlockPos pos) {
        points.remove(pos);
    }

    // Nobody claims points here, so every occupancy matches.
    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos pos, int radius, Occupancy occupancy) {
        return points.entrySet().stream()
                .filter(e -> type.test(e.getValue()) && e.getKey().distSqr(pos) <= (double) radius * radius)
                .map(Map.Entry::getKey).min(Comparator.comparingDouble(p -> p.distSqr(pos)));
    }

    public enum Occupancy {
        ANY
    }
}
