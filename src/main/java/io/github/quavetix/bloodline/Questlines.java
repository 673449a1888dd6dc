package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.BloodlineState;
import io.github.quavetix.bloodline.data.CompletedQuest;
import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * The Oaths. A house swears one Oath at a time. An Oath is a chain of Acts,
 * each a chain of Steps, and fulfilling its last act grants the house a lasting
 * Legacy.
 */
public final class Questlines {
	private Questlines() {
	}

	/** Quest line tags for oath steps and heirloom reclaims. */
	private static final String OATH = "oath";
	/**
	 * Reclaim quests match this line exactly, unlike the "prep:" prefix.
	 */
	private static final String RECLAIM = "reclaim";

	/** Block radius within which a structure objective counts as reached. */
	private static final int STRUCTURE_RADIUS = 48;

	/** Radius in blocks within which an already present champion is looked for. */
	private static final double CHAMPION_SEARCH_RANGE = 64.0;

	/** Preparation effects. */
	public static final String STANDS_ALONE = "alone";
	public static final String WEAKENED = "weakened";
	public static final String EXPOSED = "exposed";

	/** Quest line prefix of a preparation; the effect follows it. */
	private static final String PREP_PREFIX = "prep:";

	/** Builds a step's quest from its title and task text. */
	@FunctionalInterface
	interface StepFactory {
		/**
		 * The factory runs when the step starts, so any structure search and map hand-out happen
		 * then, for the player who triggered it.
		 */
		Quest create(ServerPlayer player, Lineage lineage, Component title, Component task);
	}

	/** Runs after a step completes, e.g. swearing the {@link Heirlooms#swearBlade Oathblade}. */
	@FunctionalInterface
	interface StepHook {
		void run(ServerPlayer player, Lineage lineage);
	}

	/**
	 * Steps built without a hook do nothing on completion.
	 */
	record Step(StepFactory factory, StepHook onComplete) {
		Step(StepFactory factory) {
			this(factory, (player, lineage) -> {
			});
		}
	}

	record Act(List<Step> steps) {
	}

	/** A side objective that weakens one kind of Champion. Never required. */
	record Preparation(String effect, String key, Quest.Goal goal, List<String> targets, int required) {
	}

	/**
	 * The effect strings must equal WEAKENED and EXPOSED for describeEffect to translate them.
	 * Both instances are shared by several champions.
	 */
	private static final Preparation SHARPEN = new Preparation("weakened", "sharpen",
			Quest.Goal.CUSTOM_STAT, List.of("enchant_item"), 1);
	private static final Preparation SPYGLASS = new Preparation("exposed", "spyglass",
			Quest.Goal.CRAFT, List.of("spyglass"), 1);

	/**
	 * Keys are champion kind ids. A kind with no entry gets no preparations; Map.of rejects
	 * duplicate keys at class load.
	 */
	private static final Map<String, List<Preparation>> PREPARATIONS = Map.of(
			Champions.FORTRESS_CAPTAIN.id(), List.of(
					new Preparation("alone", "thin_ranks", Quest.Goal.KILL,
							List.of("minecraft:wither_skeleton"), 8),
					SHARPEN,
					SPYGLASS),
			Champions.LOST_DELVER.id(), List.of(
					new Preparation("alone", "light_dark", Quest.Goal.CRAFT, List.of("torch"), 32),
					SHARPEN,
					new Preparation("exposed", "muffle", Quest.Goal.CRAFT, List.of("white_wool"), 4)),
			Champions.WARLORD.id(), List.of(
					new Preparation("alone", "warn_villages", Quest.Goal.CUSTOM_STAT,
							List.of("traded_with_villager"), 10),
					SHARPEN,
					SPYGLASS));

	/** What a preparation does for the fight. Unknown effects pass through unchanged. */
	public static MutableComponent describeEffect(String effect) {
		// A null effect throws here, because switch on a String does not accept null; effectOf
		// returns "" instead of null.
		return switch (effect) {
			case STANDS_ALONE, WEAKENED, EXPOSED -> Text.t("prep.effect." + effect);
			default -> Component.literal(effect);
		};
	}

	/** An Oath. Its id names its translation keys; the house stores only the id. */
	record Oath(String id, String legacy, List<Act> acts) {
		MutableComponent name() {
			return Text.t("oath." + id + ".name");
		}

		MutableComponent vow() {
			return Text.t("oath." + id + ".vow");
		}

		/**
		 * Acts are zero-based in code and one-based in keys: act 0 of "sword" reads
		 * oath.sword.act1.name.
		 */
		MutableComponent actName(int act) {
			return Text.t("oath." + id + ".act" + (act + 1) + ".name");
		}

		MutableComponent actIntro(int act) {
			return Text.t("oath." + id + ".act" + (act + 1) + ".intro");
		}

		MutableComponent stepTask(int act, int step) {
			// Both indexes are shifted by one: act 1, step 0 of "deep" reads oath.deep.act2.step1.
			return Text.t("oath." + id + ".act" + (act + 1) + ".step" + (step + 1));
		}
	}

