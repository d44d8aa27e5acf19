/*
 * Registers the client-side "ncpreview" commands, fetches builds over HTTP and keeps at most one
 * Hologram in the hologram field. Loading a share code checks it, fixes the anchor, fetches in the
 * background, parses with BuildPayload.parse, then switches to the game thread through
 * Minecraft.execute to replace the hologram. The move, here and rotate commands each call
 * Hologram.show again with a new anchor or turn count, so they first need a loaded hologram, which
 * ready checks. The config is loaded once at startup and saved when the website URL changes. A
 * tick hook and the disconnect hook drop the hologram reference when its level goes away.
 */
package net.evlaria.fabric.preview;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** The client-side mod: loads builds by share code from the website and shows
 *  them as a hologram. All commands are client-local. */
public final class EvlaRiaPreviewMod implements ClientModInitializer {

    /**
     * Checked after upper-casing with matches(), so the whole code must be 4 to 16 letters, digits
     * or hyphens; only these characters can reach the request path.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9-]{4,16}");
    /**
     * One client shared by all loads; NORMAL redirects are followed except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * Kept so setApi can save to the same file that was loaded.
     */
    private Path configFile;
    private PreviewConfig config;
    /**
     * Null while nothing is shown; every command except load, api and clear refuses to run without
     * it.
     */
    private Hologram hologram;

