// Stand-in for the game's class_2989 (the server's advancement loader).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_2989 {
    public final List<class_8779> advancements = new ArrayList<>();

    public Collection<class_8779> method_12893() { return advancements; }
}
