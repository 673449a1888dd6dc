/*
 * Runs the inns: it spawns innkeepers at bells, builds each bell's daily job board and turns
 * accepted postings into quests. A periodic tick() spawns a tagged, stationary villager near the
 * closest meeting-point bell, and the tag records that bell's packed position. Right-clicking the
 * innkeeper goes through onInteract: it hands in finished work, rebuilds the same five offers from
 * the bell and the day, and opens a 9-slot BoardMenu. A click in that menu calls accept(), which
 * stores the quest under the line "inn:" plus the offer id. Spawn cooldowns live in a static
 * in-memory map, so they start again after a server restart.
 */
package io.github.quavetix.bloodline;

import com.mojang.datafixers.util.Pair;

import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;

/**
 * Inns at village and roadside bells: the innkeepers who stand by them and the daily job board
 * they keep. Accepting a posting turns it into a quest; talking to an innkeeper hands in finished
 * deliveries, letters and satchels, and the board also offers to hire or move the house's Steward.
 */
public final class Inns {
	/**
	 * Entity tag that marks a villager as an innkeeper; isInnkeeper and the nearby-innkeeper check
	 * in tick both rely on it.
	 */
	private static final String TAG = "bloodline_innkeeper";
	/**
	 * Tag prefix followed by the bell's packed BlockPos long, for example "bloodline_inn=" plus
	 * asLong(); innOf parses the number back.
	 */
	private static final String INN_TAG = "bloodline_inn=";
	/**
	 * Prefix of a quest's line; "inn:" plus the offer id is how taken() recognises a posting
	 * already accepted.
	 */
	private static final String LINE_PREFIX = "inn:";
	/**
	 * Number of postings per board, filling slots 0 to 4. STEWARD_SLOT (6) and the info sheet (8)
	 * must stay at or above this count, or an offer would shadow them in BoardMenu.clicked.
	 */
	private static final int OFFERS = 5;
	/**
	 * Used twice: as the POI search radius around the player, and as the inflation of the bell's
	 * box when looking for an existing innkeeper.
	 */
	private static final int VILLAGE_RADIUS = 48;
	/** Ticks before a bell may get a new innkeeper. */
	private static final long RESPAWN_COOLDOWN = 24_000L;
	/**
	 * BoardMenu.stillValid closes the board once the player is this far from the innkeeper, or
	 * farther.
	 */
	private static final double MAX_TALK_DISTANCE = 8.0;

	/**
	 * With NOUNS this gives 16 × 16 = 256 names. innName indexes these lists with a bell-seeded
	 * random, so reordering or resizing either list renames every existing inn.
	 */
	private static final List<String> ADJECTIVES = List.of("Sleeping", "Prancing", "Drowned", "Golden",
			"Crooked", "Laughing", "Wandering", "Rusty", "Silver", "Hungry", "Lucky", "Blind", "Merry",
			"Broken", "Howling", "Green");
	/**
	 * Second half of an inn name, picked right after the adjective from the same seeded random.
	 */
	private static final List<String> NOUNS = List.of("Griffin", "Pony", "Lantern", "Goat", "Kettle",
			"Axe", "Boar", "Anvil", "Raven", "Barrel", "Creeper", "Pickaxe", "Mooshroom", "Hearth",
			"Shepherd", "Wolf");

	/**
	 * count is both the amount asked for and the quest's required progress, and emeralds is the
	 * base pay before any roadside raise.
	 */
	private record Delivery(Item item, int count, int emeralds) {
	}

