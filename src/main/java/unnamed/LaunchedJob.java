/*
 * The handle of one launched block. Cancelling it stops that job alone: the block checks it and
 * publishes nothing more once it is set.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class LaunchedJob implements CancellableTask {
    private volatile boolean cancelled;

    public final boolean isCancelled() {
        return cancelled;
    }

    @Override // unnamed.CancellableTask
    public final void cancel(CancellationException cause) {
        cancelled = true;
    }
}
