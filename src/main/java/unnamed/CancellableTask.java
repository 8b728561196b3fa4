/*
 * Work that can be asked to stop; callers pass null when there is no cause to give.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableTask {
    void cancel(CancellationException cause);
}
