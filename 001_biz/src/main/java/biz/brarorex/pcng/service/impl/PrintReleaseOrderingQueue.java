package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Track jobs that are in the process of being released and ensure they are released in the
 * appropriate order.
 */
public class PrintReleaseOrderingQueue {

  private static final Logger logger = LoggerFactory.getLogger(PrintReleaseOrderingQueue.class);

  static final long DEFAULT_PRINT_JOB_SPACING_MILLIS = 2000L;
  private volatile long _printJobSpacingMillis = DEFAULT_PRINT_JOB_SPACING_MILLIS;
  private static final long DEFAULT_CLEANUP_PERIOD = 3600000L; // 1 hour
  long _cleanupPeriodMillis = DEFAULT_CLEANUP_PERIOD;
  final AtomicLong _nextCleanupTime = new AtomicLong(System.currentTimeMillis() + _cleanupPeriodMillis);

  // Locking is used here to avoid inconsistency. Consider this: when a job is begun then it is
  // added to the queue (highly synchronized). When the GetPrintEventResponse gets
  // called and we check if we are the first job to be released and set the response time.
  // However Job A could be in this stack and just from the check: if (orderList.isEmpty()
  // (get a list for the key), if we're empty, then 'removeJob(jobKey)' will have been called
  // leaving us with a key that is not stored in the _releaseOrdering map but it still in the
  // _eventIdToGroupingKey. Just avoid it. It is possible in any event that cleanup can occur
  // between calls to START and CHECK METHODS.
  private final ReentrantReadWriteLock cleanupLock = new ReentrantReadWriteLock();
  private final Lock delayCleanupLock = cleanupLock.readLock();
  private final Lock cleanupInProgressLock = cleanupLock.writeLock();

  /**
   * Every event ID in _eventIdToGroupingKey maps to the key of the list that holds its job.
   * countJobs checks that the total job count matches the map size.
   */
  @VisibleForTesting
  protected final ConcurrentHashMap<JobGroupingKey, JobList> _releaseOrdering =
      new ConcurrentHashMap<JobGroupingKey, JobList>();
  private final ConcurrentHashMap<String, JobGroupingKey> _eventIdToGroupingKey =
      new ConcurrentHashMap<String, JobGroupingKey>();

  /**
   * Add a job that is ready to be released to the ordering queue and also set an estimated print
   * time for the job. Estimated print times are increased as new jobs get added.
   * 
   * @param storedEvent the new job
   * @param releasedTime the released time used when the client requests a print delay
   */
  void addJobReadyToRelease(final ReleaseStationManagerImpl.HeldStoredEvent storedEvent, final long releasedTime) {
    addJobReadyToRelease(storedEvent.getPrintEvent(),
                         releasedTime,
                         storedEvent.getRedirectToServer(),
                         storedEvent.getRedirectToPrinter());
  }

  /**
   * Add a job that is ready to be released to the ordering queue and also set an estimated print
   * time for the job. Estimated print times are increased as new jobs get added.
   * 
   * @param event the new job
   * @param releasedTime the released time used when the client requests a print delay
   */
  @VisibleForTesting
  void addJobReadyToRelease(PrintEvent event, long releasedTime) {
    addJobReadyToRelease(event, releasedTime, null, null);
  }

