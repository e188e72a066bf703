/*
 * Wraps a caller-supplied map of strings and stores every typed value in it as text, converting on
 * each get and set and falling back to the given default when a key is absent or unreadable. Blank
 * strings are never stored: setString removes the key instead, so a blank write and a removal look
 * the same to later reads. Long strings are split across name, name.1, name.2 and so on, while
 * arrays use name.0, name.1 and so on, and both end at the first missing slot. The Bound inner
 * classes hold only a key and a default and go through the enclosing instance on every call, so
 * they never cache a value.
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
 * A helper class for tracking attributes of type string.  A set of methods are provided for getting and setting values as
 * particular types (e.g. getInteger, setDouble) and 'bound' values allow individual attributes to be managed easily.
 */
public class Attributes {

  /**
   * The backing map is used as given, so changes made here and changes made by the caller are seen
   * by both sides.
   */
  private Map<String, String> _map;
  
  
  public Attributes(Map<String, String> mapOfStrings) {
    _map = mapOfStrings;
  }
  

  /**
   * Blank means null, empty or whitespace only, and such a value deletes the key.
   */
  public void setString(String name, @Nullable String value) {
    if (StringUtils.isBlank(value)) {
      _map.remove(name);
    } else {
      _map.put(name, value);
    }
  }
  
  
  /**
   * Splits value into chunks of maxAttributeLength characters, for example "abcdefg" with length 3
   * gives name="abc", name.1="def" and name.2="g". maxAttributeLength must be positive, or i never
   * advances. These suffixes overlap those of setStringArray, so one name must not be used for
   * both.
   */
  public void setLongString(String name, @Nullable String value, int maxAttributeLength) {
    // Empty and null values come out the same
    int i = 0;
    int keyIndex = 0;
    int valueLength = 0;
    if (value != null) {
      valueLength = value.length();
    }
    // A do-while loop makes at least one pass, so with a null or empty value the substring is null
    // or empty and setString removes the bare key.
    do {
      String key = name;
      if (keyIndex != 0) {
        key += "." + keyIndex;
      }
      setString(key, StringUtils.substring(value, i, i+maxAttributeLength));
      i += maxAttributeLength;
      keyIndex++;
    } while (i < valueLength);
    // Deletes chunks left from a longer earlier value and stops at the first absent suffix; in the
    // example above, an old name.3 and name.4 would go here.
    String key = name + "." + keyIndex;
    while (_map.containsKey(key)) {
      _map.remove(key);
      keyIndex++;
      key = name + "." + keyIndex;
    }
  }
  
  
  @Nullable
  public String getString(String name, @Nullable String defaultValue) {
    // Because null entries are removed on read, this getter can change the map, which matters to
    // code iterating over getMap while reading.
    if (_map.containsKey(name)) {
      String s = _map.get(name);
      // A key may be mapped to null; such entries are dropped
      if (s != null) {
        return s;
      } else {
        _map.remove(name);
        return defaultValue;
      }
    } else {
      return defaultValue;
    }
  }
  
  
  /**
   * Concatenates name, name.1, name.2 and so on, in order, until a key is missing, so chunks after
   * a gap are ignored. A blank result, including the case where nothing was found, yields
   * defaultValue.
   */
  @Nullable
  public String getLongString(String name, @Nullable String defaultValue) {
    int keyIndex = 0;
    String v;
    StringBuilder value = new StringBuilder();
    do {
      String key = name;
      if (keyIndex != 0) {
        key += "." + keyIndex;
      }
      v = getString(key, null);
      if (v != null) {
        value.append(v);
        keyIndex++;
      }
    } while (v != null);
    if (StringUtils.isBlank(value.toString())) {
      return defaultValue;
    }
    return value.toString();
  }
  
  
  /**
   * If the value is only whitespace, trimming leaves it empty and setString removes it rather than
   * storing an empty string.
   */
  public void trimStringValue(String attribName) {
    String value = getString(attribName, null);
    if (value != null && value.length() != 0) {
      setString(attribName, StringUtils.trimToEmpty(value));
    }
  }
  
  
  /**
   * Stores the non-blank values, trimmed, at name.0, name.1 and so on without gaps. For example,
   * {" a", "", "b"} gives name.0="a" and name.1="b". A null array writes nothing and only clears
   * old slots.
   */
  public void setStringArray(String name, @Nullable String[] values) {
    int i = 0;
    if (values != null) {
      for (String value : values) {
        if (StringUtils.isNotBlank(value)) {
          _map.put(name + "." + i, StringUtils.trimToEmpty(value));
          i++;
        }
      }
    }
    // Remove stale entries beyond the ones just written
    for (; StringUtils.isNotBlank(_map.get(name + "." + i)); i++) {
      // Clearing stops at the first blank or missing slot, which is also where getStringArray
      // stops reading.
      _map.remove(name + "." + i);
    }
  }
  
  
  /**
   * Returns defaultValues rather than an empty array when name.0 is missing or blank.
   */
  @Nullable
  public String[] getStringArray(String name, @Nullable String[] defaultValues) {
    List<String> v = new ArrayList<String>();
    String value;
    int i = 0;
    while (StringUtils.isNotBlank(value = (String) _map.get(name + "." + i))) {
      v.add(value);
      i++;
    }
    if (v.size() == 0) {
      return defaultValues;
    }
    return v.toArray(new String[v.size()]);
  }
  
  
  public void setInteger(String name, int value) {
    setString(name, StringDataUtils.intToString(value));
  }
  
  
  /**
   * StringDataUtils receives null for an absent key and decides when defaultValue applies.
   */
  public int getInteger(String name, int defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToInt(s, defaultValue);
  }
  
  
  public void setDouble(String name, double value) {
    setString(name, StringDataUtils.doubleToString(value));
  }
  
  
  public double getDouble(String name, double defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToDouble(s, defaultValue);
  }
  
  
  public void setLong(String name, long value) {
    setString(name, StringDataUtils.longToString(value));
  }
  
  
  public long getLong(String name, long defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToLong(s, defaultValue);
  }
  
  
  public void setBoolean(String name, boolean value) {
    setString(name, StringDataUtils.booleanToString(value));
  }
  
  
  public boolean getBoolean(String name, boolean defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToBoolean(s, defaultValue);
  }
  
  
  /**
   * A null date becomes an empty string, which setString turns into a removal. Otherwise the epoch
   * milliseconds are stored through setLong.
   */
  public void setDate(String name, Date value) {
    if (value == null) {
      setString(name, "");
    } else {
      setLong(name, value.getTime());
    }
  }
  
  
  @Nullable
  public Date getDate(String name, @Nullable Date defaultValue) {
    String s = getString(name, null);
    if (StringUtils.isBlank(s)) {
      return defaultValue;
    }
    // The text is read back as plain epoch milliseconds, and anything Long.parseLong rejects
    // yields defaultValue.
    try {
      return new Date(Long.parseLong(s));
    } catch (NumberFormatException nfe) {
      return defaultValue;
    }
  }
  
  
  public void setEnum(String name, Enum value) {
    setString(name, StringDataUtils.enumToString(value));
  }
  
  
  @Nullable
  public <T extends Enum> T getEnum(String name, Class<T> enumClass, @Nullable T defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToEnum(s, enumClass, defaultValue);
  }
  
  
  @Nullable
  public <T extends Enum> T getEnum(String name, @Nullable T defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToEnum(s, defaultValue);
  }
  
  
  /**
   * Reuses setStringArray, so its gap-free layout, blank skipping and clearing of old slots all
   * apply; a null or empty array just clears.
   */
  public void setEnumArray(String name, Enum[] values) {
    if (values != null && values.length > 0) {
      String[] strVals = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        strVals[i] = StringDataUtils.enumToString(values[i]);
      }
      setStringArray(name, strVals);
    } else {
      setStringArray(name, null);
    }
  }
  
  
  /**
   * Uses the same layout as getStringArray. An entry that does not match a constant of enumClass
   * is skipped, but the index still advances, so one bad entry does not end the read.
   */
  @Nullable
  public Enum[] getEnumArray(String name, Class<? extends Enum> enumClass, @Nullable Enum[] defaultValues) {
    List<Enum> v = new ArrayList<Enum>();
    String value;
    int i = 0;
    while (StringUtils.isNotBlank(value = (String) _map.get(name + "." + i))) {
      Enum e = StringDataUtils.stringToEnum(value, enumClass, null);
      if (e != null) {
        v.add(e);
      }
      i++;
    }
    if (v.size() == 0) {
      return defaultValues;
    }
    Enum[] result = new Enum[v.size()];
    for (i = 0; i < v.size(); i++) {
      result[i] = v.get(i);
    }
    return result;
  }
  
  
  public void remove(String attributeName) {
    _map.remove(attributeName);
  }
  
  
  /**
   * Also true for a key mapped to null, which getString treats as absent.
   */
  public boolean exists(String attributeName) {
    return _map.containsKey(attributeName);
  }
  
  
  public int size() {
    return _map.size();
  }
  
  
  public void clear() {
    _map.clear();
  }
  
  
  public Map<String, String> getMap() {
    return _map;
  }
  
  
  /**
   * Bound objects created earlier read through this instance, so they follow the new map.
   */
  public void setMap(Map<String, String> mapOfStrings) {
    if (mapOfStrings == null) {
      throw new IllegalArgumentException("mapIfStrings is null");
    }
    _map = mapOfStrings;
  }
  
  
  @Override
  public String toString() {
    return String.valueOf(_map);
  }
  
  
  /**
   * A 'bound' attribute, one that binds directly to the attribute it represents such that changes on the attribute are made
   * immediately to the bound value, and vice versa.
   */
  public class BoundBooleanValue {
    private String _attributeName;
    private boolean _defaultValue;
    
    
    public BoundBooleanValue(String attributeName, boolean defaultValue) {
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }
    
    
    public boolean getValue() {
      return getBoolean(_attributeName, _defaultValue);
    }
    
    
    public void setValue(boolean value) {
      setBoolean(_attributeName, value);
    }
  }
  
  
  /**
   * Like BoundBooleanValue, each getValue re-reads the map. As a non-static inner class, it needs
   * an enclosing Attributes instance.
   */
  public class BoundDoubleValue {
    private String _attributeName;
    private double _defaultValue;
    
    
    public BoundDoubleValue(String attributeName, double defaultValue) {
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }
    
    
    public double getValue() {
      return getDouble(_attributeName, _defaultValue);
    }
    
    
    public void setValue(double value) {
      setDouble(_attributeName, value);
    }
  }
  
  
  public class BoundIntegerValue {
    private String _attributeName;
    private int _defaultValue;
    
    
    public BoundIntegerValue(String attributeName, int defaultValue) {
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }
    
    
    public int getValue() {
      return getInteger(_attributeName, _defaultValue);
    }
    
    
    public void setValue(int value) {
      setInteger(_attributeName, value);
    }
  }
  
  
  public class BoundLongValue {
    private String _attributeName;
    private long _defaultValue;
    
    
    public BoundLongValue(String attributeName, long defaultValue) {
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }
    
    
    public long getValue() {
      return getLong(_attributeName, _defaultValue);
    }
    
    
    public void setValue(long value) {
      setLong(_attributeName, value);
    }
    
    
    public void setValue(long value) {
      setLong(_attributeName, value);
    }
  }
  
  
  /**
   * Setting a blank value removes the attribute, after which getValue returns the default.
   */
  public class BoundStringValue {
    private String _attributeName;
    private String _defaultValue;
    
    
    public BoundStringValue(String attributeName, String defaultValue) {
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }
    
    
    public String getValue() {
      return getString(_attributeName, _defaultValue);
    }
    
    
    public void setValue(String value) {
      setString(_attributeName, value);
    }
  }
  
  
  public class BoundEnumValue<T extends Enum> {
    private final String _attributeName;
    private final Class<T> _enumClass;
    private final T _defaultValue;
    
    
    public BoundEnumValue(String attributeName, Class<T> enumClass, T defaultValue) {
      _attributeName = attributeName;
      _enumClass = enumClass;
      _defaultValue = defaultValue;
    }
    
    
    public T getValue() {
      return getEnum(_attributeName, _enumClass, _defaultValue);
    }
    
    
    public void setValue(T value) {
      setEnum(_attributeName, value);
    }
  }
  
  
  /**
   * Each call makes a new bound object, and two objects with the same name share one map entry.
   */
  public BoundBooleanValue getBoundBooleanValue(String attributeName, boolean defaultValue) {
    return new BoundBooleanValue(attributeName, defaultValue);
  }
  
  
  public BoundDoubleValue getBoundDoubleValue(String attributeName, double defaultValue) {
    return new BoundDoubleValue(attributeName, defaultValue);
  }
  
  
  public BoundLongValue getBoundLongValue(String attributeName, long defaultValue) {
    return new BoundLongValue(attributeName, defaultValue);
  }
  
  
  public BoundIntegerValue getBoundIntegerValue(String attributeName, int defaultValue) {
    return new BoundIntegerValue(attributeName, defaultValue);
  }
  
  
  public BoundStringValue getBoundStringValue(String attributeName, String defaultValue) {
    return new BoundStringValue(attributeName, defaultValue);
  }
  
  
  public <T extends Enum> BoundEnumValue<T> getBoundEnumValue(String attributeName, Class<T> enumClass, T defaultValue) {
    return new BoundEnumValue<T>(attributeName, enumClass, defaultValue);
  }
  
}
