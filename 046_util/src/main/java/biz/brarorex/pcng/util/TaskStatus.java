package biz.brarorex.pcng.util;

import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Contains the details related to the status of a long-running operation.
 */
public class TaskStatus
        implements
        MessageReceiver
{
    // Maximum number of characters kept in the status message buffer.
    private static final int MAX_MESSAGE_SIZE = 500000;

    // Incrementing counter to pick the next task id within a JVM instance
    private static int _currentTaskCounter = 0;

    private final StringBuffer _messageBuffer = new StringBuffer ();

    private boolean _complete = false;

    private boolean _receiverFull = false;

    // True for a task that only reads, such as a test of sync settings, and changes no data.
    private boolean _readOnly = false;

    // The task name
    @Nullable
    private final String _taskName;

    // The time this task started
    private final Date _startTime = new Date ();

    // ID used to uniquely reference this task while it runs
    private final String _taskID;

    private final boolean _outputTiming;

    @Nullable
    private final StopWatch _stopWatch;

    /**
     * Create a new TaskStatus with a provided ID and task name.
     *
     * @param taskName Task name.
     * @param taskID Unique ID of this task instance.
     */
    public TaskStatus ( @Nullable final String taskName, @Nullable final String taskID )
    {
        // A blank or null ID is replaced with a generated one.
        _taskID = org.apache.commons.lang.StringUtils.isBlank ( taskID ) ? getUniqueTaskID () : taskID;
        _taskName = taskName;
        // The property is read once per task, so setting it affects only tasks created afterwards.
        _outputTiming = org.apache.commons.lang.StringUtils.isNotBlank ( System.getProperty ( "papercut.debug.task-timing" ) );
        if ( _outputTiming )
        {
            _stopWatch = new StopWatch ( taskName, true, false );
            _stopWatch.start ();
        }
        else
        {
            _stopWatch = null;
        }
    }

    /**
     * Create a new TaskStatus with a task name and a generated ID.
     *
     * @param taskName Task name.
     */
    public TaskStatus ( final String taskName )
    {
        this ( taskName, null );
    }

    /**
     * Create a new TaskStatus with a generated ID.
     */
    public TaskStatus ()
    {
        this ( null, null );
    }

    /**
     * Generate a unique task id
     *
     * @return Unique ID for this task instance.
     */
    public static synchronized String getUniqueTaskID ()
    {
        // Synchronized so concurrent callers each get a distinct counter value. The counter cycles
        // through 1..1000 and then 0, so the hashed text "<millis>-<counter>" stays distinct for
        // up to 1001 calls within one millisecond.
        _currentTaskCounter++;
        if ( _currentTaskCounter > 1000 )
        {
            _currentTaskCounter = 0;
        }
        final String idToHash = System.currentTimeMillis () + "-" +
                _currentTaskCounter;
        return Checksum.getMD5Sum ( idToHash );
    }

    /**
     * @see biz.brarorex.pcng.util.MessageReceiver#setMessage(java.lang.String)
     */
    @Override
    public void setMessage ( final String message )
    {
        appendStatusMessage ( message );
    }

    /**
     * Set a new status message on the task.
     *
     * @param message Line to be appended to the status. Each message should
     *        not contain newline characters and is automatically divided with
     *        a newline character when displayed.
     */
    public synchronized void appendStatusMessage ( final String message )
    {
        if ( _outputTiming )
        {
            Preconditions.checkState ( _stopWatch != null );
            _stopWatch.split ( message );
        }

        // The size is checked before appending, so one long message can take the buffer past
        // 500000 characters. After that, a single notice is added and later messages are dropped.
        if ( _messageBuffer.length () < MAX_MESSAGE_SIZE )
        {
            _messageBuffer.append ( message ).append ( "\r\n" );
        }
        else if ( !_receiverFull )
        {
            _messageBuffer.append ( "Task status too long. Unable to display further status messages!\r\n" );
            _receiverFull = true;
        }
    }

    /**
     * Retrieve the current status message of a task.
     *
     * @return The message.
     */
    public synchronized String getStatusMessage ()
    {
        return _messageBuffer.toString ();
    }

    /**
     * Returns true if the task is complete.
     */
    public synchronized boolean isComplete ()
    {
        return _complete;
    }

    public synchronized boolean isReadOnly ()
    {
        return _readOnly;
    }

    /**
     * Marks the task as one that only reads and changes no data.
     */
    public synchronized void setReadOnly ( final boolean readOnly )
    {
        _readOnly = readOnly;
    }

    /**
     * Sets whether the task is complete. When timing output is enabled,
     * completing the task appends the timing info to the status.
     */
    public synchronized void setComplete ( final boolean complete )
    {
        // Each call with true appends another timing block.
        if ( _outputTiming && complete )
        {
            Preconditions.checkState ( _stopWatch != null );
            _stopWatch.stop ();
            // A blank line goes before the timing block. The block itself goes through
            // appendStatusMessage and so obeys the size limit.
            _messageBuffer.append ( "\r\n" );
            appendStatusMessage ( "============== TIMING INFO ==============" );
            appendStatusMessage ( _stopWatch.toString () );
        }

        _complete = complete;
    }

    /**
     * @return Returns the taskName.
     */
    @Nullable
    public String getTaskName ()
    {
        return _taskName;
    }

    /**
     * @return Returns the date and time the task was started
     */
    public Date getStartTime ()
    {
        return _startTime;
    }

    /**
     * @return The task ID
     */
    public String getTaskID ()
    {
        return _taskID;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString ()
    {
        return ObjectUtils.createToStringBuilder ( this )
                          .append ( "id", getTaskID () )
                          .append ( "name", getTaskName () )
                          .append ( "complete", isComplete () )
                          .toString ();
    }
}
