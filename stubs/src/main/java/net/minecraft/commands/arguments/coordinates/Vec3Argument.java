// Stand-in for the host (Minecraft): three coordinates, each absolute or relative to the
// source's position with '~'.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** Each axis: a value and whether it is added to the source's position. */
    public record Coordinates(double[] values, boolean[] relative) {
        Vec3 getPosition(CommandSourceStack source) {
            Vec3 base = source.getPosition();
            return new Vec3(values[0] + (relative[0] ? base.x : 0), values[1] + (relative[1] ? base.y : 0),
                    values[2] + (relative[2] ? base.z : 0));
        }
    }

    /**
     * Takes whole numbers as written, whereas the game's vec3() adds 0.5 to a whole x or z typed
     * without a decimal point, so "1 2 3" gives 1.5, 2, 3.5 there.
     */
    public static Vec3Argument vec3() { return new Vec3Argument(); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead()) throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                reader.skipWhitespace();
            }
            String word = reader.readUnquotedString();
            if (word.isEmpty()) throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
            // Only '~' is handled, so '^' local coordinates, which the game accepts, fail to parse
            // here.
            relative[i] = word.startsWith("~");
            String number = relative[i] ? word.substring(1) : word;
            try {
                values[i] = number.isEmpty() ? 0 : Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected double, found '" + word + "'");
            }
        }
        return new Coordinates(values, relative);
    }
}
