// Stand-in for NeoForge's ModList; the game provides the real one.
package net.neoforged.fml;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class ModList {
    private static final ModList LIST = new ModList();
    private final Map<String, Path> jars = new HashMap<>();

    public static ModList get() {
        return LIST;
    }

    // The game finds mod files itself; the start example registers them here.
    public void add(String id, Path jar) {
        jars.put(id, jar);
    }

    public ModFile getModFileById(String id) {
        return new ModFile(jars.get(id));
    }

    public record ModFile(Path jar) {
        public ModFile getFile() {
            return this;
        }

        // The game reads a mod file through a zip file system.
        public Path findResource(String name) throws IOException {
            return FileSystems.newFileSystem(jar).getPath(name);
        }
    }
}
