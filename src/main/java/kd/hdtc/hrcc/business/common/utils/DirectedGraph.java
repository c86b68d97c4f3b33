package kd.hdtc.hrcc.business.common.utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * <h3> DirectedGraph </h3>
 * <p>有向图：顶点及其出边</p>
 */
public class DirectedGraph<T> implements Iterable<T> {

    private final Map<T, Set<T>> graph = new LinkedHashMap<>();

    /**
     * Adds the edge from → to; both ends become vertices.
     */
    public void addEdge(T from, T to) {
        graph.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
        graph.computeIfAbsent(to, k -> new LinkedHashSet<>());
    }

    /**
     * The vertices this vertex has edges to; empty for a vertex without edges.
     */
    public Set<T> edgesFrom(T vertex) {
        Set<T> edges = graph.get(vertex);
        return edges == null ? Collections.emptySet() : Collections.unmodifiableSet(edges);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableSet(graph.keySet()).iterator();
    }
}
