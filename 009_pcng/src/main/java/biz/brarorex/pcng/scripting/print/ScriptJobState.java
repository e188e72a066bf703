/*
 * Keeps per-job memory so that an action reattempted across script runs for one print job is done
 * only once and its result is reused. Each action is keyed by a trimmed identifier under a prefix
 * that differs between the result-less and result-returning forms, and all access is synchronized
 * on the instance. A result-returning action can signal that it is not ready by throwing
 * PrintScriptContinuation. The start of its first attempt is stored, so once the timeout passes
 * the action is marked timed out, notified once, and later calls return null.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds data for a print job.
 */
@SuppressWarnings({ "PMD.AvoidInstantiatingObjectsInLoops" })
public class ScriptJobState {

    private static final Log logger = LogFactory.getLog(ScriptJobState.class);

    private final String _jobEventID;

    private final long _createdTime;

    // Holds done flags, cached results and timeout start times, told apart by key prefix; a stored
    // start of 0 marks a timed-out action.
    private final Map<String, Object> _data = new HashMap<String, Object>();

    public ScriptJobState(final PrintEvent printEvent) {
        _jobEventID = printEvent.getEventID();
        _createdTime = System.currentTimeMillis();
    }

    public synchronized void performActionIfNotDone(String uniqueID, final Runnable runnable) {

        // Checks if action performed
        uniqueID = StringUtils.trimToEmpty(uniqueID);
        // A null or blank ID trims to empty, so all such calls share one flag.
        final String key = "run-no-result#" + uniqueID;
        final Boolean r = (Boolean) _data.get(key);
        if (r != null) {
            // Already performed
            if (logger.isDebugEnabled()) {
                logger.debug("Action '" + uniqueID + "' already performed.");
            }
            return;
        }

        // Perform action
        runnable.run();
        // The flag is stored only after run returns, so a runnable that throws is run again on the
        // next call.
        _data.put(key, Boolean.TRUE);
    }

    public synchronized <T> T performActionIfNotDone(String uniqueID, final int timeOutSecs,
            final ActionWithResult<T> action) {

        // Checks if action performed
        uniqueID = StringUtils.trimToEmpty(uniqueID);
        final String key = "run-with-result#" + uniqueID;
        @SuppressWarnings("unchecked")
        T r = (T) _data.get(key);
        // Only non-null results are stored, so a hit here is always a completed run.
        if (r != null) {
            // Already performed
            if (logger.isDebugEnabled()) {
                logger.debug("Action '" + uniqueID + "' already performed. Result: " + r);
            }
            return r;
        }

        // A timeout of zero or less turns tracking off, and a continuation is then always
        // rethrown.
        final String timeOutKey = (timeOutSecs > 0) ? ("run-with-result-timeout#" + uniqueID) : null;
        Long timeOutStart = null;
        if (timeOutKey != null) {
            timeOutStart = (Long) _data.get(timeOutKey);
            if (timeOutStart == null) {
                // The first attempt records the clock and later attempts keep that start, so the
                // timeout is measured from the first try.
                timeOutStart = System.currentTimeMillis();
                _data.put(timeOutKey, timeOutStart);
            } else if (timeOutStart <= 0) {
                // Timed out
                logger.debug("Timed out");
                return null;
            }
        }

        try {
            // Perform action
            r = action.run();
            if (r == null) {
                // Null is refused because a null entry means "not yet done" in the cache; this
                // exception is not caught below, so the timeout entry stays in place.
                throw new ApplicationException("Invalid result type for: " + uniqueID + ": null");
            }
        } catch (final PrintScriptContinuation e) {
            // Example: with 30 seconds and a first attempt at time T, a continuation thrown after
            // T+30000 ms times out; before that it is rethrown.
            if ((timeOutStart != null) && (timeOutStart > 0)
                    && ((timeOutStart + (timeOutSecs * 1000)) < System.currentTimeMillis())) {
                // Timed out
                logger.debug("Timed out after " + timeOutSecs + " seconds waiting for: " + uniqueID);
                // Storing 0 makes every later call return null at the check above without calling
                // the action again.
                _data.put(timeOutKey, Long.valueOf(0L));
                try {
                    action.timedOut();
                } catch (final Exception e2) {
                    logger.error("Error signalling timeout to action. " + e2.getMessage(), e2);
                }
                return null;
            }

            // Allow for reattempt
            throw e;
        }
        if (timeOutKey != null) {
            // A success clears the timeout entry, so only the cached result remains.
            _data.remove(timeOutKey);
        }

        // Record result
        if (logger.isDebugEnabled()) {
            logger.debug("Got result for action '" + uniqueID + "'. Result: " + r);
        }
        _data.put(key, r);
        return r;
    }

    public abstract static class ActionWithResult<T> {

        /**
         * Performs the action and returns a result.
         */
        public abstract T run();

        /**
         * Called if the action timed out.
         */
        public void timedOut() {
            // Nothing by default
        }

    }

    @Override
    public synchronized String toString() {
        return ObjectUtils.createToStringBuilder(this).append("jobEventID", _jobEventID).append("created",
                new Date(_createdTime)).append("data", _data).toString();
    }
}
