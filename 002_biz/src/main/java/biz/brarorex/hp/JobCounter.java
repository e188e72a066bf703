/*
 * Runs a background thread that follows the printer's job lifecycle events and publishes a count
 * of active jobs to the ApplicationInstance. The event listener adds a job id to _trackedJobs when
 * an initialize or page-scheduled event arrives for a job of an accepted type, and removes it on a
 * done or copy-delivered event. Every change stamps _lastEvent. The thread polls every 2 seconds
 * and reports the set size, or 0 once no event has arrived within the timeout. release()
 * interrupts and joins the thread, whose finally block unregisters the listener and clears the
 * set.
 */
package biz.brarorex.hp;

import hp.laserjet.GUID;
import hp.laserjet.evm.EventBuffer;
import hp.laserjet.evm.IEventNotification;
import hp.laserjet.evm.LJEvmListener;
import hp.pml.PMLCommunicator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Responsible for tracking job events and counting jobs.
 */
public class JobCounter {
  private static final Logger logger = Logger.getLogger(JobCounter.class);

  private final Thread trackerThread;

  /**
   * Ids of jobs seen starting but not yet finished, held as Integer; guarded by this JobCounter's
   * monitor in the listener.
   */
  private final Set _trackedJobs = new HashSet();
  /**
   * Wall-clock millis of the last event that changed or touched a tracked job; starts at 0, so the
   * count reads 0 until the first such event.
   */
  private long _lastEvent;
  /**
   * Idle timeout, re-read from the ApplicationInstance on each poll so a changed setting takes
   * effect within about 2 seconds.
   */
  private long _timeoutSecs = 300;

