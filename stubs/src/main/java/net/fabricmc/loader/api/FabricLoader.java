// Stand-in for Fabric Loader's FabricLoader: the config folder, and the mod read from the
// fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /** config/ under the working directory, which is the game folder. */
    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }

    public Optional<ModContainer> getModContainer(String id) {
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) return Optional.empty();
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!id.equals(mod.get("id").getAsString())) return Optional.empty();
            String version = mod.get("version").getAsString();
            return Optional.of(() -> () -> () -> version);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
