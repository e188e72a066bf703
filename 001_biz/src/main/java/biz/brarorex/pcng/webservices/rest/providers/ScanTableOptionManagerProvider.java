/*
 * Binds the Spring bean "scanTableOptionManager" for injection wherever ScanTableOptionManager is
 * requested.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ScanTableOptionManager;

public class ScanTableOptionManagerProvider extends AbstractBeanBinder<ScanTableOptionManager> {
    public ScanTableOptionManagerProvider() {
        super(ScanTableOptionManager.class, "scanTableOptionManager");
    }
}
