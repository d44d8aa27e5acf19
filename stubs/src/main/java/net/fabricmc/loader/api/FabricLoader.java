// Stand-in for Fabric Loader: its config folder is config/ in the game
// directory, run/ unless the system property fabric.gameDir names another.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Path.of(System.getProperty("fabric.gameDir", "run"), "config"); }
}
