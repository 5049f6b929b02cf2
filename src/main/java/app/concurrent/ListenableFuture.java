package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** A future that runs each listener on its executor once it completes. */
public interface ListenableFuture extends Future {
    void addListener(Runnable listener, Executor executor);
}
