/*
 * Runs the crypt puzzle for players standing in a crypt structure whose first piece is the
 * entrance template, from first greeting to the founder's death and reward. Every entry point
 * first resolves a Core with coreAt, then rebuilds the crypt's Fallen story from the Core key,
 * which is the start's packed chunk position. tick hides the sigil, reads the inscription and
 * drives checkFlames. onUseBlock reads epitaphs or opens the seal, and canBreak guards the tomb
 * and puzzle blocks. Saved progress lives in CryptState flags (sigilHidden, flamesLit, opened,
 * cleared), while lit-flame order and reminder times are kept only in static maps.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.CryptState;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Crypts of fallen houses.
 *
 * <p>Each crypt holds a flame puzzle, a sealed tomb and the founder waiting behind
 * it. The crypt's whole story (house, founder, children, emblems and the order of
 * the flames) is derived from its structure start key.
 */
public final class Crypts {
    /**
     * Structure key that coreAt filters structure starts by; only starts of this structure are
     * treated as crypts.
     */
    public static final ResourceKey<Structure> CRYPT =
            ResourceKey.create(Registries.STRUCTURE, Bloodline.id("crypt"));

    /** The template of a crypt's first piece; positions below are local to it. */
    private static final Identifier CORE_TEMPLATE = Bloodline.id("crypt/entrance");

    /** Prefix of the champion key of a crypt's lord. */
    public static final String KEY_PREFIX = "crypt_";

    /**
     * Quest target string that finishJobs compares with the first target of an inn quest to decide
     * whether the quest is completed.
     */
    public static final String JOB = "crypt";

    /** Custom data key that marks a crypt's sigil. */
    private static final String SIGIL_TAG = "bloodline_sigil";

    /** The four emblems, each with its brazier in the hall. */
    enum Emblem {
        /**
         * Each constant's coordinates become its brazier position in the core template. id()
         * lowercases the name into the translation keys crypt.emblem.<id> and
         * crypt.emblem.<id>.deed.
         */
        CROWN(7, 2, 31), SWORD(13, 2, 31), HARVEST(7, 2, 34), BONE(13, 2, 34);

        /** Brazier coordinates, relative to the core piece. */
        final BlockPos brazier;

        Emblem(int x, int y, int z) {
            this.brazier = new BlockPos(x, y, z);
        }

        /**
         * Locale.ROOT keeps the lowercasing the same under any server locale, so the translation
         * keys always match.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Four sarcophagi: x and z of each, relative to the core piece. */
    private static final int[][] SARCOPHAGI = {{2, 28}, {2, 36}, {17, 28}, {17, 36}};

    /** The seal blocks, as a local box (min x, y, z, max x, y, z). */
    private static final int[] SEAL = {9, 1, 38, 11, 4, 38};

    /** The tomb chamber, protected until the seal is opened. */
    private static final int[] TOMB = {3, 0, 38, 17, 8, 50};

    /**
     * Template-local spot where the founder is spawned once the seal is opened.
     */
    private static final BlockPos BOSS = new BlockPos(10, 1, 42);
    /**
     * Template-local chest that hideSigil falls back to when no chest is found in the other
     * pieces' loaded chunks.
     */
    private static final BlockPos RELIQUARY = new BlockPos(4, 1, 26);

    /** Centre of the hall: where the hint is measured from, and where the dead rise. */
    private static final BlockPos HALL_CENTRE = new BlockPos(10, 1, 32);

    /** The inscription is read within INSCRIPTION_RANGE of this spot. */
    private static final BlockPos BEFORE_SEAL = new BlockPos(10, 1, 36);
    /**
     * Used with closerThan, which is a strict comparison, so the player must stand less than 6
     * blocks from BEFORE_SEAL.
     */
    private static final int INSCRIPTION_RANGE = 6;
    /**
     * Minimum gap, in game ticks, between two repeats of the same message to the same player;
     * once() compares against it.
     */
    private static final long REMIND_TICKS = 6000L;

    /** Flames lit so far, in order, per crypt. Runtime only. */
    private static final Map<String, List<Emblem>> PROGRESS = new HashMap<>();
    /** When each player was last told about a topic, in game ticks. */
    private static final Map<String, Long> LAST_TOLD = new HashMap<>();

    private Crypts() {
    }

    /** A crypt's start, its core piece, and the key its state is stored under. */
    record Core(StructureStart start, PoolElementStructurePiece piece, String key) {
        /** Template-local to world position, following the piece's rotation. */
        BlockPos world(BlockPos local) {
            // Rotates the local position about the origin and then shifts it by the piece's
            // position. With no rotation, HALL_CENTRE (10, 1, 32) on a piece at (100, 60, 200)
            // maps to (110, 61, 232).
            return StructureTemplate.transform(local, Mirror.NONE, piece.getRotation(), BlockPos.ZERO)
                    .offset(piece.getPosition());
        }

