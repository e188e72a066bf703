/*
 * Provides the default look and inactivity timeout of the device pages. Per-device values are read
 * inside a transactionHelper transaction through the protected hooks populateDeviceStyleBundle and
 * computeInactivityTimeout, which subclasses override. The logo, style sheet, resolution and login
 * focus answers here ignore the device and return fixed values.
 */
package com.papercut.device.web.resource;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.MessageSource;

/**
 * The common look of the device pages; modules override the parts they change.
 */
public class DefaultDeviceStyle implements DeviceStyle {

    private static final String INACTIVITY_TIMEOUT_CONFIG = "system.inactivity-timeout-secs";
    private static final int DEFAULT_INACTIVITY_TIMEOUT_SECS = 60;
    private static final String LOGO_SOURCE = "/device-web/images/logo.png";
    private static final String STYLE_SOURCE = "/device-web/css/style.css";

    protected final ExtDeviceAPI extDeviceAPI;
    protected final TransactionHelper transactionHelper;
    protected final MessageSource messageSource;

    public DefaultDeviceStyle(final ExtDeviceAPI extDeviceAPI, final TransactionHelper transactionHelper,
            final MessageSource messageSource) {
        this.extDeviceAPI = extDeviceAPI;
        this.transactionHelper = transactionHelper;
        this.messageSource = messageSource;
    }

    @Override
    public DeviceStyleBundle getStyleBundle(final long deviceId) {
        // The builder is filled inside the transaction and built only after it returns, so each
        // call starts from a fresh builder. With the default hook, every string is null and the
        // keyboard flag is false.
        DeviceStyleBundle.DeviceStyleBundleBuilder builder = DeviceStyleBundle.builder();
        transactionHelper.runInTransaction(() -> populateDeviceStyleBundle(deviceId, builder));
        return builder.build();
    }

    /**
     * Sets the device's values on the builder; the default sets none.
     */
    protected void populateDeviceStyleBundle(final long deviceId,
            final DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
    }

    @Override
    public int getInactivityTimeout(final long deviceId) {
        // A null result from the transaction call falls back to 60 instead of failing when the
        // Integer is unboxed.
        Integer timeout = transactionHelper.runInTransaction(() -> computeInactivityTimeout(deviceId));
        return timeout == null ? DEFAULT_INACTIVITY_TIMEOUT_SECS : timeout;
    }

    /**
     * The device's inactivity timeout setting, or 60 seconds when it is not a number.
     */
    protected int computeInactivityTimeout(final long deviceId) {
        // toInt returns the default for null or unparsable text. For example, "90" gives 90, while
        // "abc" or null gives 60.
        return NumberUtils.toInt(extDeviceAPI.getDeviceConfig(deviceId, INACTIVITY_TIMEOUT_CONFIG),
                DEFAULT_INACTIVITY_TIMEOUT_SECS);
    }

    @Override
    public String getLogoSource(final long deviceId) {
        return LOGO_SOURCE;
    }

    @Override
    public List<String> getStyleSources(final long deviceId) {
        // singletonList is immutable, so a module that needs more sheets must override this and
        // not add to the result.
        return Collections.singletonList(STYLE_SOURCE);
    }

    @Override
    public List<String> getStyleSources() {
        return Collections.singletonList(STYLE_SOURCE);
    }

    @Override
    public Optional<Resolution> getResolution(final HttpServletRequest request) {
        return Optional.empty();
    }

    @Override
    public boolean isAutoFocusLoginIdField(final long deviceId, final boolean masked) {
        // Focus goes to the id field only when it is shown in clear; a masked field starts
        // unfocused.
        return !masked;
    }
}
