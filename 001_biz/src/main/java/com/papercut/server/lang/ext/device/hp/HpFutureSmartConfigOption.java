/*
 * Lists the configuration options of HP FutureSmart devices, each with the key it is stored under
 * and whether its value may be copied to other devices. isNonPropagate always returns the inverse
 * of isSafeToCopy, so the one constructor flag drives both answers.
 */
package com.papercut.server.lang.ext.device.hp;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuration options of HP FutureSmart (OXPd) devices. Options that are not safe to copy stay per device and do
 * not propagate.
 */
public enum HpFutureSmartConfigOption implements ExtDeviceConfigOption {
    /**
     * Entries given false, here and at ACKS_PENDING, REINITIALIZATION_HOUR,
     * PROBLEMATIC_JOB_AGE_MINS and FORCE_AUTH_UNREGISTER, stay with one device and do not
     * propagate.
     */
    INITIAL_SETUP_COMPLETE("initial-setup.complete", false),
    SOAP_INBOUND_USE_SSL("soap.inbound.use-ssl", true),
    ACKS_PENDING("acks.pending", false),
    ACKS_TIMEOUT_MINS("acks.timeout-mins", true),
    STRICT_ZERO_STOP("strict-zero-stop", true),
    DETAILED_JOB_INFO("detailed-job-info", true),
    REINITIALIZATION_HOUR("reinitialization.hour", false),
    PROBLEMATIC_JOB_AGE_MINS("problematic-job-age-mins", false),
    CARD_READ_TIMEOUT_MILLIS("card-read-timeout-millis", true),
    CCR_X3D03A_ENABLED_CARD_TYPES("ccr-x3d03a-enabled-card-types", true),
    PRINT_RELEASE_DISPLAY_LIMIT("print-release.display-limit", true),
    SERVICE_QUOTA_AGENT_CHECK("service.quota-agent.check", true),
    WINDOWS_DOMAIN("windows-domain", true),
    NETWORK_TIMEOUT_MILLIS("network.timeout-millis", true),
    NETWORK_TIMEOUT_RETRIES("network.timeout-retries", true),
    REGISTER_ACCOUNT_SELECTION("register-account-selection", true),
    FORCE_AUTH_UNREGISTER("force-auth-unregister", false);

    private final String _key;
    private final boolean _safeToCopy;
    /**
     * Starts empty for each constant, and getDeviceTypes returns this same set rather than a copy.
     * Because each enum constant exists once, anything a caller adds is seen by every user of that
     * option.
     */
    private final Set<String> _deviceTypes = new HashSet<>();

    HpFutureSmartConfigOption(String key, boolean safeToCopy) {
        _key = key;
        _safeToCopy = safeToCopy;
    }

    @Override
    public String getKey() {
        return _key;
    }

    @Override
    public boolean isSafeToCopy() {
        return _safeToCopy;
    }

    @Override
    public boolean isNonPropagate() {
        return !_safeToCopy;
    }

    @Override
    public Set<String> getDeviceTypes() {
        return _deviceTypes;
    }
}
