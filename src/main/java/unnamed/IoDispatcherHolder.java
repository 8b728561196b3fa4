/*
 * The dispatcher for blocking I/O: a pool that grows a thread for each block still waiting.
 */
package unnamed;

import java.util.concurrent.Executors;

public final class IoDispatcherHolder {
    public static final BaseDispatcher DISPATCHER = new BaseDispatcher(Executors.newCachedThreadPool(BaseDispatcher.DAEMONS));
}
