/*
 * Hands blocking work to a pool of daemon threads and returns a Future for it. Threads are created
 * as needed and named io-1, io-2 and so on from one counter; being daemons, they do not keep the
 * JVM running. Once shutdown has stopped the pool, startIO returns an already cancelled future
 * instead of throwing.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs longer, possibly blocking input/output work (mails, remote calls, file operations) on
 * threads of its own, so that the caller does not wait.
 */
public class IOProvider extends PFComponent {

    private final ExecutorService ioPool;

    public IOProvider(Controller controller) {
        super(controller);
        AtomicInteger count = new AtomicInteger();
        ioPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "io-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Starts the work on an IO thread. Exceptions thrown by it are logged. After the shutdown
     * the work is dropped (the future is cancelled).
     *
     * @param ioWorker
     *            the work
     * @return the future of the work, to wait for it or cancel it
     */
    public Future<?> startIO(Runnable ioWorker) {
        if (ioWorker == null) {
            throw new NullPointerException("IO worker is null");
        }
        try {
            return ioPool.submit(() -> {
                try {
                    ioWorker.run();
                } catch (RuntimeException | Error e) {
                    // Logged here and rethrown so that the returned Future completes exceptionally
                    // and its get throws an ExecutionException.
                    logSevere("IO work " + ioWorker + " failed: " + e, e);
                    throw e;
                }
            });
        } catch (RejectedExecutionException e) {
            logWarning("Not starting IO work " + ioWorker + ", shutting down");
            CompletableFuture<Void> dropped = new CompletableFuture<>();
            // Cancelling a fresh CompletableFuture marks it done, so isCancelled is true and get
            // throws CancellationException at once.
            dropped.cancel(false);
            return dropped;
        }
    }

    /**
     * Stops all IO threads.
     */
    public void shutdown() {
        // shutdownNow rejects all later submissions and interrupts the workers that are running.
        ioPool.shutdownNow();
    }
}
