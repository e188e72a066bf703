/*
 * Each option is the list entry at the same index, with no added blank. The value is the
 * constant's name and translateValue finds the constant again by scanning the list. A null entry
 * has an empty label and value.
 */
package biz.brarorex.pcng.web.util;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.enums.Enum;
import org.apache.tapestry.IMessages;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Offers commons-lang enum constants as form options. The value is the constant's name and the
 * label the message "prefix.NAME" (or "NAME" without a prefix). A null entry is a blank option.
 */
public class EnumPropertySelectionModel implements IPropertySelectionModel {

    private final List<? extends Enum> _values;
    private final IMessages _messages;
    @Nullable
    private final String _prefix;

    public EnumPropertySelectionModel(Enum[] values, IMessages messages) {
        // Arrays.asList only wraps the array, and with no prefix the label keys are the bare
        // constant names.
        this(Arrays.asList(values), messages, null);
    }

    public EnumPropertySelectionModel(List<? extends Enum> values, IMessages messages, @Nullable String prefix) {
        _values = values;
        _messages = messages;
        _prefix = prefix;
    }

    @Override
    public int getOptionCount() {
        return _values.size();
    }

    @Override
    @Nullable
    public Object getOption(int index) {
        return _values.get(index);
    }

    @Override
    public String getLabel(int index) {
        final Enum e = _values.get(index);
        if (e == null) {
            return "";
        }
        // For example, the prefix "status" and a constant named ACTIVE give the key
        // "status.ACTIVE".
        return _messages.getMessage(_prefix == null ? e.getName() : _prefix + "." + e.getName());
    }

    @Override
    public String getValue(int index) {
        final Enum e = _values.get(index);
        // For a null entry, translateValue later finds no constant to match the empty value unless
        // some constant has an empty name, so it returns null.
        return e == null ? "" : e.getName();
    }

    @Override
    @Nullable
    public Object translateValue(String value) {
        // The scan is linear and the first match wins if names repeat; a null or unknown value
        // returns null.
        for (Enum e : _values) {
            if (e != null && e.getName().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
