/*
 * Shows one printer's attributes as name/value rows in a filtered, sorted and paged table, and
 * applies edits to them. Editing requests check the CanEditDevices right first. They reload the
 * printer by id, change its attributes and save it through PrinterManager, then notify
 * ExtDeviceManager when the printer is an external device. getCurrentPageRows stores the rows it
 * renders in _lastMatches. The "UPDATEALL" action later writes those rows back, so it only covers
 * the last rendered page.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.util.PrinterAttributeHelper;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public abstract class PrinterAttributeEditor extends BaseComponent {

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

	/**
	 * The "CLEAR" button empties the filter; any other submit keeps the typed text as the filter.
	 */
	public void doQuickFind(IRequestCycle cycle) {
		String name;
		if ("CLEAR".equals(getQuickFindButton())) {
			name = "";
		} else {
			name = getQuickFindName();
		}

		setQuickFindName(name);
	}

	/**
	 * updateDetails holds a name and a value, and removeDetails holds only a name. Update takes
	 * precedence over remove, and remove takes precedence over update-all, so only one action runs
	 * per request.
	 */
	public void doConfigEdit(IRequestCycle cycle) {
		if (!canEdit()) { // Make sure they haven't played around with "post hack"
			getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}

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
		} else if ("UPDATEALL".equals(getSelectedButton())) {
			if(_lastMatches != null) {
				Printer p = getPrinterManager().getPrinterById(getPrinterId());
				Attributes<PrinterAttribute> attr = p.getAttributes();

				int updateCount = 0;
				// Only changed pairs are written. For example, page rows a=1 and b=2 against
				// stored a=1 and b=3 give an updateCount of 1. A missing stored value always
				// counts as a change.
				for (String[] confItem : _lastMatches) {
					String currentValue = attr.getString(confItem[0], null);

					if (currentValue != null && currentValue.equals(confItem[1])) {
						continue;
					}

					attr.setString(confItem[0], confItem[1]);
					updateCount++;
				}

				// The printer is saved and the device notified only when at least one value
				// changed.
				if (updateCount > 0) {
					getPrinterManager().savePrinter(p);
					getPaperCutPage().addStatusMessage("Successfully updated " + updateCount + " values.");

					signalExtDeviceReconfigured(p);
				} else {
					getPaperCutPage().addStatusMessage("No values updated.");
				}
			}
		}
	}

	public void signalExtDeviceReconfigured(Printer p) {
		if (p.isExternalDevice()) {
			getExtDeviceManager().deviceConfigurationChanged(p);
		}
	}

	/**
	 * The key name is trimmed but the value is not. A blank name does nothing and shows no
	 * message. An existing name leaves the stored value untouched.
	 */
	public void doAddNew(IRequestCycle cycle) {
		if (!canEdit()) { // Make sure they haven't played around with "post hack"
			getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}

		Printer p = getPrinterManager().getPrinterById(getPrinterId());
		Attributes<PrinterAttribute> attr = p.getAttributes();
		String keyName = StringUtils.trimToEmpty(getNewKeyName());
		if (StringUtils.isNotBlank(keyName)) {
			if (attr.getNames().contains(keyName)) {
				getPaperCutPage().addStatusMessage("Not Saved. A key by that name already existed.");
			} else {
				attr.setString(keyName, getNewKeyValue());
				getPrinterManager().savePrinter(p);
				getPaperCutPage().addStatusMessage("New key added.");

				signalExtDeviceReconfigured(p);
			}
		}
	}

	private AttributeTableModel _tableModel;

	/**
	 * The model is created once per component instance and reused on later renders.
	 */
	public AttributeTableModel getTableModel() {
		if (_tableModel == null) {
			_tableModel = new AttributeTableModel();
		}

		return _tableModel;
	}

	protected List<String[]> _lastMatches = new ArrayList<>(0); // Our best guess of what the previous page's contents
	// were ;)

	protected class AttributeTableModel implements IBasicTableModel {
		/**
		 * A value of -1 means "not counted yet". getRowCount fills it in, and getCurrentPageRows
		 * resets it.
		 */
		private int _recordCount = -1;

		@Override
		public int getRowCount() {
			// The filtered count is computed once and cached until the next getCurrentPageRows
			// call clears it.
			if (_recordCount < 0) {
				Printer printer = getPrinterManager().getPrinterById(getPrinterId());
				_recordCount = PrinterAttributeHelper.filterAttribs(printer, getQuickFindName()).size();
			}

			return _recordCount;
		}

		public Iterator<String[]> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
			String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();

			_recordCount = -1; // After any refresh of the table, reset our count cached. It is our best guess as to
			// when that is possible.

			Printer printer = getPrinterManager().getPrinterById(getPrinterId());
			List<String[]> matches = PrinterAttributeHelper.filterAttribs(printer, getQuickFindName());

			// + Sorting
			Comparator<String[]> c = null;
			// Only the "value" column sorts on index 1. Any other column, or no sort column at
			// all, sorts on the name at index 0.
			if ("value".equals(sortColumn)) {
				c = new ArrayStringComparator(1, bSortOrder);
			} else {
				// Assume name sort.
				c = new ArrayStringComparator(0, bSortOrder);
			}
			matches.sort(c);
			// - Sorting

			// + Paging
			matches = matches.subList(nFirst, Math.min(matches.size(), nFirst + nPageSize)); // Hmm, is sublist safe for
			// page overrun? No.
			// - Paging

			_lastMatches = matches;

			return matches.iterator();
		}

		/**
		 * Compares one column of the row arrays ignoring case. When reverse is true the sign is
		 * flipped, so bSortOrder true gives descending order.
		 */
		private static class ArrayStringComparator implements Comparator<String[]> {
			private final int _indexToCompare;
			private final boolean _reverse;

			public ArrayStringComparator(int indexToCompare, boolean reverse) {
				_indexToCompare = indexToCompare;
				_reverse = reverse;
			}

			@Override
			public int compare(String[] s1, String[] s2) {
				int r = s1[_indexToCompare].compareToIgnoreCase(s2[_indexToCompare]);
				if (_reverse) {
					r *= -1;
				}
				return r;
			}
		}
	}

	/**
	 * Requires CanEditDevices whatever kind of printer is being edited.
	 */
	private boolean canEdit() {
		return getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices);
	}
}
