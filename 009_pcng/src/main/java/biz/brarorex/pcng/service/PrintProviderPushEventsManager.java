package biz.brarorex.pcng.service;

import java.util.List;

public interface PrintProviderPushEventsManager {

	/**
	 * The 'job-uid' provided by the print provider in push events is only unique
	 * per server in which a printer is configured. this class wraps this 'uid'
	 * so we're always dealing with a globally unique job id.
	 * 
	 * @param printerServerName
	 *            the server on which the job UID in jobUID is unique
	 */
	ServerUID createServerUID(String printerServerName, String jobUID);
	
	void enqueueJobHoldEvent(ServerUID globalJobID, String jobName);

	void enqueueJobUnholdEvent(ServerUID globalJobID, String jobName);

	/**
	 * Takes the numeric printer server id, unlike the job events, which take a ServerUID.
	 */
	void enqueuePrinterConfigChanged(long printerServerId);
	
	/**
	 * timeoutMs is in milliseconds.
	 */
	List<Event> drainEvents(ServerUID forPrinterServer, int maxToDrain, int timeoutMs);
	
	/**
	 * Two jobs with the same provider UID on different servers must give different getUID values.
	 */
	public static interface ServerUID {

		String getUID();
	}

	public static interface Event {
		
		public String getType();
		
		public String getMessage();
	}
}
