/*
 * Immutable pair holding what the activity file reported, built by
 * WebPrintServerActivityFileHelper. The last activity time is null when the key is absent or not a
 * number, and the message is null when the file had no status line.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.util.ObjectUtils;

public class WebPrintServerActivityFile {

    private final Long _lastActivityTime;
    private final WebPrintMessage _message;

    public WebPrintServerActivityFile(Long lastActivityTime, WebPrintMessage message) {
        _lastActivityTime = lastActivityTime;
        _message = message;
    }

    public Long getLastActivityTime() {
        return _lastActivityTime;
    }

    public WebPrintMessage getMessage() {
        return _message;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("lastActivityTime", _lastActivityTime)
                .append("message", _message).toString();
    }
}
