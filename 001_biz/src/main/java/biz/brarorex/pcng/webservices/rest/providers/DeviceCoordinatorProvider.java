/*
 * Passes AbstractBeanBinder the DeviceCoordinator type and the bean name "deviceCoordinator",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.DeviceCoordinator;

public class DeviceCoordinatorProvider extends AbstractBeanBinder<DeviceCoordinator> {

    public DeviceCoordinatorProvider() {
        super(DeviceCoordinator.class, "deviceCoordinator");
    }
}
