/*
 * Combines two futures into one ScheduledFuture that can also take listeners. Results, done and
 * cancelled state, listeners and cancellation go to target, while delay and ordering come from
 * scheduledDelegate. On cancel, the scheduled side is cancelled only when the result side actually
 * was.
 */
package app.concurrent;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DelegatingListenableScheduledFuture extends ForwardingFuture implements ScheduledFuture, ListenableFuture, Future {
    /**
     * Supplies only timing, through getDelay and compareTo; nothing in this class reads its
     * result.
     */
    public final ScheduledFuture scheduledDelegate;
    /**
     * Source of the result, the done and cancelled state, and listener registration; delegate()
     * also returns it.
     */
    public final ListenableFutureBase target;

    public DelegatingListenableScheduledFuture(ListenableFutureBase listenableFuture, ScheduledFuture scheduledFuture) {
        this.target = listenableFuture;
        this.scheduledDelegate = scheduledFuture;
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        this.target.addListener(runnable, executor);
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelDelegate = cancelDelegate(mayInterruptIfRunning);
        if (cancelDelegate) {
            this.scheduledDelegate.cancel(mayInterruptIfRunning);
        }
        return cancelDelegate;
    }

    @Override
    public final int compareTo(Object other) {
        return this.scheduledDelegate.compareTo((Delayed) other);
    }

    @Override
    public final Object delegate() {
        return this.target;
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        return this.target.get();
    }

    @Override
    public final long getDelay(TimeUnit timeUnit) {
        return this.scheduledDelegate.getDelay(timeUnit);
    }

    @Override
    public final boolean isCancelled() {
        return this.target.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return this.target.isDone();
    }

    public final boolean cancelDelegate(boolean mayInterruptIfRunning) {
        return this.target.cancel(mayInterruptIfRunning);
    }

    @Override
    public final Object get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.target.get(timeout, timeUnit);
    }
}
