// Stand-in for the game's class_332 (draw context): records the text drawn, so that a screen can be
// printed as lines of text.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class class_332 {
    public record Drawn(int x, int y, String text) {
    }

    public final List<Drawn> drawn = new ArrayList<>();

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawn.add(new Drawn(centerX, y, text.getString()));
    }

    /** The drawn text, one line per y, each line's texts left to right. */
    public List<String> lines() {
        Map<Integer, List<Drawn>> rows = new TreeMap<>(drawn.stream().collect(Collectors.groupingBy(Drawn::y)));
        return rows.values().stream()
                .map(row -> row.stream().sorted(Comparator.comparingInt(Drawn::x)).map(Drawn::text)
                        .collect(Collectors.joining("  |  ")))
                .collect(Collectors.toList());
    }
}
