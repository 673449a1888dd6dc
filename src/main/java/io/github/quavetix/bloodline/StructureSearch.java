/*
 * Resolves a structure key or structure tag through the registry, then runs the level's
 * nearest-structure search and memoizes the result. The cache key is dimension, name, the
 * 512-block area holding the origin, and the radius, and expiry is checked against game time. An
 * unknown key or tag returns empty without searching or caching. Searches with skipKnown neither
 * read nor write the cache.
 */
package io.github.quavetix.bloodline;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Cached wrapper around the server's structure search, so repeated asks don't rescan the same
 * area. Results are remembered per 512-block area for half a day (a miss too); searches with
 * {@code skipKnown=true} bypass the cache. Slow searches are logged.
 */
final class StructureSearch {
    /** Ticks a cached result lives; misses too, so dry spells aren't rescanned. */
    private static final long CACHE_TICKS = 12_000L;
    /**
     * Shifting by 9 divides by 512 and rounds toward negative infinity: x 600 and x 1000 both give
     * area 1, and x -1 gives area -1.
     */
    private static final int AREA_SHIFT = 9; // 512 blocks
    private static final long SLOW_MILLIS = 200;

    /**
     * Radius is part of the key, so the same place searched with different radii is cached
     * separately.
     */
    private record Key(ResourceKey<Level> dimension, String structure,
            int areaX, int areaZ, int radius) {
    }

    /**
     * The Optional is stored as-is, so a miss is cached and returned like a hit until it expires.
     */
    private record Result(Optional<BlockPos> pos, long expires) {
    }

    private static final Map<Key, Result> CACHE = new HashMap<>();

    private StructureSearch() {
    }

    static Optional<BlockPos> find(ServerLevel level, ResourceKey<Structure> structure,
            BlockPos origin, int radius, boolean skipKnown) {
        Optional<Holder.Reference<Structure>> holder = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE).get(structure);
        if (holder.isEmpty())
            return Optional.empty();
        // The registry identifier string is the cache name for a single structure.
        return find(level, structure.identifier().toString(),
                HolderSet.direct(holder.get()), origin, radius, skipKnown);
    }

    static Optional<BlockPos> find(ServerLevel level, TagKey<Structure> tag,
            BlockPos origin, int radius) {
        Optional<HolderSet.Named<Structure>> set = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE).get(tag);
        if (set.isEmpty())
            return Optional.empty();
        // A leading "#" keeps tag names apart from single-structure names in the key; tag searches
        // always use the cache.
        return find(level, "#" + tag.location(), set.get(), origin, radius, false);
    }

    private static Optional<BlockPos> find(ServerLevel level, String name,
            HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipKnown) {
        long now = level.getGameTime();
        Key key = new Key(level.dimension(), name,
                origin.getX() >> AREA_SHIFT, origin.getZ() >> AREA_SHIFT, radius);
        if (!skipKnown) {
            Result cached = CACHE.get(key);
            // An entry counts until game time reaches its expiry tick, e.g. stored at 1000, it is
            // used through tick 12999.
            if (cached != null && cached.expires() > now)
                return cached.pos();
        }
        long started = System.nanoTime();
        Optional<BlockPos> found = Optional.ofNullable(
                level.findNearestMapStructure(structures, origin, radius, skipKnown));
        long millis = (System.nanoTime() - started) / 1_000_000;
        if (millis > SLOW_MILLIS)
            Bloodline.LOGGER.warn("Finding {} took {} ms (searching {} chunks around {}). "
                    + "If this causes lag, lower structures.searchRadiusChunks or "
                    + "structures.rumourSearchRadiusChunks in config/bloodline.json.",
                    name, millis, radius, origin.toShortString());
        // Results found with skipKnown are left out of the cache.
        if (!skipKnown)
            CACHE.put(key, new Result(found, now + CACHE_TICKS));
        return found;
    }
}
