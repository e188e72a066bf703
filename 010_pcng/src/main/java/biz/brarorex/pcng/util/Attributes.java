/*
 * Wraps a caller-supplied string map and stores typed values in it as strings, treating a blank
 * string as "no entry": the typed setters here go through setString, which removes the key instead
 * of storing a blank. Long strings are split across name, name.1, name.2 and so on, while arrays
 * use name.0, name.1 and so on, and readers of both schemes stop at the first missing index.
 * Getters return the caller's default when a key is absent. The inner Bound classes hold just a
 * key and a default and read or write through the enclosing instance on every call, so they see
 * its current map.
 */
package biz.brarorex.pcng.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.enums.Enum;

/**
 * A class wrapper for map of attributes.
 * 
 */
public class Attributes {

    /**
     * Backing map shared with whoever supplied it; it is assigned only through setMap, which
     * rejects null, so it is never null after construction.
     */
    private Map<String, String> _map;

    public Attributes(final Map<String, String> mapOfStrings) {
        setMap(mapOfStrings);
    }

    /**
     * Blank values (null, empty or whitespace only) delete the key, so this method never adds a
     * blank entry to the map, and getters then fall back to their defaults.
     */
    public void setString(final String name, final @Nullable String value) {
        if (StringUtils.isBlank(value)) {
            _map.remove(name);
        }
        else {
            _map.put(name, value);
        }
    }

    /**
     * Splits value into chunks of maxAttributeLength characters, the first under name and the rest
     * under name.1, name.2 and so on. For "abcdefgh" with a length of 3 this writes name="abc",
     * name.1="def", name.2="gh". maxAttributeLength needs to be positive, since i advances by it
     * on each pass.
     */
    public void setLongString(final String name, final String value, final int maxAttributeLength) {
        int i = 0;
        int keyIndex = 0;
        int valueLength = 0;
        if (value != null) {
            valueLength = value.length();
        }
        // A do-while, so a null or empty value still makes one pass, and that pass removes the
        // bare name key via setString.
        do {
            String key = name;
            if (keyIndex != 0) {
                key += ("." + keyIndex);
            }
            setString(key, StringUtils.substring(value, i, i + maxAttributeLength));
            i += maxAttributeLength;
            ++keyIndex;
        }
        while (i < valueLength);

        // Deletes chunks left over from a longer earlier value, from the first unused index upward
        // until a gap; in the example above it removes name.3, name.4 and so on while they exist.
        String key = name + "." + keyIndex;
        while (_map.containsKey(key)) {
            _map.remove(key);
            ++keyIndex;
            key = name + "." + keyIndex;
        }
    }

    /**
     * A key mapped to null is treated as absent and is removed from the map as a side effect of
     * reading it.
     */
    public String getString(final String name, final String defaultValue) {
        if (_map.containsKey(name)) {
            final String s = _map.get(name);

            if (s == null) {
                _map.remove(name);
                return defaultValue;
            }
            else {
                return s;
            }
        }
        else {
            return defaultValue;
        }
    }

    /**
     * Rejoins the chunks written by setLongString by reading name, then name.1, name.2 and so on
     * until the first missing index. The result is defaultValue when the joined text is blank,
     * including when name itself is absent.
     */
    public String getLongString(final String name, final String defaultValue) {
        int keyIndex = 0;
        String v;
        final StringBuilder value = new StringBuilder();

        do {
            String key = name;
            if (keyIndex != 0) {
                key += ("." + keyIndex);
            }
            v = getString(key, null);
            if (v != null) {
                value.append(v);
                ++keyIndex;
            }
        }
        while (v != null);

        if (StringUtils.isBlank(value.toString())) {
            return defaultValue;
        }

        return value.toString();
    }

