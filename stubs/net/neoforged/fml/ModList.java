// Stand-in for NeoForge's ModList; the game provides the real one.
package net.neoforged.fml;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class ModList {
    private static final ModList LIST = new ModList();
    private final Map<String, FileSystem> jars = new HashMap<>();

    public static ModList get() {
        return LIST;
    }

    // The game finds mod files itself and reads each through a zip file system; the start example registers them here.
    public void add(String id, Path jar) throws IOException {
        jars.put(id, FileSystems.newFileSystem(jar));
    }

    /**
     * An unknown id wraps null here; NeoForge returns null instead.
     */
    public ModFile getModFileById(String id) {
        return new ModFile(jars.get(id));
    }

    public record ModFile(FileSystem jar) {
        public ModFile getFile() {
            return this;
        }

        public Path findResource(String name) {
            return jar.getPath(name);
        }
    }
}
