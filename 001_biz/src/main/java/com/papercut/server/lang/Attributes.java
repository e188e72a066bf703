package com.papercut.server.lang;

import javax.annotation.Nullable;

/**
 * The named attributes (key/value settings) of an entity.
 */
public interface Attributes {

    /**
     * Stores a value longer than maxAttributeLength split over several attributes.
     */
    void setLongString(String name, @Nullable String value, int maxAttributeLength);

    void remove(String attributeName);
}
