/*
 * Runs the mod end to end: each test starts it from its entrypoints and points it at a local HTTP
 * server that plays the website. It then types /ncpreview lines and checks the chat reply and the
 * block display entities in the level. Load answers land only after later client ticks, so await
 * keeps ticking until one arrives. The Minecraft instance is one shared object, so start resets
 * its level, player and config folder before each test. The last tests call BuildPayload and
 * PreviewConfig directly.
 */
package net.evlaria.fabric.preview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a player runs it (the mod started from fabric.mod.json, typed /ncpreview
 *  lines), then the rules under them. */
final class EvlaRiaPreviewModTest {

    /**
     * The reply a preview command gives before any load, after clear, or once the preview is
     * forgotten.
     */
    private static final String NO_PREVIEW = "Error: No preview loaded. Use /ncpreview <share code>.";
    private static final List<String> STONE = List.of("minecraft:stone");

    /**
     * A fresh folder per test; start points fabric.gameDir at it, so the mod's config file lands
     * in its config folder.
     */
    @TempDir Path game;
    /**
     * One client object for all tests, which is why start replaces its level and resets the
     * player.
     */
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Share code to the JSON the local website serves for it; start adds DEMO and some tests add
     * more.
     */
    private final Map<String, String> builds = new HashMap<>();
    /**
     * Every line the commands send, in order, with errors carrying their Error: prefix.
     */
    private final List<String> chat = new ArrayList<>();
    private HttpServer website;
    private CommandDispatcher<FabricClientCommandSource> dispatcher;

