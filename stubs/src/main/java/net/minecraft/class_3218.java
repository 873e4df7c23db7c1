// Stand-in for the game's class_3218 (server world), with its placed structures.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    public final class_5138 structures = new class_5138();

    public class_3218(class_5321<class_1937> key, MinecraftServer server) { super(false, key, server); }

    public class_5138 method_27056() { return structures; }
}
