/*
 * Extracts a named executable from a jar stream into a cache directory and returns its path,
 * requiring exactly the expected length and lowercase hex SHA-256 digest. While an exclusive file
 * lock is held, an existing binary is either verified and reused, or a new one is written to a
 * temporary file, verified and atomically renamed into place. A differing file is never replaced;
 * an exception is thrown instead.
 */
package cvp.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class NativeAudioBootstrap {
    /**
     * The hash must be lowercase hex because it is compared with equals against the output of
     * digest.
     */
    public static Path install(InputStream jarStream, Path cache, String file, String hash, long size) throws Exception {
        Files.createDirectories(cache);
        if (Files.isSymbolicLink(cache)) throw new IOException("Refusing linked audio cache");
        Path binary = cache.resolve(file);
        Path lock = cache.resolve("cvp-native-audio.lock");
        if (Files.isSymbolicLink(lock)) throw new IOException("Refusing linked audio lock");
        // The file lock serialises installs between concurrently starting game instances.
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            // NOFOLLOW_LINKS makes even a dangling link count as present, so it is rejected rather
            // than overwritten; size is compared first so hashing only runs on a file of the right
            // length.
            if (Files.exists(binary, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(binary) || Files.size(binary) != size || !digest(binary).equals(hash)) {
                    throw new IOException("Existing JAVE binary differs; it was not overwritten: " + binary);
                }
                executable(binary);
                return binary;
            }
            Path temporary = Files.createTempFile(cache, "cvp-ffmpeg-", ".part");
            try {
                boolean found = false;
                try (var zip = new ZipInputStream(jarStream)) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        // Inside the jar the binary is stored without the version suffix.
                        if (!entry.getName().equals("ws/schild/jave/nativebin/" + file.replace("-3.5.0", ""))) continue;
                        try (var out = Files.newOutputStream(temporary)) {
                            long copied = 0;
                            byte[] buffer = new byte[65536];
                            for (int n; (n = zip.read(buffer)) != -1; ) {
                                copied += n;
                                // Checking inside the loop stops at the first chunk that carries
                                // the total past size, before that chunk is written.
                                if (copied > size) throw new IOException("Bundled binary exceeds expected size");
                                out.write(buffer, 0, n);
                            }
                            if (copied != size) throw new IOException("Truncated bundled binary");
                        }
                        found = true;
                        break;
                    }
                }
                // found stays false when no entry has the expected name.
                if (!found || !digest(temporary).equals(hash)) throw new IOException("Native audio SHA-256 mismatch");
                executable(temporary);
                // The final name only ever appears with verified contents; a file system that
                // cannot rename atomically throws instead.
                Files.move(temporary, binary, StandardCopyOption.ATOMIC_MOVE);
                return binary;
            } finally {
                // After a successful move this does nothing; on any failure it removes the partial
                // copy.
                Files.deleteIfExists(temporary);
            }
        }
    }

    private static String digest(Path path) throws Exception {
        var sha = MessageDigest.getInstance("SHA-256");
        try (var in = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) sha.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(sha.digest());
    }

    /**
     * Grants owner-only read, write and execute where POSIX permissions exist; elsewhere the file
     * is left unchanged.
     */
    private static void executable(Path path) throws IOException {
        if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwx------"));
        }
    }
}
