package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.StringDataUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.enums.Enum;

/**
 * Holder for attributes, provides getter and setter methods to convert from a string value used for
 * persistence to different data types including arrays of the types.
 * <p>
 * For arrays, the values are stored by using the attribute name with . as a separator to add the
 * index of the entry in the array.
 *
 * @param <T> The type of {@link AttributeBase} that can be held
 */
public class Attributes<T extends AttributeBase> implements Serializable, com.papercut.server.lang.Attributes {

  /**
   * Only the attribute map is written when serialized; the factory field is transient and is not.
   */
  private static final long serialVersionUID = 1L;

  private Map<String, T> _map = Maps.newHashMap();

  private final transient AttributeBase.AttributeFactory<T> _attributeFactory;

  /**
   * Constructs a new instance with the provided attribute factory
   */
  public Attributes(AttributeBase.AttributeFactory<T> factory) {
    _attributeFactory = factory;
  }

  /**
   * Copy Constructor - duplicates the map of attributes provided. <br />
   * <b>NOTE: The Collection of AttributeBase(s) is NOT deep cloned. Therefore the Objects within
   * the passed {@code Map} are NOT deep cloned.</b>
   *
   * @param attributes the Attributes object to copy.
   */
  public Attributes(Attributes<T> attributes) {
    _attributeFactory = attributes.getAttributeFactory();
    // The map is new, but it holds the same attribute objects as the source, so changing one
    // attribute's state shows in both holders.
    getMap().putAll(attributes.getMap());
  }

  /**
   * Retrieve the attribute factory
   */
  public AttributeBase.AttributeFactory<T> getAttributeFactory() {
    return _attributeFactory;
  }

  /**
   * Save the value for this attribute, replacing any previous value of the same name.
   * <p>
   * To store values split over several attributes use {@link #setLongString(String, String, int)}.
   *
   * @param name the attribute name, can be used later to retrieve the string value.
   * @param value the string to save.
   */
  public void setString(String name, @Nullable String value) {
    // Any earlier attribute of this exact name is replaced. Parts stored as "name.1", "name.2" and
    // so on are left untouched.
    getMap().put(name, _attributeFactory.create(name, value));
  }

  /**
   * Save the long value for this attribute. This is achieved using a set of attributes of the same
   * name with a numerical sequence appended to the name, but the first attribute will not have any
   * numerical suffix.
   * <p>
   * For example, the "MyLongString" long attribute is stored in "MyLongString", "MyLongString.1"
   * through to "MyLongString.n", where n depends on the length of the value and the maximum
   * attribute length.
   * <p>
   * If any attributes were previously stored using this attribute name they will be replaced, and
   * parts left over from a longer previous value are removed.
   *
   * @param name the attribute name, can be used later to retrieve the string value.
   * @param value the string value
   * @param maxAttributeLength the maximum length for each attribute value that will be saved
   */
  public void setLongString(String name, @Nullable String value, int maxAttributeLength) {
    // Example: a 250 character value with maxAttributeLength 100 is stored as "name" (chars 0-99),
    // "name.1" (100-199) and "name.2" (200-249). maxAttributeLength must be above zero, otherwise
    // i never reaches the length of a non-empty value.
    int i = 0;
    int keyIndex = 0;
    int valueLength = 0;
    if (value != null) {
      valueLength = value.length();
    }

    // A do-while, so a null or empty value still writes one attribute under the bare name.
    do {
      String key = name; // first attribute doesn't get numbered.
      if (keyIndex != 0) {
        key += "." + keyIndex;
      }
      setString(key, StringUtils.substring(value, i, i + maxAttributeLength));
      i += maxAttributeLength;
      keyIndex++;
    } while (i < valueLength);
    // Parts left from a longer earlier value start at the next index. Removal stops at the first
    // missing index, because the parts are always written without gaps.
    String key = name + "." + keyIndex;
    while (getMap().containsKey(key)) {
      // remove the unused items.
      getMap().remove(key);
      keyIndex++;
      key = name + "." + keyIndex;
    }
  }

