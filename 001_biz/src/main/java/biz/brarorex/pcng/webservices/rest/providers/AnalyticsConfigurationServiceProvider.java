/*
 * Gives AbstractBeanBinder the AnalyticsConfigurationService type and the bean name
 * "analyticsConfigurationService", fixing both at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.AnalyticsConfigurationService;

public class AnalyticsConfigurationServiceProvider extends AbstractBeanBinder<AnalyticsConfigurationService> {

    public AnalyticsConfigurationServiceProvider() {
        super(AnalyticsConfigurationService.class, "analyticsConfigurationService");
    }
}
