/*
 * Wires the mod's server-side behaviour into Fabric events, passing each event on to the lineage,
 * heirloom, quest, crypt, champion, inn and steward handlers. It loads the config when the mod
 * starts and again each time a server starts. A single end-of-tick handler runs the periodic work:
 * screens on every tick, heirlooms and champions every 5 ticks, heir or quest work every 20 ticks,
 * and inns, stewards and family events every 100 ticks. For each player, a lineage still awaiting
 * an heir gets heir ticks only, and any other lineage gets the quest work.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.Lineage;

import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bloodline implements ModInitializer {
	public static final String MOD_ID = "bloodline";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/** Tick intervals for the periodic per-player work. */
	private static final int HEIRLOOM_TICK_INTERVAL = 5;
	private static final int QUEST_TICK_INTERVAL = 20;
	private static final int INN_TICK_INTERVAL = 100;
	/**
	 * Only the path is listed here, and the kill handler accepts it only under the minecraft
	 * namespace.
	 */
	private static final Set<String> BOSSES =
			Set.of("ender_dragon", "wither", "elder_guardian", "warden");

	@Override
	public void onInitialize() {
		BloodlineConfig.load();
		// Loading again on server start picks up config changes made between world loads in the
		// same game session.
		ServerLifecycleEvents.SERVER_STARTING.register(server -> BloodlineConfig.load());

		ServerPlayerEvents.JOIN.register(Lineages::onJoin);

		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof ServerPlayer player) {
				Lineages.onDeath(player, source);
			}
			if (Champions.isChampion(entity)) {
				Champions.onDeath(entity.level().getServer(), entity);
			}
		});

		// Heirlooms pass on only when the old player died.
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
			if (!alive) {
				Heirlooms.passOn(oldPlayer, newPlayer);
			}
		});

		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
				Lineages.onRespawn(newPlayer, alive));

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Screens are checked every tick.
			Screens.tick(server);
			// At tick 25 (25 % 5 == 0, 25 % 20 != 0) only Champions and Heirlooms run. At tick 100
			// all three intervals divide evenly, so everything runs.
			if (server.getTickCount() % HEIRLOOM_TICK_INTERVAL != 0) {
				return;
			}
			boolean questTick = server.getTickCount() % QUEST_TICK_INTERVAL == 0;
			Champions.tick(server);
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (!player.isAlive()) {
					continue; // dead players are skipped
				}
				Heirlooms.tick(player);
				Lineage lineage = Lineages.get(player);
				// The awaitingHeir flag splits living players with a lineage into two exclusive
				// groups, so heir ticks and quest ticks never run for the same player on the same
				// tick.
				if (questTick && lineage != null && lineage.awaitingHeir) {
					Heirs.tick(player, lineage);
				}
				if (questTick && lineage != null && !lineage.awaitingHeir) {
					Quests.tick(player, lineage);
					Questlines.tickReclaim(player, lineage);
					// Crypt ticks are wrapped so that an exception is logged and the loop still
					// reaches the remaining players.
					safely("crypt tick", () -> Crypts.tick(player));
					// The check only runs inside a quest tick; since 100 is a multiple of 20, no
					// 100-tick boundary is missed.
					if (server.getTickCount() % INN_TICK_INTERVAL == 0) {
						Inns.tick(player);
						Stewards.tick(player, lineage);
						FamilyEvents.tick(player, lineage);
					}
				}
			}
		});

		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
			if (destination.dimension() == Level.NETHER) {
				Lineages.milestone(player, "entered_nether", "milestone.nether");
			} else if (destination.dimension() == Level.END) {
				Lineages.milestone(player, "entered_end", "milestone.end");
			}
		});

		ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register(
				(level, killer, killed, source) -> {
					if (!(killer instanceof ServerPlayer player)) {
						return; // only kills by players count
					}
					if (killed instanceof ServerPlayer victim) {
						Quests.onPlayerKilled(player, victim);
					}
					Quests.onKill(player, killed);
					Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType());
					if (type.getNamespace().equals("minecraft") && BOSSES.contains(type.getPath())) {
						// Because the key ends in the generation number, killing the wither in
						// generation 3 yields "killed_wither_3", so each generation gets its own
						// key.
						Lineages.milestone(player,
								"killed_" + type.getPath() + "_" + Lineages.get(player).current.generation(),
								"milestone.killed." + type.getPath());
					}
				});

		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> Champions.onLoad(entity));
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
			Champions.onUnload(entity);
			// A destroyed or discarded item may be a lost heirloom.
			if (entity instanceof net.minecraft.world.entity.item.ItemEntity item
					&& !item.getItem().isEmpty()) {
				net.minecraft.world.entity.Entity.RemovalReason reason = item.getRemovalReason();
				// Other removal reasons, such as a chunk unloading or a level change, are not
				// reported as a lost heirloom.
				if (reason == net.minecraft.world.entity.Entity.RemovalReason.KILLED
						|| reason == net.minecraft.world.entity.Entity.RemovalReason.DISCARDED) {
					Questlines.onHeirloomLost(world.getServer(), item.getItem());
				}
			}
		});

		UseItemCallback.EVENT.register((player, world, hand) -> {
			var stack = player.getItemInHand(hand);
			if (player instanceof ServerPlayer serverPlayer && Chronicle.isChronicle(stack)) {
				Chronicle.refresh(serverPlayer, stack);
			}
			// PASS lets normal item use carry on after the chronicle is refreshed.
			return InteractionResult.PASS;
		});

		UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
			if (player instanceof ServerPlayer serverPlayer && hand == InteractionHand.MAIN_HAND) {
				try {
					return Crypts.onUseBlock(serverPlayer, world, hit.getBlockPos());
				} catch (RuntimeException e) {
					LOGGER.error("Bloodline: crypt interaction failed", e);
				}
			}
			return InteractionResult.PASS;
		});

		PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
			try {
				return Crypts.canBreak(world, player, pos);
			} catch (RuntimeException e) {
				LOGGER.error("Bloodline: crypt protection check failed", e);
				// Returning true lets the block break go ahead when the protection check itself
				// throws.
				return true;
			}
		});

		// Innkeeper and steward villagers consume the interaction.
		UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
			boolean innkeeper = Inns.isInnkeeper(entity);
			if (!innkeeper && !Stewards.isSteward(entity)) {
				return InteractionResult.PASS;
			}
			if (player instanceof ServerPlayer serverPlayer
					&& entity instanceof Villager villager
					&& hand == InteractionHand.MAIN_HAND) {
				if (innkeeper) {
					Inns.onInteract(serverPlayer, villager);
				} else {
					Stewards.onInteract(serverPlayer, villager);
				}
			}
			// SUCCESS is returned for either hand and for client-side players too, so the default
			// villager interaction never runs for these villagers, even when no handler was
			// called.
			return InteractionResult.SUCCESS;
		});

		// The payload type must be registered before any ScrollPayload is sent to clients.
		PayloadTypeRegistry.clientboundPlay().register(ScrollPayload.TYPE, ScrollPayload.CODEC);

		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				BloodlineCommands.register(dispatcher));

		LOGGER.info("Bloodline Chronicles loaded");
	}

	/**
	 * Runtime exceptions are logged with the task's label and then swallowed, so the caller
	 * continues.
	 */
	private static void safely(String what, Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			LOGGER.error("Bloodline: {} failed", what, e);
		}
	}

	/**
	 * For example, id("scroll") gives the identifier bloodline:scroll.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
