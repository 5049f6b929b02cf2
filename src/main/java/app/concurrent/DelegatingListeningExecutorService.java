/*
 * Adapts an ExecutorService into a ListeningExecutorService. Each submitted task is wrapped in a
 * TaskFuture by newTaskFor and run through execute, which is how AbstractExecutorService's submit
 * methods work. Lifecycle calls (shutdown, shutdownNow, awaitTermination, isShutdown,
 * isTerminated) go straight to the delegate, so this wrapper keeps no state beyond it.
 */
package app.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

public class DelegatingListeningExecutorService extends AbstractExecutorService implements ListeningExecutorService {
    public final ExecutorService delegate;

    /**
     * A null executor reaches throw null, which raises NullPointerException at construction
     * instead of on first use.
     */
    public DelegatingListeningExecutorService(ExecutorService executorService) {
        if (executorService != null) {
            this.delegate = executorService;
            return;
        }
        throw null;
    }

    @Override
    public final RunnableFuture newTaskFor(Runnable runnable, Object result) {
        return new TaskFuture(Executors.callable(runnable, result));
    }

    @Override
    public final Future submit(Runnable runnable) {
        return super.submit(runnable);
    }

    @Override
    public final RunnableFuture newTaskFor(Callable callable) {
        return new TaskFuture(callable);
    }

    @Override
    public final Future submit(Runnable runnable, Object result) {
        return super.submit(runnable, result);
    }

    @Override
    public final Future submit(Callable callable) {
        return submitCallable(callable);
    }

    @Override
    public final void execute(Runnable runnable) {
        this.delegate.execute(runnable);
    }

    /**
     * The cast holds because super.submit returns the object newTaskFor built, a TaskFuture; if
     * newTaskFor ever returned something that is not a ListenableFuture, this would throw
     * ClassCastException.
     */
    public final ListenableFuture submitCallable(Callable callable) {
        return (ListenableFuture) super.submit(callable);
    }

    @Override
    public final String toString() {
        return super.toString() + "[" + this.delegate + "]";
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return this.delegate.awaitTermination(timeout, timeUnit);
    }

    @Override
    public final boolean isShutdown() {
        return this.delegate.isShutdown();
    }

    @Override
    public final boolean isTerminated() {
        return this.delegate.isTerminated();
    }

    @Override
    public final void shutdown() {
        this.delegate.shutdown();
    }

    @Override
    public final List shutdownNow() {
        return this.delegate.shutdownNow();
    }
}
