// Stand-in for the host (Minecraft): the console's player, an operator with a position.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private Vec3 position;

    public ServerPlayer(MinecraftServer server, String name, Vec3 position) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.position = position;
    }

    public UUID getUUID() { return uuid; }
    public String getScoreboardName() { return name; }
    public Vec3 position() { return position; }
    public int getBlockX() { return Mth.floor(position.x); }
    public int getBlockZ() { return Mth.floor(position.z); }

    public void teleportTo(double x, double y, double z) { position = new Vec3(x, y, z); }

    /**
     * Sends the text to the server's console, not to a client connection as in Minecraft.
     */
    public void sendSystemMessage(Component message) { server.sendSystemMessage(message.getString()); }
}
