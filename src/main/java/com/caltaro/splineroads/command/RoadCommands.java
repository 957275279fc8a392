/*
 * Runs the operator-only /splineroad commands. A player adds points to an in-memory planning
 * session, optionally changes its width and material, then builds the road. Building checks the
 * slope, snaps both ends onto the existing network, connects a new edge, marks the saved data
 * dirty and reshapes the terrain. Sessions sit in SESSIONS keyed by player UUID. They are created
 * lazily, and removed by a successful build, by cancel, or when the server stops. The debug and
 * generate subcommands hand off to WorldgenRoadPlanner and RoadNetworkGenerator.
 */
package com.caltaro.splineroads.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.caltaro.splineroads.Config;
import com.caltaro.splineroads.gen.RoadNetworkGenerator;
import com.caltaro.splineroads.gen.WorldgenRoadPlanner;
import com.caltaro.splineroads.math.CatmullRomSpline;
import com.caltaro.splineroads.math.GradeLimiter;
import com.caltaro.splineroads.road.RoadEdge;
import com.caltaro.splineroads.road.RoadMaterial;
import com.caltaro.splineroads.road.RoadNetwork;
import com.caltaro.splineroads.road.RoadNetworkData;
import com.caltaro.splineroads.road.RoadNode;
import com.caltaro.splineroads.road.RoadProfile;
import com.caltaro.splineroads.terrain.RoadTerrainBaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * /splineroad command tree. Planner sessions are kept per player in memory and
 * are not persisted.
 */
public final class RoadCommands {
    /**
     * Concurrent map keyed by player UUID. Entries are created on demand by session().
     */
    private static final Map<UUID, PlannerSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Caps how many points one plan can hold. addPoint refuses the 65th point.
     */
    private static final int MAX_POINTS = 64;
    /**
     * Distance in blocks within which an endpoint snaps to a junction or to an existing edge.
     */
    private static final double SNAP_RADIUS = 4.0;

    private RoadCommands() {
    }

    /**
     * A new session takes its width from the config at the moment it is created, and starts with
     * stone bricks as its material.
     */
    private static final class PlannerSession {
        final List<Vec3> points = new ArrayList<>();
        double width = Config.DEFAULT_WIDTH.get();
        RoadMaterial material = RoadMaterial.STONE_BRICKS;
    }

