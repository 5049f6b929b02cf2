/*
 * A task future that keeps its listeners until the task completes, then runs each on its
 * executor; a listener added afterwards runs at once.
 */
package app.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public abstract class ListenableFutureBase extends FutureTask implements ListenableFuture {
    private List<Runnable> pending = new ArrayList<>();

    protected ListenableFutureBase(Callable callable) {
        super(callable);
    }

    @Override
    public final void addListener(Runnable listener, Executor executor) {
        Runnable call = () -> executor.execute(listener);
        synchronized (this) {
            if (pending != null) {
                pending.add(call);
                return;
            }
        }
        call.run();
    }

    @Override
    protected final void done() {
        List<Runnable> calls;
        synchronized (this) {
            calls = pending;
            pending = null;
        }
        for (Runnable call : calls) {
            call.run();
        }
    }
}
