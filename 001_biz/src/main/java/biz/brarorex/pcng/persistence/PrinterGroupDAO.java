/*
 * Declares PrinterGroup queries beyond the base DAO: lookup by name, count, full listing, and
 * lookups by result limit or printer id.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.PrinterGroup;

import java.util.List;

import javax.annotation.Nullable;

public interface PrinterGroupDAO extends DAO<PrinterGroup> {

    @Nullable
    PrinterGroup getPrinterGroup(String groupName);

    int getPrinterGroupCount();

    List<PrinterGroup> getAllPrinterGroups();

    List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse(int maxResults);

    List<PrinterGroup> getGroupsForPrinter(long printerId);
}
