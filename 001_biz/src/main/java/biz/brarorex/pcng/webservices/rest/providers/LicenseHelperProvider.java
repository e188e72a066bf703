/*
 * Hands AbstractBeanBinder the LicenseHelper type with the bean name "licenseHelper", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.LicenseHelper;

public class LicenseHelperProvider extends AbstractBeanBinder<LicenseHelper> {

    public LicenseHelperProvider() {
        super(LicenseHelper.class, "licenseHelper");
    }
}
