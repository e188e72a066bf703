package com.papercut.server.lang.service;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Reads and writes system configuration properties by key. Getters without a default return
 * "", 0 or false for an unset key. The "WithDefault" getters also treat the stored value
 * "DEFAULT" (or an unparsable one) as unset.
 */
public interface ConfigManager {

    /**
     * Max length of the value of one property. Longer values go through setLongString and
     * getLongString, which split them over key, key.1, key.2 and so on.
     */
    int MAX_LENGTH = 1000;

    /**
     * Never returns null; a missing property or an empty value both give "".
     */
    String getString(String propertyName);

    @Nullable
    String getString(String propertyName, @Nullable String defaultValue);

    String getStringWithDefault(String propertyName, String defaultValue);

    /**
     * Splits the value on commas, trimming and dropping empty items.
     */
    List<String> getStringList(String propertyName);

    String getLongString(String propertyName, String defaultValue);

    int getInteger(String propertyName);

    int getInteger(String propertyName, int defaultValue);

    /**
     * The value is clamped to lowerBound..upperBound.
     */
    int getIntegerInRange(String propertyName, int lowerBound, int upperBound, int defaultValue);

    int getIntegerWithDefault(String propertyName, int defaultValue);

    double getDouble(String propertyName);

    double getDouble(String propertyName, double defaultValue);

    double getDoubleWithDefault(String propertyName, double defaultValue);

    long getLong(String propertyName);

    long getLong(String propertyName, long defaultValue);

    boolean getBoolean(String propertyName);

    boolean getBoolean(String propertyName, boolean defaultValue);

    boolean getBooleanWithDefault(String propertyName, boolean defaultValue);

    void setString(String propertyName, @Nullable String value);

    void setLongString(String propertyName, @Nullable String value);

    void setInteger(String propertyName, int value);

    void incrementInteger(String propertyName);

    void setLong(String propertyName, long value);

    void setDouble(String propertyName, double value);

    void setBoolean(String propertyName, boolean value);

    /**
     * Removes the property. Does nothing if it does not exist.
     */
    void deleteProperty(String propertyName);

    boolean propertyExists(String propertyName);

    Date getInstallDate();
}
