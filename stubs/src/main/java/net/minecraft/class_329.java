// Stand-in for the game's class_329 (in-game HUD), which holds the boss bar HUD.
package net.minecraft;

public class class_329 {
    public class_337 bossBarHud = new class_337();

    public class_337 method_1740() { return bossBarHud; }
}
