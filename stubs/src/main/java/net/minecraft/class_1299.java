// Stand-in for the game's class_1299 (entity type); its id comes from class_7923.field_41177.
package net.minecraft;

public class class_1299<T extends class_1297> {
}
