/*
 * Passes AbstractBeanBinder the ReleaseStationManager type and the bean name
 * "releaseStationManager", both fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ReleaseStationManager;

public class ReleaseStationManagerProvider extends AbstractBeanBinder<ReleaseStationManager> {

    public ReleaseStationManagerProvider() {
        super(ReleaseStationManager.class, "releaseStationManager");
    }
}
