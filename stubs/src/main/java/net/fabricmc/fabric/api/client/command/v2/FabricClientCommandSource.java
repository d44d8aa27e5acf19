// Stand-in for Fabric API: who runs a client command; its messages go to
// chat, errors marked.
package net.fabricmc.fabric.api.client.command.v2;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public record FabricClientCommandSource(Consumer<String> chat) {

    public void sendFeedback(Component message) { chat.accept(message.text()); }

    /**
     * Fabric shows errors red, without this prefix.
     */
    public void sendError(Component message) { chat.accept("Error: " + message.text()); }

    public LocalPlayer getPlayer() { return Minecraft.getInstance().player; }

    public ClientLevel getLevel() { return Minecraft.getInstance().level; }
}