    /** Plans end with their server, also where the game then opens another world. */
    public static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 gates the whole tree. Without coordinates, point uses the player's
        // own position. generate defaults to 4 roads within 150 blocks, and Brigadier limits its
        // count to 1 to 12 and its radius to 48 to 400.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("splineroad")
                .requires(cs -> cs.hasPermission(2))
                .then(Commands.literal("point")
                        .executes(ctx -> addPoint(ctx.getSource(),
                                ctx.getSource().getPlayerOrException().position()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(ctx -> addPoint(ctx.getSource(),
                                        Vec3Argument.getVec3(ctx, "pos")))))
                .then(Commands.literal("width")
                        .then(Commands.argument("width", DoubleArgumentType.doubleArg(1.0, 32.0))
                                .executes(ctx -> setWidth(ctx.getSource(),
                                        DoubleArgumentType.getDouble(ctx, "width")))))
                .then(Commands.literal("undo")
                        .executes(ctx -> undoPoint(ctx.getSource())))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancel(ctx.getSource())))
                .then(Commands.literal("build")
                        .executes(ctx -> build(ctx.getSource())))
                .then(Commands.literal("debug")
                        .executes(ctx -> debug(ctx.getSource())))
                .then(Commands.literal("generate")
                        .executes(ctx -> generate(ctx.getSource(), 4, 150))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 12))
                                .executes(ctx -> generate(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "count"), 150))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(48, 400))
                                        .executes(ctx -> generate(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                IntegerArgumentType.getInteger(ctx, "radius"))))));

        // Adds one literal per material id. The loop variable of an enhanced for is effectively
        // final, so each lambda captures its own material.
        LiteralArgumentBuilder<CommandSourceStack> materialNode = Commands.literal("material");
        for (RoadMaterial material : RoadMaterial.values())
            materialNode.then(Commands.literal(material.id())
                    .executes(ctx -> setMaterial(ctx.getSource(), material)));
        root.then(materialNode);

        event.getDispatcher().register(root);
    }

    /**
     * Only the commands that change a plan use this. undo, status and build call SESSIONS.get so
     * they do not create empty sessions.
     */
    private static PlannerSession session(ServerPlayer player) {
        return SESSIONS.computeIfAbsent(player.getUUID(), id -> new PlannerSession());
    }

    private static int addPoint(CommandSourceStack source, Vec3 point) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlannerSession s = session(player);
        // When the plan already holds MAX_POINTS points, it fails with result 0 and leaves the
        // plan unchanged.
        if (s.points.size() >= MAX_POINTS) {
            source.sendFailure(Component.literal("This road already has " + MAX_POINTS
                    + " points. Build or cancel it first."));
            return 0;
        }
        s.points.add(point);
        // Copied into a local because the message lambda may only capture effectively final
        // values. The hint switches to "build" once n reaches 2.
        int n = s.points.size();
        source.sendSuccess(() -> Component.literal(String.format(
                "Point %d at (%.1f, %.1f, %.1f). Width %.1f, %s. %s",
                n, point.x, point.y, point.z, s.width, s.material.id(),
                n >= 2 ? "Run /splineroad build to bake it." : "Add at least one more point.")), false);
        return 1;
    }

    private static int setWidth(CommandSourceStack source, double width) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlannerSession s = session(player);
        // Brigadier already limits the argument to 1 to 32. The result is still passed through
        // RoadProfile.clampWidth before it is stored.
        s.width = RoadProfile.clampWidth(width);
        source.sendSuccess(() -> Component.literal(String.format("Road width set to %.1f blocks.", s.width)), false);
        return 1;
    }

    private static int setMaterial(CommandSourceStack source, RoadMaterial material) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlannerSession s = session(player);
        s.material = material;
        source.sendSuccess(() -> Component.literal("Road material set to " + material.id() + "."), false);
        return 1;
    }

    private static int undoPoint(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlannerSession s = SESSIONS.get(player.getUUID());
        if (s == null || s.points.isEmpty()) {
            source.sendFailure(Component.literal("No points to undo."));
            return 0;
        }
        // Removes the most recent point only. Repeated undo walks the plan backwards until it is
        // empty.
        Vec3 removed = s.points.removeLast();
        source.sendSuccess(() -> Component.literal(String.format(
                "Removed point (%.1f, %.1f, %.1f) - %d left.", removed.x, removed.y, removed.z, s.points.size())), false);
        return 1;
    }

    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlannerSession s = SESSIONS.get(player.getUUID());
        if (s == null || s.points.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No road being planned. Start with /splineroad point."), false);
            return 1;
        }
        // A spline needs at least two points, so the length part of the message is omitted for a
        // single point.
        String length = s.points.size() >= 2
                ? String.format(", ~%.0f blocks long", new CatmullRomSpline(s.points).length())
                : "";
        source.sendSuccess(() -> Component.literal(String.format(
                "Planning a road: %d point(s), width %.1f, %s%s.",
                s.points.size(), s.width, s.material.id(), length)), false);
        return 1;
    }

    private static int cancel(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // remove returns the old session or null, which picks the message. Both outcomes return 1.
        PlannerSession s = SESSIONS.remove(player.getUUID());
        source.sendSuccess(() -> Component.literal(s == null
                ? "Nothing to cancel." : "Road plan discarded."), false);
        return 1;
    }

    private static int build(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlannerSession s = SESSIONS.get(player.getUUID());
        if (s == null || s.points.size() < 2) {
            source.sendFailure(Component.literal("Need at least 2 points. Add them with /splineroad point."));
            return 0;
        }
        // Coincident ends are rejected only for a two-point plan. With more points, the middle
        // points still give the route a shape.
        if (s.points.getFirst().distanceTo(s.points.getLast()) < 1.0 && s.points.size() == 2) {
            source.sendFailure(Component.literal("Start and end are on top of each other - walk somewhere and add another point."));
            return 0;
        }

        ServerLevel level = source.getLevel();
        RoadNetworkData data = RoadNetworkData.get(level);
        RoadNetwork network = data.network();

        // Check the grade on a scratch copy of the raw points before touching the network.
        List<Vec3> preview = new ArrayList<>(s.points);
        // Relaxes the copy toward the configured grade and then measures its steepest section.
        // Example: a remaining grade of 1.2 is reported as atan(1.2), about 50 degrees, and
        // rejected.
        GradeLimiter.relax(preview, Config.MAX_GRADE.get(), 3);
        double previewGrade = GradeLimiter.maxGradeOf(preview);
        if (previewGrade > GradeLimiter.HARD_MAX_GRADE) {
            source.sendFailure(Component.literal(String.format(
                    "Road rejected: %.0f\u00b0 at its steepest even after flattening (45\u00b0 max - these roads are meant to be driven). Route it along a gentler path or add more points.",
                    Math.toDegrees(Math.atan(previewGrade)))));
            return 0;
        }

        List<String> notes = new ArrayList<>();
        // Snapping may add nodes or split an edge; a rejected road puts the network back as it was.
        List<RoadNode> nodesBefore = List.copyOf(network.nodes());
        List<RoadEdge> edgesBefore = List.copyOf(network.edges());
        RoadNode a = resolveNode(network, s.points.getFirst(), notes);
        RoadNode b = resolveNode(network, s.points.getLast(), notes);
        // A reference comparison. Both ends snapping to one junction leaves nothing to connect, so
        // the snapping is undone.
        if (a == b) {
            restore(network, nodesBefore, edgesBefore);
            source.sendFailure(Component.literal("Start and end resolve to the same junction - the road would be a loop of nothing."));
            return 0;
        }

        RoadProfile profile = new RoadProfile(s.width, Config.SHOULDER_WIDTH.get(), s.material.surface(), s.material.base());

        // Relax the route between the snapped end nodes, then add level approaches at both ends.
        List<Vec3> flattened = new ArrayList<>();
        flattened.add(a.position());
        flattened.addAll(s.points.subList(1, s.points.size() - 1));
        flattened.add(b.position());
        GradeLimiter.relax(flattened, Config.MAX_GRADE.get(), 3);
        // The length passed is the profile's total half-width plus 2 blocks.
        GradeLimiter.insertLevelApproach(flattened, profile.totalHalfWidth() + 2.0);

        // Measured again because the snapped ends and the level approaches can change the steepest
        // section.
        double grade = GradeLimiter.maxGradeOf(flattened);
        if (grade > GradeLimiter.HARD_MAX_GRADE) {
            restore(network, nodesBefore, edgesBefore);
            source.sendFailure(Component.literal(String.format(
                    "Road rejected: after snapping to the junction it would be %.0f\u00b0 at its steepest (45\u00b0 max). Approach the junction along a gentler path.",
                    Math.toDegrees(Math.atan(grade)))));
            return 0;
        }
        // Grades up to the config value plus 0.01 add no note. Steeper ones add the steepest angle
        // in degrees to the success message.
        if (grade > Config.MAX_GRADE.get() + 0.01)
            notes.add(String.format("steepest section %.0f\u00b0", Math.toDegrees(Math.atan(grade))));

        // Passes only the interior points, since the nodes a and b supply the ends.
        RoadEdge edge = network.connect(a, b, flattened.subList(1, flattened.size() - 1), profile);
        // Marks the saved network data dirty so the new edge is written to disk.
        data.setDirty();

        // Terrain is baked only after the edge is in the network. The returned counts feed the
        // success message.
        RoadTerrainBaker.BakeStats stats = RoadTerrainBaker.bake(level, edge);
        // Only a successful build ends the session. Every earlier failure keeps the plan for
        // further edits.
        SESSIONS.remove(player.getUUID());

        double length = edge.spline().length();
        String junctions = notes.isEmpty() ? "" : " (" + String.join(", ", notes) + ")";
        source.sendSuccess(() -> Component.literal(String.format(
                "Road built: %.0f blocks long, %.1f wide, %s. Shaped %d columns, changed %d blocks across %d chunks.%s",
                length, profile.width(), s.material.id(),
                stats.columns(), stats.blocksChanged(), stats.chunksTouched(), junctions)), true);
        return 1;
    }

    /**
     * Snaps a road endpoint onto whatever it lands on: an existing junction
     * (reuse it), an existing edge (split it there: a T-intersection), or open
     * ground (a new node).
     */
    private static RoadNode resolveNode(RoadNetwork network, Vec3 point, List<String> notes) {
        // Checked in order: an existing junction, then a point on an existing edge, and only then
        // a new free-standing node.
        RoadNode existing = network.findNodeNear(point, SNAP_RADIUS);
        if (existing != null) {
            notes.add("snapped to existing junction");
            return existing;
        }
        RoadNetwork.EdgeHit hit = network.findEdgeNear(point, SNAP_RADIUS);
        if (hit != null) {
            notes.add("created T-intersection on existing road");
            // Splitting uses the configured max grade, the same limit the rest of the build uses.
            return network.splitEdge(hit.edge(), hit.point(), Config.MAX_GRADE.get());
        }
        return network.createNode(point);
    }

    /** Puts back the nodes and edges that the network held before a rejected build. */
    private static void restore(RoadNetwork network, List<RoadNode> nodes, List<RoadEdge> edges) {
        // Clears the network, then re-adds the nodes before the edges, so every edge is added
        // after its nodes.
        network.clear();
        nodes.forEach(network::addNode);
        edges.forEach(network::addEdge);
    }

    private static int debug(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Summarizes the planner for the player's block column, using X and Z only.
        String summary = WorldgenRoadPlanner.debugSummary(source.getLevel(),
                player.getBlockX(), player.getBlockZ());
        source.sendSuccess(() -> Component.literal(summary), false);
        return 1;
    }

    private static int generate(CommandSourceStack source, int count, int radius) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Uses the player's session width and material. This creates a session if none exists yet.
        PlannerSession s = session(player);
        ServerLevel level = source.getLevel();

        // Sent before the call because generate runs synchronously and can take a long time in
        // unloaded terrain.
        player.sendSystemMessage(Component.literal(String.format(
                "Generating %d roads within %d blocks (width %.1f, %s) - this can take a while in ungenerated terrain...",
                count, radius, s.width, s.material.id())));

        RoadNetworkGenerator.GenResult result = RoadNetworkGenerator.generate(
                level, player.position(), count, radius, s.material, s.width);

        source.sendSuccess(() -> Component.literal(String.format(
                "Generated %d roads totalling %.0f blocks, %d new junctions, %d blocks changed.",
                result.roadsBuilt(), result.totalLength(), result.nodesCreated(), result.blocksChanged())), true);
        // Returns the number of roads built, so the command result is 0 when none could be built.
        return result.roadsBuilt();
    }
}
