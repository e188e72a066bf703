package biz.brarorex.pcng.webservices.rest.services;

import biz.brarorex.pcng.webservices.rest.model.PrinterGroupViewModel;

import java.util.List;

/**
 * Lists the printer groups for the REST API.
 */
public interface PrinterGroupService {

    List<PrinterGroupViewModel> findAll();
}
