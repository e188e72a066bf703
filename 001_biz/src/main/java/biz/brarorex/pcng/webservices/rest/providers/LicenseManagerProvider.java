/*
 * Hands AbstractBeanBinder the LicenseManager type with the bean name "licenseManager", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.LicenseManager;

public class LicenseManagerProvider extends AbstractBeanBinder<LicenseManager> {

    public LicenseManagerProvider() {
        super(LicenseManager.class, "licenseManager");
    }
}
