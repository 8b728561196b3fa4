/*
 * A scope: the root job its jobs belong to and the dispatcher they run on.
 */
package unnamed;

public final class TaskScope {
    final Coroutines.Context context;

    TaskScope(Coroutines.Context context) {
        this.context = context;
    }
}