        BlockPos world(int x, int y, int z) {
            return world(new BlockPos(x, y, z));
        }

        /** Is the world position inside a template-local box of the crypt. */
        boolean inside(BlockPos pos, int[] box) {
            // Both corners are transformed first and fromCorners sorts them, so the box stays
            // correct after rotation even when a rotated min corner ends up larger than the max
            // corner.
            return BoundingBox.fromCorners(world(box[0], box[1], box[2]),
                    world(box[3], box[4], box[5])).isInside(pos);
        }

        /** Which sarcophagus the position belongs to ({@code -1} if none). */
        int sarcophagus(BlockPos pos) {
            // Returns the first matching index, which is also the child index used by readEpitaph.
            for (int i = 0; i < SARCOPHAGI.length; i++) {
                int[] s = SARCOPHAGI[i];
                // Each sarcophagus spans two blocks in x and two in height at a single z.
                // Sarcophagus 0 covers local x 2 to 3, y 1 to 2, z 28.
                if (inside(pos, new int[]{s[0], 1, s[1], s[0] + 1, 2, s[1]})) {
                    return i;
                }
            }
            return -1;
        }

        /** The sarcophagi and the braziers, each brazier with the block beneath it. */
        boolean isPuzzleBlock(BlockPos pos) {
            // The blocks tested here are the ones canBreak protects until the crypt is cleared.
            if (sarcophagus(pos) >= 0) {
                return true;
            }
            for (Emblem emblem : Emblem.values()) {
                BlockPos brazier = world(emblem.brazier);
                if (pos.equals(brazier) || pos.equals(brazier.below())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The overworld crypt at a position, if its first piece is the core template. */
    static Optional<Core> coreAt(Level level, BlockPos pos) {
        // Crypts are only handled on the server side and in the overworld. A client level or
        // another dimension gets an empty result, so the callers pass or allow the action.
        if (!(level instanceof ServerLevel server) || level.dimension() != Level.OVERWORLD) {
            return Optional.empty();
        }
        // Finds the start of a crypt that has a piece containing pos. An invalid start means the
        // position lies in no crypt.
        StructureStart start = server.structureManager().getStructureWithPieceAt(pos, holder -> holder.is(CRYPT));
        if (!start.isValid() || start.getPieces().isEmpty()) {
            return Optional.empty();
        }
        // Only the first piece is checked. A crypt whose first piece is not a single-template
        // element of CORE_TEMPLATE is ignored, because every local offset in this class is
        // relative to that template.
        StructurePiece first = start.getPieces().getFirst();
        if (first instanceof PoolElementStructurePiece piece
                && piece.getElement() instanceof SinglePoolElement element
                && CORE_TEMPLATE.equals(element.getTemplateLocation())) {
            // The packed chunk position, written as a decimal string, keys CryptState and PROGRESS
            // and seeds fallen(). fallen() parses it back with Long.parseLong.
            return Optional.of(new Core(start, piece, Long.toString(start.getChunkPos().pack())));
        }
        return Optional.empty();
    }

    /**
     * A crypt's story: names drawn from its key, which child bears which emblem,
     * and the order the flames must be lit in.
     */
    record Fallen(String house, String founder, String[] children, Emblem[] emblems, Emblem[] order) {
        /** Where child i's emblem stands in the lighting order. */
        int rank(int i) {
            // Linear search over the four-slot order. For a Fallen built by fallen(), both arrays
            // are permutations of all emblems, so a match is always found.
            for (int r = 0; r < order.length; r++) {
                if (order[r] == emblems[i]) {
                    return r;
                }
            }
            // Fallback rank when the child's emblem is not in the order; readEpitaph would then
            // give the first-flame clue.
            return 0;
        }

        /** The child that bears this emblem. */
        int childWith(Emblem emblem) {
            // Inverse of emblems[]: turns a flame's emblem into the index of the child who bears
            // it. It is used to name children in flame messages, clues and the heirloom.
            for (int i = 0; i < emblems.length; i++) {
                if (emblems[i] == emblem) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Deterministic for a given key. The same crypt always gets the same house, founder, children,
     * emblem assignment and flame order, so the story can be rebuilt on every call instead of
     * being stored.
     */
    static Fallen fallen(String key) {
        // Seeds a fresh generator from the crypt key. Every later draw comes from this one
        // sequence, so the order of the Names calls and shuffles below must not change, or
        // existing crypts would get a different story.
        RandomSource random = RandomSource.create(Long.parseLong(key) * 7919L + 104729L);
        String house = Names.house(random);
        String founder = Names.given(random, "");
        String[] children = new String[4];
        for (int i = 0; i < 4; i++) {
            String name;
            // Draws again until the name differs from the children already chosen, so the four
            // children have distinct names. The unfilled slots are still null and never match.
            do {
                name = Names.given(random, founder);
            } while (Arrays.asList(children).contains(name));
            children[i] = name;
        }
        // Shuffling the emblems assigns emblem i to child i.
        List<Emblem> emblems = new ArrayList<>(List.of(Emblem.values()));
        Util.shuffle(emblems, random);
        // An independent shuffle from the same generator gives the lighting order, so a child's
        // rank in the order is unrelated to their index.
        List<Emblem> order = new ArrayList<>(List.of(Emblem.values()));
        Util.shuffle(order, random);
        return new Fallen(house, founder, children, emblems.toArray(Emblem[]::new), order.toArray(Emblem[]::new));
    }

    /**
     * Translation key crypt.emblem.<id>, shared by flame messages and describe().
     */
    private static MutableComponent emblemName(Emblem emblem) {
        return Text.t("crypt.emblem." + emblem.id());
    }

    /** Greets a player in a crypt, hides the sigil, reads the inscription and checks the flames. */
    public static void tick(ServerPlayer player) {
        // Called per player. Nothing happens unless the player's block position lies inside a
        // piece of a recognised crypt.
        ServerLevel level = player.level();
        Optional<Core> found = coreAt(level, player.blockPosition());
        if (found.isEmpty()) {
            return;
        }
        Core core = found.get();
        // The Crypt entry is mutated in place below; any change must be followed by
        // state.setDirty() so it is saved.
        CryptState state = CryptState.get(level.getServer());
        CryptState.Crypt crypt = state.get(core.key());
        Fallen fallen = fallen(core.key());

        // The greeting runs before the cleared check, so a cleared crypt still greets with
        // crypt.quiet, at most once per REMIND_TICKS per player.
        if (once(player, core.key() + ":greet")) {
            player.sendSystemMessage(Text.t(crypt.cleared ? "crypt.quiet" : "crypt.entered", fallen.house())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // A cleared crypt skips the sigil, the inscription and the flames altogether.
        if (crypt.cleared) {
            return;
        }

        // The sigil is hidden before the flames are checked. When the last flame is lit in the
        // same tick, sigilHint can then already read the chest position stored here.
        if (!crypt.sigilHidden) {
            hideSigil(level, core, fallen).ifPresent(chest -> {
                crypt.sigilHidden = true;
                crypt.sigilChest = chest.asLong();
                state.setDirty();
            });
        }

        // Shown only while the seal is closed, to players within INSCRIPTION_RANGE of BEFORE_SEAL,
        // throttled per player by once().
        if (!crypt.opened && player.blockPosition().closerThan(core.world(BEFORE_SEAL), INSCRIPTION_RANGE)
                && once(player, core.key() + ":seal")) {
            player.sendSystemMessage(Text.t("crypt.inscription", fallen.founder(), fallen.house())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }

        // Once flamesLit is saved, braziers are no longer watched. Relighting or dousing them
        // afterwards changes nothing.
        if (!crypt.flamesLit) {
            checkFlames(level, player, core, crypt, state, fallen);
        }
    }

    /**
     * Returns true and records the current game time when the player has not been told this topic
     * within REMIND_TICKS. Example: told at tick 1000, false until tick 6999, true again at tick
     * 7000. Topics are keyed by player UUID, so each player is throttled separately.
     */
    private static boolean once(ServerPlayer player, String topic) {
        long now = player.level().getGameTime();
        String key = player.getUUID() + ":" + topic;
        Long last = LAST_TOLD.get(key);
        // A null entry means the player was never told this topic, so the message is sent.
        if (last != null && now - last < REMIND_TICKS) {
            return false;
        }
        LAST_TOLD.put(key, now);
        return true;
    }

    /**
     * Blocks without the campfire LIT property count as unlit, so a brazier that was broken or
     * replaced never advances the puzzle.
     */
    private static boolean isLit(ServerLevel level, Core core, Emblem emblem) {
        BlockState state = level.getBlockState(core.world(emblem.brazier));
        return state.hasProperty(CampfireBlock.LIT) && state.getValue(CampfireBlock.LIT);
    }

    /**
     * Compares the braziers lit in the world with the per-crypt runtime list PROGRESS, which
     * records the order flames were first seen lit. The list must stay a prefix of fallen.order().
     * A newly lit flame either extends the prefix, announcing which child wakes, or breaks it,
     * which douses all braziers and spawns three hostile mobs. Filling the list sets the saved
     * flamesLit flag.
     */
    private static void checkFlames(ServerLevel level, ServerPlayer player, Core core,
                                    CryptState.Crypt crypt, CryptState state, Fallen fallen) {
        // The list is created on first use per crypt key and removed when the crypt is solved or
        // reset.
        List<Emblem> progress = PROGRESS.computeIfAbsent(core.key(), key -> new ArrayList<>());

        // A flame that went out loses its place in the order.
        progress.removeIf(emblem -> !isLit(level, core, emblem));

        // List view of the answer, so indexOf can rank emblems and get(i) can compare positions.
        List<Emblem> answer = List.of(fallen.order());
        List<Emblem> newlyLit = new ArrayList<>();
        for (Emblem emblem : Emblem.values()) {
            if (isLit(level, core, emblem) && !progress.contains(emblem)) {
                newlyLit.add(emblem);
            }
        }
        // Nothing new lit since the last check: the tick returns without any message or sound.
        if (newlyLit.isEmpty()) {
            return;
        }

        // Flames found lit together are taken in the answer's order.
        newlyLit.sort(Comparator.comparingInt(answer::indexOf));
        // Example: the order is SWORD, BONE, CROWN, HARVEST and progress holds SWORD. Lighting
        // CROWN gives SWORD, CROWN, which fails at index 1 because BONE was expected. Lighting
        // BONE and CROWN in the same tick sorts them to BONE, CROWN, so progress becomes SWORD,
        // BONE, CROWN and passes.
        progress.addAll(newlyLit);

        BlockPos hall = core.world(HALL_CENTRE);
        // Only the first progress.size() answer entries are compared, so a correct partial order
        // counts as right.
        boolean right = true;
        for (int i = 0; i < progress.size(); i++) {
            if (progress.get(i) != answer.get(i)) {
                right = false;
            }
        }

        if (!right) {
            // Wrong order: every flame goes out and the dead rise.
            for (Emblem emblem : Emblem.values()) {
                BlockPos pos = core.world(emblem.brazier);
                BlockState brazier = level.getBlockState(pos);
                if (brazier.hasProperty(CampfireBlock.LIT)) {
                    level.setBlockAndUpdate(pos, brazier.setValue(CampfireBlock.LIT, false));
                }
            }
            // Clearing progress means the next attempt must start again from the first flame.
            progress.clear();
            tellNear(level, hall, Text.t("crypt.flames.wrong").withStyle(ChatFormatting.DARK_RED));
            level.playSound(null, hall, SoundEvents.ZOMBIE_VILLAGER_CONVERTED, SoundSource.HOSTILE, 1.5F, 0.6F);
            // One skeleton and two zombies, all aimed at the player.
            for (int i = 0; i < 3; i++) {
                raiseDead(level, hall, i == 0 ? EntityTypes.SKELETON : EntityTypes.ZOMBIE, player);
            }
            return;
        }

        // Each right flame names the child who bears its emblem.
        for (Emblem emblem : newlyLit) {
            tellNear(level, hall, Text.t("crypt.flames.wakes", emblemName(emblem),
                    fallen.children()[fallen.childWith(emblem)]).withStyle(ChatFormatting.AQUA));
        }
        // Played once per check, however many flames were newly lit in it.
        level.playSound(null, hall, SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 2.0F, 0.8F);

        // All four flames matched the answer in order. The result is saved, the runtime list is
        // dropped and the hint toward the sigil chest is broadcast.
        if (progress.size() == answer.size()) {
            crypt.flamesLit = true;
            state.setDirty();
            // The runtime list is no longer needed, because tick stops calling checkFlames once
            // flamesLit is set.
            PROGRESS.remove(core.key());
            tellNear(level, hall, Text.t("crypt.flames.solved", fallen.founder(), fallen.house())
                    .withStyle(ChatFormatting.GOLD));
            tellNear(level, hall, sigilHint(core, crypt, fallen));
            level.playSound(null, hall, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0F, 0.6F);
        }
    }

    /** Spawns a mob at a spot found by {@link Champions#findSpot}, targeting the player. */
    private static void raiseDead(ServerLevel level, BlockPos near, EntityType<? extends Mob> type, ServerPlayer target) {
        // create may return null, in which case the mob is skipped silently and fewer than three
        // rise.
        Mob mob = type.create(level, EntitySpawnReason.EVENT);
        if (mob == null) {
            return;
        }
        BlockPos spot = Champions.findSpot(level, near);
        // The mob is placed at the centre of the block's x and z, at the spot's own y.
        mob.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), EntitySpawnReason.EVENT, null);
        mob.setTarget(target);
        level.addFreshEntity(mob);
    }

    private static void tellNear(ServerLevel level, BlockPos pos, Component message) {
        // Sends the message to every player in this level within 40 blocks of pos, not only to the
        // one who acted.
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().closerThan(pos, 40)) {
                player.sendSystemMessage(message);
            }
        }
    }

    /** Hides the sigil in the chest farthest from the hall among the other pieces'
     *  loaded chunks; the reliquary is the fallback. */
    private static Optional<BlockPos> hideSigil(ServerLevel level, Core core, Fallen fallen) {
        // Looks for chests in every piece except the core, and only in chunks already loaded.
        // Among them it takes the one with the greatest squared distance from the hall centre; on
        // a tie the first found is kept. An empty result leaves sigilHidden false, so tick tries
        // again on a later tick.
        BlockPos hall = core.world(HALL_CENTRE);
        ChestBlockEntity best = null;
        // subList(1, size) skips the core piece. For a crypt made of the core alone the range is
        // empty and only the reliquary remains.
        for (StructurePiece piece : core.start().getPieces().subList(1, core.start().getPieces().size())) {
            BoundingBox box = piece.getBoundingBox();
            // Shifting block coordinates right by 4 gives chunk coordinates, so every chunk that
            // the piece's box overlaps is visited.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    // getChunkNow does not load chunks. Chests in unloaded chunks are not
                    // considered, so which chest is chosen can depend on what is loaded when the
                    // player arrives.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    for (BlockEntity entity : chunk.getBlockEntities().values()) {
                        if (entity instanceof ChestBlockEntity chest && box.isInside(entity.getBlockPos())
                                && (best == null || entity.getBlockPos().distSqr(hall) > best.getBlockPos().distSqr(hall))) {
                            best = chest;
                        }
                    }
                }
            }
        }
        // The reliquary is used only when no chest was found in the other pieces.
        if (best == null && level.getBlockEntity(core.world(RELIQUARY)) instanceof ChestBlockEntity reliquary) {
            best = reliquary;
        }
        // Neither a piece chest nor a reliquary chest: nothing is placed this tick.
        if (best == null) {
            return Optional.empty();
        }
        ItemStack sigil = sigil(core.key(), fallen);
        RandomSource random = level.getRandom();
        // Tries up to 54 random slots for an empty one, so the sigil does not always sit in the
        // same slot of the chest's loot.
        for (int attempt = 0; attempt < 3 * 18; attempt++) {
            int slot = random.nextInt(best.getContainerSize());
            if (best.getItem(slot).isEmpty()) {
                best.setItem(slot, sigil);
                return Optional.of(best.getBlockPos());
            }
        }
        // No empty slot was found after all tries: slot 0 is replaced by the sigil.
        best.setItem(0, sigil);
        return Optional.of(best.getBlockPos());
    }

    /** Where the sigil hides, as a compass bearing from the hall's centre. */
    private static Component sigilHint(Core core, CryptState.Crypt crypt, Fallen fallen) {
        // Gives the eight-way bearing from the hall centre to the stored chest position. A chest
        // within 12 blocks, or a sigilChest of 0L, gives the "near" hint instead.
        BlockPos hall = core.world(HALL_CENTRE);
        if (crypt.sigilChest == 0L) {
            return Text.t("crypt.sigil.hint_near", fallen.house()).withStyle(ChatFormatting.YELLOW);
        }
        BlockPos chest = BlockPos.of(crypt.sigilChest);
        if (chest.closerThan(hall, 12)) {
            return Text.t("crypt.sigil.hint_near", fallen.house()).withStyle(ChatFormatting.YELLOW);
        }
        // atan2 takes dz first. In Minecraft, +x is east and +z is south, so 0° is east and 90° is
        // south, matching the names order.
        double angle = Math.toDegrees(Math.atan2(chest.getZ() - hall.getZ(), chest.getX() - hall.getX()));
        String[] names = {"east", "south_east", "south", "south_west", "west", "north_west", "north", "north_east"};
        // Normalises the angle to 0–360 and rounds to the nearest 45° sector. Example: chest 10
        // east and 10 south gives 45°, index 1, south_east. dz −20 with dx 0 gives −90°, then
        // 270°, index 6, north. Angles from 337.5° round to 8, which % 8 folds back to east.
        int index = (int) Math.round(((angle + 360) % 360) / 45) % 8;
        return Text.t("crypt.sigil.hint", fallen.house(), Text.t("direction." + names[index]))
                .withStyle(ChatFormatting.YELLOW);
    }

    /**
     * Builds a glinting echo shard named after the house, with non-italic styling and a lore line
     * about the founder.
     */
    private static ItemStack sigil(String key, Fallen fallen) {
        ItemStack sigil = new ItemStack(Items.ECHO_SHARD);
        sigil.set(DataComponents.CUSTOM_NAME, Component.empty().append(Text.t("crypt.sigil.name", fallen.house()))
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.DARK_AQUA)));
        sigil.set(DataComponents.LORE, new ItemLore(List.of(
                Component.empty().append(Text.t("crypt.sigil.lore", fallen.founder(), fallen.house()))
                        .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)))));
        sigil.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        CompoundTag tag = new CompoundTag();
        // The crypt key is stored under SIGIL_TAG. findSigil matches on it, so a sigil only opens
        // the crypt it came from.
        tag.putString(SIGIL_TAG, key);
        sigil.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return sigil;
    }

