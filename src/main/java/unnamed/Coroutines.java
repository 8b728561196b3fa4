/*
 * Builds scopes from a root job and a dispatcher, launches blocks in them and cancels them.
 */
package unnamed;

import java.util.function.Consumer;

public final class Coroutines {
    /** A root job joined with a dispatcher. */
    public static final class Context {
        final RootJob job;
        final BaseDispatcher dispatcher;

        Context(RootJob job, BaseDispatcher dispatcher) {
            this.job = job;
            this.dispatcher = dispatcher;
        }
    }

    public static Context plus(RootJob job, BaseDispatcher dispatcher) {
        return new Context(job, dispatcher);
    }

    public static TaskScope scopeOf(Context context) {
        return new TaskScope(context);
    }

    /**
     * Runs the block on the scope's dispatcher as a child of the scope's root job; the block gets
     * its own job so it can see whether it was cancelled. A job cancelled before it runs never runs.
     */
    public static LaunchedJob launch(TaskScope scope, Consumer<LaunchedJob> block) {
        LaunchedJob job = new LaunchedJob();
        RootJob root = scope.context.job;
        root.attach(job);
        scope.context.dispatcher.execute(() -> {
            try {
                if (!job.isCancelled()) {
                    block.accept(job);
                }
            } finally {
                root.detach(job);
            }
        });
        return job;
    }

    public static void cancelScope(TaskScope scope) {
        scope.context.job.cancel(null);
    }
}