  /**
   * Get string value for specified name (defaults to {@code defaultValue} if no value or an empty
   * value is found). Also trims leading and trailing spaces.
   */
  @Nullable
  @Deprecated
  public String getString(String name, @Nullable String defaultValue) {
    // The value is trimmed first, so a missing, empty or whitespace-only value all give
    // defaultValue.
    return StringUtils.defaultIfEmpty(getStringInternal(name), defaultValue);
  }

  /**
   * Gets a string value for the specified name, or otherwise, empty.
   */
  public Optional<String> getString(final String name) {
    // A blank stored value gives an empty Optional, not an empty string.
    return Optional.ofNullable(getString(name, null));
  }

  /**
   * Get String trimmed
   */
  private String getStringInternal(final String name) {
    return StringUtils.trimToEmpty(getRawString(name));
  }

  @Nullable
  private String getRawString(final String name) {
    AttributeBase attr = getAttribute(name);
    if (attr != null) {
      return attr.getValue();
    }

    return null;
  }

  /**
   * Retrieve the value for the attribute name provided that was set using the
   * {@link #setLongString} method, joining all of its parts.
   *
   * @return the string value, or {@code null} if no value was found
   */
  @Nullable
  public String getLongString(final String name) {
    // Parts are read from "name" upward until the first missing index. Parts with a null value are
    // dropped, and nothing is trimmed, unlike getString.
    List<T> allAttributes = getLongAttributeValues(getMap(), name).stream()
        .filter(attr -> attr.getValue() != null)
        .toList();

    if (allAttributes.isEmpty()) {
      // For example, after setLongString(name, null, n) the only part has a null value, so this
      // returns null, not "".
      return null;
    }

    return allAttributes.stream().map(AttributeBase::getValue).collect(Collectors.joining(""));
  }

  /**
   * Retrieve the value for the attribute name provided that was set using the
   * {@link #setLongString} method, joining all of its parts.
   *
   * @return the string value if found, otherwise {@code defaultValue}
   */
  public String getLongString(final String name, final String defaultValue) {
    final String r = getLongString(name);
    return r == null ? defaultValue : r;
  }

  /**
   * Trim the value of the specified attribute that already exists. Provided for convenience.
   *
   * @param attribName Name of attribute to trim value
   */
  public void trimStringValue(String attribName) {
    // getString already trims and turns a blank value into null, so a blank attribute is left
    // unchanged.
    String value = getString(attribName, null);
    if (value == null) {
      // null value nothing to trim
      return;
    }

    if (!value.isEmpty()) {
      setString(attribName, StringUtils.trimToEmpty(value));
    }
  }

  /**
   * Save the values for this attribute.
   *
   * @param name the attribute name, can be used later to retrieve the string value.
   * @param values strings to save, blank values are skipped and the others are trimmed.
   */
  public void setStringArray(String name, @Nullable String[] values) {
    // first need to clear any old values
    for (int i = 0; StringUtils.isNotBlank(getStringInternal(name + "." + i)); i++) {
      // All existing entries are overwritten with an empty string, not removed.
      // Readers stop at the first blank index, so they end the array there.
      setString(name + "." + i, "");
    }

    // A null array only clears. Blank entries are skipped so the stored indexes stay gap-free,
    // e.g. {"a", " ", "b"} is stored as ".0"="a" and ".1"="b".
    if (values != null) {
      int j = 0;
      for (String value : values) {
        if (StringUtils.isNotBlank(value)) {
          setString(name + "." + j, StringUtils.trimToEmpty(value));
          j++;
        }
      }
    }
  }

  /**
   * Get string array value for specified name. Values will be trimmed.
   */
  public String[] getStringArray(String name, String[] defaultValues) {
    int i;
    String value;
    List<String> l = new ArrayList<>();
    // Entries are read from ".0" up to the first blank or missing index. A value stored under the
    // bare name is never read here.
    for (i = 0; StringUtils.isNotBlank(value = getStringInternal(name + "." + i)); i++) {
      l.add(value);
    }
    if (l.isEmpty()) {
      return defaultValues; // no values found, could be due to an empty array or an attribute
      // previously saved as a single string.
    }
    else {
      return l.toArray(new String[0]);
    }
  }

