package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Offers a list of {@link LocalizedEnum} constants as form options. The value is the constant's
 * name and the label is its localized name. An optional blank first option, or a null in the
 * list, stands for "none".
 */
public class LocalizedEnumPropertySelectionModel implements IPropertySelectionModel {

    private final List<? extends LocalizedEnum> _values;
    private final Locale _locale;
    private final boolean _includeBlank;
    private final String _blankLabel;
    @Nullable
    private List<String> _overrideLabels;

    public LocalizedEnumPropertySelectionModel(List<? extends LocalizedEnum> values, Locale locale) {
        this(values, locale, false);
    }

    public LocalizedEnumPropertySelectionModel(List<? extends LocalizedEnum> values, Locale locale,
            boolean includeBlank) {
        this(values, locale, includeBlank, "");
    }

    public LocalizedEnumPropertySelectionModel(List<? extends LocalizedEnum> values, Locale locale,
            boolean includeBlank, String blankLabel) {
        _values = values;
        _locale = locale;
        _includeBlank = includeBlank;
        _blankLabel = blankLabel;
    }

    /**
     * Replaces the localized names: the n-th label is used for the n-th constant of the list
     * (the blank option keeps its own label).
     */
    public void setOverrideLabels(List<String> overrideLabels) {
        _overrideLabels = overrideLabels;
    }

    @Override
    public int getOptionCount() {
        return _values.size() + (_includeBlank ? 1 : 0);
    }

    @Override
    @Nullable
    public Object getOption(int index) {
        final int i = valueIndex(index);
        return i < 0 ? null : _values.get(i);
    }

    @Override
    public String getLabel(int index) {
        final int i = valueIndex(index);
        if (i < 0 || _values.get(i) == null) {
            return _blankLabel;
        }
        if (_overrideLabels != null) {
            return _overrideLabels.get(i);
        }
        return _values.get(i).getLocalizedName(_locale);
    }

    @Override
    public String getValue(int index) {
        final int i = valueIndex(index);
        return i < 0 || _values.get(i) == null ? "" : _values.get(i).getName();
    }

    @Override
    @Nullable
    public Object translateValue(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (LocalizedEnum e : _values) {
            if (e != null && e.getName().equals(value)) {
                return e;
            }
        }
        return null;
    }

    private int valueIndex(int index) {
        return _includeBlank ? index - 1 : index;
    }
}
