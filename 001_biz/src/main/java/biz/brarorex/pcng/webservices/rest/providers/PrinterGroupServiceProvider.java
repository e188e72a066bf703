/*
 * Binds the Spring bean "printerGroupsService" so PrinterGroupService can be injected into REST
 * resources.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.webservices.rest.services.PrinterGroupService;

public class PrinterGroupServiceProvider extends AbstractBeanBinder<PrinterGroupService> {
    public PrinterGroupServiceProvider() {
        super(PrinterGroupService.class, "printerGroupsService");
    }
}
