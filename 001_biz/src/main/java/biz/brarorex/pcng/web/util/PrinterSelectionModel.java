/*
 * A selection model over a private copy of a printer list, labelling each printer by its localized
 * display name and identifying it by its position in the list.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.BasicPrinter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;

public class PrinterSelectionModel implements IPropertySelectionModel, Serializable {

	/** {@value serialVersionUID} */
	private static final long serialVersionUID = -9204806313834751856L;
	
	private final ArrayList<BasicPrinter> _printerList;
	private final Locale _locale;

	/**
	 * @param locale used for printer names, if appropriate
	 */
	public PrinterSelectionModel(List<BasicPrinter> printerList, Locale locale) {
		// ensure we don't have a list that isn't serializable
		_printerList = new ArrayList<>(printerList);
		_locale = locale;
	}

	@Override
	public int getOptionCount() {
		return _printerList.size();
	}

	@Override
	public Object getOption(int index) {
		return _printerList.get(index);
	}

	@Override
	public String getLabel(int index) {
		BasicPrinter p = _printerList.get(index);

		// A null entry in the list is shown with an empty label.
		return (p == null) ? "" : p.getLocalizedDisplayName(_locale);
	}

	@Override
	public String getValue(int index) {
		return Integer.toString(index);
	}

	@Override
	public Object translateValue(String value) {
		// The submitted value is the index from getValue, so the list must keep the same order
		// between rendering and submission. A non-numeric value throws NumberFormatException, and
		// an out-of-range one throws IndexOutOfBoundsException.
		int index = Integer.parseInt(value);
		
		return _printerList.get(index);
	}

}