  /**
   * Save the integer value for this attribute
   */
  public void setInteger(String name, int value) {
    setString(name, StringDataUtils.intToString(value));
  }

  /**
   * Get integer value for specified name
   */
  public int getInteger(String name, int defaultValue) {
    // Because getString maps a blank value to null, the converter receives null for both missing
    // and blank attributes.
    String s = getString(name, null);
    return StringDataUtils.stringToInt(s, defaultValue);
  }

  /**
   * Increment an integer attribute by 1 with default 0
   *
   * @param name The Attributes name
   */
  public void incrementInteger(String name) {
    // A missing attribute counts as 0, so the first call stores 1. At Integer.MAX_VALUE the int
    // addition wraps to Integer.MIN_VALUE.
    setInteger(name, getInteger(name, 0) + 1);
  }


  /**
   * Save the double value for this attribute
   */
  public void setDouble(String name, double value) {
    setString(name, StringDataUtils.doubleToString(value));
  }

  /**
   * Get double value for specified name
   */
  public double getDouble(String name, double defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToDouble(s, defaultValue);
  }

  /**
   * Save the long value for this attribute
   */
  public void setLong(String name, long value) {
    setString(name, StringDataUtils.longToString(value));
  }

  /**
   * Get long value for specified name
   */
  public long getLong(String name, long defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToLong(s, defaultValue);
  }

  /**
   * Save the boolean value for this attribute
   */
  public void setBoolean(String name, boolean value) {
    setString(name, StringDataUtils.booleanToString(value));
  }

  /**
   * Get boolean value for specified name
   */
  public boolean getBoolean(String name, boolean defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToBoolean(s, defaultValue);
  }

  /**
   * Save the date value for this attribute
   */
  public void setDate(String name, Date value) {
    if (value == null) {
      // An empty string reads back as blank, so getDate returns its default for it.
      setString(name, "");
    }
    else {
      // Stored as milliseconds since the epoch, the same text form setLong writes.
      setLong(name, value.getTime());
    }
  }

  /**
   * Get the date value for this attribute
   */
  @Nullable
  public Date getDate(String name, @Nullable Date defaultValue) {
    String s = getString(name, null);
    if (StringUtils.isBlank(s)) {
      return defaultValue;
    }
    try {
      return new Date(Long.parseLong(s));
    }
    catch (NumberFormatException nfe) {
      // Text that is not a whole number, such as a decimal, gives the default instead of an
      // exception.
      return defaultValue;
    }
  }

  /**
   * Save the enum value for this attribute, using the enum's name to identify the value.
   */
  public void setEnum(String name, @Nullable Enum value) {
    setString(name, StringDataUtils.enumToString(value));
  }

  /**
   * Get the enum value for this attribute, where the attribute string value should be the name of
   * the enum value.
   *
   * @param name the attribute to retrieve
   * @param enumClass the class of the enum to convert to
   * @param defaultValue the value to return if the attribute could not be found.
   * @return the enum value or the specified default value if no value was found.
   */
  public <S extends Enum> S getEnum(String name, Class<S> enumClass, @Nullable S defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToEnum(s, enumClass, defaultValue);
  }

  /**
   * Get the enum value for this attribute, where the attribute string value should be the name of
   * the enum value.
   *
   * @param name the attribute to retrieve
   * @param defaultValue the value to return if the attribute could not be found.
   * @return the enum value or the specified default value if no value was found.
   */
  public <S extends Enum> S getEnum(String name, S defaultValue) {
    String s = getString(name, null);
    return StringDataUtils.stringToEnum(s, defaultValue);
  }

