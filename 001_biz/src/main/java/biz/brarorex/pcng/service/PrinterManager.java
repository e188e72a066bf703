/*
 * Service contract for printers, devices and virtual printers, covering lookup by name, id,
 * physical id or hostname, paged and filtered searches with matching counts, creation and
 * renaming, printer groups, custom fields and usage figures. It narrows a generic PrinterManager
 * to the domain Printer type and overrides getPrinterById and savePrinter with that type. Methods
 * marked @Nullable may return null, so callers must check them. PrinterNetworkAddressCache uses
 * findBasicDevicesOfType to load physical printers and external devices.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface PrinterManager extends com.papercut.server.lang.service.PrinterManager<Printer> {

    /**
     * Implicitly public, static and final like any interface field; being a compile-time constant,
     * its value is inlined into callers, so a change needs them recompiled.
     */
    int NUM_CUSTOM_PRINTER_FIELDS = 6;

    /**
     * Deprecated; the result may be null.
     */
    @Deprecated
    @Nullable
    Printer getPrinter(String user, String name);

    @Nullable
    Printer findPrinter(String printerName, String queueName);

    @Nullable
    Printer findTemplatePrinter();

    @Nullable
    PrintQueue findPrintQueue(String device, String queueName);

    List<PrintQueue> findPrintQueues(Printer device);

    @Nullable
    Printer findDevice(String physicalId);

    List<BasicPrinterWithAttributes> findBasicDevicesByHostname(String hostname);

    @Nullable
    Attributes<PrinterAttribute> getPrinterAttributes(String printerName, String queueName);

    /**
     * category and collectionId may be null; the other arguments are unmarked.
     */
    Pair<Long, Boolean> createPrinterIfRequired(String pqn, String jobTicketParserClassName, @Nullable String category, @Nullable String collectionId);

    void createExtDeviceIfRequired(String serverName, String deviceName, String location, String deviceType, Set<ExtDeviceFunction> extDeviceFunctions);

    @Deprecated
    List<String> getPrinterAndDeviceNames(int offset, int limit);


    int getPrinterCount();

    void deletePrinter(Printer printer);

    void renamePrinter(Printer printer, String name, String physicalId);

    @Override
    @Nullable
    Printer getPrinterById(long printerId);

    @Nullable
    Printer getPrinterByLookupTerm(String lookupTerm);

    List<Printer> getPrintersByIds(List<Long> printerIds);

    List<Printer> getPrintersByPhysicalId(String physicalId);

    @Nullable
    BasicPrinter getBasicPrinterById(long id);

    @Override
    void savePrinter(Printer printer);

    /**
     * These paged searches take offset before limit, while findBasicPrinters, findBasicDevices and
     * findBasicDevicesOfType take limit before offset. Both are int, so swapping them still
     * compiles.
     */
    List<Printer> findPrinters(
            @Nullable PrinterFilter filter,
            @Nullable String initialLetter,
            boolean includeRemoved,
            int offset,
            int limit);

    List<Printer> findDevices(
            @Nullable PrinterFilter filter,
            @Nullable String initialLetter,
            boolean includeRemoved,
            int offset,
            int limit);

    List<Printer> findVirtualPrinters(
            @Nullable PrinterFilter printerFilter,
            @Nullable String initialLetter,
            boolean includeRemoved,
            int offset,
            int limit);

    List<Printer> findByType(
            Set<DeviceType> deviceTypes,
            @Nullable PrinterFilter filter,
            @Nullable String initialLetter,
            boolean includeRemoved,
            int offset,
            int limit
    );

    /**
     * The counts take only the filter, with no initialLetter or includeRemoved argument.
     */
    int countPrinters(@Nullable PrinterFilter filter);
    int countDevices(@Nullable PrinterFilter filter);
    int countVirtualPrinters(@Nullable PrinterFilter filter);

    /**
     * sums an indexed custom integer attribute on all the matching printers
     *
     * see {@link PrinterFilter}
     */
    int sumIntAttribute(@Nullable PrinterFilter filter, String indexedAttributeName);

    List<BasicPrinter> findBasicPrinters(
            @Nullable PrinterFilter filter,
            @Nullable String initialLetter,
            boolean includeRemoved,
            int limit,
            int offset);

    List<BasicPrinter> findBasicDevices(
            @Nullable PrinterFilter filter,
            @Nullable String initialLetter,
            boolean includeRemoved,
            int limit,
            int offset);

    /**
     * PrinterNetworkAddressCache.load calls this with DeviceType.anyPhysicalPrinter() and
     * anyExternalDevice(), a non-template filter, no initial letter, includeRemoved false, and 0
     * for both limit and offset.
     */
    List<BasicPrinter> findBasicDevicesOfType(
            Set<DeviceType> deviceTypes,
            @Nullable final PrinterFilter filter,
            @Nullable final String initialLetter,
            final boolean includeRemoved,
            final int limit,
            final int offset);

    List<BasicPrinterWithAttributes> findBasicPrintersWithAttributes(PrinterFilter filter, String... customAttributes);

    List<BasicPrinterWithAttributes> findBasicDevicesOfTypeWithAttributes(
            Set<DeviceType> deviceTypes,
            @Nullable PrinterFilter filter,
            @Nullable String initialLetter,
            boolean includeRemoved,
            int limit,
            int offset,
            String... attributes);

    void resetCountsOnAllPrinters(String callerPrinterName);

    void updatePrinterTonerInformationTxn(String callerPrinterName, TonerInformation tonerInformation);

    void updatePhysicalPrinterDetailsTxn(String callerPrinterName, @Nullable String deviceName, @Nullable String deviceDescription);

    Integer[] getDailyPagesHistory(Printer printer, int days);

    long getPrintProviderConfigLastUpdated();

    void setPrintProviderConfigLastUpdated();

    PrinterGroup createPrinterGroupIfRequired(String str);

    void deletePrinterGroup(PrinterGroup printerGroup);

    boolean isPrinterGroupExist(String name);

    /**
     * Returns a boxed Boolean, so using it directly in a condition throws NullPointerException if
     * an implementation returns null.
     */
    Boolean isCustomPrinterFieldEnable();

    String getCustomPrinterFieldName(int index);

    void updatePrinterGroups(Long printerId, List<String> printerGroups);

    void addGroupsToPrinter(Long printerId, List<String> groups);

    void retainPrinterGroups(Long printerId, List<String> groups);

    List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse(int i);

    List<PrinterGroup> getAllPrinterGroups();

    List<PrinterGroup> getPrinterGroups(long printerId);

    List<PrintQueue> getQueues(long printerId);

    List<Printer> orderByPopularity(Collection<Printer> printers);

    boolean updatePrinterAlternateId(long printerId, String jobID);

    int getPrinterCountWithArchivingEnabled();

    List<String> getPrinterDisplayNamesByGroupName(String printerGroupName);

    @Nullable
    PrinterGroup getPrinterGroupById(long parentId);

    Collection<Printer> findAllPrinters(String hostName);

    /**
     * These counts return boxed Long, unlike the int counts above, so a null result would fail on
     * unboxing.
     */
    Long countQueues();

    Long getMaxQueueCount();

    Long countVirtualQueues();

    Long countDirectPrinters();

    Long countDirectVirtualPrinters();

    Long countPhysicalPrinters();

    boolean isForcedToGrayscale(String user, String pqn);

    boolean isUserAccountSelectionPopupDisabled(String user, String pqn);
    
    boolean isHostnameAvailable(String hostname, boolean includeRemoved);
}
