/*
 * Passes AbstractBeanBinder the ApplicationLogManager type and the bean name
 * "applicationLogManager", both fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ApplicationLogManager;

public class ApplicationLogManagerProvider extends AbstractBeanBinder<ApplicationLogManager> {

    public ApplicationLogManagerProvider() {
        super(ApplicationLogManager.class, "applicationLogManager");
    }
}
