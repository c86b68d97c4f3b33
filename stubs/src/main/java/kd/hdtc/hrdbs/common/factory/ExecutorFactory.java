// Stand-in for the base library (kd.hdtc.hrdbs): the common thread pool; each task runs with the
// RequestContext of the thread that submitted it.
package kd.hdtc.hrdbs.common.factory;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class ExecutorFactory {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "hrdbs-common");
        t.setDaemon(true);
        return t;
    });

    private static final ExecutorService COMMON = new AbstractExecutorService() {
        @Override
        public void execute(Runnable command) {
            RequestContext ctx = RequestContext.get();
            POOL.execute(() -> {
                RequestContext.set(ctx);
                try {
                    command.run();
                } finally {
                    RequestContext.set(null);
                }
            });
        }

        // Here shutdown does nothing and isShutdown, isTerminated and awaitTermination always
        // answer false, unlike the JDK's ExecutorService contract, where shutdown makes isShutdown
        // true.
        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }
    };

    public static ExecutorService getCommonExecutor() {
        return COMMON;
    }
}
