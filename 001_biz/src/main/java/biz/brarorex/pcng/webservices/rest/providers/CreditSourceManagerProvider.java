/*
 * Passes AbstractBeanBinder the CreditSourceManager type and the bean name "creditSourceManager",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.CreditSourceManager;

public class CreditSourceManagerProvider extends AbstractBeanBinder<CreditSourceManager> {

    public CreditSourceManagerProvider() {
        super(CreditSourceManager.class, "creditSourceManager");
    }
}
