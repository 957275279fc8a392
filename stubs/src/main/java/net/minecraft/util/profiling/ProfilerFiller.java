// Stand-in for the host (Minecraft): the profiler handed to reload listeners; the stand-in
// profiles nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
