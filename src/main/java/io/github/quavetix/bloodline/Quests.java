/*
 * Hands out and tracks the duties of a bloodline. New members get founding quests, and each death
 * can add a blood debt against the killer, a visit to the spot where the member fell, and one
 * unfinished-business quest drawn from a template set keyed by the ancestor's epithet. A
 * per-player tick walks every quest of the lineage. It marks place, dimension, depth and biome
 * goals done when the player is there, and credits stat goals with the rise in vanilla statistics
 * since the count stored per player UUID in the quest's seen map. Oathblade kills and player kills
 * arrive through separate event hooks. A finished quest is removed, kept in a capped history,
 * announced, rewarded and turned into renown, and quest changes are persisted by marking Lineages
 * dirty.
 */
package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.Ancestor;
import io.github.quavetix.bloodline.data.CompletedQuest;
import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Member;
import io.github.quavetix.bloodline.data.Quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The duties a lineage carries: founding quests for a new house, the quests
 * left behind by a death (blood debts, the resting place and unfinished
 * business picked by epithet), the tick-based watcher that credits progress,
 * and completion, rewards and the duty list.
 */
public final class Quests {
  /** Radius of a resting place; places within this radius use a spherical distance check. */
  private static final int VISIT_RADIUS = 6;
  /** Visits only count once the player has been online this many ticks. */
  private static final int MIN_TICKS_BEFORE_VISIT = 600;
  /**
   * Prefix of the line tag put on blood debts. Followed by the dead player's UUID, it lets a later
   * death of the same player find the debts their earlier deaths left unpaid.
   */
  private static final String DEBT_PREFIX = "debt:";
  /** Killers with at least this much max health need to be slain only once to settle a debt. */
  private static final float STRONG_KILLER_HEALTH = 100f;

  /**
   * Static helpers only; never instantiated.
   */
  private Quests() {}

  // -- origin quests ----------------------------------------------------------

  /** Starting duties handed to a fresh member of the family. */
  public static void addFounding(ServerPlayer p, Lineage line) {
    // Any colour of banner counts.
    List<String> banners =
        Arrays.stream(DyeColor.values()).map(c -> c.getSerializedName() + "_banner").toList();
    // Banner quest: use any one banner once. Targets are bare names like white_banner, which
    // Identifier.parse in statTotal reads in the default minecraft namespace.
    add(
        p,
        line,
        Quest.of(
                Quest.Type.FOUNDING,
                Text.t("founding.banner", line.house.name),
                Text.t("founding.banner.task"),
                Quest.Goal.USE,
                banners,
                1,
                Quest.Reward.levels(3)));
    // Sleeping in a bed once, counted through the sleep_in_bed custom statistic.
    add(
        p,
        line,
        Quest.of(
                Quest.Type.FOUNDING,
                Text.t("founding.bed"),
                Text.t("founding.bed.task"),
                Quest.Goal.CUSTOM_STAT,
                List.of("sleep_in_bed"),
                1,
                Quest.Reward.item(2, "bread", 8)));
    // Fifteen kills of any mob through the mob_kills custom stat. The reward is a new trait, and
    // giveReward falls back to its levels and item when no boon can be rolled.
    add(
        p,
        line,
        Quest.of(
            Quest.Type.FOUNDING,
            Text.t("founding.name"),
            Text.t("founding.name.task"),
            Quest.Goal.CUSTOM_STAT,
            List.of("mob_kills"),
            15,
            Quest.Reward.newTrait(5)));
    // Inns adds its own introductory quest after the three founding duties.
    Inns.addIntroQuest(p, line);
  }

  // -- the death notice -------------------------------------------------------

