package com.caltaro.splineroads.road;

import com.caltaro.splineroads.math.GradeLimiter;
import com.caltaro.splineroads.math.SplineSample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * A road network: a graph of {@link RoadNode}s joined by {@link RoadEdge}s.
 * Stored per-dimension via {@link RoadNetworkData}.
 */
public final class RoadNetwork {
    /**
     * Insertion-ordered maps keep iteration, saving and nearest-match tie-breaking in a stable
     * order.
     */
    private final Map<UUID, RoadNode> nodes = new LinkedHashMap<>();
    private final Map<UUID, RoadEdge> edges = new LinkedHashMap<>();

    public Collection<RoadNode> nodes() { return Collections.unmodifiableCollection(nodes.values()); }
    public Collection<RoadEdge> edges() { return Collections.unmodifiableCollection(edges.values()); }
    public RoadNode node(UUID id) { return nodes.get(id); }
    public RoadEdge edge(UUID id) { return edges.get(id); }

    /**
     * A node with an existing id replaces the old one.
     */
    public void addNode(RoadNode node) { nodes.put(node.id(), node); }

    /** Adds a new node at {@code position} and returns it. */
    public RoadNode createNode(Vec3 position) {
        RoadNode node = new RoadNode(position);
        addNode(node);
        return node;
    }

    /**
     * An edge with an existing id likewise replaces the old one, and its nodes are not checked to
     * exist.
     */
    public void addEdge(RoadEdge edge) { edges.put(edge.id(), edge); }

    /**
     * Adds a new edge between two nodes with caller-supplied intermediate control points and
     * profile. The full control list used by the new edge is
     * {@code [a.position(), ...intermediate, b.position()]}.
     */
    public RoadEdge connect(RoadNode a, RoadNode b, List<Vec3> intermediate, RoadProfile profile) {
        List<Vec3> controlPoints = new ArrayList<>(intermediate.size() + 2);
        controlPoints.add(a.position());
        controlPoints.addAll(intermediate);
        controlPoints.add(b.position());
        RoadEdge edge = new RoadEdge(a.id(), b.id(), controlPoints, profile);
        addEdge(edge);
        return edge;
    }

    /** Removes the given edge. Returns it, or {@code null} if it was not present. */
    public RoadEdge removeEdge(UUID id) { return edges.remove(id); }

    /** Removes the node and every edge that touches it (cascading delete). */
    public void removeNode(UUID id) {
        nodes.remove(id);
        // An edge whose two ends are both this node is removed as well.
        edges.values().removeIf(e -> e.nodeA().equals(id) || e.nodeB().equals(id));
    }

    /** Returns the node nearest to {@code pos} within {@code radius}, or {@code null}. */
    public RoadNode findNodeNear(Vec3 pos, double radius) {
        RoadNode best = null;
        // Squared distances avoid square roots; a radius of 0 finds nothing.
        double bestSq = radius * radius;
        for (RoadNode n : nodes.values()) {
            double d = n.position().distanceToSqr(pos);
            // The test is strict, so a node exactly at the radius is not returned, and on a tie
            // the earlier-added node wins.
            if (d < bestSq) { bestSq = d; best = n; }
        }
        return best;
    }

    /**
     * A point on a road edge, returned by {@link #findEdgeNear}: the edge, and the closest sampled
     * position along it.
     */
    public record EdgeHit(RoadEdge edge, Vec3 point) {}

    /**
     * Returns the road edge whose spine passes closest to {@code pos}, within {@code radius}, or
     * {@code null}. Uses the edge's spine sampled at 1-block spacing.
     */
    public EdgeHit findEdgeNear(Vec3 pos, double radius) {
        RoadEdge bestEdge = null;
        Vec3 bestPoint = null;
        double bestSq = radius * radius;
        for (RoadEdge e : edges.values()) {
            // Skips, before any sampling, edges whose padded box, grown by the radius, does not
            // contain pos.
            if (!e.bounds().inflate(radius).contains(pos)) continue;
            // The result is the nearest 1-block sample, not the exact projection onto the curve.
            for (SplineSample s : e.sample(1.0)) {
                double d = s.pos().distanceToSqr(pos);
                if (d < bestSq) { bestSq = d; bestEdge = e; bestPoint = s.pos(); }
            }
        }
        return bestEdge == null ? null : new EdgeHit(bestEdge, bestPoint);
    }

