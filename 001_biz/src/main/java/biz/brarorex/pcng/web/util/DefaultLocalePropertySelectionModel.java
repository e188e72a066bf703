/*
 * Option 0 is the default entry and every locale sits one index later, so getOption, getLabel and
 * getValue all map index n to list element n-1, and translateValue turns a submitted value back
 * into the option. For example, with three available locales there are four options.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Offers the available locales, sorted by their names in the display locale, after a first
 * "default" option whose value is null (use the default locale).
 */
public class DefaultLocalePropertySelectionModel implements IPropertySelectionModel {

    private final List<Locale> _locales;
    private final Locale _displayLocale;

    public DefaultLocalePropertySelectionModel(Locale displayLocale) {
        _displayLocale = displayLocale;
        // Sorted once, by names in the display locale, so the order depends on who views the list
        // and doesn't change afterwards.
        _locales = Arrays.stream(LocaleUtils.getAvailableDisplayLocales())
                .sorted(Comparator.comparing(l -> l.getDisplayName(displayLocale)))
                .collect(Collectors.toList());
    }

    @Override
    public int getOptionCount() {
        return _locales.size() + 1;
    }

    @Override
    @Nullable
    public Object getOption(int index) {
        // Index 1 is the first sorted locale; index 0 stays null.
        return index == 0 ? null : _locales.get(index - 1);
    }

    @Override
    public String getLabel(int index) {
        if (index == 0) {
            return Messages.getString(getClass(), _displayLocale, "DefaultLocalePropertySelectionModel.DEFAULT");
        }
        return _locales.get(index - 1).getDisplayName(_displayLocale);
    }

    @Override
    public String getValue(int index) {
        // The default option's empty value comes back as null in translateValue; the others are
        // Locale.toString forms such as "en_US", which are passed to
        // LocaleUtils.getLocaleFromString.
        return index == 0 ? "" : _locales.get(index - 1).toString();
    }

    @Override
    @Nullable
    public Object translateValue(String value) {
        // Both a missing and an empty value mean the default option.
        return value == null || value.isEmpty() ? null : LocaleUtils.getLocaleFromString(value);
    }
}
