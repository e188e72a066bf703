/*
 * Hands AbstractBeanBinder the CreditUtilities type with the bean name "creditUtilities", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.CreditUtilities;

public class CreditUtilitiesProvider extends AbstractBeanBinder<CreditUtilities> {

    public CreditUtilitiesProvider() {
        super(CreditUtilities.class, "creditUtilities");
    }
}
