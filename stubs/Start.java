// Example start: does the game's part, registering each dragnsounds=path/to.jar, then constructing the mod.
import java.nio.file.Path;

import net.neoforged.fml.ModList;

public final class Start {
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            ModList.get().add(pair[0], Path.of(pair[1]));
        }
        new cvp.audio.AudioCompat();
    }
}