    /** A build payload as the website serves it; indices as given, or gzipped from {@code index}. */
    private static String payload(int sx, int sy, int sz, List<String> palette, String indices, int... index) throws IOException {
        // Each index is written as two bytes, low then high, so 3 becomes 3, 0 and 258 becomes 2,
        // 1.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(raw)) {
            for (int i : index) gzip.write(new byte[] {(byte) i, (byte) (i >> 8)});
        }
        // A non-null indices string is used as it is, so tests can send text that is not base64 or
        // not gzip.
        return String.format("{\"name\": \"Demo\", \"size\": {\"x\": %d, \"y\": %d, \"z\": %d}, \"palette\": %s, \"indices\": \"%s\"}",
            sx, sy, sz, new Gson().toJson(palette), indices != null ? indices : Base64.getEncoder().encodeToString(raw.toByteArray()));
    }

    /** A new game directory, level and player; the website serves DEMO, a state that does not parse at (1, 0, 1). */
    @BeforeEach
    void start() throws Exception {
        System.setProperty("fabric.gameDir", game.toString());
        mc.level = new ClientLevel();
        mc.player.position = new BlockPos(0, 64, 0);
        mc.player.target = null;
        // Cells run x first, then z, then y. These eight indices put stone at (0,0,0), (1,0,0) and
        // (0,0,1), Bad! at (1,0,1), stairs at (0,1,0) and air in the rest. Five entities show,
        // with Bad! as tinted glass.
        builds.put("DEMO", payload(2, 2, 2, List.of("minecraft:air", "minecraft:stone", "minecraft:oak_stairs[facing=north]", "Bad!"),
            null, 1, 1, 1, 3, 2, 0, 0, 0));
        // Port 0 takes any free port, which is read back when the api line is built.
        website = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        website.createContext("/api/builds/", x -> {
            // Drops the 12 characters of /api/builds/. The lookup is case-sensitive, so the
            // lower-case codes typed in tests must reach it upper-cased.
            String code = x.getRequestURI().getPath().substring(12);
            byte[] body = builds.getOrDefault(code, "").getBytes();
            // Known codes give 200, OOPS gives 500 and any other code 404; a length of -1 tells
            // HttpServer there is no body.
            x.sendResponseHeaders(builds.containsKey(code) ? 200 : code.equals("OOPS") ? 500 : 404, body.length > 0 ? body.length : -1);
            x.getResponseBody().write(body);
            x.close();
        });
        website.start();
        // Runs the mod's entrypoints again and registers its commands on a new dispatcher.
        dispatcher = Minecraft.start();
        // This also saves the URL to the config file, which later tests read and edit.
        run("ncpreview api http://127.0.0.1:" + website.getAddress().getPort());
    }

    @AfterEach
    void stop() { website.stop(0); }

    /** Runs a typed command; returns the last chat line. */
    private String run(String line) throws CommandSyntaxException {
        // A line the dispatcher cannot parse throws CommandSyntaxException and adds nothing to
        // chat.
        dispatcher.execute(line, new FabricClientCommandSource(chat::add));
        // Fails if the command sent no line at all.
        return chat.get(chat.size() - 1);
    }

    /** Runs a load and ticks the game until its answer arrives. */
    private String await(String line) throws Exception {
        // Counts the one line run adds at once; the loop then waits for the line after it.
        int said = chat.size() + 1;
        run(line);
        // Up to 500 rounds of a 10 ms sleep plus a tick, about five seconds, where each tick runs
        // the queued tasks. On timeout it still returns the last line.
        for (int i = 0; i < 500 && chat.size() == said; i++, mc.tick()) Thread.sleep(10);
        return chat.get(chat.size() - 1);
    }

    /**
     * Each display entity prints as its block state and position, in the order it was added.
     */
    private List<String> entities() { return mc.level.entities().stream().map(String::valueOf).toList(); }

    @Test
    void loadsTheModWithTheUserConfig() throws Exception {
        // Written before the restart; the reply shows the spaces and trailing slashes removed.
        Files.writeString(game.resolve("config/evlaria-preview.json"), "{\"apiBase\": \" http://evlaria.test// \"}");
        dispatcher = Minecraft.start();
        assertEquals("Website: http://evlaria.test", run("ncpreview api"));
    }

    @Test
    void showsTheBuildAboveTheBlockLookedAtElseAtTheFeet() throws Exception {
        // The build goes one block above the block looked at, so y 63 becomes 64.
        mc.player.target = new BlockPos(10, 63, 5);
        assertEquals("Showing \"Demo\" 2×2×2 at 10, 64, 5. /ncpreview move|rotate|here|clear", await("ncpreview demo"));
        assertEquals(List.of("minecraft:stone at 10.0, 64.0, 5.0", "minecraft:stone at 11.0, 64.0, 5.0",
            "minecraft:stone at 10.0, 64.0, 6.0", "minecraft:tinted_glass at 11.0, 64.0, 6.0",
            "minecraft:oak_stairs[facing=north] at 10.0, 65.0, 5.0"), entities());
        mc.player.target = null;
        // With no target it goes to the player's position, still 0, 64, 0.
        assertTrue(await("ncpreview DEMO").contains(" at 0, 64, 0. "));
        // A second load replaces the first, leaving five entities, not ten.
        assertEquals(5, entities().size());
    }

    @Test
    void answersEachLoadError() throws Exception {
        builds.put("JUNK", "{}");
        // Refused before any request, so run is enough and await is not needed.
        assertEquals("Error: That is not a share code.", run("ncpreview a.b"));
        // The code is upper-cased, both for the request and in the message.
        assertEquals("Error: Build NOPE not found (or expired).", await("ncpreview nope"));
        assertEquals("Error: Website answered HTTP 500.", await("ncpreview OOPS"));
        assertEquals("Error: Could not read the build: not a build payload", await("ncpreview JUNK"));
        // With the server down, the connection itself fails.
        website.stop(0);
        assertTrue(await("ncpreview DEMO").startsWith("Error: Website not reachable: "));
        // A failed load leaves no entities behind.
        assertEquals(List.of(), entities());
    }

    @Test
    void movesThePreview() throws Exception {
        assertEquals(NO_PREVIEW, run("ncpreview move 1 2 3"));
        await("ncpreview DEMO");
        // Move shifts from 0, 64, 0 by the given amounts to 1, 62, 3; the stairs at local (0, 1,
        // 0) go to 1, 63, 3.
        assertEquals("Preview moved to 1, 62, 3.", run("ncpreview move 1 -2 3"));
        assertEquals("minecraft:oak_stairs[facing=north] at 1.0, 63.0, 3.0", entities().get(4));
        // A y shift of 385 is outside the integer argument's range, so parsing throws before the
        // command runs.
        assertThrows(CommandSyntaxException.class, () -> run("ncpreview move 0 385 0"));
    }

    @Test
    void rotatesAQuarterClockwiseAboutTheCorner() throws Exception {
        await("ncpreview DEMO");
        List<String> unturned = entities();
        assertEquals("Preview rotated to 90°.", run("ncpreview rotate"));
        // One turn moves the stairs from local (0, 1, 0) to (1, 1, 0) in the 2 by 2 footprint and
        // changes facing north to east.
        assertEquals("minecraft:oak_stairs[facing=east] at 1.0, 65.0, 0.0", entities().get(4));
        run("ncpreview rotate");
        run("ncpreview rotate");
        // The fourth turn returns to 0°, with the same entities in the same order.
        assertEquals("Preview rotated to 0°.", run("ncpreview rotate"));
        assertEquals(unturned, entities());
    }

    @Test
    void bringsThePreviewToTheFeet() throws Exception {
        await("ncpreview DEMO");
        mc.player.position = new BlockPos(7, 70, -3);
        // Here puts the build's origin at the player's feet, where the first stone now shows.
        assertEquals("Preview moved to 7, 70, -3.", run("ncpreview here"));
        assertEquals("minecraft:stone at 7.0, 70.0, -3.0", entities().get(0));
    }

    @Test
    void clearsThePreview() throws Exception {
        await("ncpreview DEMO");
        assertEquals("Preview cleared.", run("ncpreview clear"));
        assertEquals(List.of(), entities());
        // After clear, the preview is forgotten, not just hidden.
        assertEquals(NO_PREVIEW, run("ncpreview here"));
    }

    @Test
    void setsAndKeepsTheWebsite() throws Exception {
        // Only the http and https schemes pass.
        assertEquals("Error: The website URL must start with http:// or https://", run("ncpreview api ftp://evlaria.test"));
        // The trailing slash is removed before saving.
        assertEquals("Website set to https://evlaria.test", run("ncpreview api https://evlaria.test/"));
        assertTrue(Files.readString(game.resolve("config/evlaria-preview.json")).contains("\"apiBase\": \"https://evlaria.test\""));
        // A restart reads the saved website back from the file.
        dispatcher = Minecraft.start();
        assertEquals("Website: https://evlaria.test", run("ncpreview api"));
    }

    @Test
    void forgetsThePreviewOnWorldChangeAndDisconnect() throws Exception {
        await("ncpreview DEMO");
        // A new level object is noticed on the next tick, which drops the preview.
        mc.level = new ClientLevel();
        mc.tick();
        assertEquals(NO_PREVIEW, run("ncpreview rotate"));
        await("ncpreview DEMO");
        // The handler is passed as null; only the client is given.
        ClientPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(null, mc));
        assertEquals(NO_PREVIEW, run("ncpreview rotate"));
    }

    @Test
    void limitsTheShownBlocksToMaxBlocks() throws Exception {
        Path config = game.resolve("config/evlaria-preview.json");
        // Relies on the saved config holding the default maxBlocks of 20000.
        Files.writeString(config, Files.readString(config).replace("20000", "2"));
        dispatcher = Minecraft.start();
        // Only two of the five visible blocks show, and the reply says so.
        assertTrue(await("ncpreview DEMO").contains(" at 0, 64, 0 (limited to 2 visible blocks). "));
        assertEquals(2, entities().size());
    }

    private static void assertRefused(String why, String json) {
        // The IOException's message must match exactly.
        assertEquals(why, assertThrows(IOException.class, () -> BuildPayload.parse(json)).getMessage());
    }

    @Test
    void parseRefusesWhatIsNotABuild() throws IOException {
        // A body that is not JSON and a payload with no indices both count as not a build.
        assertRefused("not a build payload", "<html>");
        assertRefused("not a build payload", "{\"size\": {\"x\": 1, \"y\": 1, \"z\": 1}, \"palette\": []}");
        // 513 along x is refused, and so is 0 along y.
        assertRefused("unsupported build size 513x1x1", payload(513, 1, 1, STONE, null));
        assertRefused("unsupported build size 1x0x1", payload(1, 0, 1, STONE, null));
        // %% is not base64. The next string is base64 but not gzip, and its message is the one
        // java.util.zip gives.
        assertRefused("indices are not base64", payload(1, 1, 1, STONE, "%%"));
        assertRefused("Not in GZIP format", payload(1, 1, 1, STONE, "cGxhaW4="));
        // Two cells need two indices, but only one is given.
        assertRefused("indices have 1 entries, expected 2", payload(2, 1, 1, STONE, null, 0));
        // Index 1 in a palette with a single entry.
        assertRefused("palette index out of range", payload(1, 1, 1, STONE, null, 1));
    }

    @Test
    void visibleSkipsTheInteriorAndEveryAir() throws IOException {
        // 27 zero indices fill a 3 by 3 by 3 cube with stone. Only the centre is covered on all
        // six sides, which leaves 26.
        List<BuildPayload.Voxel> shell = BuildPayload.parse(payload(3, 3, 3, STONE, null, new int[27])).visible(100);
        assertEquals(26, shell.size());
        // Palette entries 1 to 3 are the three air kinds and fill x 0 to 2, so only the stone at x
        // 3 remains.
        BuildPayload airs = BuildPayload.parse(payload(4, 1, 1,
            List.of("minecraft:stone", "minecraft:air", "minecraft:cave_air", "minecraft:void_air"), null, 1, 2, 3, 0));
        assertEquals(List.of(new BuildPayload.Voxel(3, 0, 0, 0)), airs.visible(100));
    }

    @Test
    void rotateTurnsAQuarterClockwiseEachTime() {
        // The north-east corner of a 3 (x) by 2 (z) grid goes to the south-east, south-west, north-west.
        assertArrayEquals(new int[] {1, 2}, BuildPayload.rotate(2, 0, 3, 2, 1));
        // The expected cells fit one turn taking (x, z) to (sz − 1 − z, x) with the sizes swapped:
        // (2, 0) in 3 by 2 becomes (1, 2), then (0, 1) in 2 by 3.
        assertArrayEquals(new int[] {0, 1}, BuildPayload.rotate(2, 0, 3, 2, 2));
        assertArrayEquals(new int[] {0, 0}, BuildPayload.rotate(2, 0, 3, 2, 3));
        assertArrayEquals(new int[] {2, 0}, BuildPayload.rotate(2, 0, 3, 2, 4));
    }

    @Test
    void configClampsMaxBlocksAndIgnoresABrokenFile() throws IOException {
        Path file = game.resolve("config/evlaria-preview.json");
        Files.writeString(file, "{\"maxBlocks\": 0}");
        // A maxBlocks of 0 is raised to 1, and 999999 is cut to 100000.
        assertEquals(1, PreviewConfig.load(file).maxBlocks);
        Files.writeString(file, "{\"maxBlocks\": 999999}");
        assertEquals(100_000, PreviewConfig.load(file).maxBlocks);
        Files.writeString(file, "{\"apiBase\": ");
        // A truncated file is ignored, and the default website is used.
        assertEquals("http://localhost:3100", PreviewConfig.load(file).apiBase);
    }
}