    /**
     * Scans every inventory slot and returns the first stack whose custom data carries this
     * crypt's key under SIGIL_TAG, or ItemStack.EMPTY.
     */
    private static ItemStack findSigil(Player player, String key) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            // Stacks without custom data, or without the tag, read as the empty default and never
            // equal the crypt key.
            if (data != null && key.equals(data.copyTag().getStringOr(SIGIL_TAG, ""))) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Reads an epitaph on a sarcophagus, or tries the seal. */
    public static InteractionResult onUseBlock(ServerPlayer player, Level level, BlockPos pos) {
        // The block-type filter runs first, so the structure lookup in coreAt is done only for
        // blocks a crypt might be built from.
        BlockState block = level.getBlockState(pos);
        if (!isCryptStone(block)) {
            return InteractionResult.PASS;
        }
        Optional<Core> found = coreAt(level, pos);
        if (found.isEmpty()) {
            return InteractionResult.PASS;
        }
        Core core = found.get();
        Fallen fallen = fallen(core.key());
        // Sarcophagi are checked before the seal. A block in both areas would be read as an
        // epitaph.
        int child = core.sarcophagus(pos);
        if (child >= 0) {
            readEpitaph(player, fallen, child);
            return InteractionResult.SUCCESS;
        }
        // The ServerLevel cast holds, because coreAt returned a Core only for a ServerLevel.
        if (core.inside(pos, SEAL)) {
            trySeal(player, (ServerLevel) level, core, fallen);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Only these blocks can be used for an epitaph or the seal; using any other block passes
     * through to default handling.
     */
    private static boolean isCryptStone(BlockState state) {
        return state.is(Blocks.POLISHED_DEEPSLATE) || state.is(Blocks.POLISHED_DEEPSLATE_SLAB)
                || state.is(Blocks.SKELETON_SKULL) || state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || state.is(Blocks.CHISELED_POLISHED_BLACKSTONE) || state.is(Blocks.GILDED_BLACKSTONE);
    }

    /**
     * Sends two lines: an epitaph naming the child and their emblem's deed, then a clue from the
     * child's rank in the lighting order. Ranks 0, 2 and 3 have fixed clues, while rank 1 also
     * names the first-flame child, who must be found through that child's own epitaph.
     */
    private static void readEpitaph(ServerPlayer player, Fallen fallen, int child) {
        Emblem emblem = fallen.emblems()[child];
        int rank = fallen.rank(child);
        String name = fallen.children()[child];
        // The clue tells where this child's flame stands; the second names the child of the first flame.
        MutableComponent clue = switch (rank) {
            case 0 -> Text.t("crypt.clue.first");
            case 1 -> Text.t("crypt.clue.second", fallen.children()[fallen.childWith(fallen.order()[0])]);
            case 2 -> Text.t("crypt.clue.third");
            default -> Text.t("crypt.clue.last");
        };
        player.sendSystemMessage(Text.t("crypt.epitaph", name, fallen.house(),
                Text.t("crypt.emblem." + emblem.id() + ".deed")).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Text.t("oath.quoted", clue).withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        player.level().playSound(null, player.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 0.6F, 1.2F);
    }

    /**
     * The checks run in order: already opened, then flames not lit, then no matching sigil. Only
     * when all pass is one sigil consumed, opened saved, the seal removed and the lord spawned.
     */
    private static void trySeal(ServerPlayer player, ServerLevel level, Core core, Fallen fallen) {
        CryptState state = CryptState.get(level.getServer());
        CryptState.Crypt crypt = state.get(core.key());
        // A repeated use after opening does nothing, so the lord spawns only once.
        if (crypt.opened) {
            return;
        }
        if (!crypt.flamesLit) {
            player.sendSystemMessage(Text.t("crypt.seal.cold").withStyle(ChatFormatting.GRAY));
            return;
        }
        ItemStack sigil = findSigil(player, core.key());
        if (sigil.isEmpty()) {
            player.sendSystemMessage(Text.t("crypt.seal.no_sigil", fallen.house()).withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(sigilHint(core, crypt, fallen));
            return;
        }
        // The sigil is consumed and opened is saved before any block changes or spawns.
        sigil.shrink(1);
        crypt.opened = true;
        state.setDirty();

        // Walks every block in the SEAL box, showing the break effect for the block there, then
        // setting it to air.
        for (BlockPos pos : BlockPos.betweenClosed(core.world(SEAL[0], SEAL[1], SEAL[2]),
                core.world(SEAL[3], SEAL[4], SEAL[5]))) {
            BlockState stone = level.getBlockState(pos);
            level.levelEvent(2001, pos, Block.getId(stone));
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }

        // The founder rises in the tomb as the crypt's lord.
        BlockPos tomb = core.world(BOSS);
        level.playSound(null, tomb, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.0F, 0.7F);
        Component name = Text.t("crypt.lord", fallen.founder(), fallen.house());
        tellNear(level, tomb, Text.t("crypt.seal.opens", name).withStyle(ChatFormatting.DARK_RED));
        // The champion key is KEY_PREFIX plus the crypt key.
        Champions.spawnAt(player, Champions.BARROW_LORD, KEY_PREFIX + core.key(), tomb, name);
    }

    /** The tomb holds until the seal opens, and the puzzle blocks until the crypt is
     *  cleared. Creative players and other dimensions are not held. */
    public static boolean canBreak(Level level, Player player, BlockPos pos) {
        // Creative players and other dimensions are never held, and no structure lookup is done
        // for them.
        if (player.isCreative() || level.dimension() != Level.OVERWORLD) {
            return true;
        }
        Optional<Core> found = coreAt(level, pos);
        if (found.isEmpty()) {
            return true;
        }
        Core core = found.get();
        CryptState.Crypt crypt = CryptState.get(level.getServer()).get(core.key());
        // && binds tighter than ||. A block is held when it is inside the tomb while the seal is
        // closed, or is a puzzle block while the crypt is not cleared.
        boolean held = !crypt.opened && core.inside(pos, TOMB)
                || !crypt.cleared && core.isPuzzleBlock(pos);
        // The true argument sends the message to the action bar rather than chat.
        if (held && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(Text.t("crypt.holds").withStyle(ChatFormatting.DARK_GRAY),
                    true);
        }
        return !held;
    }

    /** The crypt's lord is dead: clears the crypt and rewards the killer, or the nearest player. */
    public static void onFounderSlain(MinecraftServer server, LivingEntity lord, String key) {
        // Clears the crypt by the key given rather than by a structure lookup, so this works
        // wherever the lord dies. The titles and quest completion go to players near the lord, and
        // the heirloom, chronicle and renown go to one hero.
        CryptState state = CryptState.get(server);
        CryptState.Crypt crypt = state.get(key);
        // Guards against a second call for the same crypt, so titles and rewards are given once.
        if (crypt.cleared) {
            return;
        }
        crypt.cleared = true;
        crypt.opened = true;
        state.setDirty();
        Fallen fallen = fallen(key);

        // Sets both opened and cleared, so canBreak holds neither the tomb nor the puzzle blocks
        // from now on.
        ServerLevel level = (ServerLevel) lord.level();
        // The kill credit wins if it is a player. Otherwise the nearest non-spectator within 48
        // blocks is used, and with none there is no reward.
        ServerPlayer hero = lord.getKillCredit() instanceof ServerPlayer killer ? killer
                : nearestPlayer(level, lord.blockPosition());

        // Every player within 64 blocks of the lord gets the title and has their crypt inn quests
        // completed, not only the hero.
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().closerThan(lord.blockPosition(), 64)) {
                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Text.t("crypt.rest.title").withStyle(ChatFormatting.GOLD)));
                player.connection.send(new ClientboundSetSubtitleTextPacket(
                        Text.t("crypt.rest.subtitle", fallen.founder(), fallen.house()).withStyle(ChatFormatting.GRAY)));
                finishJobs(player);
            }
        }
        level.playSound(null, lord.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3.0F, 0.5F);

        if (hero == null) {
            return;
        }
        // A hero without a lineage still receives a plain item, but gets no house message,
        // chronicle entry or renown.
        Lineage lineage = Lineages.get(hero);
        // The item kind is seeded from the crypt key, so the same crypt always picks the same
        // kind; the hero's tier only chooses iron or diamond.
        Item item = heirloomItem(RandomSource.create(Long.parseLong(key)), Champions.tierOf(hero));
        // The gift names the founder and the child of the last flame.
        ItemStack heirloom = lineage == null ? new ItemStack(item)
                : Heirlooms.fallenHouseGift(hero, lineage, item, fallen.house(),
                        List.of(fallen.founder(), fallen.children()[fallen.childWith(fallen.order()[3])]));
        String heirloomName = Heirlooms.nameOf(heirloom);
        // When the inventory is full, the heirloom is dropped at the hero's position instead.
        if (!hero.getInventory().add(heirloom)) {
            hero.spawnAtLocation(level, heirloom);
        }
        // The heirloom name is read before this return, though only the lineage messages below use
        // it.
        if (lineage == null) {
            return;
        }

        Lineages.tellHouse(server, lineage.house,
                Text.t("crypt.heirloom", lineage.current.name(),
                        Component.literal(heirloomName).withStyle(ChatFormatting.GOLD),
                        fallen.house()).withStyle(ChatFormatting.GRAY));
        Lineages.record(server, lineage, Text.t("crypt.chronicle", lineage.current.name(),
                fallen.founder(), fallen.house(), heirloomName));
        Renown.change(hero, lineage, BloodlineConfig.get().renown.cryptCleared, Text.t("crypt.renown", fallen.house()));
    }

