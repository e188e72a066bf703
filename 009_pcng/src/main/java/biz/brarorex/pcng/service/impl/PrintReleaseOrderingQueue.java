package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main purpose of this class is to help sort jobs within a print queue such that they print in the expected
 * order thus ensuring that jobs printed from Windows are likely to print in the correct order. Given that 
 * we don't actually install printer drivers or get involved in queue processing, we can't actually control the 
 * order of incoming events reliably so instead we aim to sort them in the release order.  
 *<p>
 * When a job is ready to be released we check if this component knows about it and if not it is added to this 
 * squence instance.  When the component is later asked about a job we check it's position if it is the first one
 * it is allowed to print other wise it is HELD until the next scheduled time.  Each group of printer jobs is 
 * controlled using release times calculated as they arrive i.e. if 3 jobs arrive at 09:00 they are scheduled
 * to print at 09:01, 09:02 and 09:03 respectively (the job spacing is configurable).  If a 4th job arrives at
 * 09:02, it is scheduled to print at 09:04. 
 */
public class PrintReleaseOrderingQueue {

	private static final Log logger = LogFactory.getLog(PrintReleaseOrderingQueue.class);
	
	/*
	 * 2 seconds between each job on the printer by estimation. If the spacing is too long then applications
	 * that sit around doing work will be negatively affected as they hold up all future jobs.
	 */
	public static final long DEFAULT_PRINT_JOB_SPACING_MILLIS = 2 * 1000L;
	private long _printJobSpacingMillis = DEFAULT_PRINT_JOB_SPACING_MILLIS;
	private static final long DEFAULT_CLEANUP_PERIOD = 3600000L;
	long _cleanupPeriodMillis = DEFAULT_CLEANUP_PERIOD;
	
	/** Initially don't run the cleanup until at least the cleanup period has elapsed */
	long _nextCleanupTime = System.currentTimeMillis() + _cleanupPeriodMillis;
	
	// Release order determined by entry position in each ordering list
	final Map<JobGroupingKey, JobList> _releaseOrdering = Maps.newHashMap();
	
	final Map<String, JobGroupingKey> _eventIdToGroupingKey = Maps.newHashMap();

	/**
	 * See addJobReadyToRelease(PrintEvent, long, String, String, String)
	 */
	public synchronized void addJobReadyToRelease(PrintEvent event, long releasedTime) {
		// Null overrides mean the event's own server and printer are used.
		addJobReadyToRelease(event, releasedTime, null, null, null);
	}
	
