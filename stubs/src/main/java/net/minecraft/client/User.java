// Stand-in for the host (Minecraft): the signed-in user.
package net.minecraft.client;

public record User(String name) {
    public String getName() { return name; }
}
