// Stand-in for the game's class_6880 (registry entry) and its class_6883 (reference): a value with
// its key and tags.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A plain class holding key, value and copied tags, unlike the game's class_6880, which is an
 * interface.
 */
public class class_6880<T> {
    private final class_5321<T> key;
    private final T value;
    final Set<class_6862<T>> tags = new LinkedHashSet<>();

    public class_6880(class_5321<T> key, T value, Set<class_6862<T>> tags) {
        this.key = key;
        this.value = value;
        this.tags.addAll(tags);
    }

    public T comp_349() { return value; }

    public Optional<class_5321<T>> method_40230() { return Optional.ofNullable(key); }

    public Stream<class_6862<T>> method_40228() { return tags.stream(); }

    public boolean method_40220(class_6862<T> tag) { return tags.contains(tag); }

    public static class class_6883<T> extends class_6880<T> {
        public class_6883(class_5321<T> key, T value) {
            super(key, value, Set.of());
        }
    }
}
