/*
 * Finds cycles in a directed graph by depth-first search and records each cycle as a list of
 * vertices. containsCycle starts a search from every vertex not yet marked. A vertex is MARKED
 * while it is on the current path and COMPLETE once all its successors are done. A vertex met
 * again on the same path closes a cycle, which getCycleLine extracts. Marks and found cycles
 * persist on the instance, so a second call does not search again and returns the earlier result.
 */
package kd.hdtc.hrcc.business.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <h3> CycleDetector </h3>
 * <p>有向图是否存在环</p>
 *
 */
public class CycleDetector<T> {
    private static final String MARKED = "marked";
    private static final String COMPLETE = "complete";

    private DirectedGraph<T> graph;
    private Map<T,String> marks;
    private List<List<T>> verticesInCycles;

    public CycleDetector(DirectedGraph<T> graph) {
        this.graph = graph;
        this.marks = new HashMap<>();
        this.verticesInCycles = new ArrayList<>();
    }

    /**
     * Returns true when at least one cycle was recorded. The full list of cycles comes from
     * getVerticesInCycles.
     */
    public boolean containsCycle() {
        for(T value : graph) {
            if(!marks.containsKey(value)) {
                Set<T> path  = new LinkedHashSet<>();
                mark(value, path);
            }
        }
        return !verticesInCycles.isEmpty();
    }

    /**
     * A COMPLETE vertex is skipped, so a cycle is reported only the first time a path closes it.
     * Each successor gets its own copy of the path, so sibling branches do not see each other's
     * vertices. The return value is not used by callers.
     */
    private boolean mark(T vertex, Set<T> path) {
        if(COMPLETE.equals(marks.get(vertex))) {
            return true;
        }
        marks.put(vertex, MARKED);
        // add fails only when the vertex is already on this path, which means the path has looped
        // back to it.
        if(!path.add(vertex)) {
            List<T> cycle = getCycleLine(vertex,path);
            verticesInCycles.add(cycle);
            return true;
        }
        for(T next : graph.edgesFrom(vertex)){
            mark(next, new LinkedHashSet<>(path));
        }
        marks.put(vertex, COMPLETE);
        return false;
    }

    /**
     * Takes the part of the path from the first occurrence of vertex to its end, then appends
     * vertex again to close the loop. For path {a, b, c} and vertex b, the result is [b, c, b].
     */
    private List<T> getCycleLine(T vertex, Set<T> path){
        List<T> cycle = new ArrayList<>(path.size() + 1);
        boolean beforeCycleStart = true;
        for(T pathVertex : path) {
            if(beforeCycleStart && !pathVertex.equals(vertex)){
                continue;
            }
            if(beforeCycleStart){
                beforeCycleStart = false;
            }
            cycle.add(pathVertex);
        }
        cycle.add(vertex);
        return cycle;
    }

    public List<List<T>> getVerticesInCycles() {
        return this.verticesInCycles;
    }

}