  /**
   * Save the enum values of the specified type, using each enum's name to identify the value.
   */
  public void setEnumArray(String name, @Nullable Enum[] values) {
    // A null array and an empty array both only clear the old entries.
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
   * Get the array of enum values for this attribute, where the attribute values should be the names
   * of the enum values.
   *
   * @param name the attribute to retrieve
   * @param enumClass the class of the enum to convert to
   * @param defaultValues the values to return if the attribute could not be found.
   * @return the enum value or the specified default values if no value was found.
   */
  @Nullable
  public Enum[] getEnumArray(String name, Class<? extends Enum> enumClass, @Nullable Enum[] defaultValues) {
    int i;
    String value;
    List<Enum> l = new ArrayList<>();
    for (i = 0; StringUtils.isNotBlank(value = getStringInternal(name + "." + i)); i++) {
      // A name that matches no constant is skipped and does not end the loop. If every name is
      // unknown, the defaults are returned.
      Enum e = StringDataUtils.stringToEnum(value, enumClass, null);
      if (e != null) {
        l.add(e);
      }
    }
    if (l.isEmpty()) {
      return defaultValues; // no values found, could be due to an empty array or an attribute
      // previously saved as a single string.
    }
    else {
      Enum[] result = new Enum[l.size()];
      for (int j = 0; j < l.size(); j++) {
        result[j] = l.get(j);
      }

      return result;
    }
  }

  /**
   * Remove the specified attribute.
   */
  public void remove(String attributeName) {
    getMap().remove(attributeName);
  }

  /**
   * Return true if a specified attribute exists.
   */
  public boolean exists(String attributeName) {
    return getMap().containsKey(attributeName);
  }

  /**
   * Get number of attribute currently set.
   */
  public int size() {
    return getMap().size();
  }

  /**
   * Remove all attributes.
   */
  public void clear() {
    getMap().clear();
  }

  @Deprecated
  public Map<String, T> getMap() {
    return this._map;
  }

  /**
   * The given map is stored as is, not copied, so later changes through this object are seen by
   * the caller's map, and the other way round.
   */
  public void setMap(Map<String, T> attributeMap) {
    if (attributeMap == null) {
      throw new IllegalArgumentException("attributeMap is null");
    }

    this._map = attributeMap;
  }

  public Set<String> getNames() {
    // This is a copy, so changing it or iterating it while attributes change does not affect this
    // object.
    return Sets.newHashSet(getMap().keySet());
  }

  public AttributeType getAttributeType(final String name) {
    return getAttribute(name);
  }

  @Nullable
  private AttributeBase getAttribute(final String attributeName) {
    return getMap().get(attributeName);
  }

  /**
   * For all attributes that start with the specified name prefix processes them with consumer.
   *
   * @param prefixName - prefix to attribute name
   * @param consumer expects name and value of attribute
   */
  public void forAllAttributesWithPrefix(final String prefixName, final BiConsumer<String, String> consumer) {
    // This is a plain startsWith test, so the prefix "A" also matches "AB.1". The visiting order
    // follows the map and is not defined. The consumer gets the raw, untrimmed value, which may be
    // null.
    for (Map.Entry<String, T> entry : getMap().entrySet()) {
      if (entry.getKey().startsWith(prefixName)) {
        AttributeBase attr = entry.getValue();
        consumer.accept(entry.getKey(), attr.getValue());
      }
    }
  }

  @Override
  public String toString() {
    return String.valueOf(getMap());
  }

  /**
   * Static utility method collecting the parts of a long attribute, in order, from a map.
   *
   * @param <T> The type of attribute
   * @param map The map of string to attributes
   * @param name The long attribute name
   * @return The list of attributes
   */
  static <T> List<T> getLongAttributeValues(Map<String, T> map, String name) {
    // Collection stops at the first missing key. With "N", "N.1" and "N.3" present, only two parts
    // are returned. If "N" itself is missing, the result is empty.
    int keyIndex = 0;
    List<T> values = new ArrayList<>();
    T v;
    do {
      String key = name; // first attribute doesn't get numbered.
      if (keyIndex != 0) {
        key += "." + keyIndex;
      }
      v = map.get(key);
      if (v != null) {
        values.add(v);
        keyIndex++;
      }
    } while (v != null);

    return values;
  }

  public BoundBooleanValue getBoundBooleanValue(final String attributeName, final boolean defaultValue) {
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

  public BoundLongStringValue getBoundLongStringValue(final String attributeName, final String defaultValue, int maxLength) {
    return new BoundLongStringValue(attributeName, defaultValue, maxLength);
  }

  public <E extends Enum> BoundEnumValue<E> getBoundEnumValue(final String attributeName, final Class<E> enumClass,
      final E defaultValue) {
    return new BoundEnumValue<>(attributeName, enumClass, defaultValue);
  }

  /**
   * Each bound value reads and writes the enclosing Attributes on every call, with no cached
   * value. The default applies only when reading.
   */
  public class BoundBooleanValue {


    private final String _attributeName;
    private final boolean _defaultValue;

    public BoundBooleanValue(final String attributeName, final boolean defaultValue) {
      super();
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }

    public boolean getValue() {
      return getBoolean(_attributeName, _defaultValue);
    }

    public void setValue(final boolean value) {
      setBoolean(_attributeName, value);
    }
  }

  public class BoundDoubleValue {

    private final String _attributeName;
    private final double _defaultValue;

    public BoundDoubleValue(final String attributeName, final double defaultValue) {
      super();
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }

    public double getValue() {
      return getDouble(_attributeName, _defaultValue);
    }

    public void setValue(final double value) {
      setDouble(_attributeName, value);
    }
  }

  public class BoundIntegerValue {

    private final String _attributeName;
    private final int _defaultValue;

    public BoundIntegerValue(final String attributeName, final int defaultValue) {
      super();
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }

    public int getValue() {
      return getInteger(_attributeName, _defaultValue);
    }

    public void setValue(final int value) {
      setInteger(_attributeName, value);
    }
  }

  public class BoundLongValue {


    private final String _attributeName;
    private final long _defaultValue;

    public BoundLongValue(final String attributeName, final long defaultValue) {
      super();
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }

    public long getValue() {
      return getLong(_attributeName, _defaultValue);
    }

    public void setValue(final long value) {
      setLong(_attributeName, value);
    }
  }

  public class BoundStringValue {

    private final String _attributeName;
    private final String _defaultValue;

    public BoundStringValue(final String attributeName, final String defaultValue) {
      super();
      _attributeName = attributeName;
      _defaultValue = defaultValue;
    }

    public String getValue() {
      // Returns the trimmed value, or the default if it is blank.
      return getString(_attributeName, _defaultValue);
    }

    public void setValue(final String value) {
      setString(_attributeName, value);
    }
  }

  public class BoundLongStringValue {

    private final String attributeName;
    private final String defaultValue;
    private final int maxLength;

    public BoundLongStringValue(final String attributeName, final String defaultValue, final int maxLength) {
      super();
      this.attributeName = attributeName;
      this.defaultValue = defaultValue;
      this.maxLength = maxLength;
    }

    public String getValue() {
      // Unlike BoundStringValue, the joined value is not trimmed, and the default is used only
      // when no part has a value.
      return getLongString(attributeName, defaultValue);
    }

    public void setValue(final String value) {
      setLongString(attributeName, value, maxLength);
    }
  }

  public class BoundEnumValue<S extends Enum> {

    private final String _attributeName;
    private final Class<S> _enumClass;
    private final S _defaultValue;

    public BoundEnumValue(final String attributeName, final Class<S> enumClass, final S defaultValue) {
      super();
      _attributeName = attributeName;
      _enumClass = enumClass;
      _defaultValue = defaultValue;
    }

    public S getValue() {
      return getEnum(_attributeName, _enumClass, _defaultValue);
    }

    public void setValue(final S value) {
      setEnum(_attributeName, value);
    }
  }
}
