/*
 * Supplies the PrinterGroupService for injection, marked with the JAX-RS @Provider annotation, by
 * fetching a Spring bean from the web application context on every call. The HttpContext argument
 * is ignored, so both getValue overloads resolve the same bean.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.webservices.rest.services.PrinterGroupService;

import com.sun.jersey.api.core.HttpContext;

import javax.ws.rs.ext.Provider;

@Provider
public class PrinterGroupServiceProvider extends AbstractInjectableSingletonProvider<PrinterGroupService> {

    public PrinterGroupServiceProvider() {
        super(PrinterGroupService.class);
    }

    @Override
    public PrinterGroupService getValue(HttpContext hc) {
        return getValue();
    }

    @Override
    public PrinterGroupService getValue() {
        // The bean name is plural ("printerGroupsService") unlike the type name, so it must match
        // the Spring definition exactly or the lookup fails.
        PrinterGroupService service = (PrinterGroupService) getWebApplicationContext().getBean("printerGroupsService");
        return service;
    }
}
