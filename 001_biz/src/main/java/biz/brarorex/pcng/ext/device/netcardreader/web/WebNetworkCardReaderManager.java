/*
 * Routes card numbers from web card-reader requests to the listener registered for the sending
 * host. Listeners live in a concurrent map keyed by host string, so registrations, removals and
 * lookups can come from different threads. Each host has at most one listener. stop interrupts a
 * worker thread supplied by the caller, then drops that host's registration.
 */
package biz.brarorex.pcng.ext.device.netcardreader.web;

import biz.brarorex.pcng.ext.device.netcardreader.CardReaderListener;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WebNetworkCardReaderManager {

    private static final Logger logger = LoggerFactory.getLogger(WebNetworkCardReaderManager.class);

    private final Map<String, CardReaderListener> cardReaderListeners = new ConcurrentHashMap<>();

    public void addCardReadListener(String host, CardReaderListener listener) {
        Preconditions.checkArgument(host != null, "Null host not accepted");
        Preconditions.checkArgument(listener != null, "Null listener not accepted");

        logger.debug("Listening for Web Network Card Reads from host: {}", host);

        // put replaces any listener already registered for this host, so registering twice keeps
        // only the later one.
        cardReaderListeners.put(host, listener);
    }

    public void removeCardReadListener(String host) {
        Preconditions.checkArgument(host != null, "Null host not accepted");

        logger.debug("No longer listening for Web Network Card Reads from host: {}", host);

        cardReaderListeners.remove(host);
    }

    public void notifyListener(String host, String cardNo) {
        Preconditions.checkArgument(host != null, "Null host not accepted");
        Preconditions.checkArgument(cardNo != null, "Null card number not accepted");

        logger.debug("Received Network Card Reader swipe request from: {}, cardID={}", host, cardNo);

        CardReaderListener listener = cardReaderListeners.get(host);
        // A read from a host with no registration is logged and dropped rather than thrown, so the
        // sender sees no failure.
        if (listener != null) {
            logger.debug("Device found which accepts Network Card Reader swipes from {}, processing request...", host);
            listener.cardRead(cardNo);
        } else {
            logger.error("Card read received from unexpected host: {}", host);
        }
    }

    public void stop(Thread thread, String ipAddress) {
        logger.debug("Stop requested for Web Network Card Reader (host: {}). Stopping...", ipAddress);

        if (thread != null) {
            thread.interrupt();
        }

        // isEmpty also covers null, which removeCardReadListener would reject, so an address that
        // was never resolved skips removal.
        if (!StringUtils.isEmpty(ipAddress)) {
            removeCardReadListener(ipAddress);
        }

        logger.debug("Successfully stopped Web Network Card Reader for host: {}", ipAddress);
    }
}
