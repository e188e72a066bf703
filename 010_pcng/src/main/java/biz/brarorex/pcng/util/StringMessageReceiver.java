/*
 * Collects every message into one growing text, each followed by the platform line separator, and
 * also logs it at debug level. Both methods are synchronized, so appends from several threads stay
 * whole.
 */
package biz.brarorex.pcng.util;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringMessageReceiver implements MessageReceiver {
    private static final Log logger = LogFactory.getLog(StringMessageReceiver.class);

    private StringBuilder _stringBuilder = new StringBuilder(1000);

    public synchronized void setMessage(String message) {
        logger.debug(message);
        _stringBuilder.append(message).append(SystemUtils.LINE_SEPARATOR);
    }

    public synchronized String getMessageString() {
        return _stringBuilder.toString();
    }
}
