/*
 * When the mod loader constructs this mod, it finds the native converter jar for the current
 * platform inside the "dragnsounds" mod file and passes its stream to
 * NativeAudioBootstrap.install, which extracts and verifies the binary into a jave folder under
 * the JVM temp directory. Any system other than amd64 Windows or Linux makes the constructor
 * return without doing anything.
 */
package cvp.audio;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod("cvp_audio_compat")
public final class AudioCompat {
    public AudioCompat() throws Exception {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (!System.getProperty("os.arch").equals("amd64")) return;
        boolean windows = os.contains("windows");
        if (!windows && !os.contains("linux")) return;
        String platform = windows ? "win64" : "linux64";
        String file = "ffmpeg-amd64-3.5.0" + (windows ? ".exe" : "");
        String hash = windows
                ? "8436760af8f81c95eff92d854a7684e6d3cedb872888420359fc45c8eb2664ac"
                : "3ea58083710f63bf920b16c7d5d24ae081e7d731f57a656fed11af0410d4eb48";
        // Expected byte length, checked together with the hash for both newly extracted and
        // already present binaries.
        long size = windows ? 77_399_040L : 77_173_696L;
        try (InputStream input = Files.newInputStream(ModList.get().getModFileById("dragnsounds")
                .getFile().findResource("META-INF/jars/jave-nativebin-" + platform + "-3.5.0.jar"))) {
            Path binary = NativeAudioBootstrap.install(input,
                    Path.of(System.getProperty("java.io.tmpdir"), "jave"), file, hash, size);
            LoggerFactory.getLogger("CVP Audio Compatibility").info("Verified bundled audio converter: {}", binary);
        }
    }
}
