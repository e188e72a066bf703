package com.papercut.server.lang.ext.device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for a device whose integration runs outside the server (e.g. an app on the device or a separate
 * integration service) and calls the device API itself. The server side has nothing to drive: the handler only stays
 * alive until it is asked to stop, so the device counts as running. Created as a prototype Spring bean.
 */
public class RemoteExtDevice extends ExtDevice {
    private static final Logger logger = LoggerFactory.getLogger(RemoteExtDevice.class);

    @Override
    public void readAndVerifyConfiguration() {
    }

    @Override
    public void execute() {
        logger.debug("Remote device running: {}", getFullDeviceName());
        while (!isStopRequested()) {
            sleep(0);
        }
    }

    @Override
    public void deviceConfigurationChanged() {
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {
    }
}
