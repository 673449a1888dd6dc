/*
 * Holds the mod's tunable numbers as nested groups of plain public fields that Gson maps to and
 * from bloodline.json in the Fabric config directory. load reads the file if it exists and keeps
 * the defaults when it is missing, unreadable or parses to null. It then repairs the result with
 * fillGaps, publishes it as the shared instance that get returns, and writes it back so that new
 * fields and corrected values show up in the file. Until load runs, get returns a default-built
 * instance.
 */
package io.github.quavetix.bloodline;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Every rule lives in {@code config/bloodline.json}, written out with its defaults on
 *  first launch so a pack can be tuned without touching the mod. */
public final class BloodlineConfig {

	/**
	 * Field names are the JSON keys, and load rewrites the file each time, so renaming a field
	 * loses that value from existing files.
	 */
	public Families families = new Families();
	public static final class Families {
		/**
		 * fillGaps raises anything below 1 to 1.
		 */
		public int maxTraits = 4;
		/** Odds a descendant keeps a good trait. */
		public double boonPassChance = 0.5;
		public double flawPassChance = 0.35;
		public double newTraitQuirkChance = 0.15;
		public double newTraitFlawChance = 0.25;
		/**
		 * fillGaps clamps this to between 1 and Heirs.MAX_CHOICES, so 0 becomes 1.
		 */
		public int heirChoices = 3;
		public int heirAutoChooseSeconds = 120;
		public int briefLifeMinutes = 20;
	}

	public Renown renown = new Renown();
	public static final class Renown {
		/**
		 * fillGaps restores these defaults when fewer than four entries are given; a longer array
		 * is kept as it is.
		 */
		public int[] actThresholds = {0, 10, 25, 45};
		public int bloodDebt = 5;
		public int unfinishedBusiness = 3;
		public int restingPlace = 2;
		public int foundingGoal = 2;
		public int preparation = 2;
		public int innJob = 3;
		public int reclaimedHeirloom = 4;
		public int actCompleted = 5;
		public int debtInherited = -2;
		public int debtForgotten = -3;
		public int maxBloodDebts = 3;
		public int familyEvent = 4;
		public int cryptCleared = 6;
		public int perFulfilledOath = 50;
	}

	public Sacrifice sacrifice = new Sacrifice();
	public static final class Sacrifice {
		public int renown = 10;
		public int sacrificesForBloodSworn = 3;
	}

	/** Steward costs, and vault sizes by the renown needed for each. */
	public Steward steward = new Steward();
	public static final class Steward {
		public int hireCost = 10;
		public int moveCost = 2;
		/**
		 * Paired by index with vaultRenown; fillGaps resets both arrays when either is null, this
		 * one is empty, or their lengths differ.
		 */
		public int[] vaultSlots = {3, 6, 9};
		public int[] vaultRenown = {0, 25, 50};
	}

	public Inns inns = new Inns();
	public static final class Inns {
		public int maxJobsPerPlayer = 2;
		public boolean innkeepersAtPlayerBells = true;
	}

	public Houses houses = new Houses();

	public static final class Houses {
		public int maxMembers = 12;
	}

	public Heirlooms heirlooms = new Heirlooms();

	public static final class Heirlooms {
		public int maxRank = 3;
	}

	public Structures structures = new Structures();

	public static final class Structures {
		public int searchRadiusChunks = 100;
		/** The tighter search for quest-pointing rumours. */
		public int rumourSearchRadiusChunks = 64;
	}

	public Events events = new Events();
	public static final class Events {
		public boolean enabled = true;
		/** In-game days between events. */
		public int intervalDays = 3;
		/**
		 * fillGaps floors this at 0, and intervalDays at 1.
		 */
		public int graceDays = 7;
	}

