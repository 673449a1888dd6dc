/*
 * Stores per-crypt progress flags as world saved data, keyed by a string. Callers fetch a Crypt
 * through get, which creates a default entry on first lookup, and change its public fields
 * directly; forget deletes an entry and marks the data dirty.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.quavetix.bloodline.Bloodline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The progress of each crypt, keyed by crypt.
 */
public class CryptState extends SavedData {
    public static class Crypt {
        /**
         * Every key is optional, so an absent flag reads as false and an absent chest position as
         * 0.
         */
        public static final Codec<Crypt> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("sigil_hidden", false).forGetter(c -> c.sigilHidden),
                Codec.BOOL.optionalFieldOf("flames_lit", false).forGetter(c -> c.flamesLit),
                Codec.BOOL.optionalFieldOf("opened", false).forGetter(c -> c.opened),
                Codec.BOOL.optionalFieldOf("cleared", false).forGetter(c -> c.cleared),
                Codec.LONG.optionalFieldOf("sigil_chest", 0L).forGetter(c -> c.sigilChest)
        ).apply(i, Crypt::new));

        public boolean sigilHidden;
        public boolean flamesLit;
        public boolean opened;
        public boolean cleared;
        /** Packed position of the sigil chest; 0 when unset. */
        public long sigilChest;

        public Crypt() {}

        /**
         * Used only by the codec; new crypts come from the no-argument constructor, which leaves
         * every field false or 0.
         */
        private Crypt(boolean sigilHidden, boolean flamesLit, boolean opened, boolean cleared, long sigilChest) {
            this.sigilHidden = sigilHidden;
            this.flamesLit = flamesLit;
            this.opened = opened;
            this.cleared = cleared;
            this.sigilChest = sigilChest;
        }
    }

    /**
     * The saved form is one object with the crypts map under a crypts key; decoding goes through
     * the private constructor.
     */
    private static final Codec<CryptState> CODEC = Codec.unboundedMap(Codec.STRING, Crypt.CODEC)
            .fieldOf("crypts").codec()
            .xmap(CryptState::new, s -> s.crypts);

    public static final SavedDataType<CryptState> TYPE =
            new SavedDataType<>(Bloodline.id("crypts"),
                    CryptState::new, CODEC, null);

    private final Map<String, Crypt> crypts;

    public CryptState() {
        this(Map.of());
    }

    private CryptState(Map<String, Crypt> crypts) {
        // Copied so a decoded immutable map can still take new entries.
        this.crypts = new HashMap<>(crypts);
    }

    public static CryptState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Never returns null: an unknown key gets a new all-default Crypt that stays in the map.
     */
    public Crypt get(String key) {
        return crypts.computeIfAbsent(key, k -> new Crypt());
    }

    public void forget(String key) {
        crypts.remove(key);
        setDirty();
    }
}
