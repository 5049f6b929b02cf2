package app.concurrent;

import java.util.concurrent.ExecutorService;

/** An executor service whose submitted tasks come back as ListenableFutures. */
public interface ListeningExecutorService extends ExecutorService {
}