	/**
	 * Picked by index from the day's seeded random, so changing the order or size of this list
	 * changes every board for the day.
	 */
	private static final List<Delivery> DELIVERIES = List.of(
			new Delivery(Items.BREAD, 16, 4),
			new Delivery(Items.COOKED_BEEF, 12, 5),
			new Delivery(Items.LEATHER, 10, 4),
			new Delivery(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("white_wool")), 16, 4),
			new Delivery(Items.TORCH, 48, 3),
			new Delivery(Items.IRON_INGOT, 8, 6),
			new Delivery(Items.HONEY_BOTTLE, 3, 5),
			new Delivery(Items.PUMPKIN_PIE, 6, 5),
			new Delivery(Items.BOOK, 4, 5),
			new Delivery(Items.ARROW, 32, 4),
			new Delivery(Items.CAKE, 1, 4),
			new Delivery(Items.PAPER, 24, 3),
			new Delivery(Items.COAL, 24, 3));

	/**
	 * cost is paid up front in emeralds and is copied into the offer's emeralds field; the
	 * roadside raise skips rumours, so this cost is never scaled.
	 */
	private record Rumour(ResourceKey<Structure> structure, String key, int cost) {
		MutableComponent name() {
			// Translation key "rumour." plus the key, for example "rumour.mansion".
			return Text.t("rumour." + key);
		}
	}

	/**
	 * Only the structure key is used to locate a target. The string feeds the display name, and
	 * cost sets the price.
	 */
	private static final List<Rumour> RUMOURS = List.of(
			new Rumour(BuiltinStructures.WOODLAND_MANSION, "mansion", 8),
			new Rumour(BuiltinStructures.JUNGLE_TEMPLE, "jungle_temple", 4),
			new Rumour(BuiltinStructures.DESERT_PYRAMID, "desert_pyramid", 4),
			new Rumour(BuiltinStructures.IGLOO, "igloo", 3),
			new Rumour(BuiltinStructures.SHIPWRECK, "shipwreck", 3),
			new Rumour(BuiltinStructures.TRAIL_RUINS, "trail_ruins", 5),
			new Rumour(BuiltinStructures.TRIAL_CHAMBERS, "trial_chambers", 6),
			new Rumour(BuiltinStructures.OCEAN_MONUMENT, "monument", 6));

	/** The kinds of job the board posts. */
	private enum Kind { BOUNTY, DELIVERY, RUMOUR, COURIER, SATCHEL, HUNT, EXPEDITION, CRYPT }

	/** How often each kind turns up, so the board keeps a sensible mix. */
	private static final Map<Kind, Integer> WEIGHTS = Map.of(
			Kind.BOUNTY, 2, Kind.DELIVERY, 3, Kind.RUMOUR, 2,
			Kind.COURIER, 2, Kind.SATCHEL, 2,
			Kind.HUNT, 3, Kind.EXPEDITION, 2, Kind.CRYPT, 2);

	/** Things the board asks you to kill a number of. */
	private record Hunt(String entity, int count, int emeralds) {
		/**
		 * Looks the stored id string up in the entity-type registry each time it is called, for
		 * use in board and quest text.
		 */
		Component name() {
			return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(entity)).getDescription();
		}
	}

	/**
	 * The entity string becomes the KILL quest's only target, and count becomes its required
	 * progress.
	 */
	private static final List<Hunt> HUNTS = List.of(
			new Hunt("minecraft:spider", 8, 5),
			new Hunt("minecraft:rabbit", 5, 4),
			new Hunt("minecraft:zombie", 10, 4),
			new Hunt("minecraft:skeleton", 8, 5),
			new Hunt("minecraft:creeper", 5, 6),
			new Hunt("minecraft:drowned", 5, 6),
			new Hunt("minecraft:witch", 2, 7),
			new Hunt("minecraft:slime", 6, 5),
			new Hunt("minecraft:phantom", 3, 7),
			new Hunt("minecraft:enderman", 3, 8),
			new Hunt("minecraft:pillager", 4, 6),
			new Hunt("minecraft:fox", 2, 5));

	/** Biomes worth expeditioning to. */
	private record Expedition(String biome, int emeralds) {
		/**
		 * Builds the vanilla biome key by swapping the colon, so "minecraft:jungle" becomes
		 * "biome.minecraft.jungle".
		 */
		Component name() {
			return Component.translatable("biome." + biome.replace(':', '.'));
		}
	}

	/**
	 * The biome id string is matched exactly against registry keys in expedition() and is also the
	 * BIOME quest's target.
	 */
	private static final List<Expedition> EXPEDITIONS = List.of(
			new Expedition("minecraft:mushroom_fields", 10),
			new Expedition("minecraft:cherry_grove", 5),
			new Expedition("minecraft:badlands", 6),
			new Expedition("minecraft:ice_spikes", 7),
			new Expedition("minecraft:jungle", 5),
			new Expedition("minecraft:mangrove_swamp", 5),
			new Expedition("minecraft:flower_forest", 4),
			new Expedition("minecraft:pale_garden", 6),
			new Expedition("minecraft:dark_forest", 4),
			new Expedition("minecraft:snowy_slopes", 4),
			new Expedition("minecraft:savanna_plateau", 4),
			new Expedition("minecraft:desert", 3));

	/** Job kind markers kept first in {@link io.github.quavetix.bloodline.data.Quest#targets}, and the job item's data key. */
	private static final String LETTER = "letter";
	/**
	 * Marker kept first in a satchel quest's targets, with the offer id second; tickJob and both
	 * hand-in methods branch on it.
	 */
	private static final String SATCHEL = "satchel";
	/**
	 * Custom-data key on a letter or satchel item, holding the offer id; jobItem finds the carried
	 * item by this value.
	 */
	private static final String ITEM_TAG = "bloodline_job";

	/** Everything the board remembers about one posting. Each kind ignores the fields it doesn't use. */
	private record Offer(String id, Kind kind, Champions.Kind bounty, BlockPos bountyPos,
						 Delivery delivery, Rumour rumour, Hunt hunt, Expedition expedition, int emeralds) {
	}

	/** Game time of the last innkeeper spawn at each bell, keyed by the bell's position. */
	private static final Map<Long, Long> LAST_SPAWN = new HashMap<>();

	/** House milestone set the first time one of its heirs talks to an innkeeper. */
	private static final String MET_INNKEEPER = "met_innkeeper";

	/** Quest target for the quest that is completed by talking to an innkeeper. */
	private static final String SPEAK_TARGET = "innkeeper";

	/** Roadside boards pay a cut above the village steady for the jobs they do post. */
	private static final double ROADSIDE_PAY = 1.5;

	/**
	 * Static-only holder; never instantiated.
	 */
	private Inns() {
	}

	/**
	 * Gives the founding quest to meet an innkeeper, unless the house already has or did it.
	 * In the overworld the task names the nearest village and comes with a map to it.
	 */
	public static void addIntroQuest(ServerPlayer player, Lineage lineage) {
		// The milestone is permanent for the house, so once set the intro quest is never offered
		// again.
		if (lineage.house.milestones.contains(MET_INNKEEPER)) {
			return;
		}
		// Also skips the quest when one aiming at the innkeeper target is already held, which
		// prevents a duplicate.
		if (lineage.allQuests().stream().anyMatch(q -> q.goal == Quest.Goal.MANUAL
				&& q.targets.contains(SPEAK_TARGET))) {
			return;
		}
		// Generic task text, used when no village is found or the player is outside the overworld.
		MutableComponent task = Text.t("hearth.task");
		ServerLevel overworld = player.level().getServer().overworld();
		// The search runs only when the player is in the overworld. It starts at the player's
		// position, with the configured radius in chunks.
		BlockPos village = player.level().dimension() == Level.OVERWORLD
				? StructureSearch.find(overworld, StructureTags.VILLAGE, player.blockPosition(),
						BloodlineConfig.get().structures.searchRadiusChunks).orElse(null)
				: null;
		// With a village found, the task names its X and Z and the player gets a map to it.
		if (village != null) {
			task = Text.t("hearth.task_nearest", village.getX() + ", " + village.getZ());
			Questlines.giveMap(player, GlobalPos.of(Level.OVERWORLD, village), Text.t("hearth.map"));
		}
		// A MANUAL goal with the single target SPEAK_TARGET; markMetInnkeeper completes it by
		// setting its progress to required.
		Quests.add(player, lineage, Quest.of(Quest.Type.FOUNDING, Text.t("hearth.title"), task,
				Quest.Goal.MANUAL, List.of(SPEAK_TARGET), 1, Quest.Reward.item(2, "emerald", 5)));
		// The lineage data changed, so it is flagged for saving.
		Lineages.markDirty(player.level().getServer());
	}

	/** Completes any meet-the-innkeeper quest and records the milestone once per house. */
	private static void markMetInnkeeper(ServerPlayer player, Lineage lineage, BlockPos inn) {
		// Completes every matching quest, not just the first, by setting progress to required.
		for (Quest quest : lineage.allQuests()) {
			if (quest.goal == Quest.Goal.MANUAL && quest.targets.contains(SPEAK_TARGET)) {
				quest.progress = quest.required;
			}
		}
		// The chronicle entry is written only when add reports that the milestone was new.
		if (lineage.house.milestones.add(MET_INNKEEPER)) {
			Lineages.record(player.level().getServer(), lineage,
					Text.t("chronicle.first_inn", lineage.current.name(), innName(inn)));
		}
	}

	/** An inn name, deterministic per bell — the same place keeps the same name. */
	public static String innName(BlockPos bell) {
		// Seeded only by the packed bell position, so a bell always draws the same adjective and
		// noun. Two bells can still end up with the same name.
		RandomSource random = RandomSource.create(bell.asLong());
		return "The " + ADJECTIVES.get(random.nextInt(ADJECTIVES.size()))
				+ " " + NOUNS.get(random.nextInt(NOUNS.size()));
	}

	public static boolean isInnkeeper(Entity entity) {
		// True only for entities carrying TAG, which spawnInnkeeper adds.
		return entity.entityTags().contains(TAG);
	}

	/** Called periodically; spawns an innkeeper at the nearest bell if it has none, at most once a day per bell. */
	public static void tick(ServerPlayer player) {
		// Runs against the player's current level, so each dimension's bells are handled
		// separately.
		ServerLevel level = player.level();
		// Takes the nearest meeting-point POI (a bell) within VILLAGE_RADIUS of the player,
		// whether or not it is occupied.
		Optional<BlockPos> bell = level.getPoiManager().findClosest(type -> type.is(PoiTypes.MEETING),
				player.blockPosition(), VILLAGE_RADIUS, PoiManager.Occupancy.ANY);
		if (bell.isEmpty()) {
			return;
		}
		// Unless the config allows player bells, only village and roadside bells get an innkeeper.
		if (!BloodlineConfig.get().inns.innkeepersAtPlayerBells && !isRoadside(level, bell.get())
				&& !level.structureManager().getStructureWithPieceAt(bell.get(), StructureTags.VILLAGE).isValid()) {
			return;
		}
		// Already an innkeeper near this bell?
		boolean hasInnkeeper = !level.getEntitiesOfClass(Villager.class,
				new AABB(bell.get()).inflate(VILLAGE_RADIUS), Inns::isInnkeeper).isEmpty();
		if (hasInnkeeper) {
			return;
		}
		// At most one spawn per bell within the cooldown.
		long now = level.getGameTime();
		Long last = LAST_SPAWN.get(bell.get().asLong());
		if (last != null && now - last < RESPAWN_COOLDOWN) {
			return;
		}
		// The time is recorded before spawning, so a spawn that fails still starts the cooldown.
		LAST_SPAWN.put(bell.get().asLong(), now);
		spawnInnkeeper(level, bell.get(), player);
	}

	/** Spawns a stationary, invulnerable innkeeper beside the bell and tells the player about the inn. */
	private static void spawnInnkeeper(ServerLevel level, BlockPos bell, ServerPlayer player) {
		// create can return null, in which case nothing is spawned; the cooldown is already set.
		Villager innkeeper = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
		if (innkeeper == null) {
			return;
		}
		// Prefers the spot behind the bell or a nearby free spot, and otherwise falls back to
		// Champions.findSpot.
		BlockPos pos = spotBeside(level, bell).orElseGet(() -> Champions.findSpot(level, bell));
		// Adds 0.5 on X and Z to centre the villager on the block.
		innkeeper.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
		innkeeper.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.EVENT, null);
		// No AI keeps it standing at its spot; invulnerability and required persistence keep it
		// from dying or despawning.
		innkeeper.setNoAi(true);
		innkeeper.setPermanentlyInvulnerable(true);
		innkeeper.setPersistenceRequired();
		// Custom name built from a given name out of Names, shown gold and always visible.
		innkeeper.setCustomName(Text.t("innkeeper.name", Names.given(level.getRandom(), ""))
				.withStyle(ChatFormatting.GOLD));
		innkeeper.setCustomNameVisible(true);
		innkeeper.addTag(TAG);
		// Records which bell this innkeeper serves, so innOf gives the same inn however far the
		// villager is pushed.
		innkeeper.addTag(INN_TAG + bell.asLong());
		level.addFreshEntity(innkeeper);
		// The message text depends on whether the bell is roadside, and it carries the bell's inn
		// name.
		player.sendSystemMessage(Text.t(isRoadside(level, bell) ? "inn.found_roadside" : "inn.found",
				Component.literal(innName(bell)).withStyle(ChatFormatting.GOLD))
				.withStyle(ChatFormatting.GRAY));
	}

	/** The bell an innkeeper belongs to (its own position, if untagged). */
	private static BlockPos innOf(Villager innkeeper) {
		// Returns the first tag with the inn prefix, parsed back into the packed bell position.
		for (String tag : innkeeper.entityTags()) {
			if (tag.startsWith(INN_TAG)) {
				return BlockPos.of(Long.parseLong(tag.substring(INN_TAG.length())));
			}
		}
		// Untagged villagers fall back to their own block, so that block then acts as the inn for
		// names, boards and letter checks.
		return innkeeper.blockPosition();
	}

	/**
	 * Right-clicking an innkeeper hands in finished deliveries and job items and opens the
	 * day's board, one posting per slot.
	 */
	public static void onInteract(ServerPlayer player, Villager innkeeper) {
		// Does nothing without a lineage, or while the lineage is waiting for an heir.
		Lineage lineage = Lineages.get(player);
		if (lineage == null || lineage.awaitingHeir) {
			return;
		}
		// All hand-ins and the milestone run before the board is built, so its job counts and
		// taken marks use the updated quests.
		handInDeliveries(player, lineage);
		BlockPos inn = innOf(innkeeper);
		handInJobItems(player, lineage, inn);
		markMetInnkeeper(player, lineage, inn);
		// The day number is part of the offer seed and ids, so the board changes only when the day
		// changes.
		int day = Lineages.today(player.level().getServer());
		boolean roadside = isRoadside(player.level(), inn);
		List<Offer> offers = offers(inn, day, roadside);
		// Nine slots, matching the single row of GENERIC_9x1 used by BoardMenu.
		SimpleContainer board = new SimpleContainer(9);
		fill(board, player, lineage, offers);
		// The menu keeps the same offers list used to fill the board, so a click's slot index maps
		// straight to its offer.
		player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new BoardMenu(id, inventory, board, player,
				innkeeper, offers), Text.t(roadside ? "inn.board_title_roadside" : "inn.board_title", innName(inn))));
	}

	/** The mod's roadside inn structure. */
	private static final ResourceKey<Structure> ROADSIDE_INN = ResourceKey.create(Registries.STRUCTURE,
			Bloodline.id("roadside_inn"));

	/** Whether this bell stands in a roadside inn rather than in a town. */
	static boolean isRoadside(ServerLevel level, BlockPos bell) {
		// Tests whether any piece of the mod's roadside inn structure covers the bell position.
		return level.structureManager()
				.getStructureWithPieceAt(bell, holder -> holder.is(ROADSIDE_INN)).isValid();
	}

	/** Slot of the board where the Steward's agreement is offered. */
	private static final int STEWARD_SLOT = 6;

	/**
	 * A free two-block-high spot for the innkeeper to stand at, so it doesn't spawn inside the bell:
	 * first just behind the bell's facing, else the closest free spot around it.
	 */
	private static Optional<BlockPos> spotBeside(ServerLevel level, BlockPos bell) {
		// The bell's facing property, when present, decides the preferred spot.
		BlockState bellState = level.getBlockState(bell);
		if (bellState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			// One block opposite the facing and one block down from the bell.
			BlockPos behind = bell.relative(bellState.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite()).below();
			// A spot needs two empty blocks for the villager's height and a non-empty block below
			// to stand on.
			if (level.isEmptyBlock(behind) && level.isEmptyBlock(behind.above()) && !level.isEmptyBlock(behind.below())) {
				return Optional.of(behind);
			}
		}
		// Fallback search over the blocks within 2 on X and Z, from 2 below up to bell level: 5 ×
		// 5 × 3 = 75 positions.
		BlockPos best = null;
		for (BlockPos pos : BlockPos.betweenClosed(bell.offset(-2, -2, -2), bell.offset(2, 0, 2))) {
			// Keeps the candidate with the smallest squared distance; the strict less-than keeps
			// the first one found when two tie.
			if (!pos.equals(bell) && level.isEmptyBlock(pos) && level.isEmptyBlock(pos.above())
					&& !level.isEmptyBlock(pos.below())
					&& (best == null || pos.distSqr(bell) < best.distSqr(bell))) {
				// betweenClosed reuses one mutable position, so the winner must be copied with
				// immutable() or it would keep changing.
				best = pos.immutable();
			}
		}
		// Empty when no free spot exists, which sends spawnInnkeeper to its fallback.
		return Optional.ofNullable(best);
	}

	/** Today's postings at this bell — deterministic for the day, so they survive the session. */
	private static List<Offer> offers(BlockPos inn, int day, boolean roadside) {
		// Same bell and day give the same seed and the same board. Example: packed position 1000
		// on day 7 gives seed 31007.
		RandomSource random = RandomSource.create(inn.asLong() * 31 + day);
		List<Offer> offers = new ArrayList<>();
		Map<Kind, Integer> posted = new EnumMap<>(Kind.class);
		for (int slot = 0; slot < OFFERS; slot++) {
			// Id "packedPos:day:slot", unique per bell, day and slot; accept and the job items all
			// key on it.
			String id = inn.asLong() + ":" + day + ":" + slot;
			Kind kind = pickKind(random, posted);
			// Counts what is already posted so pickKind can cap each kind at two.
			posted.merge(kind, 1, Integer::sum);
			// Drawn for every slot whatever the kind, so it always uses random values; removing or
			// moving it would reshuffle every later draw and every board.
			BlockPos somewhere = awayFrom(inn, random, 100, 250);
			offers.add(switch (kind) {
				// Bounty pay is 6 to 11 emeralds, and the bounty gets its own target 120 to 299
				// blocks away.
				case BOUNTY -> new Offer(id, kind, Champions.BOUNTIES.get(random.nextInt(Champions.BOUNTIES.size())),
						awayFrom(inn, random, 120, 300), null, null, null, null, 6 + random.nextInt(6));
				case DELIVERY -> {
					Delivery delivery = DELIVERIES.get(random.nextInt(DELIVERIES.size()));
					yield new Offer(id, kind, null, null, delivery, null, null, null, delivery.emeralds());
				}
				case RUMOUR -> {
					Rumour rumour = RUMOURS.get(random.nextInt(RUMOURS.size()));
					yield new Offer(id, kind, null, null, null, rumour, null, null, rumour.cost());
				}
				// Courier pay stays 0 here because courier() sets the real pay from distance. The
				// 0 also keeps it out of the roadside raise.
				case COURIER -> new Offer(id, kind, null, somewhere, null, null, null, null, 0);
				// Satchel pay is 5 to 8 emeralds and uses the shared somewhere position as the
				// chest spot.
				case SATCHEL -> new Offer(id, kind, null, somewhere, null, null, null, null, 5 + random.nextInt(4));
				case HUNT -> {
					Hunt hunt = HUNTS.get(random.nextInt(HUNTS.size()));
					yield new Offer(id, kind, null, null, null, null, hunt, null, hunt.emeralds());
				}
				case EXPEDITION -> {
					Expedition expedition = EXPEDITIONS.get(random.nextInt(EXPEDITIONS.size()));
					yield new Offer(id, kind, null, null, null, null, null, expedition, expedition.emeralds());
				}
				// Crypt pay is 8 to 12 emeralds; the target is located only on acceptance.
				case CRYPT -> new Offer(id, kind, null, null, null, null, null, null, 8 + random.nextInt(5));
			});
		}
		// Village boards keep base pay.
		if (!roadside) {
			return offers;
		}
		// Roadside pay is base × 1.5 rounded up, for example 5 becomes 7.5 and then 8. Rumours (a
		// cost) and zero-pay couriers keep their value.
		return offers.stream()
				.map(o -> o.kind() == Kind.RUMOUR || o.emeralds() == 0 ? o : new Offer(o.id(), o.kind(),
						o.bounty(), o.bountyPos(), o.delivery(), o.rumour(), o.hunt(), o.expedition(),
						(int) Math.ceil(o.emeralds() * ROADSIDE_PAY)))
				.toList();
	}

	/** Weighted draw for a slot, capped at two of a kind per board so variety is guaranteed. */
	private static Kind pickKind(RandomSource random, Map<Kind, Integer> posted) {
		// The pool holds each kind once per unit of weight, 18 entries in all, with kinds already
		// posted twice left out. Five slots across eight kinds means the pool is never empty.
		List<Kind> pool = new ArrayList<>();
		WEIGHTS.forEach((kind, weight) -> {
			if (posted.getOrDefault(kind, 0) < 2) {
				for (int i = 0; i < weight; i++) {
					pool.add(kind);
				}
			}
		});
		// Map.of has no fixed iteration order; sort by ordinal so the same seed gives the same draw.
		pool.sort(Comparator.comparing(Kind::ordinal));
		return pool.get(random.nextInt(pool.size()));
	}

	/** A random point some distance away from the bell, for jobs that send you somewhere. */
	private static BlockPos awayFrom(BlockPos origin, RandomSource random, int min, int max) {
		// Uniform angle and a distance from min up to max - 1. nextInt needs max greater than min.
		double angle = random.nextDouble() * Math.PI * 2;
		int distance = min + random.nextInt(max - min);
		// Y is unchanged, and the int casts truncate the offsets toward zero.
		return origin.offset((int) (Math.cos(angle) * distance), 0, (int) (Math.sin(angle) * distance));
	}

	private static boolean taken(Lineage lineage, Offer offer) {
		// An offer counts as taken while any held quest has the line "inn:" plus its id. Whether
		// finished quests still count depends on what allQuests returns.
		return lineage.allQuests().stream().anyMatch(q -> q.line.filter((LINE_PREFIX + offer.id())::equals).isPresent());
	}

	private static long activeJobs(Lineage lineage) {
		// Counts every INN-type quest the lineage holds, which the config cap is compared against.
		return lineage.allQuests().stream().filter(q -> q.type == Quest.Type.INN).count();
	}

	private static void fill(SimpleContainer board, ServerPlayer player, Lineage lineage, List<Offer> offers) {
		// Checked once before the loop; the board is rebuilt after each click, so the flag
		// refreshes then.
		boolean full = activeJobs(lineage) >= BloodlineConfig.get().inns.maxJobsPerPlayer;
		for (int slot = 0; slot < offers.size(); slot++) {
			Offer offer = offers.get(slot);
			boolean taken = taken(lineage, offer);
			ItemStack icon = ItemStack.EMPTY;
			List<Component> lore = new ArrayList<>();
			switch (offer.kind()) {
				case BOUNTY -> {
					icon = new ItemStack(Items.IRON_SWORD);
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.bounty", offer.bounty().name()), ChatFormatting.RED));
					lore.add(line(Text.t("inn.bounty.seen", roughDistance(player, offer.bountyPos()),
							direction(player.blockPosition(), offer.bountyPos())), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.bounty.reward", offer.emeralds(), BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
				case DELIVERY -> {
					// The icon's stack size is clamped to the item's max stack, for example 3
					// honey bottles shown as 3 and 48 torches as 48.
					icon = new ItemStack(offer.delivery().item(), Math.min(offer.delivery().count(),
							offer.delivery().item().getDefaultMaxStackSize()));
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.delivery", offer.delivery().count(),
							itemName(offer.delivery().item())), ChatFormatting.YELLOW));
					lore.add(line(Text.t("inn.delivery.where"), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.delivery.reward", offer.emeralds(), BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
				case RUMOUR -> {
					icon = new ItemStack(Items.MAP);
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.rumour", offer.rumour().name()), ChatFormatting.AQUA));
					lore.add(line(Text.t("inn.rumour.seen", offer.rumour().name()), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.rumour.cost", offer.rumour().cost()), ChatFormatting.GOLD));
					lore.add(line(Text.t("inn.rumour.reward", BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
				case COURIER -> {
					icon = new ItemStack(Items.PAPER);
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.courier"), ChatFormatting.GOLD));
					lore.add(line(Text.t("inn.courier.line"), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.courier.reward", BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
				case SATCHEL -> {
					icon = new ItemStack(Items.BUNDLE);
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.satchel"), ChatFormatting.GOLD));
					lore.add(line(Text.t("inn.satchel.line", roughDistance(player, offer.bountyPos()),
							direction(player.blockPosition(), offer.bountyPos())), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.delivery.reward", offer.emeralds(), BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
				case HUNT -> {
					icon = new ItemStack(Items.BOW);
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.hunt", offer.hunt().count(),
							offer.hunt().name()), ChatFormatting.RED));
					lore.add(line(Text.t("inn.hunt.line"), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.delivery.reward", offer.emeralds(), BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
				case EXPEDITION -> {
					icon = new ItemStack(Items.COMPASS);
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.expedition", offer.expedition().name()), ChatFormatting.AQUA));
					lore.add(line(Text.t("inn.expedition.line", offer.expedition().name()), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.delivery.reward", offer.emeralds(), BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
				case CRYPT -> {
					icon = new ItemStack(Items.SKELETON_SKULL);
					icon.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.crypt"), ChatFormatting.DARK_PURPLE));
					lore.add(line(Text.t("inn.crypt.line"), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.crypt.line2"), ChatFormatting.GRAY));
					lore.add(line(Text.t("inn.delivery.reward", offer.emeralds(), BloodlineConfig.get().renown.innJob), ChatFormatting.GREEN));
				}
			}
			// Only one status line is added: accepted (with a glint) takes priority over full,
			// then the click prompt.
			if (taken) {
				lore.add(line(Text.t("inn.accepted"), ChatFormatting.DARK_GREEN));
				icon.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
			} else if (full) {
				lore.add(line(Text.t("inn.full", BloodlineConfig.get().inns.maxJobsPerPlayer), ChatFormatting.DARK_RED));
			} else {
				lore.add(line(Text.t("inn.click_accept"), ChatFormatting.WHITE));
			}
			icon.set(DataComponents.LORE, new ItemLore(lore));
			board.setItem(slot, icon);
		}
		// The info sheet goes in slot 8, away from the offer slots 0 to 4 and the Steward slot 6.
		ItemStack info = new ItemStack(Items.PAPER);
		info.set(DataComponents.CUSTOM_NAME, name(Text.t("book.cover.house", lineage.house.name), ChatFormatting.GOLD));
		info.set(DataComponents.LORE, new ItemLore(List.of(
				line(Text.t("inn.info.jobs", activeJobs(lineage), BloodlineConfig.get().inns.maxJobsPerPlayer), ChatFormatting.GRAY),
				line(Text.t("duties.renown", lineage.house.renown), ChatFormatting.YELLOW),
				line(Text.t("inn.info.daily"), ChatFormatting.DARK_GRAY))));
		board.setItem(8, info);
		board.setItem(STEWARD_SLOT, stewardOffer(lineage));
	}

	/** The board's sheet for hiring the house's Steward, or moving the one it has. */
	private static ItemStack stewardOffer(Lineage lineage) {
		ItemStack icon = new ItemStack(Items.LECTERN);
		List<Component> lore = new ArrayList<>();
		// No Steward yet shows hire terms with vault size and cost; otherwise it shows the move
		// cost for the named Steward.
		if (lineage.house.steward.isEmpty()) {
			icon.set(DataComponents.CUSTOM_NAME, name(Text.t("steward.hire"), ChatFormatting.GOLD));
			lore.add(line(Text.t("steward.hire.line1"), ChatFormatting.GRAY));
			lore.add(line(Text.t("steward.hire.line2"), ChatFormatting.GRAY));
			lore.add(line(Text.t("steward.hire.vault", Stewards.vaultSlots(lineage.house.renown)), ChatFormatting.YELLOW));
			lore.add(line(Text.t("steward.hire.cost", Stewards.hireCost()), ChatFormatting.GOLD));
		} else {
			String name = lineage.house.steward.get().name;
			icon.set(DataComponents.CUSTOM_NAME, name(Text.t("steward.move", name), ChatFormatting.GOLD));
			lore.add(line(Text.t("steward.move.line"), ChatFormatting.GRAY));
			lore.add(line(Text.t("steward.move.cost", Stewards.moveCost()), ChatFormatting.GOLD));
		}
		lore.add(line(Text.t("inn.click_agree"), ChatFormatting.WHITE));
		icon.set(DataComponents.LORE, new ItemLore(lore));
		return icon;
	}

	/** The board itself: one container, accepting a posting is a click on its sheet. */
	private static final class BoardMenu extends ChestMenu {
		private final SimpleContainer board;
		private final ServerPlayer viewer;
		private final Villager innkeeper;
		private final List<Offer> offers;

		BoardMenu(int id, Inventory inventory, SimpleContainer board, ServerPlayer viewer,
				Villager innkeeper, List<Offer> offers) {
			// One chest row over the shared 9-slot board container.
			super(MenuType.GENERIC_9x1, id, inventory, board, 1);
			this.board = board;
			this.viewer = viewer;
			this.innkeeper = innkeeper;
			this.offers = offers;
		}

		@Override
		public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
			Lineage lineage = Lineages.get(viewer);
			// Offer clicks are limited to indices below offers.size(), so slot 6 reaches the
			// Steward branch only while there are at most 6 offers.
			if (lineage != null && slotIndex >= 0 && slotIndex < offers.size()) {
				accept(viewer, lineage, offers.get(slotIndex));
				// Refilling after each action updates the taken and full marks and the Steward
				// sheet.
				fill(board, viewer, lineage, offers);
			} else if (lineage != null && slotIndex == STEWARD_SLOT) {
				Stewards.hire(viewer, lineage);
				fill(board, viewer, lineage, offers);
			}
			// Resends every slot so any client-side change from the click is undone.
			sendAllDataToRemote();
		}

		@Override
		public ItemStack quickMoveStack(Player player, int slotIndex) {
			// Shift-clicking moves nothing.
			return ItemStack.EMPTY;
		}

		@Override
		public boolean stillValid(Player player) {
			// The board stays open only while the innkeeper lives and the player is within
			// MAX_TALK_DISTANCE.
			return innkeeper.isAlive() && player.distanceTo(innkeeper) < MAX_TALK_DISTANCE;
		}
	}

	private static void accept(ServerPlayer player, Lineage lineage, Offer offer) {
		// Accepting twice is ignored, because taken() finds the existing quest.
		if (taken(lineage, offer)) {
			return;
		}
		// The cap is rechecked here, since a board can be left open while other jobs are picked
		// up.
		if (activeJobs(lineage) >= BloodlineConfig.get().inns.maxJobsPerPlayer) {
			player.sendSystemMessage(Text.t("inn.finish_first").withStyle(ChatFormatting.RED));
			return;
		}
		Quest quest = switch (offer.kind()) {
			case BOUNTY -> {
				// Kill the posted champion near the marked spot; the map shows where.
				GlobalPos place = GlobalPos.of(player.level().dimension(), offer.bountyPos());
				// Per-player kill key, for example id "12:40:3" gives "inn_12_40_3_" followed by
				// the first 8 UUID characters.
				String key = "inn_" + offer.id().replace(':', '_') + "_" + player.getUUID().toString().substring(0, 8);
				// The targets carry the key, the champion kind's id and the current dimension, and
				// the quest is tied to the posted spot.
				Quest bounty = Quest.of(Quest.Type.INN,
						Text.t("inn.bounty", offer.bounty().name()),
						Text.t("inn.bounty.task", offer.bounty().name(),
								offer.bountyPos().getX() + ", " + offer.bountyPos().getZ()),
						Quest.Goal.KILL_CHAMPION,
						List.of(key, offer.bounty().id(), player.level().dimension().identifier().toString()),
						1, Quest.Reward.item(3, "emerald", offer.emeralds())).at(place, 32);
				Questlines.giveMap(player, place, Text.t("inn.bounty", offer.bounty().name()));
				yield bounty;
			}
			// The single target is the item's registry id. handInDeliveries parses it back and
			// takes the required count.
			case DELIVERY -> Quest.of(Quest.Type.INN, Text.t("inn.delivery", offer.delivery().count(),
					itemName(offer.delivery().item())),
					Text.t("inn.delivery.task", offer.delivery().count(), itemName(offer.delivery().item())),
					Quest.Goal.MANUAL, List.of(BuiltInRegistries.ITEM.getKey(offer.delivery().item()).toString()),
					offer.delivery().count(), Quest.Reward.item(2, "emerald", offer.emeralds()));
			case RUMOUR -> rumour(player, offer);
			case COURIER -> courier(player, lineage, offer);
			// The chest is not placed here; tickJob places it once the player reaches the spot.
			case SATCHEL -> {
				GlobalPos place = GlobalPos.of(player.level().dimension(), offer.bountyPos());
				String where = offer.bountyPos().getX() + ", " + offer.bountyPos().getZ();
				Questlines.giveMap(player, place, Text.t("inn.satchel"));
				yield Quest.of(Quest.Type.INN, Text.t("inn.satchel"),
						Text.t("inn.satchel.task", where), Quest.Goal.MANUAL,
						List.of(SATCHEL, offer.id()), 1, Quest.Reward.item(2, "emerald", offer.emeralds()))
						.at(place, 24);
			}
			// The kill goal targets the entity id string, with the hunt count as required
			// progress.
			case HUNT -> Quest.of(Quest.Type.INN, Text.t("inn.hunt", offer.hunt().count(), offer.hunt().name()),
					Text.t("inn.hunt.task", offer.hunt().count(), offer.hunt().name()), Quest.Goal.KILL,
					List.of(offer.hunt().entity()), offer.hunt().count(),
					Quest.Reward.item(2, "emerald", offer.emeralds()));
			case EXPEDITION -> expedition(player, offer);
			case CRYPT -> crypt(player, offer);
		};
		// The helpers return null when no target can be found or paid for; then no quest is added
		// and the offer stays open.
		if (quest == null) {
			return;
		}
		// Set before adding, so taken() sees the quest from now on.
		quest.line = Optional.of(LINE_PREFIX + offer.id());
		Quests.add(player, lineage, quest);
		Lineages.markDirty(player.level().getServer());
		player.sendSystemMessage(Text.t("inn.accepted_chat").withStyle(ChatFormatting.GRAY)
				.append(" ").append(Quests.line(quest, true)));
		// Played with a null player argument, so the acting player hears the page turn too.
		player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 1.0f);
	}

	/** Buys a direction: emeralds up front for a map to a real structure (deducted only when such a structure exists). */
	private static Quest rumour(ServerPlayer player, Offer offer) {
		Rumour rumour = offer.rumour();
		// The emerald check comes first and the deduction comes only after a structure is located,
		// so a failed search costs nothing. count() ignores tagged stacks.
		if (count(player, Items.EMERALD) < rumour.cost()) {
			player.sendSystemMessage(Text.t("inn.rumour.too_poor", rumour.cost()).withStyle(ChatFormatting.RED));
			return null;
		}
		// Searches the overworld for the rumoured structure.
		Optional<GlobalPos> place = Questlines.locate(player, Level.OVERWORLD, rumour.structure(), true);
		if (place.isEmpty()) {
			player.sendSystemMessage(Text.t("inn.rumour.none", rumour.name()).withStyle(ChatFormatting.GRAY));
			return null;
		}
		take(player, Items.EMERALD, rumour.cost());
		Questlines.giveMap(player, place.get(), Text.t("inn.rumour", rumour.name()));
		return Quest.of(Quest.Type.INN, Text.t("inn.rumour", rumour.name()),
				Text.t("inn.rumour.task", rumour.name(),
						place.get().pos().getX() + ", " + place.get().pos().getZ()),
				Quest.Goal.VISIT, List.of(), 1, Quest.Reward.levels(4)).at(place.get(), 32);
	}

	/** Gives a letter to carry to a distant village, with a map there; the pay grows with the distance. */
	private static Quest courier(ServerPlayer player, Lineage lineage, Offer offer) {
		ServerLevel overworld = player.level().getServer().overworld();
		BlockPos here = player.blockPosition();
		RandomSource random = player.getRandom();
		BlockPos target = null;
		// Up to three tries, each searching 40 chunks around a random point 400 to 699 blocks off.
		// A result must be more than 200 blocks away (200² = 40000).
		for (int attempt = 0; attempt < 3 && target == null; attempt++) {
			BlockPos found = StructureSearch.find(overworld, StructureTags.VILLAGE,
					awayFrom(here, random, 400, 700), 40).orElse(null);
			if (found != null && found.distSqr(here) > 40_000) {
				target = found;
			}
		}
		// The dimension check comes after the search, so the overworld is searched even when the
		// player is elsewhere.
		if (target == null || player.level().dimension() != Level.OVERWORLD) {
			player.sendSystemMessage(Text.t("inn.courier.none").withStyle(ChatFormatting.GRAY));
			return null;
		}
		int distance = (int) Math.sqrt(target.distSqr(here));
		// Pay grows by one emerald per full 100 blocks; for example, 650 blocks gives 4 + 6 = 10.
		int emeralds = 4 + distance / 100;
		String where = target.getX() + ", " + target.getZ();
		ItemStack letter = new ItemStack(Items.PAPER);
		letter.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.courier.letter"), ChatFormatting.GOLD));
		letter.set(DataComponents.LORE, new ItemLore(List.of(
				line(Text.t("inn.courier.letter_lore", where), ChatFormatting.GRAY))));
		CompoundTag tag = new CompoundTag();
		// The offer id in custom data lets jobItem find this exact letter later.
		tag.putString(ITEM_TAG, offer.id());
		letter.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		// With a full inventory the letter is dropped at the player instead.
		if (!player.getInventory().add(letter)) {
			player.spawnAtLocation(player.level(), letter);
		}
		Questlines.giveMap(player, GlobalPos.of(Level.OVERWORLD, target), Text.t("inn.courier"));
		return Quest.of(Quest.Type.INN, Text.t("inn.courier"), Text.t("inn.courier.task", where),
				Quest.Goal.MANUAL, List.of(LETTER, offer.id(), String.valueOf(target.asLong())), 1,
				Quest.Reward.item(2, "emerald", emeralds));
	}

	/** Sends you to a notable biome, with a map to the closest one. Overworld only. */
	private static Quest expedition(ServerPlayer player, Offer offer) {
		Expedition expedition = offer.expedition();
		ServerLevel overworld = player.level().getServer().overworld();
		// Non-overworld players get nothing and no message.
		if (player.level().dimension() != Level.OVERWORLD) {
			return null;
		}
		// Finds the nearest biome whose key matches the id exactly, searching up to 3000 blocks
		// around the player at coarse steps.
		Pair<BlockPos, Holder<Biome>> found = overworld.findClosestBiome3d(b -> b.unwrapKey()
				.filter(k -> k.identifier().toString().equals(expedition.biome())).isPresent(),
				player.blockPosition(), 3000, 32, 64);
		if (found == null) {
			player.sendSystemMessage(Text.t("inn.expedition.none", expedition.name()).withStyle(ChatFormatting.GRAY));
			return null;
		}
		BlockPos pos = found.getFirst();
		Questlines.giveMap(player, GlobalPos.of(Level.OVERWORLD, pos), Text.t("inn.expedition", expedition.name()));
		return Quest.of(Quest.Type.INN, Text.t("inn.expedition", expedition.name()),
				Text.t("inn.expedition.task", expedition.name(), pos.getX() + ", " + pos.getZ()),
				Quest.Goal.BIOME, List.of(expedition.biome()), 1, Quest.Reward.item(2, "emerald", offer.emeralds()));
	}

	/** Sends you to the nearest crypt, with a map there. Overworld only. */
	private static Quest crypt(ServerPlayer player, Offer offer) {
		// Both an empty search and a non-overworld player give the same "none" message and no
		// quest.
		Optional<GlobalPos> place = Questlines.locate(player, Level.OVERWORLD, Crypts.CRYPT, true);
		if (place.isEmpty() || player.level().dimension() != Level.OVERWORLD) {
			player.sendSystemMessage(Text.t("inn.crypt.none").withStyle(ChatFormatting.GRAY));
			return null;
		}
		String where = place.get().pos().getX() + ", " + place.get().pos().getZ();
		Questlines.giveMap(player, place.get(), Text.t("inn.crypt"));
		return Quest.of(Quest.Type.INN, Text.t("inn.crypt"), Text.t("inn.crypt.task", where),
				Quest.Goal.MANUAL, List.of("crypt"), 1,
				Quest.Reward.item(3, "emerald", offer.emeralds())).at(place.get(), 64);
	}

	/** Called from the quest tracker: places a satchel job's chest once the player reaches its spot. */
	static void tickJob(ServerPlayer player, Quest quest) {
		// Only satchel jobs are handled, recognised by their first target.
		if (quest.type != Quest.Type.INN || quest.targets.isEmpty() || !SATCHEL.equals(quest.targets.getFirst())) {
			return;
		}
		// The "placed" entry makes this run once per quest, and only when the player is at the
		// quest's place.
		if (!quest.seen.containsKey("placed") && Quests.isAt(player, quest)) {
			// One chest on the surface, with the satchel already in it.
			ServerLevel level = player.level();
			BlockPos spot = quest.place.get().pos();
			// Uses the top motion-blocking height ignoring leaves, so the chest sits on the
			// surface or on treetops.
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					spot.getX(), spot.getZ());
			BlockPos chestPos = new BlockPos(spot.getX(), y, spot.getZ());
			// Replaces whatever block is at that position with a plain chest.
			level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
			if (level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
				ItemStack satchel = new ItemStack(Items.BUNDLE);
				satchel.set(DataComponents.CUSTOM_NAME, name(Text.t("inn.satchel.item"), ChatFormatting.GOLD));
				satchel.set(DataComponents.LORE, new ItemLore(List.of(
						line(Text.t("inn.satchel.item_lore"), ChatFormatting.GRAY))));
				CompoundTag tag = new CompoundTag();
				// Index 1 of targets is the offer id, the value jobItem matches on.
				tag.putString(ITEM_TAG, quest.targets.get(1));
				satchel.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
				// Slot 13 is the centre of a single chest's 27 slots.
				chest.setItem(13, satchel);
			}
			// Recorded even if the chest entity was missing, so a chest is never placed twice.
			quest.seen.put("placed", 1);
			Lineages.markDirty(level.getServer());
			player.sendSystemMessage(Text.t("inn.satchel.spotted",
					chestPos.getX() + ", " + chestPos.getY() + ", " + chestPos.getZ())
					.withStyle(ChatFormatting.GOLD));
		}
	}

	/** The carried job item (letter or satchel) tagged with this id, or empty. */
	private static ItemStack jobItem(ServerPlayer player, String id) {
		// Returns the live inventory stack, not a copy, so the caller's shrink removes the item
		// from the inventory.
		Inventory inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			CustomData data = stack.get(DataComponents.CUSTOM_DATA);
			if (data != null && id.equals(data.copyTag().getStringOr(ITEM_TAG, ""))) {
				return stack;
			}
		}
		return ItemStack.EMPTY;
	}

	/** Hands a letter over at the right bell, or drops a satchel off at any bell. */
	private static void handInJobItems(ServerPlayer player, Lineage lineage, BlockPos inn) {
		for (Quest quest : lineage.allQuests()) {
			// Only open manual inn quests with at least a marker and an id are checked.
			if (quest.type != Quest.Type.INN || quest.goal != Quest.Goal.MANUAL || quest.isDone() || quest.targets.size() < 2) {
				continue;
			}
			String kind = quest.targets.getFirst();
			if (!LETTER.equals(kind) && !SATCHEL.equals(kind)) {
				continue;
			}
			// Nothing happens for a quest unless its tagged item is being carried.
			ItemStack item = jobItem(player, quest.targets.get(1));
			if (item.isEmpty()) {
				continue;
			}
			if (LETTER.equals(kind)) {
				// The letter must reach an inn within 160 blocks horizontally of the village.
				// Example: 100 and 150 apart gives 32500, which is over 25600, so the letter is
				// refused.
				BlockPos target = BlockPos.of(Long.parseLong(quest.targets.get(2)));
				double dx = target.getX() - inn.getX();
				double dz = target.getZ() - inn.getZ();
				if (dx * dx + dz * dz > 160 * 160) {
					player.sendSystemMessage(Text.t("inn.courier.wrong_inn").withStyle(ChatFormatting.GRAY));
					continue;
				}
			}
			// Satchels skip the distance check and are accepted at any inn.
			item.shrink(1);
			quest.progress = quest.required;
			Lineages.markDirty(player.level().getServer());
			player.sendSystemMessage(Text.t(LETTER.equals(kind) ? "inn.courier.delivered" : "inn.satchel.returned")
					.withStyle(ChatFormatting.GRAY));
		}
	}

	/** Hands in whatever the heir has hauled for open MANUAL delivery jobs. */
	private static void handInDeliveries(ServerPlayer player, Lineage lineage) {
		for (Quest quest : lineage.allQuests()) {
			// Only open manual inn quests are checked; the founding quest has another type and is
			// skipped.
			if (quest.type != Quest.Type.INN || quest.goal != Quest.Goal.MANUAL || quest.isDone()) {
				continue;
			}
			String first = quest.targets.getFirst();
			if (LETTER.equals(first) || SATCHEL.equals(first) || "crypt".equals(first)) {
				continue; // letter, satchel and crypt jobs are not item deliveries
			}
			// Treats the first target as an item id; an id with no registered item is skipped.
			Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(quest.targets.getFirst())).orElse(null);
			// All or nothing: the whole required count must be carried, and no partial progress is
			// kept.
			if (item != null && count(player, item) >= quest.required) {
				take(player, item, quest.required);
				quest.progress = quest.required;
				Lineages.markDirty(player.level().getServer());
				player.sendSystemMessage(Text.t("inn.delivered").withStyle(ChatFormatting.GRAY));
			}
		}
	}

	static int count(ServerPlayer player, Item item) {
		int total = 0;
		Inventory inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			// Stacks with custom data, such as letters and satchels, are never counted as plain
			// items.
			if (stack.is(item) && !stack.has(DataComponents.CUSTOM_DATA)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	static void take(ServerPlayer player, Item item, int amount) {
		Inventory inventory = player.getInventory();
		// Takes from the first slots onward until the amount is met. Callers check count() first;
		// otherwise it removes whatever it finds.
		for (int i = 0; i < inventory.getContainerSize() && amount > 0; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.is(item) && !stack.has(DataComponents.CUSTOM_DATA)) {
				int used = Math.min(amount, stack.getCount());
				stack.shrink(used);
				amount -= used;
			}
		}
	}

	private static Component name(Component text, ChatFormatting color) {
		// Turns off the default italic on item names and sets the colour.
		return Component.empty().append(text).withStyle(s -> s.withItalic(false).withColor(color));
	}

	private static Component line(Component text, ChatFormatting color) {
		// Same styling as name, used for lore lines.
		return Component.empty().append(text).withStyle(s -> s.withItalic(false).withColor(color));
	}

	private static Component itemName(Item item) {
		// Takes the display name from a one-item stack.
		return item.getName(new ItemStack(item));
	}

	/** A distance that doesn't advertise the coordinates — the map does that once you accept. */
	private static int roughDistance(ServerPlayer player, BlockPos target) {
		double dx = target.getX() - player.getX();
		double dz = target.getZ() - player.getZ();
		// Horizontal distance rounded to the nearest 10 blocks, for example 347 becomes 350.
		return (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 10.0) * 10;
	}

	private static Component direction(BlockPos from, BlockPos to) {
		// With X east and Z south, atan2(dz, dx) gives 0° for east and 90° for south.
		double angle = Math.toDegrees(Math.atan2(to.getZ() - from.getZ(), to.getX() - from.getX()));
		String[] names = {"east", "south_east", "south", "south_west", "west", "north_west", "north", "north_east"};
		// Shifts the angle into 0 to 360 and rounds to 45° sectors, with % 8 wrapping 360.
		// Example: straight north is -90, which becomes 270 and index 6.
		int index = (int) Math.round((angle + 360) % 360 / 45.0) % 8;
		return Text.t("direction." + names[index]);
	}
}
