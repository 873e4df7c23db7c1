// Stand-in for the game's integrated server: ticks, players, advancements and the world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.class_2989;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

public class MinecraftServer {
    private int ticks;
    private final class_3324 players = new class_3324();
    private final class_2989 advancements = new class_2989();
    private final Path worldDir;

    public MinecraftServer(String levelName) {
        this.worldDir = Paths.get("saves", levelName);
    }

    /** Counts one server tick; the example fires the end-of-tick event after it. */
    public void tick() { ticks++; }

    public int method_3780() { return ticks; }

    public class_3324 method_3760() { return players; }

    public class_2989 method_3851() { return advancements; }

    public Path method_27050(class_5218 path) { return worldDir.resolve(path.relative()); }
}
