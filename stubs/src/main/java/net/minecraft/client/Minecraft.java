// Stand-in for the host (Minecraft): the client; it holds the user and opens screens. No renderer.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;

    private final User user;

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public User getUser() { return user; }

    public void setScreen(Screen screen) {
        screen.open();
    }
}
