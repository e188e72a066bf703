/*
 * Queues print-provider events per server (job hold, unhold and newly spooled job) and
 * printer-config changes keyed only by printer id. A provider can then drain them in chunks after
 * a given sequence number.
 */
package biz.brarorex.pcng.service;

import java.util.List;

public interface PrintProviderPushEventsManager {

	void enqueueJobHoldEvent(ServerUID serverUid, String jobRef);

	void enqueueJobUnholdEvent(ServerUID serverUid, String jobRef);

	void enqueuePrinterConfigChanged(long printerId);

	void enqueueNewJobSpooled(ServerUID serverUid, String jobRef);

	List<Event> drainEvents(ServerUID serverUid, int drainAfterSeq, int maxChunkSize);

	long getLastProviderDrainRequest(ServerUID serverUid);

	interface Event {
		String getType();
		String getMessage();
	}

}
