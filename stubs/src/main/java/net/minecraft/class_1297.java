// Stand-in for the game's class_1297 (entity), with the living-entity members the mod reads.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_1297 {
    public final UUID uuid = UUID.randomUUID();
    public final class_1299<?> type;
    public class_1937 world;
    public double x, y, z;
    public float health = 20.0f;
    public boolean removed, submerged, inLava, sleeping, fallFlying, swimming, sprinting, sneaking;
    public class_268 team;
    public class_1297 vehicle;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public UUID method_5667() { return uuid; }

    public class_1299<?> method_5864() { return type; }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double method_23318() { return y; }

    /**
     * Every entity gets the same 0.6 by 1.8 box around its feet here, whereas the game sizes the
     * box from the entity type's dimensions.
     */
    public class_238 method_5829() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public class_268 method_5781() { return team; }

    public class_1297 method_5854() { return vehicle; }

    public boolean method_5765() { return vehicle != null; }

    public float method_6032() { return health; }

    public boolean method_29504() { return health <= 0.0f; }

    /**
     * Health counts for every entity here; in the game only living entities check it.
     */
    public boolean method_5805() { return !removed && health > 0.0f; }

    public boolean method_5869() { return submerged; }

    public boolean method_5771() { return inLava; }

    public boolean method_6113() { return sleeping; }

    public boolean method_6128() { return fallFlying; }

    public boolean method_5681() { return swimming; }

    public boolean method_5624() { return sprinting; }

    public boolean method_5715() { return sneaking; }

    public MinecraftServer method_5682() { return world.method_8503(); }
}
