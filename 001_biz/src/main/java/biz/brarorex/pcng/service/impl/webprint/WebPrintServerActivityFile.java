/*
 * Immutable holder for one Web Print server's parsed activity file, with the staleness flag fixed
 * when the object is built. The timestamp and the message may each be null when the file lacks or
 * garbles those entries.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.util.ObjectUtils;

public class WebPrintServerActivityFile {
    private final Long lastActivityTime;
    private final WebPrintMessage message;
    /**
     * Decided by whoever builds the object; toString leaves it out.
     */
    private final boolean isStale;

    public WebPrintServerActivityFile(Long lastActivityTime, WebPrintMessage message, boolean isStale) {
        this.lastActivityTime = lastActivityTime;
        this.message = message;
        this.isStale = isStale;
    }

    public Long getLastActivityTime() {
        return lastActivityTime;
    }

    public WebPrintMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("lastActivityTime", lastActivityTime)
                .append("message", message)
                .toString();
    }

    public boolean isStale() {
        return isStale;
    }
}
