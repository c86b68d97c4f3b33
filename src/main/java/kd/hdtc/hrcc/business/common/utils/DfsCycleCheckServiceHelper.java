/*
 * Lets callers build a directed graph edge by edge and then ask for its cycles, for example to
 * detect circular links between information items. The graph and its CycleDetector are created
 * together, and the detector keeps its marks and results between calls. All edges must therefore
 * be added before the first find or containsCycle. Later calls reuse the earlier search rather
 * than examining new edges.
 */
package kd.hdtc.hrcc.business.common.utils;

import java.util.List;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <h3> DfsCycleCheckServiceHelper </h3>
 * <p>信息项关联循环依赖验证</p>
 *
 */
public class DfsCycleCheckServiceHelper<T> {

    private static final Log logger = LogFactory.getLog(DfsCycleCheckServiceHelper.class);

    private DirectedGraph<T> directedGraph;
    private CycleDetector<T> cycleDetector;
    public DfsCycleCheckServiceHelper() {
        this.directedGraph = new DirectedGraph<>();
        this.cycleDetector = new CycleDetector<>(directedGraph);
    }


    public void addLine(T startNode, T endNode) {
        directedGraph.addEdge(startNode, endNode);
    }

    /**
     * Runs the detection and returns every recorded cycle, each as a vertex list whose first and
     * last entries are the same vertex. An empty list means no cycle. The start and end times are
     * logged in milliseconds.
     */
    public List<List<T>> find() {
        logger.info(String.format(Locale.ROOT,"DfsCycleCheckServiceHelper start find %s" , System.currentTimeMillis()));
        cycleDetector.containsCycle();
        List<List<T>> verticesInCycles = cycleDetector.getVerticesInCycles();
        logger.info(String.format(Locale.ROOT,"DfsCycleCheckServiceHelper end find %s" , System.currentTimeMillis()));
        return verticesInCycles;
    }


    /**
     * Shares state with find, so calling one after the other gives the same answer without
     * searching again.
     */
    public boolean containsCycle() {
        return this.cycleDetector.containsCycle();
    }


    public CycleDetector<T> getCycleDetector() {
        return cycleDetector;
    }

}