  /** The quests a death leaves behind: maybe a blood debt, a resting-place visit and unfinished business. */
  public static void onDeath(
      ServerPlayer p, Lineage line, Ancestor a, DamageSource src, boolean sacrificed) {
    // The fallen member's own quests die with them.
    line.ownQuests.clear();
    // Each blood debt from this player's earlier deaths still unpaid on the house costs renown.
    String origin = DEBT_PREFIX + p.getUUID();
    // Counts this player's earlier blood debts still held on the house's quest list. The new debt
    // is added further down, so it is not counted here. Example: two such debts give a renown
    // change of 2 * Renown.debtInherited().
    long unpaid =
        line.house.quests.stream()
            .filter(q -> q.type == Quest.Type.BLOOD_DEBT && q.line.filter(origin::equals).isPresent())
            .count();
    // Renown.change is skipped entirely when nothing is unpaid.
    if (unpaid > 0) {
      Renown.change(
          p, line, (int) unpaid * Renown.debtInherited(), Text.t("renown.reason.debts_unpaid"));
    }
    // Vengeance: the killer becomes a bequeathed debt on the family.
    LivingEntity killer =
        src.getEntity() instanceof LivingEntity l ? l : p.getKillCredit();
    // The killer is the damage source's entity when that is living, else the player's kill credit.
    // No debt is made when there is no killer, the player killed themselves, or the death was a
    // sacrifice.
    if (killer != null && killer != p && !sacrificed) {
      Quest.Reward reward = Quest.Reward.newTrait(8);
      Quest debt;
      // Player killers are tracked by UUID under KILL_PLAYER, which tick ignores and
      // onPlayerKilled completes outright.
      if (killer instanceof ServerPlayer other) {
        debt =
            Quest.of(
                Quest.Type.BLOOD_DEBT,
                Text.t("debt.title", a.name()),
                Text.t("debt.defeat", other.getDisplayName()),
                Quest.Goal.KILL_PLAYER,
                List.of(other.getUUID().toString()),
                1,
                reward);
      } else {
        // Mob killers are tracked by entity type id, so any entity of that type counts, not only
        // the one that struck the blow.
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType());
        // Example: a killer type with 300 max health needs 1 kill, while one with 20 needs 5.
        int count = killer.getMaxHealth() >= STRONG_KILLER_HEALTH ? 1 : 5;
        debt =
            Quest.of(
                Quest.Type.BLOOD_DEBT,
                Text.t("debt.title", a.name()),
                Text.t("debt.slay", killer.getType().getDescription()),
                Quest.Goal.KILL,
                List.of(type.toString()),
                count,
                reward);
      }
      // The origin tag is what the unpaid count above matches on this player's next death.
      debt.line = Optional.of(DEBT_PREFIX + p.getUUID());
      add(p, line, debt);
      // Beyond the configured limit, the first debts in the list are forgotten at a renown cost.
      List<Quest> debts = line.allQuests().stream().filter(q -> q.type == Quest.Type.BLOOD_DEBT).toList();
      // Drops the first-listed debts until at most maxBloodDebts remain. Example: 5 debts and a
      // limit of 3 run i = 0 and 1, removing two and charging debtForgotten twice. A limit at or
      // above the count runs no iterations.
      for (int i = 0; i < debts.size() - BloodlineConfig.get().renown.maxBloodDebts; i++) {
        // debts is a separate list built by toList, so removing quests from the lineage does not
        // shift its indices.
        line.removeQuest(debts.get(i));
        Renown.change(
            p, line, Renown.debtForgotten(), Text.t("renown.reason.debt_forgotten", debts.get(i).title));
      }
    }
    // The vigil spot: wherever they fell.
    GlobalPos here = GlobalPos.of(p.level().dimension(), p.blockPosition());
    // The resting place sits at the block where the player died with radius VISIT_RADIUS, so isAt
    // checks it with the spherical distance test.
    add(
        p,
        line,
        Quest.of(
                Quest.Type.RESTING_PLACE,
                Text.t("resting.title", a.name()),
                Text.t("resting.task", a.name(), describe(here)),
                Quest.Goal.VISIT,
                List.of(),
                1,
                Quest.Reward.levels(3))
            .at(here, VISIT_RADIUS));
    // Unfinished business, picked by the ancestor's epithet.
    List<Template> templates = BY_EPITHET.getOrDefault(Epithets.id(a.epithet()), GENERAL);
    // Epithets with no entry fall back to GENERAL. One template is picked at random and filled in
    // with the ancestor's name.
    add(p, line, templates.get(p.getRandom().nextInt(templates.size())).create(a.name()));
  }

  /** Adds a quest to the lineage, or to its house when the type is shared. */
  public static void add(ServerPlayer p, Lineage line, Quest q) {
    line.addQuest(q);
    // Lineage data is marked for saving after every added quest.
    Lineages.markDirty(p.level().getServer());
  }

  /**
   * Quest template: the display key, what's watched, how much, and what it's worth. The
   * {@code displayScale} divides the counts for display — distance stats count centimetres,
   * but read better in blocks.
   */
  private record Template(
      String key, Quest.Goal goal, List<String> targets, int required, int displayScale,
      Quest.Reward reward) {
    /**
     * Short form for templates whose counts are shown as they are, with displayScale 1.
     */
    Template(
        String key, Quest.Goal goal, List<String> targets, int required, Quest.Reward reward) {
      this(key, goal, targets, required, 1, reward);
    }

    /**
     * Title key is unfinished.<key> with the ancestor's name as its argument, and the task key
     * adds .task. The template's display scale is passed on through scaled.
     */
    Quest create(String ancestor) {
      return Quest.of(
              Quest.Type.UNFINISHED_BUSINESS,
              Text.t("unfinished." + key, ancestor),
              Text.t("unfinished." + key + ".task"),
              goal,
              targets,
              required,
              reward)
          .scaled(displayScale);
    }
  }

  // -- the sets ---------------------------------------------------------------

  private static final List<Template> MINING =
      List.of(
          new Template(
              "finish_mine", Quest.Goal.MINE,
              List.of("iron_ore", "deepslate_iron_ore"), 16,
              Quest.Reward.item(3, "diamond", 2)),
          new Template(
              "last_vein", Quest.Goal.MINE,
              List.of("diamond_ore", "deepslate_diamond_ore"), 3,
              Quest.Reward.item(5, "golden_apple", 2)),
          new Template(
              "coal", Quest.Goal.MINE,
              List.of("coal_ore", "deepslate_coal_ore"), 32,
              Quest.Reward.item(2, "torch", 32)),
          new Template(
              "copper", Quest.Goal.MINE,
              List.of("copper_ore", "deepslate_copper_ore"), 24,
              Quest.Reward.item(3, "emerald", 4)),
          new Template(
              "pick", Quest.Goal.CRAFT,
              List.of("diamond_pickaxe"), 1,
              Quest.Reward.levels(5)));
  /**
   * finish_hunt counts kills of any mob through mob_kills, while rivals and creepers count kills
   * of the listed entity type ids only.
   */
  private static final List<Template> FIGHTING =
      List.of(
          new Template(
              "finish_hunt", Quest.Goal.CUSTOM_STAT,
              List.of("mob_kills"), 25,
              Quest.Reward.item(4, "golden_apple", 1)),
          new Template(
              "rivals", Quest.Goal.KILL,
              List.of("minecraft:skeleton", "minecraft:stray"), 15,
              Quest.Reward.item(3, "arrow", 32)),
          new Template(
              "creepers", Quest.Goal.KILL,
              List.of("minecraft:creeper"), 8,
              Quest.Reward.item(3, "tnt", 2)),
          new Template(
              "shield", Quest.Goal.CRAFT,
              List.of("shield"), 1,
              Quest.Reward.levels(3)));
  /**
   * Fallback set used by onDeath for epithets missing from BY_EPITHET.
   */
  private static final List<Template> GENERAL =
      List.of(
          new Template(
              "hearth", Quest.Goal.CRAFT,
              List.of("bread"), 12,
              Quest.Reward.item(2, "cake", 1)),
          new Template(
              "halls", Quest.Goal.CRAFT,
              List.of("lantern"), 6,
              Quest.Reward.item(2, "emerald", 4)),
          new Template(
              "arm_family", Quest.Goal.CRAFT,
              List.of("iron_sword"), 1,
              Quest.Reward.levels(3)),
          new Template(
              "garden", Quest.Goal.CUSTOM_STAT,
              List.of("pot_flower"), 5,
              Quest.Reward.item(2, "bone_meal", 16)),
          new Template(
              "songs", Quest.Goal.CUSTOM_STAT,
              List.of("play_noteblock"), 20,
              Quest.Reward.item(2, "music_disc_cat", 1)),
          new Template(
              "library", Quest.Goal.CRAFT,
              List.of("bookshelf"), 3,
              Quest.Reward.levels(4)),
          new Template(
              "saplings", Quest.Goal.USE,
              List.of(
                  "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling",
                  "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "mangrove_propagule",
                  "pale_oak_sapling"),
              10,
              Quest.Reward.item(2, "apple", 8)));
  // -- the journey sets -------------------------------------------------------

  private static List<Template> wandering() {
    // Distance stats are in centimetres, and statTotal sums walking and sprinting. Example: road's
    // 300_000 with displayScale 100 shows as a goal of 3000 in the list.
    return List.of(
        new Template(
            "road", Quest.Goal.CUSTOM_STAT,
            List.of("walk_one_cm", "sprint_one_cm"), 300_000, 100,
            Quest.Reward.item(3, "ender_pearl", 4)),
        new Template(
            "river", Quest.Goal.CUSTOM_STAT,
            List.of("boat_one_cm"), 100_000, 100,
            Quest.Reward.item(3, "emerald", 5)),
        new Template(
            "nether", Quest.Goal.DIMENSION,
            List.of("minecraft:the_nether"), 1,
            Quest.Reward.item(4, "golden_carrot", 8)),
        new Template(
            "far_road", Quest.Goal.CUSTOM_STAT,
            List.of("walk_one_cm", "sprint_one_cm"), 500_000, 100,
            Quest.Reward.item(5, "ender_pearl", 8)));
  }

  /**
   * Both catch tiers read fish_caught, but each quest keeps its own per-player baseline, so fish
   * caught before a quest is first ticked never count toward it.
   */
  private static List<Template> fishing() {
    return List.of(
        new Template(
            "pond", Quest.Goal.CUSTOM_STAT,
            List.of("fish_caught"), 10,
            Quest.Reward.item(3, "name_tag", 1)),
        new Template(
            "catch", Quest.Goal.CUSTOM_STAT,
            List.of("fish_caught"), 20,
            Quest.Reward.item(4, "saddle", 1)),
        new Template(
            "dish", Quest.Goal.USE,
            List.of("cooked_cod", "cooked_salmon"), 5,
            Quest.Reward.item(2, "emerald", 4)));
  }

  /**
   * Breeding tiers share the animals_bred stat. The feast counts uses of the cooked meats.
   */
  private static List<Template> herding() {
    return List.of(
        new Template(
            "herd", Quest.Goal.CUSTOM_STAT,
            List.of("animals_bred"), 10,
            Quest.Reward.item(3, "emerald", 5)),
        new Template(
            "great_herd", Quest.Goal.CUSTOM_STAT,
            List.of("animals_bred"), 20,
            Quest.Reward.item(4, "golden_carrot", 12)),
        new Template(
            "feast", Quest.Goal.USE,
            List.of("cooked_mutton", "cooked_beef", "cooked_porkchop"), 8,
            Quest.Reward.item(2, "cake", 1)));
  }

  /**
   * Two trading tiers share traded_with_villager. The market quest counts bell rings.
   */
  private static List<Template> trading() {
    return List.of(
        new Template(
            "dealings", Quest.Goal.CUSTOM_STAT,
            List.of("traded_with_villager"), 10,
            Quest.Reward.item(3, "emerald", 10)),
        new Template(
            "big_deal", Quest.Goal.CUSTOM_STAT,
            List.of("traded_with_villager"), 25,
            Quest.Reward.item(5, "emerald", 20)),
        new Template(
            "market", Quest.Goal.CUSTOM_STAT,
            List.of("bell_ring"), 3,
            Quest.Reward.item(2, "emerald", 3)));
  }

  /**
   * Maps epithet ids to template sets, with several epithets sharing a set. Map.ofEntries rejects
   * duplicate keys, so each epithet can appear only once. In the brief set, play_time counts
   * ticks, so outlive's 24_000 at scale 1200 shows as a goal of 20.
   */
  private static final Map<String, List<Template>> BY_EPITHET =
      Map.ofEntries(
          Map.entry("delver", MINING),
          Map.entry("stonebreaker", MINING),
          Map.entry("deep_digger", MINING),
          Map.entry("slayer", FIGHTING),
          Map.entry("bold", FIGHTING),
          Map.entry("fierce", FIGHTING),
          Map.entry("scarred", FIGHTING),
          Map.entry("unbroken", FIGHTING),
          Map.entry("wanderer", wandering()),
          Map.entry("far_walker", wandering()),
          Map.entry("restless", wandering()),
          Map.entry("angler", fishing()),
          Map.entry("patient", fishing()),
          Map.entry("shepherd", herding()),
          Map.entry("herder", herding()),
          Map.entry("merchant", trading()),
          Map.entry("silver_tongued", trading()),
          // A short life still needs a duty to finish: simply keep playing this long.
          Map.entry(
              "brief",
              List.of(
                  new Template(
                      "outlive", Quest.Goal.CUSTOM_STAT,
                      List.of("play_time"), 24_000, 1200,
                      Quest.Reward.item(3, "golden_carrot", 8)),
                  new Template(
                      "two_days", Quest.Goal.CUSTOM_STAT,
                      List.of("play_time"), 48_000, 1200,
                      Quest.Reward.item(5, "golden_apple", 1)),
                  new Template(
                      "cake", Quest.Goal.CUSTOM_STAT,
                      List.of("eat_cake_slice"), 7,
                      Quest.Reward.levels(3)))));

  /**
   * The completed history keeps at most 30 entries, and complete drops entries from the front
   * beyond that.
   */
  private static final int MAX_COMPLETED = 30;

  // -- the watcher ------------------------------------------------------------

  /**
   * A finished quest is rewarded to its last contributor, or to anyone once
   * that contributor is offline.
   */
  private static boolean isRewardedTo(ServerPlayer p, Quest q) {
    // With no recorded contributor, as with goals that tick sets done by place or dimension, any
    // member may claim the quest.
    if (q.lastContributor == null || q.lastContributor.equals(p.getUUID())) return true;
    // Another player can claim it only while the last contributor is not on this server's player
    // list.
    return p.level().getServer().getPlayerList().getPlayer(q.lastContributor) == null;
  }

  /**
   * Small radii (VISIT_RADIUS or less) test 3D distance from the block centre. Larger ones test a
   * vertical column on x and z only, so any height counts except for underground places. Example:
   * radius 50 at x=0, z=0 accepts a player at x=30, z=40, since 900 + 1600 = 2500.
   */
  public static boolean isAt(ServerPlayer p, Quest q) {
    // A missing place or a different dimension never counts.
    if (q.place.isEmpty() || q.place.get().dimension() != p.level().dimension()) return false;
    var pos = q.place.get().pos();
    if (q.radius <= VISIT_RADIUS) return pos.closerToCenterThan(p.position(), q.radius);
    // Underground places only count below y=0.
    if (q.targets.contains("underground") && p.getBlockY() >= 0) return false;
    // Squared horizontal distance is compared in doubles against the squared radius, avoiding a
    // square root and int overflow for large radii.
    double dx = p.getX() - pos.getX(), dz = p.getZ() - pos.getZ();
    return dx * dx + dz * dz <= (double) q.radius * q.radius;
  }

  /**
   * Checks every quest of the lineage for this player: credits stat deltas,
   * checks places, dimensions, depths and biomes, and completes anything finished.
   */
  public static void tick(ServerPlayer p, Lineage line) {
    // Collects whether anything needs saving, so markDirty runs at most once per call.
    boolean dirty = false;
    for (Quest q : line.allQuests()) {
      switch (q.goal) {
        case VISIT -> {
          // Visits are ignored until the player entity has existed more than
          // MIN_TICKS_BEFORE_VISIT ticks.
          if (p.tickCount > MIN_TICKS_BEFORE_VISIT && isAt(p, q)) q.progress = 1;
        }
        // Credited by onKill and onPlayerKilled instead.
        case KILL_PLAYER, KILL_WITH_OATHBLADE -> {}
        // Matched against the full dimension id string of the first target, for example
        // minecraft:the_nether.
        case DIMENSION -> {
          if (p.level().dimension().identifier().toString().equals(q.targets.getFirst()))
            q.progress = 1;
        }
        case DEPTH -> {
          // The first target holds a y level as text, and being at or below that level completes
          // the quest.
          if (p.getBlockY() <= Integer.parseInt(q.targets.getFirst())) q.progress = 1;
        }
        case BIOME -> {
          // Compares the id of the biome at the player's block with the first target.
          String want = q.targets.getFirst();
          if (p.level().getBiome(p.blockPosition()).unwrapKey()
              .filter(k -> k.identifier().toString().equals(want)).isPresent()) q.progress = 1;
        }
        // Champion goals go to Questlines and manual goals to Inns each tick. Neither touches stat
        // baselines.
        case KILL_CHAMPION -> Questlines.maybeSpawnChampion(p, q);
        case MANUAL -> Inns.tickJob(p, q);
        default -> {
          // Stat goals: the credit is the rise in this player's stat total since the count stored
          // under their UUID, so every house member is measured from their own baseline.
          String key = p.getUUID().toString();
          int now = statTotal(p, q);
          Integer last = q.seen.get(key);
          if (last == null) {
            // Legacy quests kept one unkeyed count; it serves as the baseline
            // for the first player seen.
            last = (q.legacyLastSeen != 0 && q.seen.isEmpty()) ? q.legacyLastSeen : now;
            // Cleared on first use, so the legacy count is applied at most once.
            q.legacyLastSeen = 0;
          }
          // A negative delta, from a falling stat total, updates the stored count but never lowers
          // progress.
          int delta = now - last;
          // Remember the count for new players and whenever it changes.
          if (delta != 0 || !q.seen.containsKey(key)) {
            q.seen.put(key, now);
            dirty = true;
          }
          if (delta > 0) {
            // Progress is capped at required. Example: required 16, progress 14 and delta 5 give
            // 16.
            q.progress = Math.min(q.required, q.progress + delta);
            q.lastContributor = p.getUUID();
            // Only unscaled quests report progress on the overlay.
            if (!q.isDone() && q.displayScale == 1) p.sendOverlayMessage(line(q, false));
          }
        }
      }
      // Completion for every goal type happens here, including place goals set above, once
      // isRewardedTo lets this player claim the quest.
      if (q.isDone() && isRewardedTo(p, q)) {
        complete(p, line, q);
        dirty = true;
      }
    }
    if (dirty) Lineages.markDirty(p.level().getServer());
  }

  /** Counts kills made with the oathblade toward matching quests. */
  public static void onKill(ServerPlayer p, LivingEntity killed) {
    Lineage line = Lineages.get(p);
    // Only kills made with the main-hand item that Heirlooms recognises as this player's oathblade
    // count.
    if (line == null || !Heirlooms.isOathblade(p, p.getMainHandItem())) return;
    String type = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).toString();
    for (var q : line.allQuests()) {
      // Quests already done are skipped, so progress stops at completion. The quest itself is
      // completed on a later tick.
      if (q.goal == Quest.Goal.KILL_WITH_OATHBLADE
          && q.targets.contains(type)
          && !q.isDone()) {
        q.progress++;
        q.lastContributor = p.getUUID();
        // The overlay shows only while unfinished, because the finishing kill is announced by
        // complete.
        if (!q.isDone()) p.sendOverlayMessage(line(q, false));
        Lineages.markDirty(p.level().getServer());
      }
    }
  }

  /** Completes the killer's quests that name the victim. */
  public static void onPlayerKilled(ServerPlayer killer, ServerPlayer victim) {
    Lineage line = Lineages.get(killer);
    if (line == null) return;
    for (var q : line.allQuests()) {
      // Matches the victim's UUID string set on the debt in onDeath. Completion is immediate and
      // does not consult isRewardedTo.
      if (q.goal == Quest.Goal.KILL_PLAYER && q.targets.contains(victim.getUUID().toString())) {
        q.progress = 1;
        complete(killer, line, q);
      }
    }
  }

  /** Sum of the quest's stat over all its targets; 0 for goals not tracked by stats. */
  private static int statTotal(ServerPlayer p, Quest q) {
    // Only these five goals read statistics, and any other goal reports 0.
    if (!EnumSet.of(
            Quest.Goal.KILL, Quest.Goal.MINE, Quest.Goal.CRAFT, Quest.Goal.USE,
            Quest.Goal.CUSTOM_STAT)
        .contains(q.goal)) return 0;
    var stats = p.getStats();
    int total = 0;
    for (String t : q.targets) {
      // Targets are parsed as ids, so a bare name gets the minecraft namespace.
      Identifier id = Identifier.parse(t);
      total +=
          switch (q.goal) {
            // An id missing from the registry adds 0 rather than failing, so such a target never
            // progresses.
            case KILL ->
                BuiltInRegistries.ENTITY_TYPE
                    .getOptional(id)
                    .map(e -> stats.getValue(Stats.ENTITY_KILLED.get(e)))
                    .orElse(0);
            case MINE ->
                BuiltInRegistries.BLOCK
                    .getOptional(id)
                    .map(b -> stats.getValue(Stats.BLOCK_MINED.get(b)))
                    .orElse(0);
            case CRAFT ->
                BuiltInRegistries.ITEM
                    .getOptional(id)
                    .map(i -> stats.getValue(Stats.ITEM_CRAFTED.get(i)))
                    .orElse(0);
            case USE ->
                BuiltInRegistries.ITEM
                    .getOptional(id)
                    .map(i -> stats.getValue(Stats.ITEM_USED.get(i)))
                    .orElse(0);
            case CUSTOM_STAT ->
                BuiltInRegistries.CUSTOM_STAT
                    .getOptional(id)
                    .map(s -> stats.getValue(Stats.CUSTOM.get(s)))
                    .orElse(0);
            default -> 0;
          };
    }
    // Example: road's walk_one_cm 200_000 plus sprint_one_cm 50_000 give 250_000.
    return total;
  }

  // -- completion and rewards -------------------------------------------------

  private static void complete(ServerPlayer p, Lineage line, Quest q) {
    MinecraftServer server = p.level().getServer();
    // The quest leaves the active list, and a record tagged with the current member's generation
    // joins the history. The while loop then trims the oldest entries beyond MAX_COMPLETED.
    line.removeQuest(q);
    line.completed.add(CompletedQuest.of(q, line.current.generation()));
    while (line.completed.size() > MAX_COMPLETED) line.completed.removeFirst();
    // Questline steps say quest.done and add their task in gray. Other types say quest.fulfilled
    // with the title only.
    p.sendSystemMessage(
        (q.type == Quest.Type.QUESTLINE ? Text.t("quest.done") : Text.t("quest.fulfilled"))
            .withStyle(ChatFormatting.GREEN)
            .append(" ")
            .append(q.title.copy().withStyle(ChatFormatting.GOLD))
            .append(
                q.type == Quest.Type.QUESTLINE
                    ? Component.literal(" - ")
                        .append(q.task.copy())
                        .withStyle(ChatFormatting.GRAY)
                    : Component.empty()));
      p.level()
          .playSound(
              null,
              p.blockPosition(),
              SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
              SoundSource.PLAYERS,
              0.7f,
              1.0f);
    // Shared quests are announced to the rest of the house.
    if (House.isShared(q.type))
      Lineages.tellOthers(
          p,
          line.house,
          Text.t("quest.member_completed", line.current.name(), q.title.copy().withStyle(ChatFormatting.GOLD))
              .withStyle(ChatFormatting.GREEN));
    if (q.type != Quest.Type.QUESTLINE && q.type != Quest.Type.PREPARATION) {
      // Questline steps and preparations stay out of the chronicle.
      String key =
          q.type == Quest.Type.BLOOD_DEBT ? "chronicle.debt_settled" : "chronicle.duty_fulfilled";
      Lineages.record(server, line, Text.t(key, line.current.name(), q.title));
    }
    // The reward comes first because a trait reward replaces line.current, so the questline hook
    // and the renown change that follow see the updated member.
    giveReward(p, line, q.reward);
      if (q.line.isPresent()) Questlines.onStepComplete(p, line, q);
    // Renown for the duty is sized by Renown.forDuty for every completed quest, questline steps
    // included.
    Renown.change(p, line, Renown.forDuty(q), Text.t("renown.reason.duty", q.title));
  }

  /** Pays a quest's reward to the player who completed it. */
  private static void giveReward(ServerPlayer p, Lineage line, Quest.Reward reward) {
    // A trait reward adds a new boon to the current member; when none can be
    // rolled, the levels and item are given instead.
    if (reward.trait()) {
      // The boon is rolled against the member's current traits.
      Optional<String> boon = Traits.rollExtraBoon(line.current.traits(), p.getRandom());
      if (boon.isPresent()) {
        Member c = line.current;
        List<String> inherited = new ArrayList<>(c.traits());
        inherited.add(boon.get());
        // The member is rebuilt with the extended trait list, carrying over name, generation,
        // birth day and stats at birth.
        line.current =
            new Member(c.name(), c.generation(), inherited, c.bornDay(), c.statsAtBirth());
        // Reapplies the lineage's whole trait set so the new boon takes effect at once.
        Traits.apply(p, line.allTraits());
        p.sendSystemMessage(
            Text.t("trait.earned", c.name(), Traits.get(boon.get()).displayName())
                .append(" ")
                .append(Text.t("trait.earned.inheritable").withStyle(ChatFormatting.DARK_GRAY)));
        Lineages.record(
            p.level().getServer(),
            line,
            Text.t("chronicle.trait_earned", c.name(), Traits.get(boon.get()).name()));
        // A rolled boon replaces the levels and item entirely.
        return;
      }
    }
    if (reward.levels() > 0) p.giveExperienceLevels(reward.levels());
    // An item id missing from the registry is skipped, giving nothing.
    reward
        .item()
        .flatMap(id -> BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)))
        .ifPresent(item -> give(p, item, reward.count()));
  }

  private static void give(ServerPlayer p, Item item, int count) {
    ItemStack st = new ItemStack(item, count);
    // When the inventory cannot take the whole stack, the stack is dropped at the player's
    // position instead.
    if (!p.getInventory().add(st)) p.spawnAtLocation(p.level(), st);
  }

  // -- presentation -----------------------------------------------------------

  /**
   * One quest line for the list: title and task, optionally the reward on hover.
   * Progress is scaled for display, so distance quests count blocks, not centimetres.
   */
  public static MutableComponent line(Quest q, boolean listHoverable) {
    var out =
        q.title.copy()
            .withStyle(ChatFormatting.GOLD)
            .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
            .append(q.task.copy().withStyle(ChatFormatting.WHITE));
    // Counts show only when more than one is required. Integer division rounds down, so 123_456 of
    // 300_000 at scale 100 reads (1234/3000).
    if (q.required > 1) {
      out.append(
          Component.literal(" ("
                  + q.progress / q.displayScale
                  + "/"
                  + q.required / q.displayScale + ")")
              .withStyle(ChatFormatting.GRAY));
    }
    // The reward shows on hover only in the duty list, not on the overlay.
    if (listHoverable) {
      out.withStyle(
          s ->
              s.withHoverEvent(
                  new HoverEvent.ShowText(Text.t("quest.reward", describe(q.reward)))));
    }
    return out;
  }

  /** A description of what a quest pays out on completion. */
  public static MutableComponent describe(Quest.Reward reward) {
    List<Component> parts = new ArrayList<>();
    // For a trait reward, levels are worded as an alternative (reward.or_levels), matching the
    // fallback in giveReward.
    if (reward.trait()) parts.add(Text.t("reward.trait"));
    if (reward.levels() > 0)
        parts.add(Text.t(reward.trait() ? "reward.or_levels" : "reward.levels", reward.levels()));
    reward
        .item()
        .flatMap(id -> BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)))
        .ifPresent(item -> parts.add(Text.t("reward.item", reward.count(), item.getName(new ItemStack(item)))));
    // Parts are joined with commas, and a reward with no trait, levels or known item yields empty
    // text.
    MutableComponent out = Component.empty();
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0) out.append(", ");
      out.append(parts.get(i));
    }
    return out;
  }

  /** The duty list sent to a player's chat. */
  public static void show(ServerPlayer p, Lineage line) {
    // Completed questline steps are left out.
    var history = line.completedThisGeneration().stream()
        .filter(c -> c.type() != Quest.Type.QUESTLINE).toList();
    // With no active quests and no history this generation, a single notice replaces the list.
    if (line.allQuests().isEmpty() && history.isEmpty()) {
      p.sendSystemMessage(Text.t("duties.none", line.house.name).withStyle(ChatFormatting.GRAY));
      return;
    }
    p.sendSystemMessage(
        Text.t("duties.header", line.house.name)
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
            .append(
                Component.literal("  ")
                    .append(Text.t("duties.renown", line.house.renown))
                    .withStyle(s -> s.withBold(false).withColor(ChatFormatting.YELLOW))));
    for (Quest q : line.allQuests()) {
      // The bullet marks the quest type, and the types not listed share a plain dot.
      String bullet = switch (q.type) {
        case BLOOD_DEBT -> "  ⚔ ";
        case QUESTLINE -> "  ✦ ";
        case PREPARATION -> "  ⚒ ";
        case EVENT -> "  ✧ ";
        case INN -> "  ✉ ";
        default -> "  • ";
      };
      p.sendSystemMessage(Component.literal(bullet).withStyle(ChatFormatting.DARK_GRAY).append(line(q, true)));
    }
    // Finished duties of this generation follow, struck through in dark gray.
    for (var c : history)
      p.sendSystemMessage(
          Component.literal("  ✔ ")
              .withStyle(ChatFormatting.DARK_GREEN)
              .append(Component.empty().append(c.title()).append(": ").append(c.task())
                  .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withStrikethrough(true))));
  }

  /** Quiet nudge when duties are waiting, with a button to show them. */
  public static void remind(ServerPlayer p, Lineage line) {
    // Silent when nothing is active. The count picks the singular or plural key.
    if (line.allQuests().isEmpty()) return;
    int n = line.allQuests().size();
    p.sendSystemMessage(
        Text.t(n == 1 ? "duties.reminder.one" : "duties.reminder", line.house.name, n)
            .withStyle(ChatFormatting.GRAY)
            .append(" ")
            .append(
                Text.t("button.show")
                    .withStyle(
                        s ->
                            s.withColor(ChatFormatting.GOLD)
                                .withClickEvent(new ClickEvent.RunCommand("/bloodline quests"))
                                .withHoverEvent(
                                    new HoverEvent.ShowText(Component.literal("/bloodline quests"))))));
  }

  /** Where something stands, as friendly text. */
  public static MutableComponent describe(GlobalPos pos) {
    String xyz = pos.pos().getX() + ", " + pos.pos().getY() + ", " + pos.pos().getZ();
    if (pos.dimension() == net.minecraft.world.level.Level.NETHER) return Text.t("place.nether", xyz);
    if (pos.dimension() == net.minecraft.world.level.Level.END) return Text.t("place.end", xyz);
    // The overworld shows bare coordinates. Any other dimension gets a generic label with its id.
    if (pos.dimension() == net.minecraft.world.level.Level.OVERWORLD)
      return Component.literal(xyz);
    return Text.t("place.other", xyz, pos.dimension().identifier().toString());
  }
}
