// Stand-in for Minecraft's ByteBufCodecs: var-ints, UTF-8 strings and size-limited lists on netty buffers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
    private static final int MAX_STRING = 32767;

    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
            StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> {
        // For these size limits Minecraft throws netty's EncoderException or DecoderException, not
        // IllegalArgumentException.
        if (s.length() > MAX_STRING)
            throw new IllegalArgumentException("String too long: " + s.length() + " > " + MAX_STRING);
        writeUtf(buf, s);
    }, buf -> {
        String s = readUtf(buf);
        if (s.length() > MAX_STRING)
            throw new IllegalArgumentException("String too long: " + s.length() + " > " + MAX_STRING);
        return s;
    });

    private ByteBufCodecs() {
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> StreamCodec.of((buf, list) -> {
            if (list.size() > max)
                throw new IllegalArgumentException("List too long: " + list.size() + " > " + max);
            writeVarInt(buf, list.size());
            list.forEach(v -> codec.encode(buf, v));
        }, buf -> {
            int n = readVarInt(buf);
            if (n > max)
                throw new IllegalArgumentException("List too long: " + n + " > " + max);
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++)
                out.add(codec.decode(buf));
            return out;
        });
    }

    static void writeVarInt(ByteBuf buf, int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
    }

    static int readVarInt(ByteBuf buf) {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return v;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public static void writeUtf(ByteBuf buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf) {
        // The length read, even a negative one, goes straight to the array here, whereas
        // Minecraft's reader first rejects one below zero or above three bytes per allowed
        // character.
        byte[] bytes = new byte[readVarInt(buf)];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