    /**
     * Trims surrounding whitespace in place; a value that trims to nothing is removed by
     * setString, and a missing or empty value leaves the map untouched.
     */
    public void trimStringValue(final String attribName) {
        final String value = getString(attribName, null);
        if (value == null || value.length() == 0) {
            return;
        }
        setString(attribName, StringUtils.trimToEmpty(value));
    }

    /**
     * Array elements live under name.0, name.1 and so on, and the bare name key is not touched.
     * Old entries are cleared from index 0 upward until the first blank one.
     */
    public void setStringArray(final String name, final String[] values) {
        int i = 0;

        while (StringUtils.isNotBlank(_map.get(name + "." + i))) {
            _map.remove(name + "." + i);
            i++;
        }

        // Only non-blank values are stored, trimmed, and j counts only stored entries so the
        // indices stay contiguous: {"a", " ", "b"} becomes name.0="a", name.1="b". A null array
        // leaves only the clearing above.
        if (values != null) {
            int j = 0;
            for (String value : values) {
                if (StringUtils.isNotBlank(value)) {
                    _map.put(name + "." + j, StringUtils.trimToEmpty(value));
                    j++;
                }
            }
        }
    }

    /**
     * Collects name.0, name.1 and so on until the first missing or blank index, and returns the
     * defaults when name.0 is already blank; values come back as stored, without trimming.
     */
    public String[] getStringArray(final String name, final String[] defaultValues) {
        final List<String> l = new ArrayList<String>();
        String value;
        int i = 0;
        while (StringUtils.isNotBlank(value = _map.get(name + "." + i))) {
            l.add(value);
            i++;
        }

        if (l.size() == 0) {
            return defaultValues;
        }
        else {
            return l.toArray(new String[l.size()]);
        }
    }

    /**
     * The numeric and boolean setters convert through StringDataUtils and then store through
     * setString, so a conversion that yields a blank string removes the key.
     */
    public void setInteger(final String name, final int value) {
        setString(name, StringDataUtils.intToString(value));
    }

    public int getInteger(final String name, final int defaultValue) {
        final String s = getString(name, null);
        return StringDataUtils.stringToInt(s, defaultValue);
    }

    public void setDouble(final String name, final double value) {
        setString(name, StringDataUtils.doubleToString(value));
    }

    public double getDouble(final String name, final double defaultValue) {
        final String s = getString(name, null);
        return StringDataUtils.stringToDouble(s, defaultValue);
    }

    public void setLong(final String name, final long value) {
        setString(name, StringDataUtils.longToString(value));
    }

    public long getLong(final String name, final long defaultValue) {
        final String s = getString(name, null);
        return StringDataUtils.stringToLong(s, defaultValue);
    }

    public void setBoolean(final String name, final boolean value) {
        setString(name, StringDataUtils.booleanToString(value));
    }

    public boolean getBoolean(final String name, final boolean defaultValue) {
        final String s = getString(name, null);
        return StringDataUtils.stringToBoolean(s, defaultValue);
    }

    /**
     * A null date stores "" through setString, which removes the key; otherwise the date is kept
     * as its epoch milliseconds.
     */
    public void setDate(final String name, final Date value) {
        if (value == null) {
            setString(name, "");
        }
        else {
            setLong(name, value.getTime());
        }
    }

    /**
     * Reads the epoch milliseconds written by setDate; a blank value or one that Long.parseLong
     * rejects, such as "12x", yields defaultValue.
     */
    public Date getDate(final String name, final Date defaultValue) {
        String s = getString(name, null);
        if (StringUtils.isBlank(s)) {
            return defaultValue;
        }
        try {
            return new Date(Long.parseLong(s));
        }
        catch (NumberFormatException nfe) {
            // not a valid timestamp - fall back to the default value
        }
        return defaultValue;
    }

    public void setEnum(final String name, final Enum value) {
        setString(name, StringDataUtils.enumToString(value));
    }

    public <T extends Enum> T getEnum(final String name, final Class<T> enumClass, final T defaultValue) {
        final String s = getString(name, null);
        return StringDataUtils.stringToEnum(s, enumClass, defaultValue);
    }

