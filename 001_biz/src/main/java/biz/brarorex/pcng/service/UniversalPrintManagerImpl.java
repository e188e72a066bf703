/*
 * Implements the Universal Print switch on top of a stored boolean configuration flag that
 * defaults to off. getStatus checks the flag first, so a disabled feature never queries the proxy
 * controller; only when it is enabled does the controller's availability decide between
 * NOT_CONFIGURED and RUNNING. setEnabled writes the flag only when the value actually changes,
 * then records the change in the application log with the current session user. Because of the
 * class-level @Transactional annotation, each public method runs inside a Spring transaction.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.webservices.rest.controllers.api.UniversalPrintProxyController;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UniversalPrintManagerImpl implements UniversalPrintManager {
    
    private final ConfigManager configManager;
    private final ApplicationLogManager appLogManager;
    private final SessionManager sessionManager;
    private final UniversalPrintProxyController controller;

    private final Logger logger = LoggerFactory.getLogger(UniversalPrintManagerImpl.class);

    @Autowired
    public UniversalPrintManagerImpl(ConfigManager configManager,
                                     ApplicationLogManager appLogManager,
                                     SessionManager sessionManager,
                                     UniversalPrintProxyController controller) {
        this.configManager = configManager;
        this.appLogManager = appLogManager;
        this.sessionManager = sessionManager;
        this.controller = controller;
    }

    @Override
    public UniversalPrintStatus getStatus() {
        if (!isEnabled()) {
            return UniversalPrintStatus.DISABLED;
        }

        if (!controller.isServiceAvailable()) {
            return UniversalPrintStatus.NOT_CONFIGURED;
        }

        return UniversalPrintStatus.RUNNING;
    }

    /**
     * Returns null for any session user containing "[system]". trimToNull also turns a blank or
     * whitespace-only name into null, so the log entry written by setEnabled may carry a null
     * user.
     */
    @Nullable
    private String getCurrentUsername() {
        String sessionUser = sessionManager.getSessionUser();

        // System sessions have no real user name
        return StringUtils.trimToNull(StringUtils.contains(sessionUser, "[system]") ? null : sessionUser);
    }

    @Override
    public boolean isEnabled() {
        // A missing flag reads as false, so the feature stays off until it is explicitly enabled.
        return configManager.getBoolean("universal-print.enabled", false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only update if there is a change to what we already have
        if (enabled == configManager.getBoolean("universal-print.enabled", false)) {
            // Returning here also avoids a second log entry when the same state is set twice.
            return;
        }

        configManager.setBoolean("universal-print.enabled", enabled);

        // The username may be null here; the log call then receives a null argument.
        String username = getCurrentUsername();
        if (enabled) {
            logger.info("Enabling Universal Print.");
            appLogManager.logInfo(getClass(), "UniversalPrintManager.enabled", new String[] {
                    username
            });
        } else {
            logger.info("Disabling Universal Print.");
            appLogManager.logInfo(getClass(), "UniversalPrintManager.disabled", new String[] {
                    username
            });
        }
    }
}
