/*
 * Passes AbstractBeanBinder the ExternalUrlManager type and the bean name "externalUrlManager",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ExternalUrlManager;

public class ExternalUrlManagerProvider extends AbstractBeanBinder<ExternalUrlManager> {

    public ExternalUrlManagerProvider() {
        super(ExternalUrlManager.class, "externalUrlManager");
    }
}
