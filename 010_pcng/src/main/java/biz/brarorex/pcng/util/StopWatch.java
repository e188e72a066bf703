package biz.brarorex.pcng.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StopWatch {
    private static final Log logger = LogFactory.getLog(StopWatch.class);

    private static final boolean DEBUG_MODE = false;
    private String _sessionName = "Stop watch";
    private boolean _collectMemoryStats = false;
    private long _startTime = -1;
    private long _stopTime = -1;
    private List<Split> _splits = new ArrayList<Split>();
    private boolean _enabled;

    public StopWatch(String sessionName) {
        _sessionName = sessionName;
        _enabled = System.getProperty("pc.debug.timing-enabled") != null;
        _collectMemoryStats = System.getProperty("pc.debug.timing-collect-mem-stats") != null;
    }
    
    public StopWatch(String sessionName, boolean enabled, boolean collectMemoryStats) {
        _sessionName = sessionName;
        _enabled = enabled;
        _collectMemoryStats = collectMemoryStats;
    }    

    /**
     * Start the stop watch. Resets and sets stop time so that getTime() works.
     */
    synchronized public void start() {
        // Set up for restart. ;)
        _stopTime = -1;
        _splits.clear();

        _startTime = System.currentTimeMillis();

    }

    public final boolean isEnabled() {
        return _enabled;
    }
    /**
     * Stops the stop watch. Sets the stop time so getTime() will work.
     */
    synchronized public void stop() {
        _stopTime = System.currentTimeMillis();
    }

    /**
     * Add a split in the timer. Call split (and provide a comment) as many time as you like to separate the time of
     * execution chunks within the whole. Will display all these splits when outputting the results. This can be serious
     * overkill, but can be very helpful in diagnosing timing/performance issues.
     *
     * @param name the name of the split
     * @return the time in ms since the previous split (or start), or 0 if not enabled
     */
    synchronized public long split(String name) {
        if (!_enabled) {
            return 0;
        }
        if (_startTime < 0) {
            throw new IllegalStateException("Can't do a split without calling start first.");
        }

        long lastSplitTime = _splits.size() > 0 ? _splits.get(_splits.size() - 1).getActualTime() : _startTime;
        long now = System.currentTimeMillis();

        long splitTime = now - lastSplitTime;

        Split split;
        if (_collectMemoryStats) {
            Runtime r = Runtime.getRuntime();
            split = new Split(name, splitTime, now, r.freeMemory(), r.totalMemory());
        } else {
            split = new Split(name, splitTime, now);
        }
        _splits.add(split);
        return split.getSplitTime();
    }

    /**
     * If the timer has started and it is currently running (has not stopped), it returns the time elapsed so far, if
     * it has stopped, then it returns the time between start and stop.
     *
     * @return the elapsed time in ms
     */
    synchronized public long getTime() {
        if (_stopTime != -1) {
            return _stopTime - _startTime;
        }
        return System.currentTimeMillis() - _startTime;
    }

    /**
     * Log the results of the executed stop watch. Only shown if the stop watch is enabled and log.isInfoEnabled is
     * true.
     *
     * @param logger the log to write the results to
     */
    public void logResultsIfEnabled(Log logger) {
        if (_enabled && logger != null && logger.isInfoEnabled()) {
            logger.info(this.toString());
        }
    }

    /**
     * As above, for an slf4j logger.
     *
     * @param logger the log to write the results to
     */
    public void logResultsIfEnabled(org.slf4j.Logger logger) {
        if (_enabled && logger != null && logger.isInfoEnabled()) {
            logger.info(this.toString());
        }
    }


    @Override
    synchronized public String toString() {
        if (!_enabled) {
            return "StopWatch not enabled";
        }
        long elapsed = getTime();

        StringBuilder sb = new StringBuilder();

        if (org.apache.commons.lang.StringUtils.isNotBlank(_sessionName)) {
            sb.append("StopWatch session: " + _sessionName).append("\n");
        }

        if (_splits.size() > 0) {
            sb.append("Splits:\n");
        }
        for (Split split : _splits) {
            sb.append("  ");

            sb.append(" Time (ms): ")
                    .append(org.apache.commons.lang.StringUtils.leftPad(String.valueOf(split.getSplitTime()), 7));
            sb.append(" - ").append(split.getName());
            if (_collectMemoryStats) {
                sb.append("   ");
                sb.append(" Free: ").append(Formatter.formatNumber((double) split.getFreeMem() / 1024 / 1024, 2, null));
                sb.append(" Max: ").append(Formatter.formatNumber((double) split.getTotalMem() / 1024 / 1024, 2, null));
            }
            sb.append("\n");
        }

        sb.append("Elapsed: ").append(elapsed);
        return sb.toString();
    }

    private static class Split {
        private String _name;
        private long _splitTime;
        private long _actualTime;
        private long _freeMem;
        private long _totalMem;

        /**
         * @param name        name of the split
         * @param splitTime   delta time in ms
         * @param actualTime  time when split was completed
         */
        private Split(String name, long splitTime, long actualTime) {
            _name = name;
            _splitTime = splitTime;
            _actualTime = actualTime;
        }
        private Split(String name, long splitTime, long actualTime, long freeMem, long totalMem) {
            this(name, splitTime, actualTime);
            _freeMem = freeMem;
            _totalMem = totalMem;
        }

        public String getName() {
            return _name;
        }

        public long getSplitTime() {
            return _splitTime;
        }

        public final long getActualTime() {
            return _actualTime;
        }
        public long getFreeMem() {
            return _freeMem;
        }

        public long getTotalMem() {
            return _totalMem;
        }

        @Override
        public String toString() {
            return "Split : " + _name + " Time: " + _splitTime;
        }
    }
}
