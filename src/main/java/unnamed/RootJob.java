/*
 * A scope's root job: cancelling it cancels every job attached to it, and a job attached after
 * that is cancelled at once.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

public final class RootJob implements CancellableTask {
    private final Set<CancellableTask> children = ConcurrentHashMap.newKeySet();
    private volatile boolean cancelled;

    final void attach(CancellableTask child) {
        children.add(child);
        if (cancelled) {
            child.cancel(null);
        }
    }

    final void detach(CancellableTask child) {
        children.remove(child);
    }

    @Override // unnamed.CancellableTask
    public final void cancel(CancellationException cause) {
        cancelled = true;
        for (CancellableTask child : children) {
            child.cancel(cause);
        }
    }
}
