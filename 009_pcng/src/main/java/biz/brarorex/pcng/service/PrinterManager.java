/*
 * Service contract for printers: lookup by server and name or by id, creation on demand from
 * reported names, rename, delete and save, filtered paged searches, toner and physical-details
 * updates, daily page history, and printer group membership.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.TonerInformation;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;

import java.util.List;
import java.util.Set;

public interface PrinterManager {
	public static final int NUM_CUSTOM_PRINTER_FIELDS = 6;

	/**
	 * PrintWorkflowState.getPrinterFromDB calls this with the trimmed, lowercased server and
	 * printer names whenever its cached id cannot be used.
	 */
	Printer getPrinter(String serverName, String printerName);

	void createPrinterIfRequired(String serverName, String printerName, String model);

	void createExtDeviceIfRequired(String serverName, String printerName, String deviceId, String deviceLabel, Set<ExtDeviceFunction> sources);

	/**
	 * Use sparingly, as this loads every printer.
	 *
	 * @return All the printers
	 */
	List<Printer> getAllPrinters();

	int getPrinterCount();

	void deletePrinter(Printer printer);

	void renamePrinter(Printer printer, String oldServerName, String oldPrinterName);

	/**
	 * PrintWorkflowState passes its cached id here; a null result makes it mark that cache stale
	 * with -1 and fall back to getPrinter.
	 */
	Printer getPrinterById(long printerId);

	List<Printer> getPrintersByIds(List<Long> ids);

	void savePrinter(Printer printer);

	/**
	 * maxResults and startPos select one page of matches; countPrinters takes the same filter
	 * type.
	 */
	List<Printer> findPrinters(PrinterFilter printerFilter, String sortField, boolean isAscending, int maxResults, int startPos);

	int countPrinters(PrinterFilter printerFilter);

	void resetCountsOnAllPrinters(String username);

	void updatePrinterTonerInformationTxn(String username, TonerInformation tonerInformation);

	void updatePhysicalPrinterDetailsTxn(String username, String physicalPrinter, String actualModelName);

	// Historical usage (Daily pages)
	Integer[] getDailyPagesHistory(Printer printer, int days);

	long getPrintProviderConfigLastUpdated();

	void setPrintProviderConfigLastUpdated();

	PrinterGroup createPrinterGroupIfRequired(String groupName);

	boolean isPrinterGroupExist(String groupName);

	/**
	 * Returns a boxed Boolean, so unboxing a null result would throw.
	 */
	Boolean isCustomPrinterFieldEnable();

	String getCustomPrinterFieldName(int fieldNumber);

	void updatePrinterGroups(Long printerID, List<String> selectedGroups);

	void addGroupsToPrinter(Long printerId, List<String> groupNames);

	void retainPrinterGroups(Long printerId, List<String> groupNames);

    List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse(int limit);
}
