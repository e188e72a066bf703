package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;

import java.util.List;

public interface JobRedirectionManager {

	/**
	 * Choose the best queue from a list of queues to send the user to.
	 */
	BestQueueResponse chooseBestQueue(PrintEvent printEvent, final List<String> redirectQueueNames);

  List<Printer> getAvailableRedirectQueues(Printer queue);
  
  /**
   * Generates a UID that represents the notified job on the filter queue and
   * the original job on the network queue.
   */
  public String generateRedirectUID(String filterServerName, String filterQueueName, String originalJobId);
  
  public boolean validateAndRegisterRedirectUID(String redirectJobUID, String originalJobId);
	
	/**
	 * A simple response indicating the best queue for the given PrintEvent.
	 * 
	 */
	public static final class BestQueueResponse {
	  
	  /**
	   * Reasons attached to a response; read getErrorReason when getBestQueue gives no queue.
	   */
	  public static enum NoQueueError { InvalidConfiguration, RequestedTargetsInvalid, AllDisabled };

		private final Printer _bestQueue;
		private final NoQueueError _errorReason;
		
		public BestQueueResponse(Printer bestQueue, NoQueueError errorReason) {
			_bestQueue = bestQueue;
			_errorReason = errorReason;
		}

		public Printer getBestQueue() {
			return _bestQueue;
		}
		
    public NoQueueError getErrorReason() {
      return _errorReason;
    }
  }	
}
