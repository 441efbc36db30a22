/*
 * Tests for NativeAudioBootstrap.install and AudioCompat construction, using temporary jars built
 * in a per-test temp directory. The refusal tests pass install a stream of a one-entry jar, a
 * cache directory, the file name ff-3.5.0, EMPTY_SHA as the expected hash and a size, then check
 * the IOException message prefix. The start test registers a jar nesting the bundled binary under
 * dragnsounds and points os.name, os.arch and java.io.tmpdir at Linux, amd64 and the temp
 * directory before constructing AudioCompat twice.
 */
package cvp.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.JarURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class AudioCompatTest {
    static final String ENTRY = "ws/schild/jave/nativebin/ff";
    // SHA-256 of no bytes
    static final String EMPTY_SHA = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    @TempDir
    Path dir;

    /**
     * Writes a single-entry zip, so calling again with the same name overwrites the earlier jar.
     */
    Path jar(String name, String entry, byte[] data) throws IOException {
        Path jar = dir.resolve(name);
        try (var zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
        }
        return jar;
    }

    /**
     * Only empty data with size 0 can match EMPTY_SHA, so every other combination fails on hash or
     * size.
     */
    void refuses(String why, Path cache, String entry, String data, long size) throws IOException {
        Path jar = jar("t.jar", entry, data.getBytes());
        String message = assertThrows(IOException.class, () -> NativeAudioBootstrap.install(
                Files.newInputStream(jar), cache, "ff-3.5.0", EMPTY_SHA, size)).getMessage();
        assertTrue(message.startsWith(why), message);
    }

    @Test
    void startInstallsThenReusesBundledBinary() throws Exception {
        var url = getClass().getResource("/ws/schild/jave/nativebin/ffmpeg-amd64");
        // Finds the jar file holding the test resource so its whole bytes can be nested inside the
        // mod jar.
        Path nested = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
        ModList.get().add("dragnsounds", jar("dragnsounds.jar",
                "META-INF/jars/jave-nativebin-linux64-3.5.0.jar", Files.readAllBytes(nested)));
        String[] keys = {"os.name", "os.arch", "java.io.tmpdir"}, old = new String[keys.length];
        String[] values = {"Linux", "amd64", dir.toString()};
        // setProperty returns the previous value, kept in old for the finally block.
        for (int i = 0; i < keys.length; i++) old[i] = System.setProperty(keys[i], values[i]);
        try {
            new AudioCompat();
            Path binary = dir.resolve("jave/ffmpeg-amd64-3.5.0");
            var time = Files.getLastModifiedTime(binary);
            assertEquals(77_173_696L, Files.size(binary));
            assertTrue(Files.isExecutable(binary));
            // A second construction must reuse the installed binary, so its modification time
            // stays unchanged.
            new AudioCompat();
            assertEquals(time, Files.getLastModifiedTime(binary));
        } finally {
            for (int i = 0; i < keys.length; i++) System.setProperty(keys[i], old[i]);
        }
    }

    @Test
    void refusesOtherBytesOrNoEntryAndLeavesNothing() throws Exception {
        Path cache = dir.resolve("cache");
        refuses("Native audio SHA-256 mismatch", cache, ENTRY, "a", 1);
        // A jar lacking ENTRY is refused with the hash message even though its empty data would
        // match EMPTY_SHA.
        refuses("Native audio SHA-256 mismatch", cache, "other", "", 0);
        // Both refusals must leave only the lock file behind.
        try (var files = Files.list(cache)) {
            assertEquals(List.of(cache.resolve("cvp-native-audio.lock")), files.toList());
        }
    }

    @Test
    void refusesEntryOfOtherSize() throws Exception {
        // Two bytes against a size of 1 exceed it, while no bytes against 1 are truncated.
        refuses("Bundled binary exceeds expected size", dir, ENTRY, "ab", 1);
        refuses("Truncated bundled binary", dir, ENTRY, "", 1);
    }

    @Test
    void refusesDifferingBinaryOrLinkedCache() throws Exception {
        Files.writeString(dir.resolve("ff-3.5.0"), "x");
        refuses("Existing JAVE binary differs", dir, ENTRY, "", 0);
        // The refused install must leave the existing file untouched.
        assertEquals("x", Files.readString(dir.resolve("ff-3.5.0")));
        refuses("Refusing linked audio cache", Files.createSymbolicLink(dir.resolve("link"), dir), ENTRY, "", 0);
    }
}
