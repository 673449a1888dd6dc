/*
 * Defines the champion kinds and turns a quest request into a tagged, geared and guarded mob that
 * targets the player, with a title and a horn sound. The tags written at spawn (marker, owner
 * UUID, quest key and kind id) are the only link back to the quest. onLoad builds a boss bar from
 * them into the in-memory BARS map, tick refreshes each bar's progress and viewers, onUnload and
 * onDeath remove bars, and onDeath reads the owner and key to complete KILL_CHAMPION quests. For
 * the kinds listed in SCALED, strength follows tierOf, which counts the renown thresholds in
 * BloodlineConfig that the player's house reaches.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Named combatants – a quest chooses one of the Champions, they roll up, and a boss fight is on. */
public final class Champions {

	/**
	 * health is the base max health, extraDamage is added to the attack attribute, gear fills hand
	 * and armour slots, guards is the base guard count, and id builds both translation keys and
	 * the kind tag.
	 */
	public record Kind(String id, EntityType<? extends Mob> type,
					   double health, double extraDamage,
					   Map<EquipmentSlot, Item> gear,
					   EntityType<? extends Mob> guard, int guards,
					   BossEvent.BossBarColor color) {

		/**
		 * Resolves the translation key champion.<id>; the taunt uses champion.<id>.taunt.
		 */
		public MutableComponent name() {
			return Text.t("champion." + id);
		}

		public MutableComponent taunt() {
			return Text.t("champion." + id + ".taunt");
		}
	}

	public static final Kind FORTRESS_CAPTAIN = new Kind("fortress_captain", EntityTypes.WITHER_SKELETON,
			150, 4, Map.of(
			EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD,
			EquipmentSlot.HEAD, Items.NETHERITE_HELMET,
			EquipmentSlot.CHEST, Items.IRON_CHESTPLATE), EntityTypes.BLAZE, 2, BossEvent.BossBarColor.RED);
	public static final Kind LOST_DELVER = new Kind("lost_delver", EntityTypes.ZOMBIE,
			120, 3, Map.of(
			EquipmentSlot.MAINHAND, Items.DIAMOND_PICKAXE,
			EquipmentSlot.HEAD, Items.IRON_HELMET,
			EquipmentSlot.CHEST, Items.IRON_CHESTPLATE,
			EquipmentSlot.LEGS, Items.IRON_LEGGINGS), EntityTypes.CAVE_SPIDER, 3, BossEvent.BossBarColor.BLUE);
	public static final Kind WARLORD = new Kind("warlord", EntityTypes.VINDICATOR,
			150, 3, Map.of(EquipmentSlot.MAINHAND, Items.NETHERITE_AXE,
			EquipmentSlot.HEAD, Items.IRON_HELMET), EntityTypes.PILLAGER, 3, BossEvent.BossBarColor.PURPLE);
	/**
	 * With no main-hand entry, the spawn loop sets that slot to empty, clearing whatever weapon
	 * finalizeSpawn gave the mob.
	 */
	public static final Kind THIEF = new Kind("thief", EntityTypes.VINDICATOR,
			80, 1, Map.of(
			EquipmentSlot.HEAD, Items.LEATHER_HELMET), EntityTypes.PILLAGER, 2, BossEvent.BossBarColor.YELLOW);