    // NOTE: The Enum Class of the defaultValue parameter must be correct for this method to work correctly
    public <T extends Enum> T getEnum(final String name, final T defaultValue) {
        final String s = getString(name, null);
        return StringDataUtils.stringToEnum(s, defaultValue);
    }

    /**
     * Each enum is converted to its string form and handed to setStringArray, which clears the old
     * name.N entries first; a null or empty array therefore only clears them.
     */
    public void setEnumArray(final String name, final Enum[] values) {
        if (values != null && values.length > 0) {
            String[] strVals = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                strVals[i] = StringDataUtils.enumToString(values[i]);
            }
            setStringArray(name, strVals);
        }
        else {
            setStringArray(name, null);
        }
    }

    /**
     * Walks name.0 upward like getStringArray, but an entry for which the converter returns null
     * is skipped and scanning continues with the next index; the defaults come back only when no
     * entry converts.
     */
    public Enum[] getEnumArray(final String name, final Class<? extends Enum> enumClass, final Enum[] defaultValues) {
        final List<Enum> l = new ArrayList<Enum>();
        String value;
        int i = 0;
        while (StringUtils.isNotBlank(value = _map.get(name + "." + i))) {
            final Enum e = StringDataUtils.stringToEnum(value, enumClass, null);
            if (e != null) {
                l.add(e);
            }
            i++;
        }

        if (l.size() == 0) {
            return defaultValues;
        }
        else {
            final Enum[] result = new Enum[l.size()];
            for (int j = 0; j < l.size(); j++) {
                result[j] = l.get(j);
            }
            return result;
        }
    }

    public void remove(final String attributeName) {
        _map.remove(attributeName);
    }

    /**
     * True even for a key mapped to null, which getString would report as absent and then remove.
     */
    public boolean exists(final String attributeName) {
        return _map.containsKey(attributeName);
    }

    public int size() {
        return _map.size();
    }

    public void clear() {
        _map.clear();
    }

    /**
     * Returns the backing map itself, so changes made through it are seen by this object and the
     * reverse.
     */
    public Map<String, String> getMap() {
        return _map;
    }

    /**
     * Keeps the given map by reference rather than copying it; a null map is rejected with
     * IllegalArgumentException.
     */
    public void setMap(final Map<String, String> mapOfStrings) {
        if (mapOfStrings == null) {
            throw new IllegalArgumentException("mapIfStrings is null");
        }
        _map = mapOfStrings;
    }

    @Override
    public String toString() {
        return String.valueOf(_map);
    }

    /***** Bound Values ******/

    public BoundBooleanValue getBoundBooleanValue(final String attributeName, final boolean defaultValue) {
        // Each call creates a new view object that holds no value of its own and reads or writes
        // this instance's map whenever it is used.
        return new BoundBooleanValue(attributeName, defaultValue);
    }

    public BoundDoubleValue getBoundDoubleValue(final String attributeName, final double defaultValue) {
        return new BoundDoubleValue(attributeName, defaultValue);
    }

    public BoundLongValue getBoundLongValue(final String attributeName, final long defaultValue) {
        return new BoundLongValue(attributeName, defaultValue);
    }

    public BoundIntegerValue getBoundIntegerValue(final String attributeName, final int defaultValue) {
        return new BoundIntegerValue(attributeName, defaultValue);
    }

    public BoundStringValue getBoundStringValue(final String attributeName, final String defaultValue) {
        return new BoundStringValue(attributeName, defaultValue);
    }

    public <T extends Enum> BoundEnumValue<T> getBoundEnumValue(final String attributeName,
            final Class<T> enumClass,
            final T defaultValue) {
        return new BoundEnumValue<T>(attributeName, enumClass, defaultValue);
    }

    /**
     * Helper class represents a particular attribute as a boolean. Use <code>Attributes.getBoundBooleanValue(...)</code> methods to
     * create instances.
     * 
     */
    public class BoundBooleanValue {
        private String _attributeName;
        private boolean _defaultValue;

        public BoundBooleanValue(final String attributeName, final boolean defaultValue) {
            _attributeName = attributeName;
            _defaultValue = defaultValue;
        }

        public boolean getValue() {
            return Attributes.this.getBoolean(_attributeName, _defaultValue);
        }

        public void setValue(final boolean value) {
            Attributes.this.setBoolean(_attributeName, value);
        }
    }

    /**
     * Helper class represents a particular attribute as a double. Use <code>Attributes.getBoundDoubleValue(...)</code> methods to
     * create instances.
     * 
     */
    public class BoundDoubleValue {
        private String _attributeName;
        private double _defaultValue;

        public BoundDoubleValue(final String attributeName, final double defaultValue) {
            _attributeName = attributeName;
            _defaultValue = defaultValue;
        }

        public double getValue() {
            return Attributes.this.getDouble(_attributeName, _defaultValue);
        }

        public void setValue(final double value) {
            Attributes.this.setDouble(_attributeName, value);
        }
    }

    /**
     * Helper class represents a particular attribute as a long. Use <code>Attributes.getBoundLongValue(...)</code> methods to
     * create instances.
     * 
     */
    public class BoundLongValue {
        private String _attributeName;
        private long _defaultValue;

        public BoundLongValue(final String attributeName, final long defaultValue) {
            _attributeName = attributeName;
            _defaultValue = defaultValue;
        }

        public long getValue() {
            return Attributes.this.getLong(_attributeName, _defaultValue);
        }

        public void setValue(final long value) {
            Attributes.this.setLong(_attributeName, value);
        }
    }

    /**
     * Helper class represents a particular attribute as an int. Use <code>Attributes.getBoundIntegerValue(...)</code> methods to
     * create instances.
     * 
     */
    public class BoundIntegerValue {
        private String _attributeName;
        private int _defaultValue;

        public BoundIntegerValue(final String attributeName, final int defaultValue) {
            _attributeName = attributeName;
            _defaultValue = defaultValue;
        }

        public int getValue() {
            return Attributes.this.getInteger(_attributeName, _defaultValue);
        }

        public void setValue(final int value) {
            Attributes.this.setInteger(_attributeName, value);
        }
    }

    /**
     * Helper class represents a particular attribute as a String. Use <code>Attributes.getBoundStringValue(...)</code> methods to
     * create instances.
     * 
     */
    public class BoundStringValue {
        private String _attributeName;
        private String _defaultValue;

        public BoundStringValue(final String attributeName, final String defaultValue) {
            _attributeName = attributeName;
            _defaultValue = defaultValue;
        }

        public String getValue() {
            return Attributes.this.getString(_attributeName, _defaultValue);
        }

        /**
         * Setting a blank string removes the attribute, after which getValue returns the bound
         * default.
         */
        public void setValue(final String value) {
            Attributes.this.setString(_attributeName, value);
        }
    }

    /**
     * Helper class represents a particular attribute as an enum. Use <code>Attributes.getBoundEnumValue(...)</code> methods to
     * create instances.
     * 
     */
    public class BoundEnumValue<T extends Enum> {
        private final String _attributeName;
        private final Class<T> _enumClass;
        private final T _defaultValue;

        public BoundEnumValue(final String attributeName, final Class<T> enumClass, final T defaultValue) {
            _attributeName = attributeName;
            _enumClass = enumClass;
            _defaultValue = defaultValue;
        }

        public T getValue() {
            // Uses the getEnum overload that takes the enum class explicitly rather than the one
            // that depends on the default value's class.
            return Attributes.this.getEnum(_attributeName, _enumClass, _defaultValue);
        }

        public void setValue(final T value) {
            Attributes.this.setEnum(_attributeName, value);
        }
    }
}
