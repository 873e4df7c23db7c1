/*
 * Checks the client combat detector, fed by attack events and aggro packets, and the boss detector
 * that scans the HUD's boss bars. Combat state moves on combat.tick(), which attack() calls after
 * each hit. Each test resets it before and after.
 */
package dev.melvoza.dcme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melvoza.dcme.detection.BossDetector;
import dev.melvoza.dcme.detection.CombatDetector;

import example.ExampleHost;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1259;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_345;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DetectorTest {
    CombatDetector combat;

    @BeforeEach
    void inWorld() {
        Game.inWorld();
        combat = DcmeClient.getCombatDetector();
        combat.reset();
    }

    @AfterEach
    void cleanUp() {
        // Clears the boss bars and combat state a test leaves behind, and calls Game.config(null)
        // after tests that switch config flags off.
        Game.CLIENT.field_1705.bossBarHud.bossBars.clear();
        combat.reset();
        Game.config(null);
    }

    /**
     * Fires the attack callback with the client player as attacker, then ticks once so the hit
     * takes effect.
     */
    void attack(class_1937 world, class_1297 target) {
        AttackEntityCallback.EVENT.invoker().interact(Game.CLIENT.field_1724, world, class_1268.field_5808, target, null);
        combat.tick();
    }

    @Test
    void ownAttacksGiveCombatUntilTheBufferRunsOut() {
        class_1937 world = Game.CLIENT.field_1687;
        // A hit on a plain class_1297 gives no combat, nor does a class_1308 hit passed with the
        // server world; only a class_1308 in the client world counts, as pve.
        attack(world, new class_1297(ExampleHost.ZOMBIE, world));
        attack(ExampleHost.serverWorld, new class_1308(ExampleHost.ZOMBIE, world));
        assertFalse(combat.isInCombat());

        attack(world, new class_1308(ExampleHost.ZOMBIE, world));
        assertTrue(combat.isInCombat());
        assertEquals("pve", combat.getCombatType());
        // The tick inside attack() plus 39 more keep combat; the 41st tick since the hit ends it
        // and clears the type.
        for (int i = 0; i < 39; i++) combat.tick();
        assertTrue(combat.isInCombat());
        combat.tick();
        assertFalse(combat.isInCombat());
        assertNull(combat.getCombatType());

        class_1657 other = new class_1657(ExampleHost.PLAYER, world);
        attack(world, other);
        assertEquals("pvp", combat.getCombatType());
        // A mob hit after a player hit leaves the type at pvp.
        attack(world, new class_1308(ExampleHost.ZOMBIE, world));
        assertEquals("pvp", combat.getCombatType());
        DcmeConfig.get().combatEnabled = false;
        // With combatEnabled off, combat ends on the next tick.
        combat.tick();
        assertFalse(combat.isInCombat());
    }

    @Test
    void teammatesAreNoCombatUnlessProtectionIsOff() {
        class_1657 mate = new class_1657(ExampleHost.PLAYER, Game.CLIENT.field_1687);
        Game.CLIENT.field_1724.team = mate.team = new class_268();
        // A hit on a teammate is ignored until pvpTeamProtection is turned off.
        attack(Game.CLIENT.field_1687, mate);
        assertFalse(combat.isInCombat());
        DcmeConfig.get().pvpTeamProtection = false;
        attack(Game.CLIENT.field_1687, mate);
        assertEquals("pvp", combat.getCombatType());
    }

    @Test
    void aggroPacketsAreParsed() {
        // The type is the text before the first '|'; the rest splits on commas with spaces trimmed
        // and the empty trailing entry dropped, so "minecraft:husk|x" stays whole.
        combat.onAggroPacket("pve|minecraft:zombie, minecraft:husk|x,");
        combat.tick();
        assertEquals(Set.of("minecraft:zombie", "minecraft:husk|x"), combat.getCombatEntities());
        // A none packet drops the zombie at once, yet isInCombat stays true from the earlier pve
        // state; a bare "pvp" gives pvp with no entities.
        combat.onAggroPacket("none|minecraft:zombie");
        assertTrue(combat.isInCombat());
        assertFalse(combat.hasCombatEntity("minecraft:zombie"));
        combat.onAggroPacket("pvp");
        combat.tick();
        assertEquals("pvp", combat.getCombatType());
        assertEquals(Set.of(), combat.getCombatEntities());
    }

    /**
     * Names with a dot go through method_43471 and the rest through method_43470, so both key
     * names and plain names are covered.
     */
    void bar(String name, class_1259.class_1260 color, class_1259.class_1261 style) {
        Game.CLIENT.field_1705.bossBarHud.bossBars.put(UUID.randomUUID(),
                new class_345(name.contains(".") ? class_2561.method_43471(name) : class_2561.method_43470(name), color, style));
    }

    static BossDetector scanned() {
        BossDetector boss = new BossDetector();
        // Ticks a fresh detector bossScanIntervalTicks times so that one scan has run.
        for (int i = 0; i < DcmeConfig.get().bossScanIntervalTicks; i++) boss.tick();
        return boss;
    }

    @Test
    void bossBarsGiveBossOrRaid() {
        bar("Wither", class_1259.class_1260.field_5783, class_1259.class_1261.field_5795);
        assertTrue(scanned().isBossBarActive());
        assertFalse(scanned().isRaidActive());

        Game.CLIENT.field_1705.bossBarHud.bossBars.clear();
        bar("Raid - Victory", class_1259.class_1260.field_5784, class_1259.class_1261.field_5791);
        assertTrue(scanned().isRaidActive());
        assertFalse(scanned().isBossBarActive());

        Game.CLIENT.field_1705.bossBarHud.bossBars.clear();
        // The key entity.minecraft.wither with the raid bar's color and style still counts as
        // boss, so the name decides; adding the raid key makes both true.
        bar("entity.minecraft.wither", class_1259.class_1260.field_5784, class_1259.class_1261.field_5791);
        assertTrue(scanned().isBossBarActive());
        assertFalse(scanned().isRaidActive());
        bar("event.minecraft.raid", class_1259.class_1260.field_5784, class_1259.class_1261.field_5791);
        assertTrue(scanned().isRaidActive());
        assertTrue(scanned().isBossBarActive());

        BossDetector boss = new BossDetector();
        // One tick on a fresh detector has not scanned yet, so no boss bar shows though one is
        // present.
        boss.tick();
        assertFalse(boss.isBossBarActive());
        DcmeConfig.get().bossBarsEnabled = false;
        assertFalse(scanned().isBossBarActive());
        DcmeConfig.get().bossBarsEnabled = true;
        boss = scanned();
        // With bossEnabled off, the next tick clears both the boss and raid flags.
        DcmeConfig.get().bossEnabled = false;
        boss.tick();
        assertFalse(boss.isBossBarActive() || boss.isRaidActive());
    }
}
