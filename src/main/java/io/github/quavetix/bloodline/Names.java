package io.github.quavetix.bloodline;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Given names, family names and Roman numerals. Names are drawn from the given random alone, so a
 * seeded random always names the same people.
 */
public final class Names {
    private static final List<String> GIVEN = List.of(
            "Aldric", "Brenna", "Cedric", "Dagny", "Edmund", "Freya", "Gareth", "Hilde",
            "Isolde", "Jorun", "Kendra", "Leoric", "Maren", "Niall", "Osric", "Petra",
            "Quinlan", "Rowena", "Sigrid", "Tristan", "Ulric", "Vera", "Wynn", "Yrsa",
            "Alaric", "Beatrix", "Corwin", "Elspeth", "Finnian", "Gwendolyn", "Halvard", "Ingrid",
            "Lucan", "Mabel", "Orla", "Roderick", "Seren", "Tamsin", "Wilhelm", "Ysolde");

    private static final List<String> HOUSES = List.of(
            "Ashford", "Blackwood", "Thornfield", "Ravensgate", "Stormholt", "Greymere", "Hollowell",
            "Ironbrook", "Merrow", "Oakenshaw", "Redfern", "Silverlake", "Wolfden", "Harrowgate",
            "Duskmoor", "Emberly", "Fallowmere", "Kestrel", "Larkspur", "Whitmore", "Brightwater",
            "Coldharbour", "Amberley", "Stonebridge", "Vale");

    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] SYMBOLS =
            {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private Names() {}

    /** A given name other than {@code avoid}; an empty {@code avoid} avoids nothing. */
    public static String given(RandomSource random, String avoid) {
        String name;
        do {
            name = GIVEN.get(random.nextInt(GIVEN.size()));
        } while (name.equals(avoid));
        return name;
    }

    /** A bare family name, without "House ". */
    public static String house(RandomSource random) {
        return HOUSES.get(random.nextInt(HOUSES.size()));
    }

    public static String numeral(int number) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < VALUES.length; i++) {
            for (; number >= VALUES[i]; number -= VALUES[i]) {
                out.append(SYMBOLS[i]);
            }
        }
        return out.toString();
    }
}
