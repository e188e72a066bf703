/*
 * Keeps a blocking queue of idle workers, with one entry per worker slot on each processing
 * server. Workers are added when a new server event arrives and rebuilt when a server reports a
 * new worker count. A replacement worker is added after each success event, but only while that
 * server's queued workers are below its limit. Callers take workers either blocking or
 * non-blocking. The two handlers that rebuild or top up the queue are synchronized with each
 * other.
 */
package biz.brarorex.pcng.service.scan.ocr;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Maintains ready DocProc workers, in correspondence with currently available
 * DocProc servers.
 * </p>
 */
@Service
public class DocProcWorkerPool {
    private static final Logger logger = LoggerFactory.getLogger(DocProcWorkerPool.class);

    /**
     * Unbounded queue, so `add` never blocks or fails for capacity.
     */
    private final LinkedBlockingQueue<DocProcWorker> availableWorkers;

    private final DocProcServerRepository docProcServerRepository;

    public DocProcWorkerPool(final DocProcServerRepository docProcServerRepository) {
        this.docProcServerRepository = docProcServerRepository;
        this.availableWorkers = new LinkedBlockingQueue<>();
    }

    private void createDocProcWorkersForServer(final DocProcServer docProcServer) {
        // Adds as many workers as the server's count. A count of zero or less adds none.
        for(int i = docProcServer.getNumberOfWorkers(); i > 0; i--) {
            availableWorkers.add(new DocProcWorker(docProcServer));
        }
    }

    public DocProcWorker getNextAvailableWorker() {
        try {
            // An interrupt while waiting is rethrown wrapped in an unchecked exception.
            return availableWorkers.take(); // blocks
        } catch (final InterruptedException e) {
            // Propagate a generic exception back to the caller
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public DocProcWorker pollNextAvailableWorker() {
        // Returns null immediately when no worker is queued.
        return availableWorkers.poll();
    }

    @EventListener
    public synchronized void handleNumberOfWorkersUpdateEvent(final DocProcServer.NumberOfWorkersUpdatedEvent event) {
        String serverUrl = event.serverUrl;
        // Calls `get()` on the lookup result, so an unknown URL throws `NoSuchElementException`.
        final DocProcServer server = this.getDocProcServerRepository().findServerByUrl(serverUrl).get();

        logger.debug("DocProc server '{}' has updated its max number workers to {}, updating DocProc workers queue now...", serverUrl, server.getNumberOfWorkers());

        // Drops this server's idle workers before re-adding the new count, so the queue matches
        // the updated number. Workers currently checked out are not in the queue and are
        // unaffected.
        this.availableWorkers.removeIf(dw -> Objects.equals(dw.getServer().getUrl(), serverUrl));
        this.createDocProcWorkersForServer(server);
    }

    @EventListener
    public synchronized void addOneMoreWorkerToServer(final DocProcWorker.DocProcSuccessEvent event) {
        final DocProcServer server = this.getDocProcServerRepository().findServerByUrl(event.getServerUrl()).get();

        // Counts only idle workers for this server. For example, with a limit of 3 and 2 queued,
        // one more is added; with 3 queued, none is added.
        final long queuedForServer = this.availableWorkers.stream()
                .filter(dw -> Objects.equals(dw.getServer().getUrl(), event.getServerUrl()))
                .count();
        if (queuedForServer < server.getNumberOfWorkers()) {
            this.availableWorkers.add(new DocProcWorker(server));
        }
    }

    @EventListener
    public void handleNewDocProcServer(final DocProcServerRepository.NewDocProcServerEvent newOnPremDocProcServerEvent) {
        final Optional<DocProcServer> server = this.getDocProcServerRepository().findServerByUrl(newOnPremDocProcServerEvent.serverUrl());

        // An unknown URL is ignored here, unlike the other handlers.
        server.ifPresent(this::createDocProcWorkersForServer);
    }

    public DocProcServerRepository getDocProcServerRepository() {
        return docProcServerRepository;
    }
}
