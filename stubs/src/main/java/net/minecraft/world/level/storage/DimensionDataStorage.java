// Stand-in for Minecraft's DimensionDataStorage: saved data by type, in data/<namespace>/<path>.json via its codec.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    // The saved copy when there is a readable one, else a new instance; unreadable data is logged and replaced.
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> {
            Path file = file(type);
            if (Files.exists(file)) {
                try {
                    // This stub reads plain JSON and skips any data fixing, since dataFixType is
                    // never used; Minecraft reads compressed NBT .dat files and runs them through
                    // the data fixer first.
                    return type.codec().decode(JsonParser.parseString(Files.readString(file)));
                } catch (IOException | RuntimeException e) {
                    System.err.println("Error loading saved data " + type.id() + ": " + e);
                }
            }
            return type.constructor().get();
        });
    }

    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty())
                return;
            try {
                Path file = file(type);
                Files.createDirectories(file.getParent());
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create()
                        .toJson(((SavedDataType<SavedData>) type).codec().encode(data)));
                data.setDirty(false);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
