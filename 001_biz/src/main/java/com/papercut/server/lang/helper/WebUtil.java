package com.papercut.server.lang.helper;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebUtil {

    private static final Logger logger = LoggerFactory.getLogger(WebUtil.class);

    private static final int PING_TIMEOUT_MILLIS = 3000;

    private WebUtil() {
    }

    /**
     * @return true if the host answers within a few seconds; false if it does not or cannot be
     *         resolved
     */
    public static boolean ping(String host) {
        try {
            return InetAddress.getByName(host).isReachable(PING_TIMEOUT_MILLIS);
        } catch (IOException e) {
            logger.debug("Unable to ping {}: {}", host, e.getMessage());
            return false;
        }
    }
}