    /** Completes the player's open inn quests that target a crypt. */
    private static void finishJobs(ServerPlayer player) {
        // Players without a lineage have no quests to complete.
        Lineage lineage = Lineages.get(player);
        if (lineage == null) {
            return;
        }
        for (Quest quest : lineage.allQuests()) {
            // Matches open inn quests whose first target is JOB. Setting progress to required
            // completes them, and the player is recorded as the last contributor.
            if (quest.type == Quest.Type.INN && !quest.isDone() && !quest.targets.isEmpty()
                    && JOB.equals(quest.targets.getFirst())) {
                quest.progress = quest.required;
                quest.lastContributor = player.getUUID();
                Lineages.markDirty(player.level().getServer());
            }
        }
    }

    /**
     * Returns the closest non-spectator within 48 blocks by squared distance, or null when none is
     * in range.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, BlockPos pos) {
        ServerPlayer best = null;
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.blockPosition().closerThan(pos, 48)
                    && (best == null || player.blockPosition().distSqr(pos) < best.blockPosition().distSqr(pos))) {
                best = player;
            }
        }
        return best;
    }

    /** The heirloom's item: iron, or diamond from tier 2 up. */
    private static Item heirloomItem(RandomSource random, int tier) {
        // Example: tier 1 with a draw of 2 gives an iron chestplate; tier 3 with the same draw
        // gives a diamond chestplate.
        boolean diamond = tier >= 2;
        return switch (random.nextInt(4)) {
            case 0 -> diamond ? Items.DIAMOND_SWORD : Items.IRON_SWORD;
            case 1 -> diamond ? Items.DIAMOND_AXE : Items.IRON_AXE;
            case 2 -> diamond ? Items.DIAMOND_CHESTPLATE : Items.IRON_CHESTPLATE;
            default -> diamond ? Items.DIAMOND_HELMET : Items.IRON_HELMET;
        };
    }

