// Stand-in for Minecraft's ServerLevel: one dimension's blocks, block entities, chunks, entities and time; what the
// world keeps of them.
package net.minecraft.server.level;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureManager;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private static final Gson GSON = new Gson();

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Holder<Biome> biome;
    private final RandomSource random = RandomSource.create();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<StructureStart> mapped = new HashSet<>();
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager(this);
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private long gameTime;
    private long dayTime;

    // The stand-in has no world generation: one biome fills each dimension.
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, String biome) {
        this.server = server;
        this.dimension = dimension;
        this.biome = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(biome)),
                new Biome(), Set.of());
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    // Time runs in the overworld; the other dimensions share it.
    public long getGameTime() {
        return server.overworld().gameTime;
    }

    public long getDayTime() {
        return server.overworld().dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    // Night in the overworld (sky darkness from about dusk to dawn); the nether and end have fixed time.
    public boolean isDarkOutside() {
        long time = getDayTime() % 24000;
        return dimension == OVERWORLD && time >= 13000 && time < 23000;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return new EnvironmentAttributeSystem(this);
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Every position gets a default difficulty here, whereas the game derives local difficulty
        // from the world difficulty, the chunk's inhabited time and the moon phase.
        return new DifficultyInstance();
    }

    /**
     * This empty body plays nothing, whereas the game sends the sound to the players near the
     * position.
     */
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * This empty body does nothing, whereas the game sends the level event to nearby players.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    // A new block replaces the old one's block entity (a chest gets an empty one) and point of interest (a bell
    // is a meeting place); a changed property of the same block keeps them.
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (state.isAir())
            blocks.remove(pos);
        else
            blocks.put(pos, state);
        // Only chests get a block entity and only bells get a point of interest here, and no
        // neighbours are updated, whereas the game creates the block entity and point of interest
        // that any block type defines.
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            if (old.is(Blocks.BELL))
                poiManager.remove(pos);
            if (state.is(Blocks.CHEST))
                blockEntities.put(pos, new ChestBlockEntity(pos, state));
            if (state.is(Blocks.BELL))
                poiManager.add(pos, PoiTypes.MEETING);
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> blockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        // Only blocks placed through this level count, whatever the heightmap type, and an empty
        // column gives -64 in every dimension, whereas the game gives each dimension's own minimum
        // (0 in the nether and the end).
        return blocks.keySet().stream().filter(p -> p.getX() == x && p.getZ() == z)
                .mapToInt(p -> p.getY() + 1).max().orElse(MIN_Y);
    }

    // Chunks: with no generation every chunk is loaded; a chunk is kept once asked for.

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new LevelChunk(this, pos));
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> wanted, BlockPos origin,
            int radius, int horizontalStep, int verticalStep) {
        // This answers with the origin itself whenever the one biome matches, ignoring the radius
        // and steps, whereas the game searches outward for a matching position.
        return wanted.test(biome) ? Pair.of(origin, biome) : null;
    }

    // The nearest recorded start of one of these structures within the radius (in chunks); with skipKnown, a start
    // found that way before is passed over, as an explorer map does.
    public BlockPos findNearestMapStructure(HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipKnown) {
        StructureStart best = null;
        BlockPos bestPos = null;
        for (LevelChunk chunk : chunks.values()) {
            for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
                StructureStart start = entry.getValue();
                ChunkPos at = start.getChunkPos();
                if (!start.isValid() || skipKnown && mapped.contains(start)
                        || structures.stream().noneMatch(h -> h.value() == entry.getKey())
                        || Math.abs(at.x() - (origin.getX() >> 4)) > radius || Math.abs(at.z() - (origin.getZ() >> 4)) > radius)
                    continue;
                BlockPos pos = new BlockPos(at.x() * 16 + 7, start.getBoundingBox().minY(), at.z() * 16 + 7);
                if (bestPos == null || pos.distSqr(origin) < bestPos.distSqr(origin)) {
                    best = start;
                    bestPos = pos;
                }
            }
        }
        if (skipKnown && best != null)
            mapped.add(best);
        return bestPos;
    }

    // Entities

    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public Entity getEntity(int id) {
        return entities.stream().filter(e -> e.getId() == id).findFirst().orElse(null);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        return entities.stream().filter(type::isInstance).map(type::cast)
                .filter(e -> e.getBoundingBox().intersects(area) && filter.test(e)).toList();
    }

    public boolean addFreshEntity(Entity entity) {
        // The entity is added and ENTITY_LOAD fires even when the entity is already listed, and
        // the result is always true, whereas the game refuses an entity whose UUID is already
        // present and returns false.
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    // Called by Entity.remove once the removal reason is set.
    public void removeEntity(Entity entity) {
        if (entities.remove(entity))
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    // Saving: the placed blocks, the contents of containers and the structure starts and references recorded in the
    // chunks, as the world keeps them (entities are not kept).
    public JsonObject save() {
        JsonObject data = new JsonObject();
        JsonObject placed = new JsonObject();
        blocks.forEach((pos, state) -> placed.addProperty(Long.toString(pos.asLong()), state.toString()));
        data.add("blocks", placed);
        JsonObject contents = new JsonObject();
        blockEntities.forEach((pos, entity) -> {
            if (entity instanceof Container container)
                contents.add(Long.toString(pos.asLong()), container.saveItems());
        });
        data.add("containers", contents);
        Registry<Structure> structures = registryAccess().lookupOrThrow(Registries.STRUCTURE);
        JsonArray recorded = new JsonArray();
        for (LevelChunk chunk : chunks.values()) {
            JsonObject starts = new JsonObject();
            chunk.getAllStarts().forEach((structure, start) -> {
                JsonArray pieces = new JsonArray();
                for (StructurePiece piece : start.getPieces()) {
                    PoolElementStructurePiece placedPiece = (PoolElementStructurePiece) piece;
                    BoundingBox box = piece.getBoundingBox();
                    JsonObject entry = new JsonObject();
                    entry.addProperty("template", ((SinglePoolElement) placedPiece.getElement()).getTemplateLocation().toString());
                    entry.addProperty("pos", placedPiece.getPosition().asLong());
                    entry.addProperty("rotation", placedPiece.getRotation().name());
                    entry.add("box", GSON.toJsonTree(new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()}));
                    pieces.add(entry);
                }
                starts.add(structures.getKey(structure).toString(), pieces);
            });
            JsonObject references = new JsonObject();
            chunk.getAllReferences().forEach((structure, refs) -> references.add(structures.getKey(structure).toString(),
                    GSON.toJsonTree(refs)));
            if (starts.isEmpty() && references.isEmpty())
                continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("x", chunk.getPos().x());
            entry.addProperty("z", chunk.getPos().z());
            entry.add("starts", starts);
            entry.add("references", references);
            recorded.add(entry);
        }
        data.add("chunks", recorded);
        return data;
    }

    public void load(JsonObject data) {
        data.getAsJsonObject("blocks").entrySet().forEach(e -> setBlockAndUpdate(BlockPos.of(Long.parseLong(e.getKey())),
                BlockState.parse(e.getValue().getAsString())));
        data.getAsJsonObject("containers").entrySet().forEach(e ->
                ((Container) getBlockEntity(BlockPos.of(Long.parseLong(e.getKey())))).loadItems(e.getValue().getAsJsonArray()));
        Registry<Structure> structures = registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (JsonElement element : data.getAsJsonArray("chunks")) {
            JsonObject entry = element.getAsJsonObject();
            LevelChunk chunk = getChunk(entry.get("x").getAsInt(), entry.get("z").getAsInt());
            entry.getAsJsonObject("starts").entrySet().forEach(e -> {
                List<StructurePiece> pieces = new ArrayList<>();
                for (JsonElement piece : e.getValue().getAsJsonArray()) {
                    JsonObject p = piece.getAsJsonObject();
                    int[] box = GSON.fromJson(p.get("box"), int[].class);
                    pieces.add(new PoolElementStructurePiece(new SinglePoolElement(Identifier.parse(p.get("template").getAsString())),
                            BlockPos.of(p.get("pos").getAsLong()), Rotation.valueOf(p.get("rotation").getAsString()),
                            new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5])));
                }
                chunk.setStartForStructure(structures.getValue(Identifier.parse(e.getKey())), new StructureStart(chunk.getPos(), pieces));
            });
            entry.getAsJsonObject("references").entrySet().forEach(e -> e.getValue().getAsJsonArray().forEach(ref ->
                    chunk.addReferenceForStructure(structures.getValue(Identifier.parse(e.getKey())), ref.getAsLong())));
        }
    }

    public void tick() {
        gameTime++;
        // Day time advances every tick in every level regardless of the daylight-cycle rule, which
        // the game checks; only the overworld's counters are read back, and nothing else, such as
        // weather or random block ticks, is ticked.
        dayTime++;
        for (Entity entity : List.copyOf(entities))
            if (!entity.isRemoved())
                entity.tick();
    }
}
