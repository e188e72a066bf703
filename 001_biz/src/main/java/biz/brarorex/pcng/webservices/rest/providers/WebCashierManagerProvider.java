/*
 * Passes AbstractBeanBinder the WebCashierManager type and the bean name "webCashierManager",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.WebCashierManager;

public class WebCashierManagerProvider extends AbstractBeanBinder<WebCashierManager> {

    public WebCashierManagerProvider() {
        super(WebCashierManager.class, "webCashierManager");
    }
}
