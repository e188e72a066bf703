package biz.brarorex.pcng.web.util;

import org.apache.tapestry.IMessages;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Offers message keys as form options: each option and value is the key, and the label is the
 * key's message. An empty key is a blank option.
 */
public class TapestryMessageSelectionModel implements IPropertySelectionModel {

    private final String[] _keys;
    private final IMessages _messages;

    public TapestryMessageSelectionModel(String[] keys, IMessages messages) {
        _keys = keys;
        _messages = messages;
    }

    @Override
    public int getOptionCount() {
        return _keys.length;
    }

    @Override
    public Object getOption(int index) {
        return _keys[index];
    }

    @Override
    public String getLabel(int index) {
        return _keys[index].isEmpty() ? "" : _messages.getMessage(_keys[index]);
    }

    @Override
    public String getValue(int index) {
        return _keys[index];
    }

    @Override
    public Object translateValue(String value) {
        return value;
    }
}
