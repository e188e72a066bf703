/*
 * Records the progress of one task as a capped text log that other code can poll, along with a
 * completion flag and an ID. Messages arrive through setMessage or appendStatusMessage. When the
 * task-timing system property is set, each message also marks a stop watch split, and
 * setComplete(true) stops the watch and appends its per-message timing report to the log.
 */
package biz.brarorex.pcng.util;

import java.util.Date;

public class TaskStatus implements MessageReceiver {
    /**
     * The cap is checked before appending, so the buffer can exceed it by one message plus the
     * notice line.
     */
    private static final int MAX_MESSAGE_SIZE = 500000;
    private static int _currentTaskCounter = 0;

    private final StringBuffer _messageBuffer = new StringBuffer();
    private boolean _complete = false;
    private boolean _receiverFull = false;
    private final String _taskName;
    private final Date _startTime = new Date();
    private final String _taskID;
    private final boolean _outputTiming;
    private final StopWatch _stopWatch;

    public TaskStatus(String taskName, String taskID) {
        _taskID = org.apache.commons.lang.StringUtils.isBlank(taskID) ? getUniqueTaskID() : taskID;
        _taskName = taskName;

        _outputTiming = org.apache.commons.lang.StringUtils.isNotBlank(System.getProperty("papercut.debug.task-timing"));
        if (_outputTiming) {
            _stopWatch = new StopWatch(taskName, true, false);
            _stopWatch.start();
        } else {
            _stopWatch = null;
        }
    }

    public TaskStatus(String taskName) {
        this(taskName, null);
    }

    public TaskStatus() {
        this(null, null);
    }

    /**
     * Returns an ID for the task, created by hashing the current timestamp combined with a counter.
     */
    public static String getUniqueTaskID() {
        // The counter is static, so the class lock serialises it across all instances. It runs
        // from 1 to 1000 and then wraps to 0, so two IDs hashed from the same millisecond differ
        // unless 1001 or more are made within it.
        synchronized (TaskStatus.class) {
            _currentTaskCounter++;
            if (_currentTaskCounter > 1000) {
                _currentTaskCounter = 0;
            }

            // make the MD5 here to make it look like a id so can't be read
            String idToHash = System.currentTimeMillis() + "-" + _currentTaskCounter;
            return Checksum.getMD5Sum(idToHash);
        }
    }

    public void setMessage(String message) {
        appendStatusMessage(message);
    }

    public synchronized void appendStatusMessage(String message) {
        if (_outputTiming) {
            _stopWatch.split(message);
        }
        if (_messageBuffer.length() < MAX_MESSAGE_SIZE) {
            _messageBuffer.append(message).append("\r\n");
        } else {
            // The flag ensures the notice is written only once, however many later messages are
            // dropped.
            if (!_receiverFull) {
                _messageBuffer.append("Task status too long. Unable to display further status messages!\r\n");
            }

            _receiverFull = true;
        }
    }

    public synchronized String getStatusMessage() {
        return _messageBuffer.toString();
    }

    public synchronized boolean isComplete() {
        return _complete;
    }

    public synchronized void setComplete(boolean complete) {
        if (_outputTiming && complete) {
            _stopWatch.stop();

            _messageBuffer.append("\r\n").append("============== TIMING INFO ==============").append("\r\n");
            _messageBuffer.append(_stopWatch.toString()).append("\r\n");
        }
        _complete = complete;
    }

    public String getTaskName() {
        return _taskName;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public String getTaskID() {
        return _taskID;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("id", getTaskID())
                .append("name", getTaskName())
                .toString();
    }
}
