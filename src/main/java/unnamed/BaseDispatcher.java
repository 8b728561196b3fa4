/*
 * Runs blocks on its threads: a pool, or the main looper, behind one Executor.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;

public final class BaseDispatcher implements Executor {
    /** Daemon threads, so a pool never keeps the process alive. */
    static final ThreadFactory DAEMONS = block -> {
        Thread thread = new Thread(block);
        thread.setDaemon(true);
        return thread;
    };
    private final Executor executor;

    BaseDispatcher(Executor executor) {
        this.executor = executor;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable block) {
        executor.execute(block);
    }
}
