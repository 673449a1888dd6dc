package io.github.quavetix.bloodline;

import io.github.quavetix.bloodline.data.House;
import io.github.quavetix.bloodline.data.Lineage;
import io.github.quavetix.bloodline.data.Quest;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A house's renown: how it changes, what each deed is worth, and what each act of an oath asks.
 */
public final class Renown {
    private Renown() {}

    private static BloodlineConfig.Renown settings() {
        return BloodlineConfig.get().renown;
    }

    /** Adds to the house's renown (a negative amount takes away) and tells the player why. */
    public static void change(ServerPlayer player, Lineage lineage, int amount, Component reason) {
        if (amount == 0) {
            return;
        }
        lineage.house.renown += amount;
        player.sendSystemMessage(Text.t("renown.change", (amount > 0 ? "+" : "") + amount, reason)
                .withStyle(amount > 0 ? ChatFormatting.YELLOW : ChatFormatting.RED));
        Lineages.markDirty(player.level().getServer());
        // Oath acts wait on renown, so a gain may start the next one.
        if (amount > 0) {
            Questlines.resume(player, lineage);
        }
    }

    public static int debtInherited() {
        return settings().debtInherited;
    }

    public static int debtForgotten() {
        return settings().debtForgotten;
    }

    public static int actCompleted() {
        return settings().actCompleted;
    }

    /** The renown each fulfilled oath adds to every act of the next. */
    public static int perFulfilledOath() {
        return settings().perFulfilledOath;
    }

    /** What a finished duty is worth. Oath steps pay nothing: their acts pay on completion. */
    public static int forDuty(Quest quest) {
        BloodlineConfig.Renown renown = settings();
        return switch (quest.type) {
            case BLOOD_DEBT -> renown.bloodDebt;
            case UNFINISHED_BUSINESS -> renown.unfinishedBusiness;
            case RESTING_PLACE -> renown.restingPlace;
            case FOUNDING -> renown.foundingGoal;
            case PREPARATION -> renown.preparation;
            case INN -> renown.innJob;
            case EVENT -> renown.familyEvent;
            case QUESTLINE -> quest.line.filter("reclaim"::equals).isPresent() ? renown.reclaimedHeirloom : 0;
        };
    }

    /** The renown a house needs to begin this act (counted from 0). */
    public static int forAct(House house, int act) {
        int[] thresholds = settings().actThresholds;
        return thresholds[Math.min(act, thresholds.length - 1)]
                + settings().perFulfilledOath * house.fulfilledOaths.size();
    }
}
