/*
 * Passes AbstractBeanBinder the ScanActionManager type and the bean name "scanActionManager",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ScanActionManager;

public class ScanActionManagerProvider extends AbstractBeanBinder<ScanActionManager> {

    public ScanActionManagerProvider() {
        super(ScanActionManager.class, "scanActionManager");
    }
}
