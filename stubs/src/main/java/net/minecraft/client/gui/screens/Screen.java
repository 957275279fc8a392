// Stand-in for the host (Minecraft): a screen; with no renderer it only has a title and init().
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    private final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** Called when the screen is opened. */
    protected abstract void init();

    public final void open() { init(); }
}