	/**
	 * The job is added to a controlled ordering sequence if it is not already present such that when it is time
	 * to print it the system can determine if it is allowed. This method should typically be called as soon as 
	 * the system has decided that it is ready to handle the incoming job (i.e. after all processing has completed). 
	 * If a job is not handled, it ends up blocking the ordering of all other jobs and degrades the functionality
	 * of this class (but should handle this gracefully).
	 * <br/>
	 * Note that the event on it's own isn't sufficient to decide how it is to be ordered so the caller may
	 * specify the relevant print server and printer, which then take the place of the event's ones.
	 * 
	 */
	public synchronized void addJobReadyToRelease(PrintEvent event, long releasedTime, String overridePrinterServerName, String overridePrinterName, String overrideUserName) {
		Preconditions.checkNotNull(event, "event cannot be null");
		
		// A duplicate event ID is ignored whatever printer it names, because this map is global.
		if (_eventIdToGroupingKey.containsKey(event.getEventID())) {
			logger.debug("Strange, job is already in the order queue. Do nothing. Existing jobs: " + _releaseOrdering);
			return; // Nothing to do 
		}
		
		String serverName = event.getServerName();
		// A blank override is ignored and the event's own value is used.
		if (StringUtils.isNotBlank(overridePrinterServerName)) {
			serverName = overridePrinterServerName;
		}
		
		String printerName = event.getPrinterName();
		if (StringUtils.isNotBlank(overridePrinterName)) {
			printerName = overridePrinterName;
		}
		   
		// A null server or printer name throws here, before anything is stored.
		JobGroupingKey jgk = new JobGroupingKey(serverName, printerName);
		
		JobList orderList = getJobOrderList(jgk); 
		
		// Job already added, presumably a retry - shouldn't happen if the isPrintReady logic is working ok
		Job job = getJobFromList(orderList, event);
		if (job != null) {
			logger.debug("Very strange, job is already in the order list. Do nothing. Job: " + event + ", Existing jobs: " + orderList);
			return; // Nothing to do
		}
		
		// Est print time will be calculated by helper
		// Done here to preserve the original expected release order
		Job newJob = new Job(event, releasedTime);
		// Placeholder estimate. If the job sorts to the front, it keeps now + 2500 ms unless that
		// is already past. Any later position is overwritten by recalcEstimatedPrintTime.
		newJob.setEstimatedPrintTime(System.currentTimeMillis() + 2500L);
		orderList.add(newJob);
		// Every job in a JobList must have an entry here, and the reverse, or countJobs fails.
		_eventIdToGroupingKey.put(event.getEventID(), jgk);
		
		// Sort the job by encompassing back date released time
		Collections.sort(orderList);
		
		// Sorting can move jobs, so the estimates are rebuilt in the new order.
		recalcEstimatedPrintTime(orderList);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Job added to job release order queue. Est print time in: " + (newJob.getEstimatedPrintTime() - System.currentTimeMillis()) + "ms. Size: " + orderList.size() + ". Position: " + orderList.indexOf(newJob) + ". JobSpacing: " + _printJobSpacingMillis + " ms");
		}
	}
	
	/**
	 * Remove job if it exists in the queue.
	 */
	public synchronized void removeJob(String eventId) {
		JobGroupingKey groupingKey = _eventIdToGroupingKey.remove(eventId);
		
		if (groupingKey != null) {
			logger.debug("Removed pending job from ordering queue.");
			JobList l = _releaseOrdering.get(groupingKey);
			// The list exists whenever the key was mapped, since both maps are updated together.
			Job job = getJobFromList(l, eventId);
			l.remove(job);
			if (l.size() == 0) {
				_releaseOrdering.remove(groupingKey);
			}
			// Does nothing if the list just became empty and was unmapped.
			recalcEstimatedPrintTime(l);
		}	
	}

	public synchronized PrintEventResponse getPrintEventResponse(PrintEvent event) {
		// Runs at most once per cleanup period, and only from this method.
		performCleanupIfRequired();
		
		// Unknown or removed event IDs are never held.
		JobGroupingKey jgk = getJobGroupingKeyForEventId(event.getEventID());
		if (jgk == null) {
			return PrintEventResponse.PRINT; // Job has never been added or has been removed, just print
		}
		// getJobOrderList also runs cleanupOldJobs on this list, which can drop this very job. The
		// job lookup then finds nothing and the job prints, and an emptied list stays mapped until
		// the periodic cleanup.
		JobList orderList = getJobOrderList(jgk); 
		
		Job job = getJobFromList(orderList, event);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Determining job ordering for jobID=" + event.getJobID() + ". Existing job: " + job + ", Jobs in order queue: " + orderList.size());
		}
		
		if (job == null) {
			// Probably because the order queue was cleaned up
			logger.debug("Job not found in ordering queue, print (SHOULD NOT HAPPEN)");
			return PrintEventResponse.PRINT;
		}
		
		// Refreshed on every poll so cleanupOldJobs does not treat a waiting job as abandoned.
		job.updateLastCheckTime();

		int pos = orderList.indexOf(job);
		
		// pos is never -1 here since the job was found. Zero means the head of the list.
		if (pos <= 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Job at start of queue, print. Waited for: " + (System.currentTimeMillis() - job.getReleasedTime()) + "ms. JobID: " + event.getJobID() + ". Jobs in queue: " + orderList.size());
			}
			
			/* 
			 * Keep a small pause between releases from the same ordering list
			 */
			long minTimeBetweenRelease = Math.max(500L, _printJobSpacingMillis / 2); // minimum time between release
			// The last release time starts at 0, so a fresh list never holds its head. A list
			// removed when it empties loses this time, so the gap only applies while the list
			// persists.
			long timeSinceLastRelease = System.currentTimeMillis() - orderList.getLastReleaseTime();
			
			if (timeSinceLastRelease < minTimeBetweenRelease) {
				// Hold at least 500 ms. For example, with a 1000 ms gap and 300 ms since the last
				// release, hold 700 ms.
				int waitMillis = (int) Math.max(500L, minTimeBetweenRelease - timeSinceLastRelease);
				if (logger.isDebugEnabled()) {
					logger.debug("Job is at start of queue, but minimum gap has not been reached. Gap: " + timeSinceLastRelease  + ", Wait: " + waitMillis + ", Min: " + minTimeBetweenRelease);
				}
				// This will get checked again shortly
				return PrintEventResponse.createHoldInstance(waitMillis);
			}
			
			// At start of queue 
			orderList.remove(job);
			// The job must leave both maps together; countJobs checks that their sizes match.
			orderList.setLastReleaseTime(System.currentTimeMillis());
			_eventIdToGroupingKey.remove(event.getEventID());
			if (orderList.size() == 0) {
				logger.debug("Ordering list empty, remove.");
				_releaseOrdering.remove(jgk);
			} else {
				recalcEstimatedPrintTime(orderList);
			}
			return PrintEventResponse.PRINT; // At start of queue, allow printing 
		}
		
		// Recalculate before reading the estimate, since a head estimate in the past is reset
		// here.
		recalcEstimatedPrintTime(orderList);
		
		long waitTime = job.getEstimatedPrintTime() - System.currentTimeMillis();
		// Clamp the hold to 250..80000 ms. An estimate 5 s ahead holds 5000 ms, and one already
		// past holds 250 ms.
		waitTime = Math.max(250, Math.min(waitTime, 80000)); // Allow between 250ms and 80s max wait
		
		if (logger.isDebugEnabled()) {
			logger.debug("Delay job for ordering, delay: " + waitTime + "ms. JobID: " + event.getJobID() + ". Ordering jobs (" + orderList.size() + "): " + orderList);
		}
		
		// Hold al but first job
		return PrintEventResponse.createHoldInstance((int) waitTime);
	}
	
	private JobGroupingKey getJobGroupingKeyForEventId(String eventID) {
		return _eventIdToGroupingKey.get(eventID);
	}

	private void recalcEstimatedPrintTime(JobList orderList) {
		// -1 marks the first job. The head keeps its estimate unless it is past, when it becomes
		// now + spacing. Each later job gets previous + spacing, e.g. spacing 2000 and head at T
		// gives T+2000, T+4000.
		long lastEstPrintTime = -1L;
		for (Job job : orderList) {
			if (lastEstPrintTime < 0) {
				// If the job estimated print time is less than the current time, calculate a new print time
				if (job.getEstimatedPrintTime() < System.currentTimeMillis()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Estimated print time of first job is in past. Resetting. " + job);
					}
					job.setEstimatedPrintTime(System.currentTimeMillis() + _printJobSpacingMillis);
				}
			} else {
				// Update estimated return time of each job
				job.setEstimatedPrintTime(lastEstPrintTime + _printJobSpacingMillis);
			}
			
			lastEstPrintTime = job.getEstimatedPrintTime();
		}
	}
	
	private void cleanupOldJobs(JobList orderList) {
		boolean removed = false;
		
		// 1000 * 32 * 3 = 96000 ms. A job not polled for 96 s is dropped from both maps. Holds are
		// capped at 80 s, so a job that is polled again after each hold is never dropped this way.
		long maxAge = System.currentTimeMillis() - 1000 * 32 * 3; // Wait a total of 3 max cycles before considering job abandoned
		Iterator<Job> it = orderList.iterator();
		while (it.hasNext()) {
			Job job = it.next();
			if (job.getLastCheckTime() < maxAge) {
				if (logger.isDebugEnabled()) {
					logger.debug("Removing old job from release ordering queue. Age(ms): " + (System.currentTimeMillis() - job.getLastCheckTime()) + ", " + job);
				}
				it.remove();
				_eventIdToGroupingKey.remove(job.getEvent().getEventID());
				removed = true;
			}
		}
		
		if (removed) {
			recalcEstimatedPrintTime(orderList);
		}
	}
	
	/**
	 * Lists emptied by cleanup are removed through the iterator, which is safe during iteration.
	 */
	synchronized void performCleanupIfRequired() {
		if (System.currentTimeMillis() > _nextCleanupTime) { 
			logger.debug("Cleaning up print release ordering");
			Iterator<Map.Entry<JobGroupingKey, JobList>> it = _releaseOrdering.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<JobGroupingKey, JobList> e = it.next();
				cleanupOldJobs(e.getValue());
				if (e.getValue().size() == 0) {
					logger.debug("Removing ordering list for: " + e.getKey());
					it.remove();
				}
			}
			// The next run is timed from the end of this run, not from the previous schedule.
			_nextCleanupTime = System.currentTimeMillis() + _cleanupPeriodMillis;
		}
	}

	private JobList getJobOrderList(JobGroupingKey groupingKey) {
		JobList orderList = _releaseOrdering.get(groupingKey);
		if (orderList == null) {
			orderList = new JobList();
			_releaseOrdering.put(groupingKey, orderList);
		}
		// Each access also drops abandoned jobs from the list it returns.
		if (orderList.size() > 0) {
			// Cleanup job order queues as they are accessed
			cleanupOldJobs(orderList);
		}
		return orderList;
	}

	Job getJobFromList(JobList orderList, PrintEvent event) {
		return getJobFromList(orderList, event.getEventID());
	}
	
	Job getJobFromList(JobList orderList, String eventId) {
		try {
			// find throws NoSuchElementException when nothing matches, which is turned into null
			// below.
			return Iterables.find(orderList, new Predicate<Job>() {
				final String _eventId = eventId;
				@Override public boolean apply(Job input) {
					if (input == null) return false;
					return _eventId.equals(input.getEvent().getEventID());
				}
			});
		} catch (NoSuchElementException nse) {
			return null;
		}
	}
	
	int countOrderingGroups() {
		return _releaseOrdering.size();
	}
	
	int countJobs() {
		int c = 0;
		for (JobList l : _releaseOrdering.values()) {
			c += l.size();
		}
		// Holds only while every add and remove updates both maps.
		Preconditions.checkState(c == _eventIdToGroupingKey.size(), 
			"Mismatch in job hashes meaning we've got into an inconsistent state. EventToKey size: %d, Ordering jobs size: %d", 
			_eventIdToGroupingKey.size(), c);
		return c;
	}

    public synchronized long getPrintJobSpacingMillis() {
		return _printJobSpacingMillis;
	}

	public synchronized void setPrintJobSpacingMillis(long printJobSpacingMillis) {
		this._printJobSpacingMillis = printJobSpacingMillis;
	}
    
    /**
     * Groups jobs by server and printer. Only an exact JobGroupingKey class can be equal.
     */
    static class JobGroupingKey {
    	private final String _server;
    	private final String _printer;
    	
    	private JobGroupingKey(String server, String printer) {
    		Preconditions.checkNotNull(server);
    		Preconditions.checkNotNull(printer);
    		
    		this._server = server;
    		this._printer = printer;
    	}
    	
    	public JobGroupingKey(PrintEvent event) {
    		this(event.getServerName(), event.getPrinterName());
    	}

		@Override public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj == this) return true;
			if (obj.getClass() != getClass()) return false;
			
			JobGroupingKey rhs = (JobGroupingKey)obj;
			return new EqualsBuilder().append(_server, rhs._server).append(_printer, rhs._printer).isEquals();
		}
		
		@Override public int hashCode() {
			int code = new HashCodeBuilder(99, 311).append(_server).append(_printer).toHashCode();
			return code;
		}

		@Override public String toString() {
			return ObjectUtils.createToStringBuilder(this)
				.append(_server)
				.append(_printer)
				.toString();
		}
    }
    
    /**
     * List operations are guarded by the outer queue's monitor, not by this class.
     */
    static class JobList extends ArrayList<Job> {
    	private long _lastReleaseTime = 0;

		/** The time that the last job was allowed to release */
    	private synchronized long getLastReleaseTime() {
			return _lastReleaseTime;
		}

		private synchronized void setLastReleaseTime(long lastReleaseTime) {
			this._lastReleaseTime = lastReleaseTime;
		}
    }
    
    /**
     * Ordered by released time, then event time, then job ID. equals is not overridden, so indexOf
     * and remove on a JobList match by identity.
     */
    static class Job implements Comparable<Job> {
    	private final PrintEvent _event;
    	private final long _releasedTime;
    	private long _lastCheckTime;
    	private long _estimatedPrintTime;
    	
    	public Job(PrintEvent event, long releaseTime) {
    		this._event = event;
    		this._releasedTime = releaseTime;
    		// -1 until the queue assigns an estimate.
    		this._estimatedPrintTime = -1;
    		this._lastCheckTime = System.currentTimeMillis();
    	}
    	
		public PrintEvent getEvent() {
			return _event;
		}

		public final long getReleasedTime() {
			return _releasedTime;
		}

		public synchronized long getEstimatedPrintTime() {
			return _estimatedPrintTime;
		}

		public synchronized void setEstimatedPrintTime(long estimatedPrintTime) {
			this._estimatedPrintTime = estimatedPrintTime;
		}
		
		public synchronized long getLastCheckTime() {
			return _lastCheckTime;
		}
		
		public synchronized void setLastCheckTime(long val) {
			_lastCheckTime = val;
		}
		
		public synchronized void updateLastCheckTime() {
			_lastCheckTime = System.currentTimeMillis();
		}

		@Override
		public int compareTo(Job rhs) {
			
			int cmp = Longs.compare(_releasedTime, rhs._releasedTime);
			if (cmp == 0) {
				cmp = _event.getEventTime().compareTo(rhs.getEvent().getEventTime());
				
				if (cmp == 0) {
					// Order by job ID as last resort
					try {
						// Numeric IDs compare by value, so "9" sorts before "10". If either ID is
						// not a number, a plain string compare is used instead.
						long lhsJobId = Long.parseLong(_event.getJobID());
						long rhsJobId = Long.parseLong(rhs.getEvent().getJobID());
						cmp = Longs.compare(lhsJobId, rhsJobId);
					} catch (NumberFormatException nfe) {
						cmp = _event.getJobID().compareTo(rhs.getEvent().getJobID());
					}
				}
			}
			
			return cmp;
		}
		
		@Override public String toString() {
			return ObjectUtils.createToStringBuilder(this)
				.append("estPrintTime", new Date(getEstimatedPrintTime()))
				.append("releasedTime", new Date(getReleasedTime()))
				.append("lastCheckTime", new Date(getLastCheckTime()))
				.append(_event != null ? _event.toShortString() : "<null event>")
				.toString();
		}
    }
}
