/*
 * Passes AbstractBeanBinder the SpooledJobManager type and the bean name "spooledJobManager",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.SpooledJobManager;

public class SpooledJobManagerProvider extends AbstractBeanBinder<SpooledJobManager> {

    public SpooledJobManagerProvider() {
        super(SpooledJobManager.class, "spooledJobManager");
    }
}
