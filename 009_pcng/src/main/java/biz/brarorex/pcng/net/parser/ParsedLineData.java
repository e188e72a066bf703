/*
 * Holds the outcome of parsing one log line: user name, timestamp in milliseconds, sent and
 * received byte counts, and two flags marking the line as ignored or as served from cache.
 */
package biz.brarorex.pcng.net.parser;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * Holds a parsed log line of data.
 */
public class ParsedLineData {
    private String _userName;
    private long _time;
    private long _bytesSent;
    private long _bytesReceived;
    private boolean _cached;
    private boolean _ignored = false;

    /**
     * Resets every field so one holder can be reused across lines. MSISALogParser and the Squid
     * parsers only ever set the cached and ignored flags to true, so without this a flag from an
     * earlier line would carry into the next.
     */
    public void clear() {
        setUserName(null);
        setBytesReceived(0L);
        setBytesSent(0L);
        setIgnored(false);
        setTime(0L);
        setCached(false);
    }

    public long getBytesReceived() {
        return _bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this._bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return _bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this._bytesSent = bytesSent;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public long getTime() {
        return _time;
    }

    public void setTime(long time) {
        this._time = time;
    }

    public boolean isIgnored() {
        return _ignored;
    }

    public void setIgnored(boolean ignored) {
        this._ignored = ignored;
    }

    public String toString() {
        return (ObjectUtils.createToStringBuilder(this).append("user", _userName).append("time", _time)
            .append("recvd", _bytesReceived).append("sent", _bytesSent).append("ignored", _ignored)).toString();
    }

    public boolean isCached() {
        return _cached;
    }

    public void setCached(boolean cached) {
        this._cached = cached;
    }
}
