/*
 * The dispatcher for CPU-bound blocks: a pool with one thread a core.
 */
package unnamed;

import java.util.concurrent.Executors;

public final class DefaultDispatcherHolder {
    public static final BaseDispatcher DISPATCHER = new BaseDispatcher(
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), BaseDispatcher.DAEMONS));
}