	public static final Kind ROTGUT = new Kind("rotgut", EntityTypes.ZOMBIE,
			60, 2, Map.of(
			EquipmentSlot.MAINHAND, Items.IRON_SWORD,
			EquipmentSlot.HEAD, Items.IRON_HELMET), EntityTypes.ZOMBIE, 2, BossEvent.BossBarColor.GREEN);
	public static final Kind OLD_BONES = new Kind("old_bones", EntityTypes.SKELETON,
			50, 0, Map.of(
			EquipmentSlot.MAINHAND, Items.BOW,
			EquipmentSlot.HEAD, Items.CHAINMAIL_HELMET), EntityTypes.SKELETON, 2, BossEvent.BossBarColor.WHITE);
	public static final Kind BROODMOTHER = new Kind("broodmother", EntityTypes.SPIDER,
			70, 2, Map.of(), EntityTypes.CAVE_SPIDER, 3, BossEvent.BossBarColor.PINK);
	public static final Kind DESERTER = new Kind("deserter", EntityTypes.PILLAGER,
			60, 1, Map.of(
			EquipmentSlot.MAINHAND, Items.CROSSBOW,
			EquipmentSlot.HEAD, Items.LEATHER_HELMET), EntityTypes.PILLAGER, 2, BossEvent.BossBarColor.PURPLE);
	// The rival scales with the house's renown.
	public static final Kind RIVAL = new Kind("rival", EntityTypes.VINDICATOR,
			100, 2, Map.of(
			EquipmentSlot.MAINHAND, Items.IRON_AXE,
			EquipmentSlot.HEAD, Items.IRON_HELMET,
			EquipmentSlot.CHEST, Items.IRON_CHESTPLATE), EntityTypes.VINDICATOR, 2, BossEvent.BossBarColor.RED);
	// A stray with a swarm of vexes; tiers with the house's renown, not its own.
	public static final Kind SHADE = new Kind("shade", EntityTypes.STRAY,
			80, 2, Map.of(
			EquipmentSlot.MAINHAND, Items.BOW,
			EquipmentSlot.HEAD, Items.CHAINMAIL_HELMET), EntityTypes.VEX, 2, BossEvent.BossBarColor.WHITE);
	public static final Kind BARROW_LORD = new Kind("barrow_lord", EntityTypes.WITHER_SKELETON,
			140, 3, Map.of(
			EquipmentSlot.MAINHAND, Items.IRON_SWORD,
			EquipmentSlot.HEAD, Items.CHAINMAIL_HELMET,
			EquipmentSlot.CHEST, Items.IRON_CHESTPLATE), EntityTypes.SKELETON, 2, BossEvent.BossBarColor.PURPLE);

	/**
	 * colorOf looks kinds up in this list by id, so a kind left out of it gets a yellow bar once
	 * its champion is reloaded.
	 */
	public static final List<Kind> ALL = List.of(FORTRESS_CAPTAIN, LOST_DELVER, WARLORD, THIEF, ROTGUT, OLD_BONES, BROODMOTHER, DESERTER, RIVAL, SHADE, BARROW_LORD);

	/** The kinds handed out as bounties. */
	public static final List<Kind> BOUNTIES = List.of(ROTGUT, OLD_BONES, BROODMOTHER, DESERTER);
	// Tags that mark a champion, its owner and its quest key.
	private static final String TAG = "bloodline_champion";
	/**
	 * Entity tags are saved with the entity, which lets this data survive unloads and restarts.
	 */
	private static final String OWNER_TAG = "bloodline_owner=";
	private static final String KEY_TAG = "bloodline_key=";
	/** Which kind this is, so a reloaded champion gets the right bar colour. */
	private static final String KIND_TAG = "bloodline_kind=";
	/** How close a player must be to see a champion's boss bar. */
	private static final double BAR_RANGE = 48.0;

	private Champions() {
	}

	public static void spawn(ServerPlayer player, Kind kind, String key, Optional<ItemStack> mainHand,
							 List<String> preparations) {
		// Places the champion at a random open spot near the player and uses the kind's own name.
		spawn(player, kind, key, mainHand, preparations, findSpot(player.level(), player.blockPosition()),
				kind.name());
	}

	/** A fight placed at a given spot rather than near the player. */
	public static void spawnAt(ServerPlayer player, Kind kind, String key, BlockPos pos, Component name) {
		// With no held item and no preparations, the champion spawns at full tier health, with all
		// its guards and no effects.
		spawn(player, kind, key, Optional.empty(), List.of(), pos, name);
	}

