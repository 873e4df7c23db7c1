// Stand-in for the game's class_2561 (text): a literal string or a translatable key.
package net.minecraft;

public class class_2561 {
    private final Object content;

    private class_2561(Object content) { this.content = content; }

    public static class_2561 method_43470(String literal) { return new class_2561(literal); }

    public static class_2561 method_43471(String key) { return new class_2561(new class_2588(key)); }

    /** The literal string, or the class_2588 of a translatable text. */
    public Object method_10851() { return content; }

    public String getString() {
        return content instanceof class_2588 t ? t.method_11022() : (String) content;
    }

    @Override
    public String toString() { return getString(); }
}
