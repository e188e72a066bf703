/*
 * Hands AbstractBeanBinder the ScanJobManager type with the bean name "scanJobManager", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ScanJobManager;

public class ScanJobManagerProvider extends AbstractBeanBinder<ScanJobManager> {

    public ScanJobManagerProvider() {
        super(ScanJobManager.class, "scanJobManager");
    }
}
