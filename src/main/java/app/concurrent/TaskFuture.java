package app.concurrent;

import java.util.concurrent.Callable;

/** The listenable future that runs one submitted task. */
public final class TaskFuture extends ListenableFutureBase {
    public TaskFuture(Callable callable) {
        super(callable);
    }
}
