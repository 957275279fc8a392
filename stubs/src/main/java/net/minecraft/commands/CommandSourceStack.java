// Stand-in for the host (Minecraft): who runs a command, where, with what permission, and
// where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final int permissionLevel;

    /** A null player makes a source that isn't a player, such as the server console itself. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, ServerLevel level, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel getLevel() { return level; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public Vec3 getPosition() {
        return player != null ? player.position() : Vec3.ZERO;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        server.sendSystemMessage(message.get().getString());
    }

    public void sendFailure(Component message) {
        server.sendSystemMessage(MinecraftServer.FAILURE + message.getString());
    }
}
