/*
 * Binds the Spring bean "universalPrintManagerImpl" for injection wherever the
 * UniversalPrintManager type is requested.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.universalprint.UniversalPrintManager;

public class UniversalPrintManagerProvider extends AbstractBeanBinder<UniversalPrintManager> {
    public UniversalPrintManagerProvider() {
        super(UniversalPrintManager.class, "universalPrintManagerImpl");
    }
}