    /** Who lies in the crypt at the player's position, the flame order, and its state. */
    static Optional<Component> describe(ServerPlayer player) {
        // Includes the full lighting order and the four saved flags, so the message reveals the
        // solution. It is empty when the player stands in no crypt.
        return coreAt(player.level(), player.blockPosition()).map(core -> {
            Fallen fallen = fallen(core.key());
            CryptState.Crypt crypt = CryptState.get(player.level().getServer()).get(core.key());
            MutableComponent order = Component.empty();
            for (int i = 0; i < fallen.order().length; i++) {
                if (i > 0) {
                    order.append(", ");
                }
                order.append(emblemName(fallen.order()[i]));
            }
            return Text.t("command.crypt", fallen.house(), fallen.founder(), order,
                    String.valueOf(crypt.sigilHidden), String.valueOf(crypt.flamesLit),
                    String.valueOf(crypt.opened), String.valueOf(crypt.cleared));
        });
    }

    /** Forgets the state of the crypt at the player's position, so it can be solved again. */
    static boolean reset(ServerPlayer player) {
        // Removes both the saved flags and the runtime flame list, so the next tick starts over:
        // the sigil is hidden again and the flames are watched again. Returns whether a crypt was
        // found at the player's position.
        Optional<Core> core = coreAt(player.level(), player.blockPosition());
        core.ifPresent(c -> {
            CryptState.get(player.level().getServer()).forget(c.key());
            PROGRESS.remove(c.key());
        });
        return core.isPresent();
    }
}
