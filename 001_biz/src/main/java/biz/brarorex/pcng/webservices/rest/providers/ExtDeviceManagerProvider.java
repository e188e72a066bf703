/*
 * Passes AbstractBeanBinder the ExtDeviceManager type and the bean name "extDeviceManager", fixed
 * at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.ext.device.ExtDeviceManager;

public class ExtDeviceManagerProvider extends AbstractBeanBinder<ExtDeviceManager> {

    public ExtDeviceManagerProvider() {
        super(ExtDeviceManager.class, "extDeviceManager");
    }
}
