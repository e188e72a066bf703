/*
 * Printer and external-device service layered over the printer, printer-group and usage-log DAOs.
 * It looks printers up by several keys, creates them from a template printer, renames them, keeps
 * group membership, updates toner and hardware details, and builds page-count history and
 * popularity orderings. Every DAO and manager is injected through a setter and stays null until
 * set, so each setter must run before the methods that use it. New printers are only created
 * through createPrinterInternal, which requires the caller's thread to already hold the
 * per-printer creation lock from ServiceLocks.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.TonerInformation;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.PrinterGroupDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrinterManagerImpl extends ServiceBase implements PrinterManager {

	private static final Log logger = LogFactory.getLog(PrinterManagerImpl.class);

	@Nullable
	private PrinterDAO _printerDAO;
	@Nullable
	private PrinterUsageLogDAO _printerUsageLogDAO;
	@Nullable
	private PrinterGroupDAO _printerGroupDAO;
	@Nullable
	private ConfigManager _configManager;
	@Nullable
	private PrintProviderPushEventsManager _printProviderPushEventsManager;

	/**
	 * Written by setPrintProviderConfigLastUpdated and read by other threads, hence volatile;
	 * until the first change it holds the time this instance was constructed.
	 */
	private volatile long _printProviderConfigLastUpdated = System.currentTimeMillis();
	
	
	public Printer getPrinter (String serverName, String printerName) {
		return _printerDAO.getPrinter(serverName, printerName);
	}
	
	@CheckForNull
	public Attributes getPrinterAttributes(String serverName, String printerName) {
		Printer printer = getPrinter(serverName, printerName);
		if (printer != null) {
			Attributes attributes = printer.getAttributes();
			attributes.getString("", "");
			return attributes;
		}
		return null;
	}
	
	
	/**
	 * All the printer and external creation logic goes through this method.
	 * The ServiceLocks.LockType.CreatePrinter lock must be in place when this method is called.
	 */
	private Printer createPrinterInternal(String serverName, 
			String printerName,
			String location,
			String deviceType,
			Set<ExtDeviceFunction> extDeviceFunctions) {
		
		// Inputs are trimmed to empty strings, so null arguments are accepted here and then
		// rejected by the blank checks below.
		serverName = StringUtils.trimToEmpty(serverName);
		printerName = StringUtils.trimToEmpty(printerName);
		location = StringUtils.trimToEmpty(location);
		deviceType = StringUtils.trimToEmpty(deviceType);
		
		if (StringUtils.isBlank(serverName)) {
			throw new IllegalArgumentException("The serverName is blank.");
		}
		// After trimToEmpty, an empty name is the same as a blank one, so this check rejects
		// whitespace-only names too.
		if (StringUtils.isEmpty(printerName)) {
			throw new IllegalArgumentException("The printerName is blank.");
		}

		location = StringUtils.trimToEmpty(location);
		if (logger.isDebugEnabled()) {
			logger.debug("Creating printer/device: " + serverName + "\\" + printerName +
				", location: " + location +
				", type: " + deviceType +
				(extDeviceFunctions == null ? "" : " functions: " + extDeviceFunctions));
		}

		// The template printer is a stored printer with an empty server name and a reserved
		// printer name; its settings seed every new printer.
		Printer template = getPrinter("", "!!template printer!!");

		Printer p = new Printer(serverName, printerName, deviceType);

		p.setLocation(location);
		p.setExtDeviceFunctions(extDeviceFunctions);

		// The lock check runs only after the Printer is built because the lock is keyed by its
		// display name; without the lock this throws and nothing is saved.
		if (!ServiceLocks.isLockIsHeldByCurrentThread(ServiceLocks.LockType.CreatePrinter,
				p.getDisplayName())) {
			throw new IllegalStateException("The current thread does not hold the printer creation lock for: " + p.getDisplayName());
		}

		// With no template, the printer still gets a zero default cost and simple charging, and a
		// warning goes to the application log.
		if (template == null) {
			logger.warn("Could not find template printer.");
			getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.WARNING, "PrinterManager.no-template-printer");
			p.setDefaultCost(0.00);
			p.setChargeType(PrinterChargeTypeEnum.SIMPLE);
		} else {
			p.copySettingsFrom(template);
		}

		// Reset the counters.
		p.getPrintStatistics().resetAllCounts("[system]");
		
		// External devices get extra attribute defaults; a device type that ExtDeviceTypes does
		// not recognise gets none of them but is still saved.
		if (Printer.isDeviceTypeAnExternalDevice(deviceType)) {
			ExtDeviceType type = ExtDeviceTypes.getType(deviceType);
			if (type != null) {
				Attributes attr = p.getAttributes();
				if (type.isSupportsInactivityTimeout()) {
					attr.setString("ext-device.inactivity-timeout-secs",
							String.valueOf(type.getDefaultInactivityTimeoutSecs()));
				}
				// Card number pattern and converter default to the global settings rather than
				// per-device values.
				attr.setString("ext-device.card-no-regex", "GLOBAL");
				attr.setString("ext-device.card-no-converter", "GLOBAL");
				if (getConfigManager().getBoolean("multi-personal-accounts.enable")) {
					attr.setString("ext-device.personal-account-charge-priority", "DEFAULT");
				}
				// Device types that only support auto release are forced to secure release, and
				// they release all jobs at login.
				if (type.isAutoReleaseOnly()) {
					attr.setString("ext-device.release-mode", "SECURE");
					attr.setString("ext-device.release-all-on-login", "Y");
				}
				
				// Self-registration with a card starts disabled, accepts any card number through
				// the pattern ".*", and asks for a PIN.
				if (type.isAllowSelfRegistrationWithCard()) {
					attr.setBoolean("ext-device.self-registration-enabled", false);
					attr.setString("ext-device.self-registration-allowed-card-regex", ".*");
					attr.setBoolean("ext-device.self-registration-request-pin", true);
					attr.setBoolean("ext-device.self-registration-use-card-as-username", false);
				}
			
				if (type.isAllowSelfAssociationWithCard()) {
					// Self-association starts on or off depending on the global config setting,
					// and it accepts any card number.
					boolean selfAssocEnabled = getConfigManager().getBoolean("ext-device.card-self-association.default-on");
					attr.setBoolean("ext-device.self-association-with-card-enabled", selfAssocEnabled);
					attr.setString("ext-device.self-association-allowed-card-regex", ".*");
				}
			}
		}

		// Saving happens before the creation is logged, so the caller receives a printer that has
		// already been persisted and can read its id.
		savePrinter(p);
		getApplicationLogManager().logInfo(getClass(), "PrinterManager.created-printer", printerName, serverName);
		
		return p;
	}
	
	public Printer getPrinterById(long id) {
		return _printerDAO.getPrinterById(id);
	}
	
	public BasicPrinter getBasicPrinterById(long id) {
		return _printerDAO.getBasicPrinterById(id);
	}
	
	/**
	 * Tries in order: display name, exact printer name, alternate id, then unique location, and
	 * returns the first hit or null.
	 */
	public Printer getPrinterByLookupTerm(String term) {
		
		term = StringUtils.trimToEmpty(term);
		// Only a backslash after the first character counts as a server\printer display name; a
		// term starting with a backslash skips this step.
		if (term.indexOf('\\') > 0) {
			String[] ps = Printer.getServerAndPrinterNameFromDisplayName(term);
			Printer possibleMatch =  getPrinter(ps[0], ps[1]);
			if (possibleMatch != null) {
				return possibleMatch;
			}
		}
		
		PrinterFilter nameFilter = new PrinterFilter();
		nameFilter.setLikeName(term);
		// At most two candidates are fetched, so only those two are checked for an exact name
		// match that ignores case.
		List<Printer> result = findPrinters(nameFilter, null, false, 0, 2);
		for (Printer possibleMatch : result) {
			//
			// Only return a printer if it is an exact match... the find method
			// that searched based on filters might match on substrings but
			// we're using this method to do an exact match.
			//
			if (possibleMatch.getPrinterName().equalsIgnoreCase(term)) {
				return possibleMatch;
			}
		}
		
		// Search by alternate id.
		Printer alternateIdPrinter = getPrinterByAlternateId(term);
		if (alternateIdPrinter != null) {
			return alternateIdPrinter;
		}
		
		PrinterFilter locationFilter = new PrinterFilter();
		locationFilter.setLikeLocation(term);
		// Fetching two rows is enough to tell a unique location match (size 1) from an ambiguous
		// one; a term matching two or more locations yields null.
		result = findPrinters(locationFilter, null, false, 0, 2);
		if (result.size() == 1) {
			return result.get(0);
		}
		
		return null;
	}

	public List<Printer> getPrintersByIds(List<Long> ids) {
		return _printerDAO.getPrintersByIds(ids);
	}
	
	public void savePrinter(Printer printer) {
		_printerDAO.savePrinter(printer);
	}
	
	public void deletePrinter(Printer printer) {
		_printerDAO.deletePrinter(printer);
		getApplicationLogManager().logInfo(getClass(), "PrinterManager.deleted-printer2",
				getCurrentApplicationUser(), printer.getPrinterName(), printer.getServerName());
	}
		
	/**
	 * Only the in-memory printer is changed and the rename is logged; this method does not call
	 * savePrinter itself.
	 */
	public void renamePrinter(Printer printer, String newServerName, String newPrinterName) {
		
		if (StringUtils.isBlank(newServerName)) {
			throw new IllegalArgumentException("Server name is required and must not be blank.");
		}
		if (StringUtils.isBlank(newPrinterName)) {
			throw new IllegalArgumentException("Printer name is required and must not be blank.");
		}
		if (printer.isTemplatePrinter()) {
			throw new ServiceException("Cannot rename the template printer.");
		}
		
		if (newServerName.length() > 250) {
			throw new IllegalArgumentException("Server name must not be > 250 characters.");
		}
		if (newPrinterName.length() > 250) {
			throw new IllegalArgumentException("Printer name must not be > 250 characters.");
		}
		
		Printer existingPrinter = _printerDAO.getPrinter(newServerName, newPrinterName);
		// Comparing ids lets a printer be "renamed" to the name it already has without error.
		if (existingPrinter != null && existingPrinter.getId() != printer.getId()) {
			throw new ServiceException("Unable to rename printer: a printer with the given name already exists.");
		}
		
		String oldDisplayName = printer.getDisplayName();
		printer.setServerName(newServerName);
		printer.setPrinterName(newPrinterName);
		printer.setDisplayName(Printer.makeDisplayName(newServerName, newPrinterName));
		
		getApplicationLogManager().logInfo(getClass(), "PrinterManager.renamed-printer",
				getCurrentApplicationUser(), oldDisplayName, printer.getDisplayName()); 
	}
	
	public void setPrinterDAO (PrinterDAO printerDAO) {
		_printerDAO = printerDAO;
	}

	/**
	 * A negative id from the DAO means the printer does not exist. The creation path does not take
	 * the CreatePrinter lock, so callers must already hold it or createPrinterInternal throws.
	 */
	public long createPrinterIfRequired (String serverName, String printerName, String location) {
		long printerId = _printerDAO.getPrinterId(serverName, printerName);
		if (printerId >= 0) {
			return printerId;
		} else {
			logger.debug("Printer " + printerName + " on server " + serverName +
				" does not exist. Creating printer.");
			Printer p = createPrinterInternal(serverName, printerName, StringUtils.trimToEmpty(location), 
					"PRINTER", null);
			return p.getId();
		}
	}

	public void createExtDeviceIfRequired(String serverName, 
			String deviceName, 
			String location, 
			String deviceType, 
			Set<ExtDeviceFunction> extDeviceFunctions) {

		if (StringUtils.isBlank(deviceType)) {
			throw new IllegalArgumentException("Device type is a required parameter.");
		}
		if (extDeviceFunctions == null) {
			throw new IllegalArgumentException("External device functions cannot be null.");
		}
		if (extDeviceFunctions.isEmpty()) {
			throw new IllegalArgumentException("External device functions cannot be empty.");
		}

		if (StringUtils.isBlank(deviceType)) {
			throw new IllegalArgumentException("Device type not specified.");
		}
		// External device types must carry the "EXT_" prefix; functions must be a non-empty set.
		if (!deviceType.startsWith("EXT_")) {
			throw new IllegalArgumentException("Invalid external device type: " + deviceType);
		}
		// An existing device is left unchanged; its location, type and functions are not updated.
		if (_printerDAO.getPrinterId(serverName, deviceName) < 0) {
			logger.debug("Device " + deviceName + " on server " + serverName +
					" does not exist. Creating device.");
			createPrinterInternal(serverName, deviceName, StringUtils.trimToEmpty(location), 
					deviceType, extDeviceFunctions);			
		}
	}

	public List<Printer> findPrinters(PrinterFilter filter,
			String orderOn, boolean orderDecending, int startIndex,
			int maxResults) {
		
		return _printerDAO.filteredFind(filter, orderOn, orderDecending, startIndex, maxResults);
	}

	public int countPrinters (PrinterFilter filter) {
		return _printerDAO.filteredCount(filter);
	}

	public List<BasicPrinter> findBasicPrinters(PrinterFilter filter,
			String orderOn, 
			boolean orderDecending,
			int startIndex,
			int maxResults) {
		
		return _printerDAO.filteredFindForBasicPrinters(filter, orderOn, orderDecending, startIndex, maxResults);
	}
	
	/**
	 * Loads every printer and saves each one separately, resetting all counts and recording
	 * resetBy as who did the reset.
	 */
	public void resetCountsOnAllPrinters(String resetBy) {
		for (Printer p : _printerDAO.getAllPrinters()) {
			p.getPrintStatistics().resetAllCounts(resetBy);
			_printerDAO.savePrinter(p);
		}
	}

	public List<String> getPrinterNames (int startIndex, int maxResults) {
		return _printerDAO.getPrinterNames(startIndex, maxResults);
	}

	public int getPrinterCount() {
		// A null filter counts all printers.
		return _printerDAO.filteredCount(null);
	}

	public void updatePrinterTonerInformationTxn(String physicalPrinterId, TonerInformation tonerInfo) {

		// Crossing example with threshold 10: before lowest 5, now 60 clears the sent time so a
		// later drop can notify again; before 5, now 8 keeps it.
		double notifyLowTonerLevel = getConfigManager().getDouble("notify.toner-level.low-level");
		try {
			List<Printer> printers = _printerDAO.getPrintersByPhysicalId(physicalPrinterId);
			// One physical id can map to several printer records, and each of them gets the same
			// toner information.
			for (Printer p : printers) {
				TonerInformation before = TonerInformation.loadFromPrinterAttribs(p.getAttributes());
				
				//
				// Clear the notification sent time if we have toner level and
				// we've increased over the threshold since the last status update.
				//
				if (before.hasTonerInfo() &&
						before.getLowestTonerValue() <= notifyLowTonerLevel &&
						tonerInfo.getLowestTonerValue() > notifyLowTonerLevel) {
					
					if (logger.isDebugEnabled()) {
						logger.debug("Toner level increased to above low-toner notification threshold: " +
							notifyLowTonerLevel + ". Before: " + before + ", Now: " + tonerInfo);
					}
					p.getAttributes().remove("toner.low-notify-sent-time");
				}
				
				tonerInfo.saveToPrinterAttribs(p.getAttributes());
				savePrinter(p);
			}
		} catch (Exception e) {
			logger.error("Error occurred updating printer toner information for: " + physicalPrinterId + ". " + e.getMessage(), e);
		}
	}

	public void updatePhysicalPrinterDetailsTxn(String physicalPrinterId, String newPrinterType, String newSerialNumber) {		
		try {
			List<Printer> printers = _printerDAO.getPrintersByPhysicalId(physicalPrinterId);
			for (Printer p : printers) {
				// Null arguments mean "leave unchanged"; each matching printer is saved even when
				// neither value differs.
				if (newPrinterType != null && !StringUtils.equals(newPrinterType, p.getPrinterType())) {
					p.setPrinterType(newPrinterType);
				}
				if (newSerialNumber != null && !StringUtils.equals(newSerialNumber, p.getSerialNumber())) {
					p.setSerialNumber(newSerialNumber);
				}
				savePrinter(p);
			}
		} catch (Exception e) {
			logger.error("Error occurred updating printer toner information for: " + physicalPrinterId + ". " + e.getMessage(), e);
		}
	}

	/**
	 * @return an array with an element for each day in the
	 *         given history where the element in the array is
	 *         the number of pages for that day. The 0 index
	 *         element in the array is todays pages.
	 */
	public Integer[] getDailyPagesHistory(Printer printer, int historyDays) {
		
		Date dateNow = new Date();
		PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
		filter.setPrinter(printer);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateNow);
		// Example: with historyDays 7, minDate is midnight seven days ago and the array has 8
		// slots, index 0 being today and index 7 being that day.
		cal.add(Calendar.DATE, -historyDays);
		Date minDate = DateTimeUtils.truncateTime(cal.getTime());
		filter.setMinDate(minDate);
		// With a one-day history the range ends at the end of yesterday, so only yesterday's pages
		// are counted and slot 0 stays zero.
		if (historyDays == 1) {
			Date maxDate = DateTimeUtils.getEndOfYesterday(dateNow);
			filter.setMaxDate(maxDate);
		}
		
		@SuppressWarnings("unchecked")
		List<Object[]> results = _printerUsageLogDAO.getPrintLogsSummaryGroupedByDay(filter);

		// Every slot starts at zero so days with no log rows read as 0 rather than null.
		Integer[] ret = new Integer[historyDays + 1];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = 0;
		}

		Iterator<Object[]> iter = results.iterator();
		while (iter.hasNext()) {
			Object[] result = iter.next();
			// Each row holds a day and its page total; the day's distance from now picks the slot,
			// e.g. a row from three days ago fills ret[3].
			int days = DateTimeUtils.daysBetween(dateNow, (Date) result[0]);
			ret[days] = (Integer) result[1];
		}

		return ret;
	}

	public long getPrintProviderConfigLastUpdated() {
		return _printProviderConfigLastUpdated;
	}
	
	/**
	 * Stores the new timestamp and pushes the same value as a printer-config-changed event, so
	 * polling readers and push listeners see one time.
	 */
	public void setPrintProviderConfigLastUpdated() {
		_printProviderConfigLastUpdated = System.currentTimeMillis();
		getPrintProviderPushEventsManager().enqueuePrinterConfigChanged(_printProviderConfigLastUpdated);
	}

	public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO) {
		_printerUsageLogDAO = printerUsageLogDAO;
	}
	
	public List<PrinterGroup> getPrinterGroups(long printerId) {
		return getPrinterGroupDAO().getGroupsForPrinter(printerId);
	}
	
	public List<PrinterGroup> getAllPrinterGroups() {
		return getPrinterGroupDAO().getAllPrinterGroups();
	}
	
	public void deletePrinterGroup(PrinterGroup printerGroup) {
		_printerGroupDAO.deletePrinterGroup(printerGroup);
	}
	
	/**
	 * Looks the group up by name and creates and saves it only when absent, using the name as both
	 * group and display name.
	 */
	public PrinterGroup createPrinterGroupIfRequired(String printerGroupName) {
		PrinterGroup pGroup = _printerGroupDAO.getPrinterGroup(printerGroupName);
		if (pGroup==null) {
			PrinterGroup g = new PrinterGroup();
			if (logger.isDebugEnabled()) {
				logger.debug("Creating a new printer group: " + printerGroupName);
			}
			g.setGroupName(printerGroupName);
			g.setDisplayName(printerGroupName);
			_printerGroupDAO.savePrinterGroup(g);
			pGroup = g;
		}
		return pGroup;
	}
	
	private List<String> getPrinterGroupNameList(long printerId) {
		List<PrinterGroup> groups = getPrinterGroups(printerId);
		List<String> pgList = new ArrayList<String>(groups.size());

		for (PrinterGroup pg : groups) {
			pgList.add(pg.getGroupName());
		}
		return pgList;
	}
	
	/**
	 * Adds missing groups first, then drops unlisted ones. Example: printer in [a, b], list [b, c]
	 * gives c added (created if new), then a removed.
	 */
	public void updatePrinterGroups(Long printerId, List<String> groupNames) {
		if (logger.isDebugEnabled()) {
			logger.debug("Update printer groups, printer id: " + printerId + ". Groups: " + groupNames);
		}
		addGroupsToPrinter(printerId, groupNames);
		retainPrinterGroups(printerId, groupNames);
	}
	
	public void addGroupsToPrinter(Long printerId, List<String>groupNames) {
		if (logger.isDebugEnabled()) {
			logger.debug("Add groups to printer, printer id: " + printerId + ". Groups: " + groupNames);
		}
		List<String> printerGroupNameList = getPrinterGroupNameList(printerId);
		for (String groupName: groupNames) {
			// The requested name is lowercased but not trimmed before comparing with the printer's
			// current group names.
			if (!printerGroupNameList.contains(groupName.toLowerCase())) {
				PrinterGroup printerGroup = createPrinterGroupIfRequired(groupName);
				// Changes the printer's group collection directly; this method does not call
				// savePrinter.
				getPrinterById(printerId).getPrinterGroups().add(printerGroup);			
			}
		}
	}
	
	public void retainPrinterGroups(Long printerId, List<String>groupNames) {
		if (logger.isDebugEnabled()) {
			logger.debug("Retain printer groups, printer id: " + printerId + ". Groups: " + groupNames);
		}
		List<String> lowerGroupNameList = new ArrayList<String>();
		for (String printerGroupName: groupNames) {
			// Requested names are trimmed and lowercased, and a current group is kept only if its
			// stored name equals one of these forms.
			lowerGroupNameList.add(printerGroupName.trim().toLowerCase());
		}
		
		List<String> printerGroupNameList = getPrinterGroupNameList(printerId);
		for (String existingGroupName: printerGroupNameList) {
			if (!lowerGroupNameList.contains(existingGroupName)) {
				// The group to remove is looked up again by name and removed from the printer's
				// collection; the group itself is not deleted.
				getPrinterById(printerId).getPrinterGroups().remove(_printerGroupDAO.getPrinterGroup(existingGroupName));
			}
		}
	}
	
	public Boolean isCustomPrinterFieldEnable() {
		Boolean isCustomFiledEnabled = getConfigManager().getBoolean("printer.custom-fields.enable", false);
		return isCustomFiledEnabled;
	}
	
	public String getCustomPrinterFieldName(int fieldNum) {
		String fieldName = "";
		// Only field numbers 1 to 6 map to config keys; any other number returns an empty string.
		switch (fieldNum) {
		case 1:
			fieldName = getConfigManager().getString("printer.custom-field-name.1", "");
			break;
		case 2:
			fieldName = getConfigManager().getString("printer.custom-field-name.2", "");
			break;
		case 3:
			fieldName = getConfigManager().getString("printer.custom-field-name.3", "");
			break;
		case 4:
			fieldName = getConfigManager().getString("printer.custom-field-name.4", "");
			break;
		case 5:
			fieldName = getConfigManager().getString("printer.custom-field-name.5", "");
			break;
		case 6:
			fieldName = getConfigManager().getString("printer.custom-field-name.6", "");
			break;
		}
		return fieldName;
	}
	
	public boolean isPrinterGroupExist(String printerGroupName) {
		return _printerGroupDAO.getPrinterGroup(printerGroupName)!=null;
	}

	public PrinterGroupDAO getPrinterGroupDAO() {
		return _printerGroupDAO;
	}

	public void setPrinterGroupDAO(PrinterGroupDAO printerGroupDAO) {
		_printerGroupDAO = printerGroupDAO;
	}

	public List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse(int number) {
		return getPrinterGroupDAO().getRecentlyCreatedPrinterGroupsInUse(number);
	}

	public List<Printer> orderByPopularity(Collection<Printer> unorderedList) {
		// Popularity is the total of the rolling daily page counts over the last 40 days, taken
		// from the printer's stats attribute.
		Ordering <Printer> printerHistoryOrdering = Ordering.natural().onResultOf(new Function<Printer, Comparable<Long>>() {
			public Comparable<Long> apply(Printer p) {
				String s = p.getAttributes().getString("stats.rolling-day.pages", "");
				RollingStatsUtils.RollingIntStats dailyPages = RollingStatsUtils.parseIntStats(s, RollingStatsUtils.Period.Daily, 40);
				List<Integer> pagesLast40DaysList = dailyPages.getStats();
				return sum(pagesLast40DaysList.toArray(new Integer[pagesLast40DaysList.size()]));
			}
		});
		// Reversing natural order puts the busiest printers first; the input collection is left as
		// it is and a new sorted list is returned.
		return printerHistoryOrdering.reverse().sortedCopy(unorderedList);
	}
	
	public boolean updatePrinterAlternateId(long printerId, String alternateId) {
		// The id is refused (false) if the lookup finds one printer already holding it, including
		// this same printer.
		Printer existingPrinter = getPrinterByAlternateId(alternateId);
		if (existingPrinter == null) {
			Printer printerToUpdate = getPrinterById(printerId);
			printerToUpdate.getAttributes().setString("alternate-id", alternateId);
			savePrinter(printerToUpdate);
			return true;
		} else {
			return false;
		}
	}
	
	public int getPrinterCountWithArchivingEnabled() {
		//If archiving is not enabled globally, we may as well return early.
		if (!getConfigManager().getBoolean("archiving.enabled")) {
			return 0;
		}
		PrinterFilter filter = new PrinterFilter();
		filter.setWithAttribute("archiving.enabled", "Y");
		int count = countPrinters(filter);
		return count;
	}

	/**
	 * Find a printer where the given ID is set as the "alternate-id" attribute value.
	 */
	private Printer getPrinterByAlternateId(String id) {
		PrinterFilter attributeFilter = new PrinterFilter();
		attributeFilter.setWithAttribute("alternate-id", id);
		// Two rows are fetched so a duplicated alternate id can be detected; anything but exactly
		// one match returns null.
		List<Printer> result = findPrinters(attributeFilter, null, false, 0, 2);
		if (result.size() == 1) {
			return result.get(0);
		}
		
		return null;
	}

	/**
	 * Totals are summed in a long so a sum of many int daily counts cannot overflow.
	 */
	private static long sum(Integer[] ints) {
	    long total = 0;
	    for(int i : ints) total += i;
	    return total;
	}

	public ConfigManager getConfigManager() {
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}

	public PrintProviderPushEventsManager getPrintProviderPushEventsManager() {
		return _printProviderPushEventsManager;
	}

	public void setPrintProviderPushEventsManager(
			PrintProviderPushEventsManager printProviderPushEventsManager) {
		_printProviderPushEventsManager = printProviderPushEventsManager;
	}
}