    /**
     * Splits {@code edge} at {@code at}: the edge is removed, and its two nodes are joined to a new
     * junction node at {@code at} by two new edges with the same profile.
     * <p>
     * Interior control points within 2 blocks (horizontally) of the cut are dropped; the rest are
     * kept on the side of the cut they lie on. Both halves are then grade-relaxed to
     * {@code maxGrade}.
     */
    public RoadNode splitEdge(RoadEdge edge, Vec3 at, double maxGrade) {
        List<Vec3> cps = edge.controlPoints();

        // Keep both endpoints; drop interior points too close to the cut.
        List<Vec3> kept = new ArrayList<>();
        kept.add(cps.getFirst());
        for (int i = 1; i < cps.size() - 1; i++) {
            Vec3 p = cps.get(i);
            double dx = p.x - at.x, dz = p.z - at.z;
            // 4.0 is 2 squared. Only X and Z count, so a point directly above or below the cut
            // within 2 blocks is still dropped.
            if (dx * dx + dz * dz >= 4.0) kept.add(p);
        }
        // Both endpoints are always kept, so kept holds at least two points and at least one
        // segment.
        kept.add(cps.getLast());

        // Which segment of the polyline passes nearest the cut?
        int bestSeg = 0;
        double bestSq = Double.MAX_VALUE;
        // Unlike the drop test above, this search uses full 3D distance.
        for (int i = 0; i + 1 < kept.size(); i++) {
            Vec3 closest = closestOnSegment(kept.get(i), kept.get(i + 1), at);
            double d = closest.distanceToSqr(at);
            if (d < bestSq) { bestSq = d; bestSeg = i; }
        }

        RoadNode a = node(edge.nodeA());
        RoadNode b = node(edge.nodeB());
        removeEdge(edge.id());
        RoadNode junction = createNode(at);

        // Split the kept points at that segment; the cut point ends one half and starts the other.
        List<Vec3> partA = new ArrayList<>(kept.subList(0, bestSeg + 1));
        partA.add(at);
        List<Vec3> partB = new ArrayList<>();
        partB.add(at);
        partB.addAll(kept.subList(bestSeg + 1, kept.size()));

        // partA and partB are fresh ArrayLists, independent of kept, of each other and of the old
        // edge's immutable list.
        GradeLimiter.relax(partA, maxGrade, 2);
        GradeLimiter.relax(partB, maxGrade, 2);

        // connect adds the node positions as ends itself, so only the interior of each half is
        // passed.
        connect(a, junction, partA.subList(1, partA.size() - 1), edge.profile());
        connect(junction, b, partB.subList(1, partB.size() - 1), edge.profile());
        return junction;
    }

    /** Nearest point on the segment {@code a}-{@code b} to {@code p}, clamped to the ends. */
    private static Vec3 closestOnSegment(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double lenSq = ab.lengthSqr();
        // A segment whose ends nearly coincide would divide by almost zero below; its start stands
        // in for the whole segment.
        if (lenSq < 1.0e-9) return a;
        // Example: a (0,0,0), b (10,0,0) and p (4,3,0) give t 0.4 and (4,0,0); p (-5,0,0) clamps t
        // to 0 and returns a.
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / lenSq));
        return a.add(ab.scale(t));
    }

    /** Returns all edges incident on {@code nodeId}. */
    public List<RoadEdge> edgesAt(UUID nodeId) {
        List<RoadEdge> out = new ArrayList<>();
        for (RoadEdge e : edges.values()) {
            if (!e.nodeA().equals(nodeId) && !e.nodeB().equals(nodeId)) continue;
            out.add(e);
        }
        return out;
    }

    public boolean isEmpty() { return nodes.isEmpty() && edges.isEmpty(); }

    public void clear() {
        nodes.clear();
        edges.clear();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        List<CompoundTag> nodeTags = new ArrayList<>(nodes.size());
        for (RoadNode n : nodes.values()) nodeTags.add(n.save());
        List<CompoundTag> edgeTags = new ArrayList<>(edges.size());
        for (RoadEdge e : edges.values()) edgeTags.add(e.save());
        tag.put("nodes", RoadNbt.writeCompoundList(nodeTags));
        tag.put("edges", RoadNbt.writeCompoundList(edgeTags));
        return tag;
    }

    public static RoadNetwork load(CompoundTag tag) {
        RoadNetwork network = new RoadNetwork();
        for (CompoundTag nodeTag : RoadNbt.readCompoundList(tag, "nodes")) network.addNode(RoadNode.load(nodeTag));
        // Nodes load first, although addEdge would accept edges in either order.
        for (CompoundTag edgeTag : RoadNbt.readCompoundList(tag, "edges")) network.addEdge(RoadEdge.load(edgeTag));
        return network;
    }
}