    @Override
    public void onInitializeClient() {
        // The file name matches the one save writes, so a URL set in game is read back on the next
        // start.
        configFile = FabricLoader.getInstance().getConfigDir().resolve("evlaria-preview.json");
        config = PreviewConfig.load(configFile);

        // Brigadier prefers a matching literal over an argument, so "clear", "here", "rotate",
        // "move" and "api" reach their subcommands and never load. The move bounds let one step
        // shift a preview by at most a full build axis (MAX_AXIS sideways, MAX_Y up or down).
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) -> dispatcher.register(
            ClientCommands.literal("ncpreview")
                .then(ClientCommands.literal("clear").executes(c -> { clear(); c.getSource().sendFeedback(Component.literal("Preview cleared.")); return 1; }))
                .then(ClientCommands.literal("here").executes(c -> moveTo(c.getSource(), c.getSource().getPlayer().blockPosition())))
                .then(ClientCommands.literal("rotate").executes(c -> rotate(c.getSource())))
                .then(ClientCommands.literal("move")
                    .then(ClientCommands.argument("dx", IntegerArgumentType.integer(-BuildPayload.MAX_AXIS, BuildPayload.MAX_AXIS))
                    .then(ClientCommands.argument("dy", IntegerArgumentType.integer(-BuildPayload.MAX_Y, BuildPayload.MAX_Y))
                    .then(ClientCommands.argument("dz", IntegerArgumentType.integer(-BuildPayload.MAX_AXIS, BuildPayload.MAX_AXIS))
                    .executes(this::move)))))
                .then(ClientCommands.literal("api")
                    .executes(c -> { c.getSource().sendFeedback(Component.literal("Website: " + config.apiBase)); return 1; })
                    .then(ClientCommands.argument("url", StringArgumentType.greedyString()).executes(this::setApi)))
                .then(ClientCommands.argument("code", StringArgumentType.word()).executes(this::load))
        ));

        // Drop the hologram when it outlives its level (world change).
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // aliveIn compares level identity, so a new level or a null level drops the reference;
            // the displays are not removed here because they lived in the old level.
            if (hologram != null && !hologram.aliveIn(mc.level)) hologram = null;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> hologram = null);
    }

    /**
     * Removes the displays before dropping the reference; calling it with nothing shown does
     * nothing.
     */
    private void clear() {
        if (hologram != null) hologram.clear();
        hologram = null;
    }

    /** Load a share code into a hologram where the player looks. The fetch runs
     *  off the game thread; the blocks are only created on it afterwards. */
    private int load(CommandContext<FabricClientCommandSource> c) {
        FabricClientCommandSource src = c.getSource();
        // Upper-cased before the check, so "abcd-12" is validated and requested as "ABCD-12".
        String code = StringArgumentType.getString(c, "code").toUpperCase(Locale.ROOT);
        if (!CODE.matcher(code).matches()) {
            src.sendError(Component.literal("That is not a share code."));
            return 0;
        }
        // Taken now, before the fetch, so the preview appears where the player looked when typing
        // the command rather than when the reply arrives.
        BlockPos anchor = target(src);
        src.sendFeedback(Component.literal("Loading " + code + " from " + config.apiBase + " …"));

        HttpRequest req = HttpRequest.newBuilder(URI.create(config.apiBase + "/api/builds/" + code))
            .timeout(Duration.ofSeconds(30)).header("Accept", "application/json").GET().build();
        // This callback runs on an HTTP client thread; it only works out a payload or an error
        // text and parses the JSON here, leaving all game state alone.
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((res, err) -> {
            BuildPayload payload = null;
            String error = null;
            if (err != null) {
                error = "Website not reachable: " + err.getMessage();
            } else if (res.statusCode() == 404) {
                error = "Build " + code + " not found (or expired).";
            } else if (res.statusCode() != 200) {
                error = "Website answered HTTP " + res.statusCode() + ".";
            } else {
                try {
                    payload = BuildPayload.parse(res.body());
                } catch (IOException e) {
                    error = "Could not read the build: " + e.getMessage();
                }
            }
            // Copied into effectively final locals so the game-thread lambda can capture them.
            BuildPayload ok = payload;
            String failed = error;
            // Queues the rest onto the game thread, where the level and the hologram field are
            // touched.
            Minecraft.getInstance().execute(() -> {
                if (failed != null) { src.sendError(Component.literal(failed)); return; }
                // The old preview is cleared even if the level has gone, in which case nothing new
                // is shown.
                clear();
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) return;
                hologram = new Hologram(ok, config.maxBlocks);
                hologram.show(mc.level, anchor, 0);
                // shown() reaches maxBlocks only when visible() stopped at the cap, so a shell of
                // exactly maxBlocks blocks also gets this note.
                String more = hologram.shown() >= config.maxBlocks
                    ? " (limited to " + config.maxBlocks + " visible blocks)" : "";
                src.sendFeedback(Component.literal("Showing \"" + ok.name() + "\" "
                    + ok.sx() + "×" + ok.sy() + "×" + ok.sz() + " at "
                    + anchor.toShortString() + more + ". /ncpreview move|rotate|here|clear"));
            });
        });
        // Returns at once; success or failure is reported later from the queued task.
        return 1;
    }

    /** Where a preview should appear: on the block the player looks at, else at
     *  their feet. */
    private static BlockPos target(FabricClientCommandSource src) {
        // Looks up to 64 blocks ahead at partial tick 0; the false argument makes the ray pass
        // through fluids.
        HitResult hit = src.getPlayer().pick(64.0, 0f, false);
        if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            // One block up, so the build's minimum corner sits on top of the looked-at block
            // instead of inside it.
            return bh.getBlockPos().above();
        }
        return src.getPlayer().blockPosition();
    }

    private boolean ready(FabricClientCommandSource src) {
        if (hologram == null) {
            src.sendError(Component.literal("No preview loaded. Use /ncpreview <share code>."));
            return false;
        }
        return true;
    }

    private int moveTo(FabricClientCommandSource src, BlockPos anchor) {
        if (!ready(src)) return 0;
        // Keeps the current rotation; only the anchor changes.
        hologram.show(src.getLevel(), anchor, hologram.quarterTurns());
        src.sendFeedback(Component.literal("Preview moved to " + anchor.toShortString() + "."));
        return 1;
    }

    private int move(CommandContext<FabricClientCommandSource> c) {
        FabricClientCommandSource src = c.getSource();
        if (!ready(src)) return 0;
        // Relative to the current anchor: at (10, 64, 10), "move 2 0 -3" goes to (12, 64, 7).
        return moveTo(src, hologram.anchor().offset(
            IntegerArgumentType.getInteger(c, "dx"),
            IntegerArgumentType.getInteger(c, "dy"),
            IntegerArgumentType.getInteger(c, "dz")));
    }

    private int rotate(FabricClientCommandSource src) {
        if (!ready(src)) return 0;
        // show normalizes the count, so from 3 turns it becomes 0, and the message reads the
        // normalized value and prints 0°.
        hologram.show(src.getLevel(), hologram.anchor(), hologram.quarterTurns() + 1);
        src.sendFeedback(Component.literal("Preview rotated to " + (hologram.quarterTurns() * 90) + "°."));
        return 1;
    }

    private int setApi(CommandContext<FabricClientCommandSource> c) {
        // Normalized before the scheme check, so surrounding spaces and trailing slashes are
        // removed first.
        String url = PreviewConfig.normalize(StringArgumentType.getString(c, "url"));
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            c.getSource().sendError(Component.literal("The website URL must start with http:// or https://"));
            return 0;
        }
        config.apiBase = url;
        // A failed save is reported, but the new URL stays in effect for this session and the
        // success message is still sent.
        try { config.save(configFile); } catch (IOException e) {
            c.getSource().sendError(Component.literal("Could not save the config: " + e.getMessage()));
        }
        c.getSource().sendFeedback(Component.literal("Website set to " + url));
        return 1;
    }
}
