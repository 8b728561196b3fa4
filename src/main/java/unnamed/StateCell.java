/*
 * A value shared between threads: readers get the latest value, and followers in a scope get each
 * new one on that scope's dispatcher until the scope is cancelled.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class StateCell {
    private final AtomicReference<Object> value;
    private final Set<Follower> followers = ConcurrentHashMap.newKeySet();

    public StateCell(Object first) {
        value = new AtomicReference<>(first);
    }

    public final Object getValue() {
        return value.get();
    }

    /**
     * Sets the value when it holds expected, or whatever it holds when expected is null; tells the
     * followers when the value changed. Returns whether it was set.
     */
    public final boolean updateState(Object expected, Object next) {
        Object previous;
        if (expected == null) {
            previous = value.getAndSet(next);
        } else if (value.compareAndSet(expected, next)) {
            previous = expected;
        } else {
            return false;
        }
        if (previous != next) {
            for (Follower follower : followers) {
                follower.scope.context.dispatcher.execute(() -> follower.deliver(next));
            }
        }
        return true;
    }

    public final void follow(TaskScope scope, Consumer<Object> onValue) {
        Follower follower = new Follower(scope, onValue);
        followers.add(follower);
        scope.context.job.attach(follower);
    }

    /** One follower; its scope's root job cancels it, which stops every delivery still queued. */
    private final class Follower implements CancellableTask {
        final TaskScope scope;
        final Consumer<Object> onValue;
        volatile boolean cancelled;

        Follower(TaskScope scope, Consumer<Object> onValue) {
            this.scope = scope;
            this.onValue = onValue;
        }

        final void deliver(Object next) {
            if (!cancelled) {
                onValue.accept(next);
            }
        }

        @Override // unnamed.CancellableTask
        public final void cancel(CancellationException cause) {
            cancelled = true;
            followers.remove(this);
        }
    }
}
