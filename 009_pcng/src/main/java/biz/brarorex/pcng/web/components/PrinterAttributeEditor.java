/*
 * Lets a user view and edit a printer's ext-device attributes in a paged, sortable table with a
 * quick-find filter. The table model reloads the printer by id and filters its attributes on every
 * call, and the page it last served is kept for the update-all action. Each edit action checks the
 * device edit right, reloads the printer, changes its attributes and saves it. It then notifies
 * the external device manager when the printer is an external device.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public abstract class PrinterAttributeEditor extends BaseComponent {
	private AttributeTableModel _tableModel = null;
	
	/**
	 * Rows from the last page returned by the table model, each as name then value. The list
	 * starts empty, so update-all reports that no values were updated before any page has been
	 * served.
	 */
	protected List<String[]> _lastMatches = new ArrayList<String[]>(0);

	public abstract String getQuickFindName();

	public abstract void setQuickFindName(String name);
	
	public abstract String getQuickFindButton();
	
	public abstract String[] getUpdateDetails();
	
	public abstract String[] getRemoveDetails();
	
	public abstract String getSelectedButton();
	
	public abstract long getPrinterId();

	public abstract PrinterManager getPrinterManager();
	
	public abstract ExtDeviceManager getExtDeviceManager();
	
	public abstract String getNewKeyName();
	
	public abstract String getNewKeyValue();
	
	public void doQuickFind(IRequestCycle cycle) {
		String name;
		// The clear button resets the filter to empty, which getMatching treats as no filter.
		if ("CLEAR".equals(getQuickFindButton())) {
			name = "";
		} else {
			name = getQuickFindName();
		}
		setQuickFindName(name);
	}
	
	public void doConfigEdit(IRequestCycle cycle) {
		
		if (!canEdit()) {
			getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}
			
		// Only one action runs per request: a row update takes precedence over a row removal,
		// which takes precedence over update-all. The detail arrays hold the attribute name at
		// index 0 and, for updates, the new value at index 1.
		if (getUpdateDetails() != null) {
			String attrName = getUpdateDetails()[0];
			String newValue = getUpdateDetails()[1];
			
			Printer p = getPrinterManager().getPrinterById(getPrinterId());
			p.getAttributes().setString(attrName, newValue);
			getPrinterManager().savePrinter(p);
			getPaperCutPage().addStatusMessage("Successfully updated key value.");
			
			signalExtDeviceReconfigured(p);
			
		} else if (getRemoveDetails() != null) {
			String attrName = getRemoveDetails()[0];
			
			Printer p = getPrinterManager().getPrinterById(getPrinterId());
			p.getAttributes().remove(attrName);
			getPrinterManager().savePrinter(p);
			getPaperCutPage().addStatusMessage("Successfully removed key value.");
			
			signalExtDeviceReconfigured(p);
			
		} else if ("UPDATEALL".equals(getSelectedButton()) && (_lastMatches != null)) {
			Printer p = getPrinterManager().getPrinterById(getPrinterId());
			Attributes attr = p.getAttributes();
			int updateCount = 0;
			// Only rows whose value differs from the stored one, or whose key is missing, are
			// counted. For example, three rows with one changed value give one write and the
			// message Successfully updated 1 values, while zero changes skip both the save and the
			// device signal.
			for (String[] confItem : _lastMatches) {
				String currentValue = attr.getString(confItem[0], null);
				if ((currentValue == null) || (!currentValue.equals(confItem[1]))) {
					attr.setString(confItem[0], confItem[1]);
					updateCount++;
				}
			}
			if (updateCount > 0) {
				getPrinterManager().savePrinter(p);
				getPaperCutPage().addStatusMessage("Successfully updated " + updateCount + " values.");
				signalExtDeviceReconfigured(p);
			} else {
				getPaperCutPage().addStatusMessage("No values updated.");
			}
		}
	}

	public void signalExtDeviceReconfigured(Printer p) {
		// Printers that are not external devices are saved without any device notification.
		if (p.isExternalDevice()) {
			// Signal any changes to ext-device.
			getExtDeviceManager().deviceConfigurationChanged(p);
		}
	}
	
	public void doAddNew(IRequestCycle cycle) {
		if (!canEdit()) {
			getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}
		
		Printer p = getPrinterManager().getPrinterById(getPrinterId());

		Attributes attr = p.getAttributes();
		
		// A blank key name does nothing and shows no message; a key already present in the map is
		// left unchanged.
		if (StringUtils.isNotBlank(getNewKeyName())) {
			if (attr.getMap().containsKey(getNewKeyName())) {
				getPaperCutPage().addStatusMessage("Not Saved. A key by that name already existed.");
			} else {
				attr.setString(getNewKeyName(), getNewKeyValue());
				getPrinterManager().savePrinter(p);
				getPaperCutPage().addStatusMessage("New key added.");
				
				signalExtDeviceReconfigured(p);
			}
		}
	}
	
	public AttributeTableModel getTableModel() {
		if (_tableModel == null) {
			_tableModel = new AttributeTableModel();
		}
		return _tableModel;
	}

	/**
	 * Lower-case keys compared against the lower-cased attribute name, so these attributes never
	 * appear in the table even though they start with ext-device.
	 */
	protected static final Set<String> HIDDEN_KEYS;
	
	static {
		HIDDEN_KEYS = new HashSet<String>(); 
		
		HIDDEN_KEYS.add("ext-device.show-account-confirmation");
		HIDDEN_KEYS.add("ext-device.admin.username");
		HIDDEN_KEYS.add("ext-device.admin.password");
		HIDDEN_KEYS.add("ext-device.assoc-printers");
		HIDDEN_KEYS.add("ext-device.hostname");
		HIDDEN_KEYS.add("ext-device.price-line-debug");
		HIDDEN_KEYS.add("ext-device.release-all-on-login");
		HIDDEN_KEYS.add("ext-device.release-mode");
		HIDDEN_KEYS.add("ext-device.net-card-reader.enabled");
        HIDDEN_KEYS.add("ext-device.self-association-with-card-enabled");
	}
	
	/**
	 * Both edit actions check this before loading the printer, and they return with a warning when
	 * the visit lacks the device edit right.
	 */
	private boolean canEdit() {
		return getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices);
	}
	
	protected class AttributeTableModel implements IBasicTableModel {
		/**
		 * A value of -1 means not yet counted; getRowCount caches the match count until the next
		 * page fetch clears it.
		 */
		private int _recordCount = -1;
		
		@Override
		public int getRowCount() {
			if (_recordCount < 0) {
				_recordCount = getMatching(getQuickFindName()).size();
			}
			return _recordCount;
		}

		@Override
		public Iterator getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
			String sortColumn = (objSortColumn == null)? null: objSortColumn.getColumnName();
			
			// Wipe out the record count. If something changes, we need to re count.
			_recordCount = -1;
			
			List<String[]> matches = getMatching(getQuickFindName());
			
			// Sort.
			Comparator<String[]> c = null;
			// Sorting by the value column compares values; any other column, or none at all, sorts
			// by attribute name.
			if ("value".equals(sortColumn)) {
				c = new ArrayStringComparator(1, bSortOrder);
			} else {
				c = new ArrayStringComparator(0, bSortOrder);
			}
			
			Collections.sort(matches, c);
			
			// Sub list.
			matches = matches.subList(nFirst, Math.min(matches.size(), nFirst + nPageSize));
			
			// A sub-list view of the sorted matches, which is what update-all later iterates.
			_lastMatches = matches;
			
			return matches.iterator();
		}
		
		private List<String[]> getMatching(String quickFind) {
			Printer p = getPrinterManager().getPrinterById(getPrinterId());
			Attributes attr = p.getAttributes();
			List<String[]> l = new ArrayList<String[]>(attr.size());
			
			quickFind = StringUtils.lowerCase(StringUtils.trimToNull(quickFind));
			
			Map<String, String> m = attr.getMap();
			for (Map.Entry<String, String> entry : m.entrySet()) {
				String attrName = entry.getKey();
				String attrNameLower = attrName.toLowerCase();
				// Keeps names that start with ext-device, except ext-device.auth names, hidden
				// keys, and price-line entries other than the count. For example,
				// ext-device.price-line.2 is dropped while ext-device.price-line.count stays, and
				// ext-device.price-line-debug has no dot after price-line, so only the hidden set
				// removes it. A non-null quick-find must also appear in the lower-cased name.
				if (attrNameLower.startsWith("ext-device") && !attrNameLower.startsWith("ext-device.auth") &&
						(!attrNameLower.startsWith("ext-device.price-line.") || attrNameLower.equals("ext-device.price-line.count")) && 
						!HIDDEN_KEYS.contains(attrNameLower) &&
						((quickFind == null) || attrNameLower.contains(quickFind))) {
					l.add(new String[] { attrName, entry.getValue() });
				}
			}

			return l;
		}
		
		private class ArrayStringComparator implements Comparator<String[]> {
			private int _indexToCompare = 0;
			private boolean _reverse = false;
			
			public ArrayStringComparator(int indexToCompare, boolean reverse) {
				_indexToCompare = indexToCompare;
				_reverse = reverse;
			}
			
			@Override
			public int compare(String[] s1, String[] s2) {
				// The comparison ignores case, and a true reverse flag negates the result to give
				// descending order.
				int r = s1[_indexToCompare].compareToIgnoreCase(s2[_indexToCompare]);
				
				if (_reverse) {
					r *= -1;
				}
				
				return r;
			}
			
		}
	}
}
