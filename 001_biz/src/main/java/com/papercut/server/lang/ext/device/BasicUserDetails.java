package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Basic user details, enough to use in list selections and device sessions.
 */
public class BasicUserDetails {
    private final String _fullName;
    private final String _emailAddress;
    @Nullable
    private final String _homeDirectory;

    public BasicUserDetails(@Nullable String fullName, @Nullable String emailAddress, @Nullable String homeDirectory) {
        // Name and email are trimmed to empty, so their getters never return null.
        _fullName = StringUtils.trimToEmpty(fullName);
        _emailAddress = StringUtils.trimToEmpty(emailAddress);
        _homeDirectory = homeDirectory;
    }

    public final String getFullName() {
        return _fullName;
    }

    public final String getEmailAddress() {
        return _emailAddress;
    }

    /**
     * @return the user's home folder, or null if none is known.
     */
    @Nullable
    public final String getHomeDirectory() {
        return _homeDirectory;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