	/** All Oaths, looked up by id. */
	private static final List<Oath> OATHS = List.of(

			new Oath("sword", "oathbound", List.of(
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.CUSTOM_STAT, List.of("mob_kills"), 30, Quest.Reward.levels(3))),
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.CRAFT, List.of("iron_sword"), 1, Quest.Reward.none()), Questlines::swearBlade)
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.DIMENSION, List.of("minecraft:the_nether"), 1, Quest.Reward.levels(2))),
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.KILL_WITH_OATHBLADE, List.of("minecraft:blaze"), 3, Quest.Reward.levels(4)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> championQuest(p, s, t, Champions.FORTRESS_CAPTAIN,
											"oath_sword", Level.NETHER, BuiltinStructures.FORTRESS, false, Quest.Reward.item(5, "netherite_scrap", 2)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.KILL_WITH_OATHBLADE, List.of("minecraft:wither"), 1, Quest.Reward.levels(10)))
					))
			)),

			new Oath("deep", "deepborn", List.of(
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.DEPTH, List.of("-32"), 1, Quest.Reward.levels(2))),
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.MINE, List.of("diamond_ore", "deepslate_diamond_ore"), 3, Quest.Reward.levels(4)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> structureQuest(p, s, t, Level.OVERWORLD, BuiltinStructures.ANCIENT_CITY,
											true, Quest.Reward.levels(3))),
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.MINE, List.of("sculk_catalyst"), 2, Quest.Reward.levels(4)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> championQuest(p, s, t, Champions.LOST_DELVER, "oath_deep",
											Level.OVERWORLD, BuiltinStructures.ANCIENT_CITY, true, Quest.Reward.item(5, "echo_shard", 3)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.CRAFT, List.of("recovery_compass"), 1, Quest.Reward.levels(3))),
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.KILL, List.of("minecraft:warden"), 1, Quest.Reward.levels(10)))
					))
			)),

			new Oath("hearth", "beloved", List.of(
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.CUSTOM_STAT, List.of("traded_with_villager"), 15, Quest.Reward.levels(3))),
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.CUSTOM_STAT, List.of("animals_bred"), 10, Quest.Reward.item(2, "emerald", 8)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.KILL, List.of("minecraft:pillager", "minecraft:vindicator"), 8, Quest.Reward.levels(3))),
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.CUSTOM_STAT, List.of("raid_win"), 1, Quest.Reward.levels(5)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> championQuest(p, s, t, Champions.WARLORD, "oath_hearth",
											Level.OVERWORLD, BuiltinStructures.PILLAGER_OUTPOST, false, Quest.Reward.item(5, "totem_of_undying", 1)))
					)),
					new Act(List.of(
							new Step((p, l, s, t) -> Quest.of(Quest.Type.QUESTLINE, s, t,
									Quest.Goal.CUSTOM_STAT, List.of("raid_win"), 2, Quest.Reward.levels(10)))
					))
			))
	);

	/** Champion kinds by id. */
	private static final Map<String, Champions.Kind> CHAMPIONS = Champions.ALL.stream()
			.collect(Collectors.toMap(Champions.Kind::id, k -> k));

	/**
	 * First match wins, so oath ids must be unique. An id no longer listed yields empty.
	 */
	private static Optional<Oath> oath(String id) {
		return OATHS.stream().filter(o -> o.id().equals(id)).findFirst();
	}

	// --- swearing ---------------------------------------------------

	/** Offer the available Oaths as clickable choices. */
	public static void offerOath(ServerPlayer player, Lineage lineage) {
		MutableComponent msg = Text.t("oath.offer", lineage.house.name)
				.withStyle(ChatFormatting.GRAY).append(" ");
		for (Oath option : available(lineage.house)) {
			// SuggestCommand only fills the chat box; the head still has to send the command.
			msg.append(Component.literal("[").append(option.name()).append("]")
					.withStyle(style -> style.withColor(ChatFormatting.GOLD)
									.withClickEvent(new ClickEvent.SuggestCommand(
											"/bloodline oath " + option.id()))
									.withHoverEvent(new HoverEvent.ShowText(
											Text.t("oath.quoted", option.vow())
													.withStyle(ChatFormatting.ITALIC)
													.append("\n\n")
													.append(Text.t("oath.offer_hover",
															Traits.get(option.legacy()).displayName())
															.withStyle(t -> t.withItalic(false)))))));
			msg.append(" ");
		}
		player.sendSystemMessage(msg);
	}

	/** Remind a member that an Oath can be sworn; silent when none can. */
	public static void nudgeOath(ServerPlayer player, Lineage lineage) {
		if (!canSwear(lineage.house)) return;
		Chronicle.ensure(player);
		// Reaching here with an oath recorded means it is fulfilled and another remains to swear.
		if (lineage.house.oath.isPresent()) {
			player.sendSystemMessage(Text.t(lineage.isHead(player.getUUID())
							? "oath.nudge_next_head" : "oath.nudge_next_member", lineage.house.name)
					.withStyle(ChatFormatting.GOLD));
			return;
		}
		if (!lineage.isHead(player.getUUID())) {
			player.sendSystemMessage(Text.t("oath.nudge_member", lineage.house.name)
					.withStyle(ChatFormatting.GRAY));
			return;
		}
		player.sendSystemMessage(Text.t("oath.nudge_head", lineage.house.name)
				.withStyle(ChatFormatting.GOLD));
	}

	/** The head swears an Oath: record it and start Act I unless an act is still pending. */
	public static boolean swear(ServerPlayer player, Lineage lineage, String oathId) {
		Optional<Oath> swornOath = oath(oathId);
		// Rejects unknown ids and oaths the house may not swear now: one already fulfilled, or any
		// oath while the sworn one is unfinished.
		if (swornOath.isEmpty() || !available(lineage.house).contains(swornOath.get())) return false;
		lineage.house.oath = Optional.of(oathId);
		// Swearing always starts from Act I.
		lineage.house.oathActs = 0;
		Lineages.record(player.level().getServer(), lineage, Text.t("chronicle.oath_sworn",
				lineage.current.name(), swornOath.get().name(), lineage.house.name, swornOath.get().vow()));
		titleHouse(player, lineage, swornOath.get().name(),
				Text.t("oath.quoted", swornOath.get().vow()));
		// actPending left over from fulfilling the previous oath's last act still holds here.
		if (lineage.house.actPending) {
			tell(player, lineage, Text.t("oath.waits_generation")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			return true;
		}
		startAct(player, lineage, swornOath.get(), 0);
		return true;
	}

	/**
	 * Start the next act when no oath step is open, no act waits for a new heir
	 * and the house has the renown for it.
	 */
	public static void resume(ServerPlayer player, Lineage lineage) {
		// At most one oath step is open at a time; any quest on the "oath" line blocks starting
		// another act.
		if (lineage.house.oath.isEmpty()
				|| lineage.allQuests().stream().anyMatch(q -> q.line.filter(OATH::equals).isPresent())) return;
		Oath sworn = oath(lineage.house.oath.get()).orElse(null);
		// oathActs at or past the act count means the oath is fulfilled. An unknown stored id also
		// stops here.
		if (sworn == null || lineage.house.oathActs >= sworn.acts().size()
				|| lineage.house.actPending) return;
		// Each act has a renown threshold; below it the act stays unstarted and the book shows the
		// shortfall.
		if (lineage.house.renown < Renown.forAct(lineage.house, lineage.house.oathActs)) return;
		startAct(player, lineage, sworn, lineage.house.oathActs);
	}

	/** Narrate the act and put its first step on the table. */
	private static void startAct(ServerPlayer player, Lineage lineage, Oath sworn, int act) {
		tell(player, lineage, Text.t("oath.act_header", sworn.name(),
							Names.numeral(act + 1), sworn.actName(act))
				.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		tell(player, lineage, sworn.actIntro(act)
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		startStep(player, lineage, sworn, act, 0);
	}

	/** Put an Oath step on the table, tagged with its act and step. */
	private static void startStep(ServerPlayer player, Lineage lineage, Oath sworn, int act, int step) {
		Component title = Text.t("oath.step_title", sworn.name(),
				Names.numeral(act + 1), sworn.actName(act));
		// inLine records act and step so onStepComplete can find this step's hook and successor.
		Quest quest = sworn.acts.get(act).steps.get(step)
				.factory.create(player, lineage, title, sworn.stepTask(act, step)).inLine(OATH, act, step);
		Quests.add(player, lineage, quest);
		tell(player, lineage, Text.t("quest.new_objective").withStyle(ChatFormatting.GRAY)
				.append(" ").append(Quests.line(quest, true)));
		// A champion step also offers the preparations against that champion.
		if (quest.goal == Quest.Goal.KILL_CHAMPION) {
			// Index 1 of a champion quest's targets is the champion kind id, following
			// championQuest's layout.
			addPreparations(player, lineage, quest.targets.get(1));
		}
		Lineages.markDirty(player.level().getServer());
	}

	/**
	 * Advance the line a completed quest belongs to: family events, preparations,
	 * heirloom reclaims and oath steps. The last step of an act fulfils the act;
	 * the last act fulfils the Oath and grants its Legacy.
	 */
	public static void onStepComplete(ServerPlayer player, Lineage lineage, Quest quest) {
		// A quest on no line becomes "" and matches none of the branches below.
		String line = quest.line.orElse("");

		// Family event quests are resolved by FamilyEvents.
		if (line.startsWith("event:")) {
			FamilyEvents.onQuestComplete(player, lineage, line);
			return;
		}

		// A completed preparation is remembered for the coming champion fight.
		if (line.startsWith(PREP_PREFIX)) {
			String effect = line.substring(PREP_PREFIX.length());
			// An effect is stored once, however many times a preparation with it completes.
			if (!lineage.house.preparations.contains(effect)) {
				lineage.house.preparations.add(effect);
			}
			tell(player, lineage, Text.t("prep.complete", describeEffect(effect))
					.withStyle(ChatFormatting.GRAY));
			return;
		}

		if (line.equals(RECLAIM)) {
			finishReclaim(player, lineage, quest);
			return;
		}
		// Only oath steps go further, and only while an oath is sworn.
		if (!line.equals(OATH) || lineage.house.oath.isEmpty()) return;
		Oath sworn = oath(lineage.house.oath.get()).orElse(null);
		if (sworn == null) return;
		Act act = sworn.acts().get(quest.act);
		// The hook runs before the next step starts. The Oathblade is sworn after the iron sword
		// is crafted, ahead of the steps that require kills with it.
		act.steps().get(quest.step).onComplete().run(player, lineage);

		// Beating the champion withdraws the open preparations and spends the earned ones.
		if (quest.goal == Quest.Goal.KILL_CHAMPION) {
			// The earned effects were already read when the champion spawned. Clearing them here
			// keeps them from carrying over to a later champion.
			lineage.house.quests.removeIf(q -> q.type == Quest.Type.PREPARATION);
			lineage.house.preparations.clear();
		}

		// Further steps within an act start at once, with no renown or generation gate.
		if (quest.step + 1 < act.steps().size()) {
			startStep(player, lineage, sworn, quest.act, quest.step + 1);
			return;
		}

		// Act fulfilled: the next act waits for a new generation.
		MinecraftServer mc = player.level().getServer();
		// oathActs is the index of the next act. Finishing Act III (index 2) of a four-act oath
		// sets it to 3, so the oath is not yet fulfilled.
		lineage.house.oathActs = quest.act + 1;
		// swear and resume both refuse to start an act while this is set. Because it is also set
		// after the final act, a newly sworn oath waits for the next generation too.
		lineage.house.actPending = true;
		lineage.fulfilledAct = true;
		player.sendSystemMessage(Text.t("sacrifice.hint", lineage.current.name())
				.withStyle(ChatFormatting.GRAY)
				.append(" ").append(Text.t("button.how")
						.withStyle(s -> s.withColor(ChatFormatting.DARK_RED)
								.withClickEvent(new ClickEvent.RunCommand("/bloodline sacrifice"))
								.withHoverEvent(new HoverEvent.ShowText(Text.t("sacrifice.hint_hover"))))));
		Renown.change(player, lineage, Renown.actCompleted(),
				Text.t("renown.reason.act", Names.numeral(quest.act + 1)));
		Lineages.record(mc, lineage, Text.t("chronicle.act_fulfilled", lineage.current.name(),
				Names.numeral(quest.act + 1), sworn.name(), sworn.actName(quest.act)));

		if (lineage.house.oathActs < sworn.acts().size()) {
			titleHouse(player, lineage, Text.t("oath.act_fulfilled_title",
					Names.numeral(quest.act + 1)), sworn.actName(quest.act));
			tell(player, lineage, Text.t("oath.next_act_waits")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			return;
		}

		// The final act fulfils the Oath and grants its Legacy.
		Trait legacy = Traits.get(sworn.legacy());
		if (!lineage.house.legacies.contains(legacy.id())) lineage.house.legacies.add(legacy.id());
		// available() filters fulfilled oaths out.
		if (!lineage.house.fulfilledOaths.contains(sworn.id())) {
			lineage.house.fulfilledOaths.add(sworn.id());
		}
		// Traits are reapplied so the new Legacy takes effect without waiting for a later refresh.
		Traits.apply(player, lineage.allTraits());
		Lineages.record(mc, lineage, Text.t("chronicle.oath_fulfilled",
				lineage.current.generation(), lineage.house.name, sworn.name(), legacy.name()));
		titleHouse(player, lineage, Text.t("oath.fulfilled_title"),
				Text.t("oath.fulfilled_subtitle", lineage.house.name, legacy.name()));
		mc.getPlayerList().broadcastSystemMessage(Text.t("broadcast.oath_fulfilled",
				lineage.house.name, sworn.name()).withStyle(ChatFormatting.GOLD), false);
		tell(player, lineage, Text.t("oath.legacy_gained", legacy.displayName())
				.append(" ").append(Text.t("oath.legacy_gained.note").withStyle(ChatFormatting.DARK_GRAY)));
		// fulfilledOaths already holds this oath, so the hint appears only if some other oath
		// remains.
		if (canSwear(lineage.house)) {
			tell(player, lineage, Text.t("oath.next_available", Renown.perFulfilledOath())
					.withStyle(ChatFormatting.GOLD));
		}
		// A null player in playSound excludes no one, so the completing player hears the sound as
		// well.
		player.level().playSound(null, player.blockPosition(),
				SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0f, 0.8f);
	}

	// --- preparations -----------------------------------------------

	/** Offer the preparations against the named kind of Champion. */
	private static void addPreparations(ServerPlayer player, Lineage lineage, String championKind) {
		// Kinds without preparations, such as the Thief, get no intro message either.
		List<Preparation> given = PREPARATIONS.getOrDefault(championKind, List.of());
		if (given.isEmpty()) return;
		tell(player, lineage, Text.t("prep.intro").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		for (Preparation prep : given) {
			Quest preparation = Quest.of(Quest.Type.PREPARATION, Text.t("prep." + prep.key()),
					Text.t("prep." + prep.key() + ".task"), prep.goal(), prep.targets(),
					prep.required(), Quest.Reward.none());
			// The line "prep:" + effect is what effectOf and onStepComplete parse back. For
			// example, "prep:alone" yields "alone".
			preparation.line = Optional.of(PREP_PREFIX + prep.effect());
			Quests.add(player, lineage, preparation);
			tell(player, lineage, Component.literal("  ⚒ ").withStyle(ChatFormatting.DARK_GRAY)
					.append(Quests.line(preparation, true))
					.append(Component.literal(" - ").append(describeEffect(prep.effect()))
							.withStyle(ChatFormatting.DARK_GRAY)));
		}
	}

	/** The effect a preparation quest delivers, or "" if it is not one. */
	public static String effectOf(Quest quest) {
		return quest.line.filter(l -> l.startsWith(PREP_PREFIX))
				.map(l -> l.substring(PREP_PREFIX.length())).orElse("");
	}

	/** The Oathblade rite: bind the blade and record it. */
	private static void swearBlade(ServerPlayer player, Lineage lineage) {
		Heirlooms.swearBlade(player, lineage);
		player.sendSystemMessage(Text.t("oathblade.sworn",
				Text.t("oathblade.name").withStyle(ChatFormatting.GOLD))
				.withStyle(ChatFormatting.GRAY));
		Lineages.record(player.level().getServer(), lineage,
				Text.t("chronicle.oathblade", lineage.current.name()));
	}

	// --- book pages -------------------------------------------------

	public static boolean isOathStep(Quest quest) {
		return quest.line.filter(OATH::equals).isPresent();
	}

	/** Book pages for the oath chapter. */
	public static List<Component> bookPages(Lineage lineage, int firstPage, boolean viewerIsHead) {
		List<Component> pages = new ArrayList<>();
		Oath sworn = lineage.house.oath.flatMap(Questlines::oath).orElse(null);
		if (sworn == null) {
			pages.addAll(choosePages(OATHS, firstPage, viewerIsHead, false));
			return pages;
		}
		pages.addAll(swornPages(lineage, sworn));
		// Once the sworn oath is fulfilled, offer the remaining ones.
		if (lineage.house.oathActs >= sworn.acts().size() && !available(lineage.house).isEmpty()) {
			// Choice pages follow the sworn oath's pages, so their links must be numbered from
			// after those pages.
			pages.addAll(choosePages(available(lineage.house), firstPage + pages.size(),
					viewerIsHead, true));
		}
		return pages;
	}

	/**
	 * Oaths the house may swear: none while its sworn oath is unfulfilled,
	 * otherwise every oath it has not fulfilled yet.
	 */
	static List<Oath> available(House house) {
		Oath sworn = house.oath.flatMap(Questlines::oath).orElse(null);
		// An unknown stored oath id counts as no sworn oath, so every unfulfilled oath is offered.
		if (sworn != null && house.oathActs < sworn.acts().size()) return List.of();
		return OATHS.stream().filter(o -> !house.fulfilledOaths.contains(o.id())).toList();
	}

	/** Whether the house may swear an Oath now. */
	public static boolean canSwear(House house) {
		return !available(house).isEmpty();
	}

	/** The oath choice: an index page, then a page per oath with what it rewards. */
	private static List<Component> choosePages(List<Oath> options, int firstPage,
			boolean viewerIsHead, boolean next) {
		List<Component> pages = new ArrayList<>();

		MutableComponent index = Chronicle.heading(Text.t(next ? "book.oath.next_title" : "book.oath.title"))
				.append(Chronicle.body(Text.t(next ? "book.oath.next_intro" : "book.oath.intro")))
				.append("\n\n");
		// The index is page firstPage and oath i is page firstPage + 1 + i. With firstPage 4 and
		// three oaths, the links point to 5, 6 and 7.
		for (int i = 0; i < options.size(); i++) index.append(Chronicle.link(options.get(i).name(), firstPage + 1 + i));
		pages.add(index);
		for (Oath oath : options) {
			MutableComponent page = Component.empty()
					.append(oath.name()).append("\n")
					.withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
					.append(Text.t("oath.quoted", oath.vow())
							.withStyle(t -> t.withColor(ChatFormatting.DARK_GRAY)
									.withItalic(true).withBold(false)))
					.append("\n");
			for (int i = 0; i < oath.acts().size(); i++) {
				page.append(Chronicle.body(Component.literal(Names.numeral(i + 1) + ". ")
								.append(oath.actName(i)))).append("\n");
			}
			page.append(Chronicle.faint(Text.t("book.oath.reward"))).append(" ")
					.append(Traits.get(oath.legacy()).displayName()
							.withStyle(t -> t.withColor(ChatFormatting.GOLD).withBold(false)))
					.append("\n\n")
					.append(viewerIsHead
							? Chronicle.button(Text.t("button.swear"), "/bloodline oath " + oath.id(),
							Text.t("book.oath.swear_hover", oath.name()))
							: Chronicle.faint(Text.t("book.oath.head_only")));
			pages.add(page);
		}
		return pages;
	}

	/** The chapter for a sworn oath: the whole tree, and the current act's objective. */
	private static List<Component> swornPages(Lineage lineage, Oath sworn) {
		List<Component> pages = new ArrayList<>();
		// The overview lists every act with its state.
		MutableComponent overview = Chronicle.heading(sworn.name());
		for (int i = 0; i < sworn.acts().size(); i++) {
			// Acts before oathActs are done, the one at oathActs is current, and later ones are
			// still ahead.
			String mark = i < lineage.house.oathActs ? "✔ " : i == lineage.house.oathActs ? "▶ " : "○ ";
			ChatFormatting colour = i < lineage.house.oathActs ? ChatFormatting.DARK_GREEN
					: i == lineage.house.oathActs ? ChatFormatting.BLACK : ChatFormatting.GRAY;
			overview.append(Component.literal(mark + Names.numeral(i + 1) + ". ")
					.append(sworn.actName(i)).append("\n")
					.withStyle(t -> t.withColor(colour).withBold(false)));
		}
		overview.append("\n").append(Chronicle.faint(Text.t("book.oath.pace", lineage.house.renown))).append(" ")
				.append(Traits.get(sworn.legacy()).displayName()
						.withStyle(t -> t.withColor(ChatFormatting.GOLD).withBold(false)));
		pages.add(overview);

		if (lineage.house.oathActs >= sworn.acts().size()) {
			pages.add(Chronicle.heading(Text.t("book.oath.fulfilled"))
					.append(Chronicle.body(Text.t("book.oath.fulfilled_text", lineage.house.name,
							Traits.get(sworn.legacy()).name()))));
			return pages;
		}

		int actIndex = lineage.house.oathActs;
		Act act = sworn.acts().get(actIndex);
		pages.add(Chronicle.heading(Text.t("book.oath.act", Names.numeral(actIndex + 1), sworn.actName(actIndex)))
				.append(sworn.actIntro(actIndex).withStyle(t -> t.withColor(ChatFormatting.DARK_GRAY)
						.withItalic(true).withBold(false))));

		// resume keeps at most one oath step open, so the first match is the current one.
		Quest step = lineage.allQuests().stream()
				.filter(Questlines::isOathStep).findFirst().orElse(null);
		MutableComponent body = Chronicle.heading(Text.t("book.oath.objective"));
		// Steps already done in this act, struck through.
		for (CompletedQuest done : lineage.completed) {
			if (done.line().filter(OATH::equals).isPresent() && done.act() == actIndex) {
				body.append(Component.literal("✔ ").withStyle(t ->
								t.withColor(ChatFormatting.DARK_GREEN).withBold(false)))
						.append(Chronicle.struck(done.task())).append("\n\n");
			}
		}
		if (step != null) {
			// Progress is shown in display units.
			body.append(step.task.copy().withStyle(t -> t.withColor(ChatFormatting.BLACK).withBold(false)));
			if (step.required > 1) {
				// Integer division truncates the shown values, and a single-count goal shows no
				// counter.
				body.append(Chronicle.faint("\n\n" + step.progress / step.displayScale
						+ " / " + step.required / step.displayScale));
			}
			body.append("\n\n").append(Chronicle.faint(Text.t("book.oath.step",
					step.step + 1, act.steps().size())));
			Component reward = Quests.describe(step.reward);
			// A reward that describes as empty text is left out.
			if (!reward.getString().isEmpty()) {
				body.append("\n").append(Chronicle.faint(Text.t("quest.reward", reward)));
			}
		} else {
			// No open step: the act either waits for a new heir or for more renown.
			if (lineage.house.actPending) {
				body.append(Chronicle.body(Text.t("book.oath.wait_heir")));
			} else {
				body.append(Chronicle.body(Text.t("book.oath.need_renown"))).append("\n\n")
						.append(Text.t("book.oath.renown_progress",
										lineage.house.renown, Renown.forAct(lineage.house, actIndex))
								.withStyle(t -> t.withColor(ChatFormatting.GOLD).withBold(false)))
						.append("\n\n").append(Chronicle.faint(Text.t("book.oath.renown_hint")));
			}
		}
		pages.add(body);

		// Earned and open preparations.
		List<Quest> preparation = lineage.allQuests().stream()
				.filter(q -> q.type == Quest.Type.PREPARATION).toList();
		if (!preparation.isEmpty() || !lineage.house.preparations.isEmpty()) {
			MutableComponent prep = Chronicle.heading(Text.t("book.prep.title"));
			for (String done : lineage.house.preparations) {
				prep.append(Component.literal("✔ ").append(describeEffect(done)).append("\n")
						.withStyle(t -> t.withColor(ChatFormatting.DARK_GREEN).withBold(false)));
			}
			for (Quest p : preparation) {
				// Unlike the objective page, preparation progress is shown unscaled.
				String progress = p.required > 1 ? " " + p.progress + "/" + p.required : "";
				prep.append(Component.literal("○ ").append(p.task).append(progress + "\n")
						.withStyle(t -> t.withColor(ChatFormatting.BLACK).withBold(false)
								// Hovering an open preparation shows its effect.
								.withHoverEvent(new HoverEvent.ShowText(describeEffect(effectOf(p))))));
			}
			prep.append("\n").append(Chronicle.faint(Text.t("book.prep.optional")));
			pages.add(prep);
		}
		return pages;
	}

	/** One line for the overview page: the oath, and where the house is in it. */
	public static MutableComponent oathSummary(Lineage lineage) {
		Oath sworn = lineage.house.oath.flatMap(Questlines::oath).orElse(null);
		if (sworn == null) return Component.empty();
		if (lineage.house.oathActs >= sworn.acts().size()) {
			return Text.t("oath.summary.done", sworn.name());
		}
		// Shows the current act one-based against the total; one act done out of four reads 2 of
		// 4.
		return Text.t("oath.summary", sworn.name(), lineage.house.oathActs + 1, sworn.acts().size());
	}

	// --- the Heirloom questline -------------------------------------

	/**
	 * Watch for lost Heirlooms: when one is lost and no quest to reclaim it is on
	 * the table, spread a rumour and send the house after a Thief Champion.
	 */
	public static void tickReclaim(ServerPlayer player, Lineage lineage) {
		if (lineage.house.lostHeirlooms.isEmpty()) return;
		// The Thief waits at an Overworld outpost, so the rumour only starts there.
		if (player.level().dimension() != Level.OVERWORLD) return;
		boolean questing = lineage.allQuests().stream()
				.anyMatch(q -> q.line.filter(RECLAIM::equals).isPresent());
		// Only one reclaim runs at a time; further lost heirlooms queue behind it.
		if (questing) return;

		// The oldest lost heirloom goes first. finishReclaim removes the same first entry, and the
		// Thief carries it while the quest runs.
		ItemStack lost = lineage.house.lostHeirlooms.getFirst();
		String name = Heirlooms.nameOf(lost);
		tell(player, lineage, Text.t("reclaim.rumour", lineage.house.name,
				Component.literal(name).withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.GRAY));
		Quest reclaim = championQuest(player, Text.t("reclaim.title", name),
						Text.t("reclaim.task", name), Champions.THIEF,
						"reclaim_" + player.getRandom().nextInt(1_000_000), Level.OVERWORLD,
						BuiltinStructures.PILLAGER_OUTPOST, false, Quest.Reward.levels(3))
				.inLine(RECLAIM, 0, 0);
		Quests.add(player, lineage, reclaim);
		tell(player, lineage, Text.t("quest.new_objective").withStyle(ChatFormatting.GRAY)
				.append(" ").append(Quests.line(reclaim, true)));
		Lineages.markDirty(player.level().getServer());
	}

	/** The reclaim Champion fell: return the Heirloom and record it. */
	private static void finishReclaim(ServerPlayer player, Lineage lineage, Quest quest) {
		// With nothing left in the list the quest completes without returning an item.
		if (lineage.house.lostHeirlooms.isEmpty()) return;
		ItemStack recovered = Heirlooms.reclaimed(lineage.house.lostHeirlooms.removeFirst(), lineage);
		String name = Heirlooms.nameOf(recovered);
		// With a full inventory the heirloom is dropped at the player's position instead.
		if (!player.getInventory().add(recovered)) player.spawnAtLocation(player.level(), recovered);
		player.sendSystemMessage(Text.t("reclaim.done", Component.literal(name).withStyle(ChatFormatting.GOLD)));
		Lineages.record(player.level().getServer(), lineage, Text.t("chronicle.reclaimed", lineage.current.name(), name));
	}

	/** Record a lost Heirloom with its owner's house so a reclaim quest can follow. */
	public static void onHeirloomLost(MinecraftServer server, ItemStack stack) {
		// Stacks without an owner, and owners with no lineage, are ignored.
		Heirlooms.lostOwner(stack).ifPresent(heir -> {
			Lineage lineage = BloodlineState.get(server).get(heir);
			if (lineage == null) return;
			// The stack is copied so later changes to the dropped stack leave the record
			// untouched.
			lineage.house.lostHeirlooms.add(stack.copy());
			Lineages.markDirty(server);
		});
	}

	// --- step builders ----------------------------------------------

	/**
	 * Send the player to a structure, with a map when it is found. A structure
	 * that cannot be found turns into a step to reach its dimension.
	 */
	private static Quest structureQuest(ServerPlayer player, Component title, Component task,
			ResourceKey<Level> dimension, ResourceKey<Structure> structure, boolean underground,
			Quest.Reward reward) {
		Optional<GlobalPos> place = locate(player, dimension, structure);
		// The "underground" marker tells the objective text and checks that the site lies below
		// the surface.
		List<String> targets = underground ? List.of("underground") : List.of();
		if (place.isEmpty()) {
			// Without a found structure the step only asks to enter the dimension, and no map is
			// given.
			return Quest.of(Quest.Type.QUESTLINE, title, Text.t("place.search", task, dimensionName(dimension)),
					Quest.Goal.DIMENSION, List.of(dimension.identifier().toString()), 1, reward);
		}
		giveMap(player, place.get(), task);
		return Quest.of(Quest.Type.QUESTLINE, title,
				Text.t("place.near", task, coordinates(place.get(), underground)),
				Quest.Goal.VISIT, targets, 1, reward).at(place.get(), STRUCTURE_RADIUS);
	}

	/**
	 * A Champion fight at a structure. The targets hold the champion key, its kind
	 * and its dimension; the task and map show where to go.
	 */
	private static Quest championQuest(ServerPlayer player, Component title, Component task,
			Champions.Kind kind, String key, ResourceKey<Level> dimension,
			ResourceKey<Structure> structure, boolean underground, Quest.Reward reward) {
		Optional<GlobalPos> place = locate(player, dimension, structure);
		// Target layout is [key, kind id, dimension id, optional "underground"].
		// maybeSpawnChampion reads indexes 0 to 2 and addPreparations reads index 1, so the order
		// must not change.
		List<String> targets = underground
				? List.of(key, kind.id(), dimension.identifier().toString(), "underground")
				: List.of(key, kind.id(), dimension.identifier().toString());
		Component full = place
				.map(p -> Text.t("place.near", task, coordinates(p, underground)))
				.orElseGet(() -> Text.t("place.search", task, dimensionName(dimension)));
		place.ifPresent(p -> giveMap(player, p, task));
		Quest quest = Quest.of(Quest.Type.QUESTLINE, title, full, Quest.Goal.KILL_CHAMPION, targets, 1, reward);
		// With no place found the quest has no radius, so the spawn check falls back to dimension
		// and depth.
		return place.map(p -> quest.at(p, STRUCTURE_RADIUS)).orElse(quest);
	}

	/**
	 * Spawn the quest's Champion when the player stands where it waits and it is
	 * not already nearby.
	 */
	public static void maybeSpawnChampion(ServerPlayer player, Quest quest) {
		// Fewer than three targets means this is not a champion quest. Nothing spawns during the
		// player entity's first 100 ticks, about five seconds at 20 ticks per second.
		if (quest.isDone() || quest.targets.size() < 3 || player.tickCount < 100) return;
		String key = quest.targets.get(0);
		Champions.Kind kind = CHAMPIONS.get(quest.targets.get(1));
		if (kind == null || !player.level().dimension().identifier().toString().equals(quest.targets.get(2))) {
			return;
		}
		// With a known place the player must be there; without one, an underground
		// champion only comes below Y 0.
		if (quest.place.isPresent() ? !Quests.isAt(player, quest)
				: quest.targets.contains("underground") && player.getBlockY() >= 0) return;
		if (quest.targets.contains("night") && !player.level().isDarkOutside()) return;
		// A mob within 64 blocks tagged bloodline_key=<key> counts as this quest's champion
		// already present, so standing at the site does not spawn a second one.
		if (!player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(CHAMPION_SEARCH_RANGE),
				m -> m.entityTags().contains("bloodline_key=" + key)).isEmpty()) return;
		Optional<ItemStack> weapon = Optional.empty();
		Lineage lineage = Lineages.get(player);
		if (lineage == null) return;
		// A reclaim Thief carries the heirloom being sought.
		if (quest.line.filter(RECLAIM::equals).isPresent() && !lineage.house.lostHeirlooms.isEmpty()) {
			weapon = Optional.of(lineage.house.lostHeirlooms.getFirst());
		}
		// Preparations only weaken an oath's champion.
		List<String> prepared = isOathStep(quest)
				? List.copyOf(lineage.house.preparations) : List.of();
		Champions.spawn(player, kind, key, weapon, prepared);
		for (String effect : prepared) {
			player.sendSystemMessage(Text.t("prep.pays_off", describeEffect(effect))
					.withStyle(ChatFormatting.GREEN));
		}
	}

	// --- places -----------------------------------------------------

	/** Find the nearest {@code structure} to the player within the search radius. */
	static Optional<GlobalPos> locate(ServerPlayer player, ResourceKey<Level> dimension,
			ResourceKey<Structure> structure) {
		return locate(player, dimension, structure, false);
	}

	/**
	 * Find a {@code structure} near the player, scaling the origin between the
	 * Overworld and the Nether. With {@code novel} set, known sites are skipped and
	 * the wider rumour radius is searched.
	 */
	static Optional<GlobalPos> locate(ServerPlayer player, ResourceKey<Level> dimension,
			ResourceKey<Structure> structure, boolean novel) {
		MinecraftServer server = player.level().getServer();
		ServerLevel level = server.getLevel(dimension);
		if (level == null) return Optional.empty();

		BlockPos from = player.blockPosition();
		// Nether coordinates are one eighth of Overworld ones, so the search origin is scaled. For
		// example, Overworld x 800, z -1600 searches the Nether from 100, -200. Integer division
		// truncates toward zero, so x -7 becomes 0.
		if (player.level().dimension() == Level.OVERWORLD && dimension == Level.NETHER) {
			from = new BlockPos(from.getX() / 8, from.getY(), from.getZ() / 8);
		} else if (player.level().dimension() == Level.NETHER && dimension == Level.OVERWORLD) {
			from = new BlockPos(from.getX() * 8, from.getY(), from.getZ() * 8);
		} else if (player.level().dimension() != dimension) {
			// Any other pair of different dimensions has no scaling rule and searches from the
			// world origin.
			from = BlockPos.ZERO; // cross-dimension without a scaling rule
		}

		// Rumour searches use their own, wider configured radius.
		int chunks = novel
				? BloodlineConfig.get().structures.rumourSearchRadiusChunks
				: BloodlineConfig.get().structures.searchRadiusChunks;
		return StructureSearch.find(level, structure, from, chunks, novel)
				.map(pos -> GlobalPos.of(dimension, pos));
	}

	/** Hand the player a map marking the found place, named for its purpose. */
	static void giveMap(ServerPlayer player, GlobalPos place, Component purpose) {
		// Only Overworld places get a map; the player receives nothing for Nether or End places.
		if (place.dimension() != Level.OVERWORLD) return; // only overworld places get a map
		ServerLevel overworld = player.level().getServer().overworld();
		ItemStack map = MapItem.create(overworld, place.pos().getX(), place.pos().getZ(),
				(byte) 2, true, true);
		MapItem.renderBiomePreviewMap(overworld, map);
		MapItemSavedData.addTargetDecoration(map, place.pos(), "+", MapDecorationTypes.RED_X);
		map.set(DataComponents.ITEM_NAME, Text.t("map.name", purpose));
		// A full inventory drops the map at the player instead.
		if (!player.getInventory().add(map)) player.spawnAtLocation(player.level(), map);
	}

	private static Component coordinates(GlobalPos place, boolean underground) {
		// Only X and Z are shown; depth is conveyed by the "deep" wording.
		String where = place.pos().getX() + ", " + place.pos().getZ();
		// Nether places are labelled as such, underground ones as deep.
		MutableComponent text = place.dimension() == Level.NETHER
				? Text.t("place.nether", where) : Component.literal(where);
		return underground ? Text.t("place.deep", text) : text;
	}

	private static Component dimensionName(ResourceKey<Level> dimension) {
		if (dimension == Level.NETHER) return Text.t("dimension.nether");
		if (dimension == Level.END) return Text.t("dimension.end");
		// Any dimension other than the Nether or End is named as the Overworld.
		return Text.t("dimension.overworld");
	}

	// --- plumbing ---------------------------------------------------

	private static void tell(ServerPlayer player, Lineage lineage, Component msg) {
		Lineages.tellHouse(player.level().getServer(), lineage.house, msg);
	}

	private static void titleHouse(ServerPlayer player, Lineage lineage, Component title, Component subtitle) {
		Lineages.onlineMembers(player.level().getServer(), lineage.house)
				.forEach(member -> title(member, title, subtitle));
	}

	private static void title(ServerPlayer player, Component title, Component subtitle) {
		// Timings are in ticks: half a second fading in, four seconds shown, one second fading
		// out.
		player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
		// The components are copied so styling here does not change the ones passed in, which are
		// also used in chronicle entries.
		player.connection.send(new ClientboundSetTitleTextPacket(title.copy().withStyle(ChatFormatting.GOLD)));
		player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle.copy().withStyle(ChatFormatting.GRAY)));
	}
}
