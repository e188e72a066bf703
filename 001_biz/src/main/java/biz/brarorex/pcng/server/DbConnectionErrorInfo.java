/*
 * Records a failing database connection: when the first error happened, the latest error, how many
 * attempts were made, and the last and next retry times. Mutable fields are read and written under
 * the object's lock by per-field synchronized accessors. Setters are package-private, so only this
 * package updates the record.
 */
package biz.brarorex.pcng.server;

import java.util.Date;

public class DbConnectionErrorInfo {

    private final long retryPeriodSecs;
    private final Date _firstErrorTime;
    private int _retryCount;
    private Date _lastRetryTime;
    private Date _nextRetryTime;
    private Exception _lastError;

    /**
     * A new record counts the failed attempt as retry 1 and uses the first error time as the last
     * retry time; the next retry time stays null until it is set.
     */
    DbConnectionErrorInfo(final Exception e, final long retryPeriodSecs) {
        this.retryPeriodSecs = retryPeriodSecs;
        _firstErrorTime = new Date();
        _lastRetryTime = _firstErrorTime;
        _lastError = e;
        _retryCount = 1;
    }

    public long getRetryPeriodSecs() {
        return retryPeriodSecs;
    }

    public synchronized int getRetryCount() {
        return _retryCount;
    }

    synchronized void setRetryCount(final int retryCount) {
        _retryCount = retryCount;
    }

    public synchronized Date getLastRetryTime() {
        return _lastRetryTime;
    }

    synchronized void setLastRetryTime(final Date lastRetryTime) {
        _lastRetryTime = lastRetryTime;
    }
    public synchronized Date getNextRetryTime() {
        return _nextRetryTime;
    }

    synchronized void setNextRetryTime(final Date nextRetryTime) {
        _nextRetryTime = nextRetryTime;
    }

    public synchronized Exception getLastError() {
        return _lastError;
    }

    synchronized void setLastError(final Exception lastError) {
        _lastError = lastError;
    }

    public synchronized Date getFirstErrorTime() {
        return _firstErrorTime;
    }
}
