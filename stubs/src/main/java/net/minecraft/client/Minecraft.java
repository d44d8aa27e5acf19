// Stand-in for the Minecraft client, and the start: a console game client
// that loads the mod as Fabric does and takes typed lines as the player's input.
package net.minecraft.client;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public ClientLevel level = new ClientLevel();
    public final LocalPlayer player = new LocalPlayer();

    public static Minecraft getInstance() { return INSTANCE; }

    /** Queues {@code task} for the game thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One game tick: the queued tasks, then the end-of-tick event. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(this));
    }

    /** Creates and calls each client entrypoint of fabric.mod.json, then fires
     *  the command registration with a new dispatcher. */
    public static CommandDispatcher<FabricClientCommandSource> start() throws ReflectiveOperationException {
        var mod = JsonParser.parseReader(new InputStreamReader(Minecraft.class.getResourceAsStream("/fabric.mod.json")));
        for (var entry : mod.getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null));
        return dispatcher;
    }

    /** Runs the client: one line of standard input a tick, about every 50 ms, to its end. */
    public static void main(String[] args) throws Exception {
        Minecraft mc = getInstance();
        CommandDispatcher<FabricClientCommandSource> dispatcher = start();
        FabricClientCommandSource source = new FabricClientCommandSource(System.out::println);
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread typing = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        typing.setDaemon(true);
        typing.start();
        for (boolean open = true; open || !lines.isEmpty(); Thread.sleep(50)) {
            open = typing.isAlive();
            String line = lines.poll();
            try {
                if (line != null) mc.type(line, dispatcher, source);
            } catch (CommandSyntaxException | RuntimeException e) {
                source.sendError(Component.literal(e instanceof CommandSyntaxException ? e.getMessage() : e.toString()));
            }
            mc.tick();
        }
    }

    /** A command, or a host line that stands for what the player does in the game. */
    private void type(String line, CommandDispatcher<FabricClientCommandSource> dispatcher,
                      FabricClientCommandSource source) throws CommandSyntaxException {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "look" -> player.target = w.length > 1 ? at(w) : null;
            case "tp" -> player.position = at(w);
            case "level" -> level = new ClientLevel();
            case "disconnect" -> {
                ClientPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(null, this));
                level = new ClientLevel();
            }
            case "entities" -> level.entities().forEach(System.out::println);
            default -> {
                if (line.startsWith("/")) dispatcher.execute(line.substring(1), source);
                else if (!line.isBlank()) source.sendError(Component.literal("Unknown line: " + line));
            }
        }
    }

    private static BlockPos at(String[] w) {
        return new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }
}
