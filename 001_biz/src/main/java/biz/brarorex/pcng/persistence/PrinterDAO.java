/*
 * Declares printer data operations on top of FilterableDAO for Printer and PrinterFilter. These
 * cover lookups by name, server, id and physical id, paged filtered searches split by device type,
 * matching counts, queue links and various totals. Only signatures are given here; behaviour rests
 * with the implementing class.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.PotentialParentPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;

import com.papercut.server.lang.DeviceType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

//TODO: Update the builder/filter approach like the UserDAO for all list methods here
public interface PrinterDAO extends FilterableDAO<Printer, PrinterFilter> {

    /**
     * Nullable, so callers must handle the no-match case.
     */
    @Nullable
    Printer getPrinter(String printerName, String serverName);

    /**
     * Returns a primitive, so unlike getPrinter it cannot signal absence with null.
     */
    long getPrinterId(String printerName, String serverName);

    @Nullable
    BasicPrinter getBasicPrinterById(long printerId);

    List<Printer> getPrintersByIds(List<Long> physicalPrinterIds);

    List<Printer> getAllPrinters();

    /**
     * @deprecated consider changing to structured responses
     */
    @Deprecated
    List<String> getPrinterAndDeviceNames(int maxResults, int maxRows);

    /**
     * Paged search over the given device types. filter and column may be null, direction is a
     * boolean flag, and currentPage with pageSize pick the page.
     */
    List<Printer> filteredFind(Set<DeviceType> types, @Nullable PrinterFilter filter, @Nullable String column, boolean direction, int currentPage, int pageSize);

    /**
     * Same paging parameters without a type set; the ForPrinters, ForDevices and
     * ForVirtualPrinters variants each fix the type by name.
     */
    List<Printer> filteredFindForPrinters(@Nullable final PrinterFilter filter, @Nullable final String column, final boolean direction, final int currentPage, final int pageSize);

    List<Printer> filteredFindForDevices(@Nullable final PrinterFilter filter, @Nullable final String column, final boolean direction, final int currentPage, final int pageSize);

    List<Printer> filteredFindForVirtualPrinters(@Nullable final PrinterFilter filter, @Nullable final String column, final boolean direction, final int currentPage, final int pageSize);

    /**
     * These counts pair with the filteredFind variants above and take the same nullable filter.
     */
    int countPrinters(@Nullable final PrinterFilter filter);

    int countDevices(@Nullable final PrinterFilter filter);

    int countVirtualPrinters(@Nullable final PrinterFilter filter);

    List<BasicPrinter> filteredFindForBasicPrinters(@Nullable final PrinterFilter filter, @Nullable final String column, final boolean direction, final int currentPage, final int pageSize);

    /**
     * The varargs attributes come after the paging parameters, so any number may be passed,
     * including none.
     */
    List<BasicPrinterWithAttributes> filteredFindForBasicTypeWithAttributes(final Set<DeviceType> types, @Nullable PrinterFilter filter,
                                                                            @Nullable String column, final boolean direction,
                                                                            final int currentPage, final int pageSize, String... attributes);

    List<BasicPrinter> filteredFindForBasicDevices(@Nullable final PrinterFilter filter, @Nullable final String column, final boolean direction, final int currentPage, final int pageSize);

    /**
     * Same parameters as filteredFind, but returns BasicPrinter rows.
     */
    List<BasicPrinter> filteredFindForBasicType(final Set<DeviceType> types, @Nullable final PrinterFilter filter, @Nullable final String column, final boolean direction, final int currentPage, final int pageSize);

    List<Printer> getPrintersByPhysicalId(String physicalId);

    List<Printer> getPrintQueues(Printer physicalPrinter);

    /**
     * Overload that takes an extra conditionalPhysicalId string.
     */
    List<Printer> getPrintQueues(Printer physicalPrinter, String conditionalPhysicalId);

    List<PotentialParentPrinter> getPotentialParentPrintersByPhysicalId(Printer printer, String searchValue);

    List<BasicPrinter> getPrintersByPrinterGroupName(String printerGroupName);

    Collection<Printer> findAllPrinters(String deviceType);

    List<Printer> findByPrinterNameAndType(String printerName, DeviceType deviceType);

    void updateLinkedPrintersDeviceType(Printer printer);

    /**
     * The totals from here on return boxed Long, unlike the int counts above.
     */
    Long countQueues();

    Long getMaxQueueCount();

    Long countVirtualQueues();

    Long countDirectPrinters();

    Long countDirectVirtualPrinters();

    Collection<String> findServerNamesStartingWith(String query, String serverName);

    Collection<Printer> getLinkCandidates();

    Long countPhysicalPrinters();

    /**
     * Takes a begin Date and an end Date.
     */
    List<Printer> getPrintersByModifiedDate(Date begin, Date endDate);
}
