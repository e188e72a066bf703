/*
 * Accumulates one user's network usage: byte counters, a count of time periods and the latest
 * access time. These are filled by addBytesUsed, incrementTimePeriods and updateLastNetAccessTime,
 * and combined across objects with addDataFromOtherUser. ServerConnection.recordUsageData reads
 * the totals and converts them to hours and megabytes.
 */
package biz.brarorex.pcng.net;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;

public class UserNetData {
    private String _userName;
    private long _bytesSent = 0;
    private long _bytesReceived = 0;
    private long _cachedBytesReceived = 0;
    private long _cachedBytesSent = 0;
    /**
     * Counted in periods, not seconds; the period length is supplied separately when usage is
     * recorded.
     */
    private int _timePeriods = 0;
    /**
     * Milliseconds since the epoch; it stays 0 until an access time is recorded.
     */
    private long _lastNetAccessTime = 0;

    public UserNetData(String userName) {
        setUserName(userName);
    }

    public void incrementTimePeriods() {
        _timePeriods++;
    }

    /**
     * Cached bytes are added to both the cached and the total counters, so cached is a subset of
     * the totals; for example, (true, 100, 20) then (false, 50, 5) leaves 150 received and 100
     * cached received.
     */
    public void addBytesUsed(boolean cached, long bytesReceived, long bytesSent) {
        if (cached) {
            _cachedBytesReceived += bytesReceived;
            _cachedBytesSent += bytesSent;
        }

        _bytesReceived += bytesReceived;
        _bytesSent += bytesSent;
    }

    public void updateLastNetAccessTime(long time) {
        // Keeps the maximum, so times may arrive in any order; an older or equal time changes
        // nothing.
        if (time > _lastNetAccessTime) {
            _lastNetAccessTime = time;
        }
    }

    /**
     * Adds the other object's five counters into this one; the user name and last access time are
     * left untouched here.
     */
    public void addDataFromOtherUser(UserNetData timePeriodUserData) {
        _bytesReceived += timePeriodUserData._bytesReceived;
        _bytesSent += timePeriodUserData._bytesSent;
        _cachedBytesReceived += timePeriodUserData._cachedBytesReceived;
        _cachedBytesSent += timePeriodUserData._cachedBytesSent;
        _timePeriods += timePeriodUserData._timePeriods;
    }

    public long getBytesReceived() {
        return _bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        _bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return _bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        _bytesSent = bytesSent;
    }

    public int getTimePeriods() {
        return _timePeriods;
    }

    public void setTimePeriods(int timePeriods) {
        _timePeriods = timePeriods;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public long getCachedBytesReceived() {
        return _cachedBytesReceived;
    }

    public void setCachedBytesReceived(long cachedBytesReceived) {
        _cachedBytesReceived = cachedBytesReceived;
    }

    public long getCachedBytesSent() {
        return _cachedBytesSent;
    }

    public void setCachedBytesSent(long cachedBytesSent) {
        _cachedBytesSent = cachedBytesSent;
    }

    public long getLastNetAccessTime() {
        return _lastNetAccessTime;
    }

    public void setLastNetAccessTime(long lastNetAccessTime) {
        _lastNetAccessTime = lastNetAccessTime;
    }

    public String toString() {
        return (ObjectUtils.createToStringBuilder(this).append("user", _userName).append("periods", _timePeriods)
            .append("recvd", _bytesReceived).append("sent", _bytesSent).append("cached-recvd", _cachedBytesReceived)
            .append("cached-sent", _cachedBytesSent).append("last-time", new Date(_lastNetAccessTime))).toString();
    }
}
