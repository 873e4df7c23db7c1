// Stand-in for the game's class_2378 (registry): a map of ids to values, with tags.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class class_2378<T> {
    private final Map<class_2960, class_6880.class_6883<T>> entries = new LinkedHashMap<>();

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        // Registering an id twice replaces the entry here, whereas the game's registry refuses a
        // duplicate key.
        registry.entries.put(id, new class_6880.class_6883<>(new class_5321<>(id), value));
        return value;
    }

    /** Adds a tag to a registered entry (what the game's tag loading does). */
    public void tag(class_2960 id, class_6862<T> tag) {
        entries.get(id).tags.add(tag);
    }

    public class_2960 method_10221(T value) {
        for (var e : entries.entrySet()) {
            if (e.getValue().comp_349() == value) return e.getKey();
        }
        return null;
    }

    public T method_10223(class_2960 id) {
        class_6880.class_6883<T> ref = entries.get(id);
        return ref != null ? ref.comp_349() : null;
    }

    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        return entries.values().stream()
                .collect(Collectors.toMap(r -> r.method_40230().get(), class_6880::comp_349,
                        (a, b) -> a, LinkedHashMap::new))
                .entrySet();
    }

    public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key) {
        return Optional.ofNullable(entries.get(key.method_29177()));
    }
}
