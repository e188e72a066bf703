/*
 * Supplies GoogleCloudPrintManager to Jersey injection points by looking up the Spring bean named
 * "googleCloudPrintManager" in the web application context whenever a value is requested.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.GoogleCloudPrintManager;

import com.sun.jersey.api.core.HttpContext;

import javax.ws.rs.ext.Provider;

@Provider
public class GoogleCloudPrintManagerProvider extends AbstractInjectableSingletonProvider<GoogleCloudPrintManager> {

    public GoogleCloudPrintManagerProvider() {
        super(GoogleCloudPrintManager.class);
    }

    @Override
    public GoogleCloudPrintManager getValue(HttpContext httpContext) {
        // The request context is not used, so every injection resolves through the same bean
        // lookup as the no-argument form.
        return getValue();
    }

    @Override
    public GoogleCloudPrintManager getValue() {
        GoogleCloudPrintManager gcpm = (GoogleCloudPrintManager) getWebApplicationContext().getBean("googleCloudPrintManager");
        return gcpm;
    }
}
