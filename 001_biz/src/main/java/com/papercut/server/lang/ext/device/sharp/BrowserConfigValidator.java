package com.papercut.server.lang.ext.device.sharp;

import javax.annotation.Nullable;

/**
 * Checks that a request comes from the embedded browser a device UI is made for.
 */
public final class BrowserConfigValidator {

    /**
     * The embedded browsers, each known by a product token in its User-Agent header.
     */
    public enum BrowserConfig {
        NET_FRONT("NetFront");

        private final String _userAgentToken;

        BrowserConfig(String userAgentToken) {
            _userAgentToken = userAgentToken;
        }
    }

    private BrowserConfigValidator() {
    }

    /**
     * @param userAgent the User-Agent header of the request; a request without one is not valid
     */
    public static boolean isValidBrowserConfig(BrowserConfig config, @Nullable String userAgent) {
        return userAgent != null && userAgent.contains(config._userAgentToken);
    }
}