	/** Renown thresholds for tiers 1 to 3; health factors and guard changes for tiers 0 to 3. */
	public Champions champions = new Champions();
	public static final class Champions {
		/**
		 * Must hold exactly three entries and the two arrays below exactly four, or fillGaps
		 * replaces the whole group; with these values, renown 50 reaches 15 and 45, which gives
		 * tier 2.
		 */
		public int[] tierRenown = {15, 45, 100};
		public double[] tierHealth = {0.4, 0.7, 1.0, 1.5};
		public int[] tierGuards = {-3, -1, 0, 1};
	}

	/**
	 * Pretty printing keeps the written file readable for hand editing.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * load swaps in a new object rather than changing this one, so a reference taken earlier keeps
	 * the old values.
	 */
	private static BloodlineConfig current = new BloodlineConfig();

	public static BloodlineConfig get() {
		return current;
	}

	public static void load() {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("bloodline.json");
		BloodlineConfig config = new BloodlineConfig();
		if (Files.exists(file)) {
			try {
				// Gson returns null for an empty file, and the check below keeps the defaults in
				// that case.
				BloodlineConfig read = GSON.fromJson(Files.readString(file), BloodlineConfig.class);
				if (read != null) {
					config = read;
				}
			} catch (IOException | JsonParseException e) {
				// A malformed file falls back to the defaults, and the write below then overwrites
				// it with them.
				Bloodline.LOGGER.error("Couldn't read {}, using the default settings", file, e);
			}
		}
		// Repair happens before publishing, so no reader of get sees a null group or an
		// out-of-range value.
		config.fillGaps();
		current = config;
		try {
			// On first launch the config directory may not exist yet.
			Files.createDirectories(file.getParent());
			Files.writeString(file, GSON.toJson(config));
		} catch (IOException e) {
			Bloodline.LOGGER.warn("Couldn't write {}", file, e);
		}
	}

	/** A config file older than a feature won't name it; unreadable values get sane floors. */
	private void fillGaps() {
		// A group set to null in the JSON comes back as null and is rebuilt here with its
		// defaults.
		if (families == null) {
			families = new Families();
		}
		if (renown == null) {
			renown = new Renown();
		}
		if (sacrifice == null) {
			sacrifice = new Sacrifice();
		}
		if (steward == null) {
			steward = new Steward();
		}
		if (inns == null) {
			inns = new Inns();
		}
		if (houses == null) {
			houses = new Houses();
		}
		if (heirlooms == null) {
			heirlooms = new Heirlooms();
		}
		if (structures == null) {
			structures = new Structures();
		}
		if (events == null) {
			events = new Events();
		}
		// Other code indexes these arrays by tier, so any wrong length resets the whole champions
		// group, not just the bad array.
		if (champions == null || champions.tierRenown == null || champions.tierRenown.length != 3
				|| champions.tierHealth == null || champions.tierHealth.length != 4
				|| champions.tierGuards == null || champions.tierGuards.length != 4) {
			champions = new Champions();
		}
		events.graceDays = Math.max(0, events.graceDays);
		events.intervalDays = Math.max(1, events.intervalDays);
		if (renown.actThresholds == null || renown.actThresholds.length < 4) {
			renown.actThresholds = new Renown().actThresholds;
		}
		if (steward.vaultSlots == null || steward.vaultRenown == null || steward.vaultSlots.length == 0
				|| steward.vaultSlots.length != steward.vaultRenown.length) {
			steward.vaultSlots = new Steward().vaultSlots;
			steward.vaultRenown = new Steward().vaultRenown;
		}
		families.maxTraits = Math.max(1, families.maxTraits);
		families.heirChoices = Math.max(1, Math.min(Heirs.MAX_CHOICES, families.heirChoices));
		houses.maxMembers = Math.max(1, houses.maxMembers);
		inns.maxJobsPerPlayer = Math.max(1, inns.maxJobsPerPlayer);
		// Both search radii are floored at 8 chunks, so 0 becomes 8.
		structures.searchRadiusChunks = Math.max(8, structures.searchRadiusChunks);
		structures.rumourSearchRadiusChunks = Math.max(8, structures.rumourSearchRadiusChunks);
	}
}
