/*
 * Immutable record of an event tied to one member's UUID, expiring on a given day, plus its codec.
 * Only detail may be absent when decoding; type, member and expires_day are required, and the UUID
 * is written in string form.
 */
package io.github.quavetix.bloodline.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A consequence waiting for a member, expiring on the given day.
 */
public record PendingEvent(String type, String detail, UUID member, int expiresDay) {
    public static final Codec<PendingEvent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(PendingEvent::type),
            Codec.STRING.optionalFieldOf("detail", "").forGetter(PendingEvent::detail),
            UUIDUtil.STRING_CODEC.fieldOf("member").forGetter(PendingEvent::member),
            Codec.INT.fieldOf("expires_day").forGetter(PendingEvent::expiresDay)
    ).apply(i, PendingEvent::new));
}
