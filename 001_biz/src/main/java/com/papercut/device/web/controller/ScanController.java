/*
 * Base class for the integrated scanning controllers. It adds one field to DeviceController: the
 * ScanSettings that the scan pages read and change. ScanActionController writes this object when
 * an action is shown, and ScanLifecycleController reads it to start a job.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.context.MessageSource;

/**
 * The base of the integrated scanning pages, which share the session's scan settings.
 */
public abstract class ScanController extends DeviceController {

    /**
     * This is the injected ScanSettings object. ScanActionController updates its action id and
     * values, and ScanLifecycleController passes it to the server and the device when a job
     * starts.
     */
    protected final ScanSettings scanSettings;

    protected ScanController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanSettings = scanSettings;
    }
}
