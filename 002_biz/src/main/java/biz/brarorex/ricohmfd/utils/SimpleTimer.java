package biz.brarorex.ricohmfd.utils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Simple, lightweight thread-safe timer object that execution a give service
 * run method based on the given period. A run of the service is not triggered
 * when it is still running from the previous trigger. Instances of this service
 * can be started and stopped repeatedly. On initial construction the service is
 * stopped.
 */
public class SimpleTimer {

    private static final Logger logger = Logger.getLogger(SimpleTimer.class);

    private final Timer _timer;
    final Runnable _runnable;
    private long _periodMillis;
    private TimerTask _currentTask;

    public SimpleTimer(Runnable runnable, long periodMillis) {
        _timer = new Timer(true);
        _periodMillis = periodMillis;
        _runnable = runnable;
    }

    public synchronized void start() {
        scheduleTask(_periodMillis);
    }

    public synchronized void resetWithInitialDelay(long delay) {
        scheduleTask(delay);
    }

    private synchronized void scheduleTask(long initialDelay) {
        cancelCurrentTask();
        try {
            _currentTask = createNewTimerTask();
            _timer.schedule(_currentTask, initialDelay, _periodMillis);
        } catch (IllegalStateException ex) {
            // happens when timer is stopped already.
            _currentTask = null;
            logger.error("Unable to schedule timer execution with initial delay: " + initialDelay, ex);
        }
    }

    public synchronized void stop() {
        cancelCurrentTask();
    }

    public synchronized void shutdown() {
        _timer.cancel();
    }

    private synchronized void cancelCurrentTask() {
        if (_currentTask != null) {
            _currentTask.cancel();
            _currentTask = null;
        }
    }

    private TimerTask createNewTimerTask() {
        return new TimerTask() {
            public void run() {
                try {
                    _runnable.run();
                } catch (RuntimeException ex) {
                    logger.error("Timer service run failed", ex);
                }
            }
        };
    }

    public final synchronized long getPeriodMillis() {
        return _periodMillis;
    }

    public final synchronized void setPeriodMillis(long millis) {
        _periodMillis = millis;
    }
}
