package com.papercut.server.lang;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The named attributes (key/value settings) of an entity.
 */
public interface Attributes {

    void setString(String name, @Nullable String value);

    /**
     * @return the trimmed value, or empty if the attribute is missing or blank
     */
    Optional<String> getString(String name);

    /**
     * Stores a value longer than maxAttributeLength split over several attributes.
     */
    void setLongString(String name, @Nullable String value, int maxAttributeLength);

    void setDouble(String name, double value);

    double getDouble(String name, double defaultValue);

    void setDate(String name, Date value);

    @Nullable
    Date getDate(String name, @Nullable Date defaultValue);

    void remove(String attributeName);
}
