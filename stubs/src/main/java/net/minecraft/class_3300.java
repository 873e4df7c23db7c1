// Stand-in for the game's class_3300 (resource manager): serves assets/<namespace>/<path> from
// every folder and jar on the classpath.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

public class class_3300 {
    private final Map<class_2960, class_3298> index = new LinkedHashMap<>();

    public class_3300() {
        try {
            // Only assets folders found on the classpath are indexed, once and never reloaded, so
            // data files are never found; an id in several roots keeps the last one the class
            // loader lists, not the top resource pack's, as it would in the game.
            Enumeration<URL> roots = class_3300.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    JarURLConnection jar = (JarURLConnection) root.openConnection();
                    for (JarEntry e : java.util.Collections.list(jar.getJarFile().entries())) {
                        if (!e.isDirectory() && e.getName().startsWith("assets/")) {
                            add(e.getName().substring(7), new URL("jar:" + jar.getJarFileURL() + "!/" + e.getName()));
                        }
                    }
                } else {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            add(dir.relativize(p).toString().replace('\\', '/'), p.toUri().toURL());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void add(String relative, URL url) {
        int slash = relative.indexOf('/');
        class_2960 id = slash > 0 ? class_2960.method_12829(relative.substring(0, slash) + ":" + relative.substring(slash + 1)) : null;
        if (id != null) index.put(id, new class_3298(url));
    }

    public Map<class_2960, class_3298> method_14488(String prefix, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new LinkedHashMap<>();
        index.forEach((id, r) -> {
            if (id.method_12832().startsWith(prefix + "/") && filter.test(id)) found.put(id, r);
        });
        return found;
    }

    public Optional<class_3298> method_14486(class_2960 id) { return Optional.ofNullable(index.get(id)); }
}
