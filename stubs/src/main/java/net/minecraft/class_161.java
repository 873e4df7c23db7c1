// Stand-in for the game's class_161 (advancement), whose display is optional.
package net.minecraft;

import java.util.Optional;

public record class_161(Optional<class_185> comp_1913) {
}
