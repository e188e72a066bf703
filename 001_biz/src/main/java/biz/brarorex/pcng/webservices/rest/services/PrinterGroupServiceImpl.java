/*
 * Turns every printer group that PrinterManager returns into a view model of its id and display
 * name, inside a read-only transaction. The groups keep the order PrinterManager gives them.
 */
package biz.brarorex.pcng.webservices.rest.services;

import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.webservices.rest.model.PrinterGroupViewModel;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The "printerGroupsService" bean that the REST provider binds: all printer groups, by display name.
 */
@Service("printerGroupsService")
public class PrinterGroupServiceImpl implements PrinterGroupService {

    @Autowired
    private PrinterManager printerManager;

    @Override
    @Transactional(readOnly = true)
    public List<PrinterGroupViewModel> findAll() {
        // There is one view model per group, and no groups gives an empty list.
        return printerManager.getAllPrinterGroups().stream()
                .map(g -> new PrinterGroupViewModel(g.getId(), g.getDisplayName()))
                .collect(Collectors.toList());
    }
}
