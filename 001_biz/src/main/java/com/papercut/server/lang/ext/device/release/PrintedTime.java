package com.papercut.server.lang.ext.device.release;

import java.util.Date;

/**
 * The time a held job was printed, with its text relative to now (for example "5 minutes ago").
 */
public final class PrintedTime {
    private final Date _time;
    private final String _relative;

    private PrintedTime(Date time, String relative) {
        _time = new Date(time.getTime());
        _relative = relative;
    }

    public static PrintedTime of(Date time, String relative) {
        return new PrintedTime(time, relative);
    }

    public Date getTime() {
        return new Date(_time.getTime());
    }

    public String getRelative() {
        return _relative;
    }
}