  /**
   * Add a job that is ready to be released to the ordering queue and also set an estimated print
   * time for the job. Estimated print times are increased as new jobs get added.
   * 
   * @param event the new job
   * @param releasedTime the released time used when the client requests a print delay
   * @param overridePrinterServerName a redirect server to stick this job on
   * @param overridePrinterName a redirect printer to stick this job on
   */
  @VisibleForTesting
  void addJobReadyToRelease(PrintEvent event,
                            long releasedTime,
                            @Nullable String overridePrinterServerName,
                            @Nullable String overridePrinterName) {
    Preconditions.checkNotNull(event, "event cannot be null");

    // Take an early minor performance hit checking if already in the the queue.
    if (_eventIdToGroupingKey.containsKey(event.getEventID())) {
      logger.debug("Job is already in the order queue (SHOULD NOT HAPPEN). Do nothing. Existing jobs: {}", _releaseOrdering);
      return;
    }
    
    JobGroupingKey jgk = createJobGroupingKey(event, overridePrinterServerName, overridePrinterName);

    // Holding the read lock keeps the hourly cleanup from dropping the list while the job is added.
    delayCleanupLock.lock();
    try {
    JobList orderList = getJobOrderList(jgk);

    // Ensure we have some sort of synchronized access before we start to modify the job list
    synchronized (orderList) {
      // Stale jobs are dropped before inserting so that positions and estimates ignore them.
      cleanupOldJobs(orderList);
      
      // Look again to see if already in the list to add.
      Pair<Integer, Job> jobPos = orderList.getJobFromList(event.getEventID());
      if (jobPos != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Job is already in the order list (SHOULD NOT HAPPEN). Do nothing. Job: {}, Position: {}, Existing jobs ({}) (first 10): {}",
                       event,
                       jobPos.get0(),
                       orderList.size(),
                       ListUtils.applyOffsetAndLimit(orderList, 0, 10));
        }
        return;
      }

      Job newJob = new Job(event, releasedTime);
      // This starts the estimate 2500 ms ahead (2000 + 500). recalcEstimatedPrintTime keeps a head
      // job's estimate unless it is in the past, so a job landing first keeps this value. Later
      // positions are rebuilt from the job before them.
      newJob.setEstimatedPrintTime(System.currentTimeMillis() + DEFAULT_PRINT_JOB_SPACING_MILLIS + 500L);
      orderList.add(newJob);
      // The mapping is written under the list lock after the add, so a lookup that finds the key
      // can then find the job in the list.
      _eventIdToGroupingKey.put(event.getEventID(), jgk);

      if (logger.isDebugEnabled()) {
        logger.debug("Order List ({}) before sort (first 10 items): {}",
                     orderList.size(),
                     ListUtils.applyOffsetAndLimit(orderList, 0, 10));
      }

      // Ordering is by released time, so a job released earlier but added later moves ahead of
      // jobs already queued.
      orderList.sort(Job.JOB_ORDER);
      
      if (logger.isDebugEnabled()) {
        logger.debug("Order List ({}) after sort (first 10 items): {}",
                     orderList.size(),
                     ListUtils.applyOffsetAndLimit(orderList, 0, 10));
      }

      // Positions may have changed with the sort, so every estimate after the head is rebuilt.
      recalcEstimatedPrintTime(orderList);
      
      if (logger.isDebugEnabled()) {
        logger.debug("Job {} added to job release order queue at position {} (First job: {}). Est print time in: {}ms. Size: {}. Queue: {}. JobSpacing: {}ms",
                     newJob.getEvent().getEventID(),
                     orderList.indexOf(newJob),
                     orderList.getFirst().getEvent().getEventID(),
                     newJob.getEstimatedPrintTime() - System.currentTimeMillis(),
                     orderList.size(),
                     jgk,
                     _printJobSpacingMillis);
      }
    }
    } finally {
      delayCleanupLock.unlock();
    }
  }

  /**
   * Create a job grouping key
   * 
   * @param event event to generate hash from
   * @return hash for jobs grouping
   */
  private static JobGroupingKey createJobGroupingKey(final PrintEvent event,
                                                     @Nullable final String overridePrinterServerName,
                                                     @Nullable final String overridePrinterName) {
    String serverName = event.getServerName();
    // A null or blank override keeps the event's own server or printer. Redirected jobs therefore
    // share an ordering list with jobs sent straight to the same printer.
    if (StringUtils.isNotBlank(overridePrinterServerName)) {
      serverName = overridePrinterServerName;
    }
    
    String printerName = event.getPrinterName();
    if (StringUtils.isNotBlank(overridePrinterName)) {
      printerName = overridePrinterName;
    }
    
    return new JobGroupingKey(serverName, printerName);
  }

  /**
   * Remove a job from the release ordering queue. Intended to be called when a job is released, or
   * cancelled.
   * 
   * @param eventId the ID of the job to be removed
   */
  void removeJob(String eventId) {    
    // The mapping is removed first, so a concurrent getPrintEventResponse for this event finds no
    // key and prints.
    JobGroupingKey groupingKey = _eventIdToGroupingKey.remove(eventId);
    if (groupingKey != null) {
      logger.debug("Removed pending job from ordering queue: {}", eventId);

      // Avoid creating a key when it's not going to be used.
      JobList l = _releaseOrdering.get(groupingKey);
      if (l == null) {
        return;
      }
      synchronized (l) {
        Pair<Integer, Job> jobPos = l.getJobFromList(eventId);
        if (jobPos != null) {
          l.remove(jobPos.get0().intValue());
        } else {
          logger.debug("Cannot find eventID {} in ordering list (SHOULD NOT HAPPEN). Cannot remove. Ordering list: {}",
                       eventId,
                       l);
        }
        
        // If there are no jobs left to order in this list then remove it
        if (l.isEmpty()) {
          // This only drops the list from the map. The recalculation below then walks an empty
          // list and changes nothing.
          removeJob(groupingKey);
        }

        recalcEstimatedPrintTime(l);
      }
    }
  }

  /**
   * Remove the ordering list for a grouping key
   * 
   * @param groupingKey
   */
  private void removeJob(final JobGroupingKey groupingKey) {
    _releaseOrdering.remove(groupingKey);
  }

  /**
   * Remove all jobs from the print job release ordering queue.
   */
  synchronized void removeAllJobs() {
    _releaseOrdering.clear();
    _eventIdToGroupingKey.clear();
    // Clearing everything also pushes the next global cleanup a full period ahead.
    _nextCleanupTime.set(System.currentTimeMillis() + _cleanupPeriodMillis);
  }

  /**
   * Returns print to indicate if the job should be printed. Otherwise it will include a recommended
   * delay time for the job.
   * 
   * If the job is not in our queue then it is printed straight away.
   * 
   * @param event the job that wants to be printed
   * 
   * @return PrintEventResponse print to indicate if the job should be printed or a delay to
   *         indicate when the job should next try to release. Default to print!
   */
  PrintEventResponse getPrintEventResponse(PrintEvent event) {
    
    // This runs before the read lock is taken. A thread holding the read lock of a
    // ReentrantReadWriteLock blocks forever waiting for the write lock, because the lock cannot be
    // upgraded.
    performCleanupIfRequired();
    
    delayCleanupLock.lock();
    logger.debug("delayCleanupLock acquired");
    try {
      JobGroupingKey jgk = getJobGroupingKeyForEventId(event.getEventID());
      // This also covers jobs already released, removed, or dropped as stale.
      if (jgk == null) {
        // Assume the job was not in the print release ordering queue. Just print the job.
        return PrintEventResponse.PRINT;
      }

      // If the list was removed meanwhile, computeIfAbsent makes a new empty one, the lookup below
      // returns null and the job prints.
      JobList orderList = getJobOrderList(jgk);

      synchronized (orderList) {
        cleanupOldJobs(orderList);
  
        Pair<Integer, Job> jobPos = orderList.getJobFromList(event.getEventID());
        if (jobPos == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Job not found in ordering queue, print (SHOULD NOT HAPPEN). EventID: {}, Order List (first 10 of {}): {} ",
                         event.getEventID(),
                         orderList.size(),
                         ListUtils.applyOffsetAndLimit(orderList, 0, 10));
          }
          return PrintEventResponse.PRINT;
        }
  
        logger.debug("Determining job ordering for jobID={}. Queued for: {}, Position/job: {}, Jobs in order queue: {}",
                     event.getJobID(),
                     jgk,
                     jobPos,
                     orderList.size());
        Job job = jobPos.get1();
        // Each check-in refreshes this time. A job that stops checking in for 1.2 times the
        // maximum hold time is dropped by cleanupOldJobs.
        job.updateLastCheckTime();
  
        final int pos = jobPos.get0().intValue();
        if (pos <= 0) {
          if (logger.isDebugEnabled()) {
            logger.debug("Job at start of queue, print. Waited for: {}ms. JobID: {}. Position: {}, Jobs in queue: {}, Queue: {}",
                         System.currentTimeMillis() - job.getReleasedTime(),
                         event.getJobID(),
                         pos,
                         orderList.size(),
                         jgk);
          }
  
          // The minimum gap is the larger of 500 ms and half the spacing, which is 1000 ms with
          // the default 2000 ms spacing.
          long minTimeBetweenRelease = Math.max(500L, _printJobSpacingMillis / 2L);
          long timeSinceLastRelease = System.currentTimeMillis() - orderList.getLastReleaseTime();
          if (timeSinceLastRelease < minTimeBetweenRelease) {
            // This hold is never under 500 ms. With a 1000 ms gap, a release 300 ms ago gives a
            // 700 ms wait, and one 800 ms ago gives 500 ms. The value never exceeds
            // minTimeBetweenRelease, so the int cast keeps it.
            int waitMillis = (int)(Math.max(500L, minTimeBetweenRelease - timeSinceLastRelease));
            logger.debug("Job is at start of queue, but minimum gap has not been reached. Gap:{}, Wait: {}, Min: {}",
                         timeSinceLastRelease,
                         waitMillis,
                         minTimeBetweenRelease);
            return PrintEventResponse.createHoldInstance(waitMillis);
          }
  
          // The job is first in the list and the minimum gap since the last release has passed.
          orderList.remove(job);
          // The gap is measured from this moment for the next head job in this list.
          orderList.setLastReleaseTime(System.currentTimeMillis());
          _eventIdToGroupingKey.remove(event.getEventID());
  
          if (orderList.isEmpty()) {
            logger.debug("Ordering list empty, remove.");
            // A list created later for the same key starts with a last release time of 0, so its
            // first job gets no gap wait.
            removeJob(jgk);
          } else {
            recalcEstimatedPrintTime(orderList);
          }
  
          return PrintEventResponse.PRINT;
        }

        // Estimates are rebuilt before this job's estimate is read, so spacing changes and
        // removals are reflected.
        recalcEstimatedPrintTime(orderList);

        long waitTime = job.getEstimatedPrintTime() - System.currentTimeMillis();

        // Enforce a minimum and maximum wait time before the job checks in again.
        waitTime = Math.max(250L, Math.min(waitTime, 80000L));
        if (logger.isDebugEnabled()) {
          logger.debug("Delay job for ordering, delay: {}ms. JobID: {}. Position in the queue: {}. Ordering jobs for queue (first 10 of {}): {}",
                       waitTime,
                       event.getJobID(),
                       pos,
                       orderList.size(),
                       ListUtils.applyOffsetAndLimit(orderList, 0, 10));
        }
  
        return PrintEventResponse.createHoldInstance((int)waitTime);
      }
    } finally {
      delayCleanupLock.unlock();
      logger.debug("delayCleanupLock released");
    }
  }

  /**
   * Get the job grouping key for an event ID
   * 
   * @param eventID
   * @return
   */
  @Nullable
  private JobGroupingKey getJobGroupingKeyForEventId(String eventID) {
    return _eventIdToGroupingKey.get(eventID);
  }

  /**
   * Go through and recalculate estimated print time for all jobs in the list
   * 
   * @param jobs the jobs to recalculate
   */
  private void recalcEstimatedPrintTime(JobList jobs) {
    // -1 marks that the head job has not been seen yet. Real estimates are epoch millis and so
    // positive.
    long lastEstPrintTime = -1L;
    for (Job job : jobs) {
      // The head keeps its estimate unless it is past, then it moves to now + spacing. Each later
      // job is exactly one spacing after the one before. With 2000 ms spacing and the head at T,
      // the next jobs get T+2000 and T+4000.
      if (lastEstPrintTime < 0) {
        // Calculate for the start of the list
        if (job.getEstimatedPrintTime() < System.currentTimeMillis()) {
          // Reset if in the past
          logger.debug("Estimated print time of first job is in past. Resetting. {}", job);
          job.setEstimatedPrintTime(System.currentTimeMillis() + _printJobSpacingMillis);
        }
      } else {
        // Else it is built on the last job
        job.setEstimatedPrintTime(lastEstPrintTime + _printJobSpacingMillis);
      }

      lastEstPrintTime = job.getEstimatedPrintTime();
    }
  }

  /**
   * Get rid of jobs that have not been checked in a while. This cleanup assumes it is being called
   * from a highly synchronized method!
   * 
   * @param orderList list of jobs to check against
   */
  private void cleanupOldJobs(JobList orderList) {
    // The caller must hold this list's monitor, because the list is iterated and changed here.
    if (orderList.isEmpty()) {
      return;
    }
    
    // Each list is scanned at most once per 10 seconds, whether called per job or from the global
    // cleanup.
    if (orderList.recentlyCleanedUp()) {
      return;
    }
    // The time is stamped before scanning, so the throttle applies even when nothing is removed.
    orderList.setLastCleanupTime(System.currentTimeMillis());
    
    boolean removed = false;
    
    // 20% over maximum time
    long maxAge = System.currentTimeMillis() - (long)(PrintEventResponse.MaxHoldTime.millis() * 1.2);
    
    Iterator<Job> it = orderList.iterator();
    while (it.hasNext()) {
      Job job = it.next();
      if (job.getLastCheckTime() < maxAge) {
        logger.debug("Removing old job from release ordering queue. Age: {}ms, job: {}",
                     System.currentTimeMillis() - job.getLastCheckTime(),
                     job);
        
        it.remove();
        // The mapping goes with the job so that both maps stay consistent.
        _eventIdToGroupingKey.remove(job.getEvent().getEventID());
        removed = true;
      }
    }

    // Recalculate the print times if something was removed
    if (removed) {
      recalcEstimatedPrintTime(orderList);
    }
  }
  
  void performCleanupIfRequired() {
    final long now = System.currentTimeMillis();
    final long nextPlannedCleanup = _nextCleanupTime.get();
    
    // compareAndSet lets only one thread claim each period. Others skip without waiting, and the
    // next run is scheduled before this one starts.
    if (now > nextPlannedCleanup && _nextCleanupTime.compareAndSet(nextPlannedCleanup, now + _cleanupPeriodMillis)) {
      logger.debug("Cleaning up print release ordering. Waiting for lock");
      // This waits for every getPrintEventResponse in progress to finish and holds off new ones
      // until the cleanup ends.
      this.cleanupInProgressLock.lock();
      logger.debug("Cleaning up print release ordering. Lock acquired");
      try {
        // Loop through and cleanup all the job lists
        Iterator<Map.Entry<JobGroupingKey, JobList>> it = _releaseOrdering.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<JobGroupingKey, JobList> e = it.next();
          
          synchronized (e.getValue()) {
            // Lists cleaned within the last 10 seconds are skipped by cleanupOldJobs' own
            // throttle.
            cleanupOldJobs(e.getValue());
          }
          
          if (e.getValue().isEmpty()) {
            logger.debug("Removing ordering list for: {}", e.getKey());
            // Removing through the iterator of a ConcurrentHashMap entry set removes the entry
            // from the map.
            it.remove();
          }
        }
      } finally {
        this.cleanupInProgressLock.unlock();
        logger.debug("Cleaning up print release ordering. Lock released");
      }
    }
  }

  /**
   * Get the list to track the order of the jobs
   * 
   * @param groupingKey Job grouping key
   * 
   * @return JobList the list of jobs for the group
   */
  private JobList getJobOrderList(final JobGroupingKey groupingKey) {
    // computeIfAbsent is atomic, so concurrent callers with equal keys get the same list and
    // synchronize on the same object.
    return _releaseOrdering.computeIfAbsent(groupingKey, k -> { return new JobList(); });
  }

  /**
   * Get the job list from the grouping jobs. This is used for unit testing.
   * 
   * @param eventId
   * @return The job list, if still present
   */
  Optional<JobList> getJobList(final String eventId) {
    JobGroupingKey jobGroupingKey = _eventIdToGroupingKey.get(eventId);
    if (jobGroupingKey != null) {
      return Optional.ofNullable(_releaseOrdering.get(jobGroupingKey));
    }
    return Optional.empty();
  }

  /**
   * Count the number of groups of jobs that are queued. This is used for unit testing.
   * 
   * @return
   */
  int countOrderingGroups() {
    return _releaseOrdering.size();
  }

  /**
   * Count the number of jobs across all groupings. This is used for unit testing.
   * 
   * @return
   */
  int countJobs() {
    int c = 0;
    for (JobList l : _releaseOrdering.values()) {
      c += l.size();
    }

    // This throws IllegalStateException when the two maps disagree on the number of queued jobs.
    Preconditions.checkState(c == _eventIdToGroupingKey.size(),
                             "Mismatch in job hashes meaning we've got into an inconsistent state. EventToKey size: "
                                 + _eventIdToGroupingKey.size() + ", Ordering jobs size: " + c);

    return c;
  }

  /**
   * The spacing inbetween jobs that we go for. Essentially this is the asumed print time that other
   * jobs need to wait.
   * 
   * @param printJobSpacingMillis time to go between jobs
   */
  void setPrintJobSpacingMillis(long printJobSpacingMillis) {
    // The field is volatile, so the next recalculation sees the new spacing. Existing estimates
    // change only when they are recalculated.
    this._printJobSpacingMillis = printJobSpacingMillis;
  }

  /** Job grouping key */
  static class JobGroupingKey {
    private final String _server;
    private final String _printer;

    private JobGroupingKey(String server, String printer) {
      // Both names must be non-null. A null name from the event throws NullPointerException.
      Preconditions.checkNotNull(server);
      Preconditions.checkNotNull(printer);
      this._server = server;
      this._printer = printer;
    }

    /**
     * Constructor
     * 
     * @param event
     */
    JobGroupingKey(PrintEvent event) {
      this(event.getServerName(), event.getPrinterName());
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (obj == this) {
        return true;
      }
      if (obj.getClass() != getClass()) {
        return false;
      }
      JobGroupingKey rhs = (JobGroupingKey)obj;
      return new EqualsBuilder().append(_server, rhs._server).append(_printer, rhs._printer).isEquals();
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(99, 311).append(_server).append(_printer).toHashCode();
    }

    @Override
    public String toString() {
      return _server + "|" + _printer;
    }
  }

  /** A list of jobs */
  static class JobList extends ArrayList<Job> {

    @VisibleForTesting
    protected static final int MIN_JOB_CLEANUP_THRESHOLD_MILLIS = 10000;
    private static final long serialVersionUID = -8664319013581863861L;
    private volatile long _lastReleaseTime;
    private volatile long _lastCleanupTime;
    
    boolean recentlyCleanedUp() {
      // A list counts as recently cleaned for 10 seconds after the last cleanup time was stamped.
      return (System.currentTimeMillis() - _lastCleanupTime) < MIN_JOB_CLEANUP_THRESHOLD_MILLIS;
    }
    
    /**
     * @param lastCleanupTime the lastCleanupTime to set
     */
    void setLastCleanupTime(long lastCleanupTime) {
      this._lastCleanupTime = lastCleanupTime;
    }
    
    /**
     * @return the lastRelease
     */
    long getLastReleaseTime() {
      return _lastReleaseTime;
    }
    
    /**
     * @param lastRelease the lastRelease to set
     */
    void setLastReleaseTime(long lastRelease) {
      this._lastReleaseTime = lastRelease;
    }
    
    /**
     * Get the job from the list. Return null if the eventID does not exist.
     * 
     * @param eventId for job
     * @return the job in the list with it's position or null
     */
    @Nullable
    synchronized Pair<Integer, Job> getJobFromList(final String eventId) {
      int index = 0;
      for (Job job : this) {
        if (job.getEvent().getEventID().equals(eventId)) {
          return Pair.from(index, job);
        }
        index++;
      }
      return null;
    }
    
    /**
     * 0 means no job has been released from this list yet.
     */
    private synchronized Optional<Long> releaseTime() {
      return getLastReleaseTime() > 0
          ? Optional.of(getLastReleaseTime())
          : Optional.empty();
    }
    
    /**
     * This returns the last release time if a job has been released from this list, otherwise the
     * released time of the head job. It is empty for an empty list.
     */
    synchronized Optional<Long> releaseOrActionTime() {
      if (this.isEmpty()) {
        return Optional.empty();
      }
      
      return Optional.of(releaseTime().orElseGet(() -> get(0).getReleasedTime()));
    }
  }

  /** Basic information for a job */
  static class Job {
    private final PrintEvent _event;

    // The time that the job was released.
    private final long _releasedTime;

    // The time that the job was last checked in for release.
    // If this time is too long, then we will remove this job from the ordering queue
    private long _lastCheckTime;

    // The estimated print time
    private long _estimatedPrintTime;

    /**
     * @param event the event for the job
     * @param releasedTime the original/initial time that the job was released
     */
    Job(PrintEvent event, long releasedTime) {
      this._event = event;
      this._releasedTime = releasedTime;
      // -1 means not estimated yet. addJobReadyToRelease sets an estimate right after
      // construction.
      this._estimatedPrintTime = -1;
      // Starting the check time now keeps a new job from being treated as stale before its first
      // check-in.
      this._lastCheckTime = System.currentTimeMillis();
    }

    /**
     * @return the event
     */
    public PrintEvent getEvent() {
      return _event;
    }

    /**
     * @return the getReleasedTime
     */
    final long getReleasedTime() {
      return _releasedTime;
    }

    /**
     * @return the estimatedPrintTime
     */
    synchronized long getEstimatedPrintTime() {
      return _estimatedPrintTime;
    }

    /**
     * @param estimatedPrintTime the estimatedPrintTime to set
     */
    synchronized void setEstimatedPrintTime(long estimatedPrintTime) {
      this._estimatedPrintTime = estimatedPrintTime;
    }

    /**
     * @return the lastCheckTime
     */
    synchronized long getLastCheckTime() {
      return _lastCheckTime;
    }

    /**
     * @param val the lastCheckTime to set
     */
    @VisibleForTesting
    synchronized void setLastCheckTime(long val) {
      this._lastCheckTime = val;
    }

    /**
     * Update the check time for the job
     */
    synchronized void updateLastCheckTime() {
      this._lastCheckTime = System.currentTimeMillis();
    }

    /** Comparator for the jobs */
    private static final Comparator<Job> JOB_ORDER = (lhs, rhs) -> {
      if (lhs == rhs) {
        return 0;
      }
      if (lhs == null) {
        return -1;
      }
      if (rhs == null) {
        return 1;
      }

      int cmp = Longs.compare(lhs._releasedTime, rhs._releasedTime);
      if (cmp == 0) {
        // Sort based on our own event time.
        cmp = lhs._event.getEventTime().compareTo(rhs.getEvent().getEventTime());
        if (cmp == 0) {
          // If that's the same, then sort by original job IDs if they are numbers, otherwise
          // by the string version.
          try {
            // Job IDs are compared as numbers when both parse, so "9" sorts before "10". If either
            // fails to parse, the IDs are compared as strings, where "10" comes first.
            long lhsJobId = Long.parseLong(lhs.getEvent().getJobID());
            long rhsJobId = Long.parseLong(rhs.getEvent().getJobID());
            cmp = Longs.compare(lhsJobId, rhsJobId);
          } catch (NumberFormatException nfe) {
            // Just go for the string
            cmp = lhs.getEvent().getJobID().compareTo(rhs.getEvent().getJobID());
          }
        }
      }

      return cmp;
    };

    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("estPrintTime", new Date(getEstimatedPrintTime()))
          .append("releasedTime", new Date(getReleasedTime()))
          .append("lastCheckTime", new Date(getLastCheckTime()))
          .append(_event.toShortString())
          .toString();
    }
  }
}
