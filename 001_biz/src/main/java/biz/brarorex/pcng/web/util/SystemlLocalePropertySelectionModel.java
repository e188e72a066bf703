/*
 * Supplies a Tapestry selection model of every locale NumberFormat reports, sorted by display name
 * in the given locale and preceded by a system default entry. Index 0 is that entry and index i
 * maps to the sorted list at i - 1, so each accessor checks 0 first.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Selection model listing the available system locales, preceded by a system default option.
 *  
 */
public class SystemlLocalePropertySelectionModel implements IPropertySelectionModel {

	private List<Locale> _allLocales;
	private Locale _displayLocale;
	
	public SystemlLocalePropertySelectionModel(final Locale displayLocale) {
		final Locale[] avaliableLocales = NumberFormat.getAvailableLocales();
		_allLocales = new ArrayList<Locale>(Arrays.asList(avaliableLocales));
		_displayLocale = displayLocale;
		
		// Compares display names with String.compareTo, so ordering is by character code and
		// case-sensitive, not by locale collation.
		Collections.sort(_allLocales, new Comparator<Locale>() {
			public int compare(Locale o1, Locale o2) {				
				return o1.getDisplayName(displayLocale).compareTo(o2.getDisplayName(displayLocale));
			}			
		});
	}
	
	public int getOptionCount() {
		// One extra slot for the system default entry at index 0.
		return _allLocales.size() + 1;
	}

	public Object getOption(int i) {
		if (i == 0) {
			return "";
		}	
		return _allLocales.get(i - 1);
	}

	public String getLabel(int i) {
		if (i == 0) {
			return Messages.getString(this.getClass(), _displayLocale, "SystemLocalePropertySelectionModel.SYSTEM_DEFAULT");
		}
		return _allLocales.get(i - 1).getDisplayName(_displayLocale);
	}

	/**
	 * The default entry's value is an empty string; other values are Locale.toString forms such as
	 * "de_CH", which translateValue hands to LocaleUtils.
	 */
	public String getValue(int i) {
		if (i == 0) {
			return "";
		}		
		return _allLocales.get(i - 1).toString();
	}

	public Object translateValue(String value) {
		return LocaleUtils.getLocaleFromString(value);
	}

}