	private static void spawn(ServerPlayer player, Kind kind, String key,
							  Optional<ItemStack> mainHand, List<String> preparations, BlockPos pos, Component name) {
		ServerLevel level = player.level();
		// If the entity cannot be created, nothing is spawned and no title is sent.
		Mob champion = kind.type().create(level, EntitySpawnReason.EVENT);
		if (champion == null) {
			return;
		}
		champion.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
		// finalizeSpawn runs before the gear loop, so the kind's gear replaces any equipment the
		// game rolled for the mob.
		champion.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.EVENT, null);
		// The kind's own gear first, never dropped; kinds that scale then swap it by tier.
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			// Only hand and humanoid armour slots are set; every one of them is reset, even when
			// the kind lists nothing for it.
			if (slot.getType() == EquipmentSlot.Type.HAND || slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
				Item item = kind.gear().get(slot);
				champion.setItemSlot(slot, item == null ? ItemStack.EMPTY : new ItemStack(item));
				champion.setDropChance(slot, 0);
			}
		}
		// A tier of -1 marks an unscaled kind, which keeps its base health, base guard count and
		// gear as built, and still gets its extra damage.
		int tier = scaled(kind) ? tierOf(player) : -1;
		if (tier >= 0) {
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				Item item = kind.gear().get(slot);
				if (item != null) {
					champion.setItemSlot(slot, new ItemStack(gearForTier(item, tier)));
				}
			}
		}
		// The quest's item is applied after the tier swap, so it is never downgraded or upgraded,
		// and it is copied so the mob does not share the caller's stack; its drop chance stays 0
		// from the first loop.
		mainHand.ifPresent(stack -> champion.setItemSlot(EquipmentSlot.MAINHAND, stack.copy()));
		// Health follows the tier, and a weakening preparation cuts it further.
		BloodlineConfig.Champions settings = BloodlineConfig.get().champions;
		// For example, ROTGUT (60) at tier 0 gets 60 × 0.4 = 24, or 16.8 when weakened; the floor
		// of 10 applies before weakening, so a weakened champion can end up at 7.
		double baseHealth = tier >= 0
				? Math.max(10, kind.health() * settings.tierHealth[tier]) : kind.health();
		double health = preparations.contains("weakened") ? baseHealth * 0.7 : baseHealth;
		// Max health is raised first because setHealth clamps to the current maximum.
		champion.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
		champion.setHealth((float) health);
		// Exposed: glowing and slowed for good.
		if (preparations.contains("exposed")) {
			// A duration of -1 makes the effects last indefinitely.
			champion.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0));
			champion.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, -1, 0));
		}
		// Extra damage, except at the lowest tier.
		AttributeInstance damage = champion.getAttribute(Attributes.ATTACK_DAMAGE);
		// Mobs without an attack attribute return null here; tier -1 passes this check, so
		// unscaled kinds always get their bonus.
		if (damage != null && tier != 0) {
			damage.setBaseValue(damage.getBaseValue() + kind.extraDamage());
		}
		// The kind tag lets colorOf choose the right bar colour after a reload.
		champion.setCustomName(name.copy().withStyle(ChatFormatting.GOLD));
		champion.addTag(KIND_TAG + kind.id());
		champion.setCustomNameVisible(true);
		// Persistence keeps the champion from despawning, along with its tags and the quest link
		// they carry.
		champion.setPersistenceRequired();
		champion.addTag(TAG);
		champion.addTag(OWNER_TAG + player.getUUID());
		champion.addTag(KEY_TAG + key);
		champion.setTarget(player);
		level.addFreshEntity(champion);

		// For example, ROTGUT has 2 guards: at tier 0, 2 − 3 gives 0; at tier 3 it gets 3.
		// LOST_DELVER is unscaled and always brings 3.
		int normalGuards = tier >= 0
				? Math.max(0, kind.guards() + settings.tierGuards[tier]) : kind.guards();
		int guards = preparations.contains("alone") ? 0 : normalGuards;
		for (int i = 0; i < guards; i++) {
			// Guards carry no tags, so they get no boss bar and killing one does nothing for the
			// quest; each one gets its own random spot around the champion.
			Mob guard = kind.guard().create(level, EntitySpawnReason.EVENT);
			if (guard != null) {
				BlockPos guardPos = findSpot(level, pos);
				guard.snapTo(guardPos.getX() + 0.5, guardPos.getY(), guardPos.getZ() + 0.5);
				guard.finalizeSpawn(level, level.getCurrentDifficultyAt(guardPos), EntitySpawnReason.EVENT, null);
				guard.setPersistenceRequired();
				guard.setTarget(player);
				level.addFreshEntity(guard);
			}
		}

		// Title timings are in ticks: 10 to fade in, 60 to stay and 20 to fade out.
		player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
		player.connection.send(new ClientboundSetTitleTextPacket(name.copy().withStyle(ChatFormatting.DARK_RED)));
		player.connection.send(new ClientboundSetSubtitleTextPacket(
				Text.t("oath.quoted", kind.taunt()).withStyle(ChatFormatting.GRAY)));
		// A null player means every nearby player hears the horn, the owner included.
		level.playSound(null, pos, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2, 1);
	}

	/** The kinds whose strength follows the house's renown. */
	private static final Set<String> SCALED =
			Set.of("rival", "shade", "rotgut", "old_bones", "broodmother", "deserter", "thief", "barrow_lord");

	/**
	 * Matches on the id string, so a new kind scales only once its id is added to SCALED;
	 * FORTRESS_CAPTAIN, LOST_DELVER and WARLORD are not in it.
	 */
	private static boolean scaled(Kind kind) {
		return SCALED.contains(kind.id());
	}

	/** 0 to 3, one step for each threshold in {@link BloodlineConfig.Champions#tierRenown} the
	 *  house's renown reaches; 2 for a player without a lineage. */
	public static int tierOf(ServerPlayer player) {
		// Each threshold is counted on its own, with no need for ascending order; with 15, 45 and
		// 100, renown 50 gives tier 2 and renown 10 gives tier 0.
		Lineage lineage = Lineages.get(player);
		if (lineage == null) {
			return 2;
		}
		int[] thresholds = BloodlineConfig.get().champions.tierRenown;
		int tier = 0;
		for (int threshold : thresholds) {
			if (lineage.house.renown >= threshold) {
				tier++;
			}
		}
		return tier;
	}

	/** Weapons and armour one step down at tier 0 and one step up at tier 3; anything else
	 *  stays as built. */
	private static Item gearForTier(Item item, int tier) {
		// Tiers 1, 2 and -1 fall through unchanged, as do items with no mapping, such as bows,
		// crossbows, pickaxes and the netherite helmet.
		if (tier == 0) {
			if (item == Items.IRON_SWORD || item == Items.NETHERITE_SWORD || item == Items.DIAMOND_SWORD) {
				return Items.STONE_SWORD;
			}
			if (item == Items.IRON_AXE || item == Items.NETHERITE_AXE || item == Items.DIAMOND_AXE) {
				return Items.STONE_AXE;
			}
			if (item == Items.IRON_HELMET || item == Items.CHAINMAIL_HELMET) {
				return Items.LEATHER_HELMET;
			}
			if (item == Items.IRON_CHESTPLATE || item == Items.CHAINMAIL_CHESTPLATE) {
				return Items.LEATHER_CHESTPLATE;
			}
			if (item == Items.IRON_LEGGINGS) {
				return Items.LEATHER_LEGGINGS;
			}
		} else if (tier == 3) {
			if (item == Items.IRON_SWORD || item == Items.STONE_SWORD) {
				return Items.DIAMOND_SWORD;
			}
			if (item == Items.IRON_AXE || item == Items.STONE_AXE) {
				return Items.DIAMOND_AXE;
			}
			if (item == Items.IRON_HELMET || item == Items.CHAINMAIL_HELMET || item == Items.LEATHER_HELMET) {
				return Items.DIAMOND_HELMET;
			}
			if (item == Items.IRON_CHESTPLATE) {
				return Items.DIAMOND_CHESTPLATE;
			}
			if (item == Items.IRON_LEGGINGS) {
				return Items.DIAMOND_LEGGINGS;
			}
		}
		return item;
	}

	/** A spot a few blocks off the origin with air around it, so nobody materialises inside
	 *  stone. Finding a good one isn't critical, so twenty tries then the origin itself. */
	static BlockPos findSpot(ServerLevel level, BlockPos origin) {
		RandomSource random = level.getRandom();
		for (int attempt = 0; attempt < 20; attempt++) {
			// At least one offset must reach 4 blocks, so spots come from the ring between 4 and 8
			// blocks out, never the 7×7 square around the origin.
			int dx = random.nextIntBetweenInclusive(-8, 8);
			int dz = random.nextIntBetweenInclusive(-8, 8);
			if (Math.abs(dx) >= 4 || Math.abs(dz) >= 4) {
				// Scanning from 3 above down to 3 below picks the highest spot in that column with
				// two air blocks over a non-air block.
				for (int dy = 3; dy >= -3; dy--) {
					BlockPos feet = origin.offset(dx, dy, dz);
					if (level.isEmptyBlock(feet) && level.isEmptyBlock(feet.above())
							&& !level.isEmptyBlock(feet.below())) {
						return feet;
					}
				}
			}
		}
		return origin;
	}

	public static boolean isChampion(Entity entity) {
		// Only the marker tag is checked; owner, key and kind tags are not needed here.
		return entity.entityTags().contains(TAG);
	}

	// Boss bars live only in memory; they are rebuilt from the champion's tags when it loads.

	/** The open bars, by champion entity. */
	private static final Map<LivingEntity, ServerBossEvent> BARS = new IdentityHashMap<>();

	/** Gives a loaded champion its boss bar. */
	public static void onLoad(Entity entity) {
		// Keyed by entity identity; the containsKey check stops a second load of the same instance
		// from opening a second bar, and the bar's title is fixed at the display name it has at
		// this moment.
		if (entity instanceof LivingEntity living && isChampion(entity) && !BARS.containsKey(living)) {
			ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(), living.getDisplayName(),
					colorOf(living), BossEvent.BossBarOverlay.NOTCHED_10);
			BARS.put(living, bar);
		}
	}

	public static void onUnload(Entity entity) {
		if (entity instanceof LivingEntity living) {
			ServerBossEvent bar = BARS.remove(living);
			if (bar != null) {
				// Removing the players makes their clients stop drawing the bar, which would
				// otherwise stay on screen once the map drops it.
				bar.removeAllPlayers();
			}
		}
	}

	private static BossEvent.BossBarColor colorOf(LivingEntity entity) {
		for (Kind kind : ALL) {
			if (entity.entityTags().contains(KIND_TAG + kind.id())) {
				return kind.color();
			}
		}
		// Used when no kind tag matches any id in ALL.
		return BossEvent.BossBarColor.YELLOW;
	}

	/** Health to each bar, and the bar shown to players within {@code BAR_RANGE}. */
	public static void tick(MinecraftServer server) {
		for (Map.Entry<LivingEntity, ServerBossEvent> entry : BARS.entrySet()) {
			LivingEntity champion = entry.getKey();
			ServerBossEvent bar = entry.getValue();
			// Progress is the health fraction, so 30 of 60 shows as 0.5.
			bar.setProgress(champion.getHealth() / champion.getMaxHealth());
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				// A player in another level counts as out of range, and bars are changed only when
				// that player's range status differs from the bar's current viewers.
				boolean near = player.level() == champion.level()
						&& player.distanceTo(champion) < BAR_RANGE;
				if (near && !bar.getPlayers().contains(player)) {
					bar.addPlayer(player);
				} else if (!near && bar.getPlayers().contains(player)) {
					bar.removePlayer(player);
				}
			}
		}
	}

	/** A champion fell – complete the owner's quests that were waiting on exactly that, and
	 *  credit whoever landed the blow. */
	public static void onDeath(MinecraftServer server, LivingEntity champion) {
		// The bar is cleared first, whatever the tags turn out to hold.
		ServerBossEvent bar = BARS.remove(champion);
		if (bar != null) {
			bar.removeAllPlayers();
		}
		UUID owner = null;
		String key = null;
		for (String tag : champion.entityTags()) {
			if (tag.startsWith(OWNER_TAG)) {
				owner = UUID.fromString(tag.substring(OWNER_TAG.length()));
			}
			if (tag.startsWith(KEY_TAG)) {
				key = tag.substring(KEY_TAG.length());
			}
		}
		// A crypt's founder was slain.
		if (key != null && key.startsWith("crypt_")) {
			Crypts.onFounderSlain(server, champion, key.substring("crypt_".length()));
		}
		if (owner == null || key == null) {
			return;
		}
		Lineage lineage = BloodlineState.get(server).get(owner);
		if (lineage == null) {
			return;
		}
		for (Quest quest : lineage.allQuests()) {
			// Every quest of the owner with this key as a target is completed, not just the first;
			// lastContributor is left as it was when the kill credit is not a player.
			if (quest.goal == Quest.Goal.KILL_CHAMPION && quest.targets.contains(key)) {
				quest.progress = quest.required;
				if (champion.getKillCredit() instanceof ServerPlayer killer) {
					quest.lastContributor = killer.getUUID();
				}
				// Marks lineage data as changed so the completed progress is saved.
				Lineages.markDirty(server);
			}
		}
	}
}
