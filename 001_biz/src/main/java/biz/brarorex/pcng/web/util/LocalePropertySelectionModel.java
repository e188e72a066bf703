/*
 * A Tapestry selection model over a fixed list of locales. Each locale is labelled in its own
 * language and submitted as its string form, which translateValue parses back into a locale.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocaleUtils;

import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalePropertySelectionModel implements IPropertySelectionModel {
    private static final Logger logger = LoggerFactory.getLogger(LocalePropertySelectionModel.class);

    private final List<Locale> _localeList;
	private final Locale _displayLocale;
	
	public LocalePropertySelectionModel(List<Locale> localeList, Locale displayLocale) {
		_localeList = localeList;
		_displayLocale = displayLocale;
	}

	@Override
	public int getOptionCount() {
		return _localeList.size();
	}

	@Override
	public Object getOption(int index) {
		return _localeList.get(index);
	}

	@Override
	public String getLabel(int index) {
		final Locale locale = _localeList.get(index);

		// deal with the fact that Java supports 'pt' and 'pt_BR' where
        // to most people pt means pt_BR.. .so deal with this explicitly
        if (locale.getCountry().isEmpty() && locale.getLanguage().equals("pt") && locale.getVariant().isEmpty()) {
            try {
                // will be converted to 'pt_BR'
                Locale ptPT = new Locale("pt", "BR");
                return ptPT.getDisplayName(ptPT);
            } catch (Exception e) {
                logger.error("Unable to use locale display name for pt_BR.", e);
            }
        }

		return locale.getDisplayName(locale);
	}

	@Override
	public String getValue(int index) {
		// Values look like en_US or pt, as produced by Locale.toString.
		return _localeList.get(index).toString();
	}

	@Override
	public Object translateValue(String value) {
		return LocaleUtils.getLocaleFromString(value);
	}
}