  /**
   * The thread starts inside the constructor, so tracking begins as soon as the object exists and
   * lasts until release() is called.
   */
  JobCounter(final ApplicationInstance applicationInstance) {
    trackerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        final GUID JOB_INITIALIZED = new GUID(0x39715B5A, (short)0x8D51, (short)0x11D3, (byte)0x94,
              (byte)0xB0, (byte)0x00, (byte)0x60, (byte)0xB0, (byte)0xEA, (byte)0x14, (byte)0xCC);

        final GUID JOB_DONE = new GUID(0x399FADB6, (short)0x8D51, (short)0x11D3, (byte)0xB6,
              (byte)0xAB, (byte)0x00, (byte)0x60, (byte)0xB0, (byte)0xEA, (byte)0x14, (byte)0xCC);

        final GUID JOB_COPYDELIVERED = new GUID(0x398A6488, (short)0x8D51, (short)0x11D3, (byte)0xB1,
              (byte)0x79, (byte)0x00, (byte)0x60, (byte)0xB0, (byte)0xEA, (byte)0x14, (byte)0xCC);

        final GUID JOB_PAGESCHEDULED = new GUID(0x97474602, (short)0x0B2F, (short)0x11D4, (byte)0x85,
              (byte)0xA0, (byte)0x00, (byte)0x10, (byte)0x83, (byte)0xCF, (byte)0xE4, (byte)0x8C);

        try {
          logger.info("adding job listener");

          final IEventNotification jobListener = new IEventNotification() {
            public void Event(final GUID eventId, final int iUserData, final int iEventData,
                              final EventBuffer EventBuffer) {

              // The event data carries the job id, boxed so it can serve as a set key.
              final Integer jobId = new Integer(iEventData);

              if (eventId.equals(JOB_INITIALIZED) || eventId.equals(JOB_PAGESCHEDULED)) {
                if (eventId.equals(JOB_INITIALIZED)) {
                  logger.debug("JOB_INITIALIZED (" + jobId + ")");
                }
                else if (eventId.equals(JOB_PAGESCHEDULED)) {
                  logger.debug("JOB_PAGESCHEDULED (" + jobId + ")");
                }

                // Listener callbacks arrive on another thread than the polling loop, so set
                // changes are made under the JobCounter monitor.
                synchronized (JobCounter.this) {
                  // A job already tracked only refreshes the timestamp, so repeated page-scheduled
                  // events don't trigger another PML lookup.
                  if (_trackedJobs.contains(jobId)) {
                    _lastEvent = System.currentTimeMillis();
                  } else {
                    // The job type is read over PML using the job id as the object key.
                    Integer jobType = PMLCommunicator.GetPMLSignedIntegerObject("" + jobId);

                    logger.debug("jobType=" + jobType);
                    // Only types 0 to 4 and 9 to 13 are counted; any other type is ignored and
                    // does not touch _lastEvent.
                    switch (jobType.intValue()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                      _lastEvent = System.currentTimeMillis();
                      _trackedJobs.add(jobId);

                      logger.debug("trackedJobs: " + _trackedJobs.size());
                      break;
                    default:
                      // do nothing
                    }
                  }
                }
              } else if (eventId.equals(JOB_DONE) || eventId.equals(JOB_COPYDELIVERED)) {
                if (eventId.equals(JOB_DONE)) {
                  logger.debug("JOB_DONE (" + jobId + ")");
                }
                else if (eventId.equals(JOB_COPYDELIVERED)) {
                  logger.debug("JOB_COPYDELIVERED (" + jobId + ")");
                }

                synchronized (JobCounter.this) {
                  // remove returns false for untracked jobs, so done events for ignored job types
                  // leave the timestamp alone.
                  if (_trackedJobs.remove(jobId)) {
                    _lastEvent = System.currentTimeMillis();
                    logger.debug("trackedJobs: " + _trackedJobs.size());
                  }
                }
              }
            }
          };

          final Set resources = new HashSet();
          try {
            // Listener registration happens in the anonymous Resource's initializer, and
            // releaseImpl undoes the same four registrations.
            resources.add(new Resource("event listener bundle") {{
              LJEvmListener.AddListenerForEvent(jobListener, JOB_INITIALIZED);
              LJEvmListener.AddListenerForEvent(jobListener, JOB_PAGESCHEDULED);
              LJEvmListener.AddListenerForEvent(jobListener, JOB_DONE);
              LJEvmListener.AddListenerForEvent(jobListener, JOB_COPYDELIVERED);
            }

            void releaseImpl() throws InterruptedException {
              LJEvmListener.RemoveListenerFromEvent(jobListener, JOB_INITIALIZED);
              LJEvmListener.RemoveListenerFromEvent(jobListener, JOB_PAGESCHEDULED);
              LJEvmListener.RemoveListenerFromEvent(jobListener, JOB_DONE);
              LJEvmListener.RemoveListenerFromEvent(jobListener, JOB_COPYDELIVERED);
            }});

            logger.debug("job counting start");

            logger.debug("control thread sleeping");
            for (;;) {
              Thread.sleep(2 * 1000);

              // With the default 300 s timeout, a last event 301 s ago gives 301000 > 300000, so 0
              // is reported whatever the set holds.
              applicationInstance.setJobCount(System.currentTimeMillis() - _lastEvent > _timeoutSecs * 1000 ? 0 : _trackedJobs.size());
              if (_timeoutSecs != applicationInstance.getJobCountTimeoutSecs()) {
                _timeoutSecs = applicationInstance.getJobCountTimeoutSecs();
                logger.debug("new job count timeout: " + _timeoutSecs);
              }
            }
          }
          finally {
            logger.debug("job counting done");

            // Reached when sleep is interrupted by release(), so listeners are removed before the
            // thread ends.
            for (final Iterator it = resources.iterator(); it.hasNext(); ) {
              ((Resource)it.next()).release();
            }

            synchronized (JobCounter.this) {
              _trackedJobs.clear();
            }
          }
        }
        catch (InterruptedException ex) {
          logger.debug("thread interrupted");
        }
      }
    }, "PaperCut: job counter");

    trackerThread.start();
  }

  /**
   * Blocks until the thread has run its cleanup, so no listener callbacks remain registered once
   * this returns.
   */
  void release() throws InterruptedException {
    trackerThread.interrupt();
    trackerThread.join();
  }
}
