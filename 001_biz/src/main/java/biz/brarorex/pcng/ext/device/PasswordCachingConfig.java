/*
 * Holds, in final fields, a password caching rule made of an id, a vendor, a set of device types
 * and a reason. Rules are ordered by id, and the id is used to build the config property names for
 * each rule.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class PasswordCachingConfig implements Comparable<PasswordCachingConfig> {

    private final String _id;
    private final String _vendor;
    private final Set<String> _deviceTypes;
    private final String _reason;

    /**
     * Copies the field references, so the new object shares the source's device type set rather
     * than getting a duplicate.
     */
    public PasswordCachingConfig(final PasswordCachingConfig src) {
        this(src.getId(), src.getVendor(), src.getDeviceTypes(), src.getReason());
    }

    public PasswordCachingConfig(final String id, final String vendor, final Set<String> deviceTypes, final String reason) {
        _id = id;
        _vendor = vendor;
        _deviceTypes = deviceTypes;
        _reason = reason;
    }

    public String getId() {
        return _id;
    }

    public Set<String> getDeviceTypes() {
        return _deviceTypes;
    }

    public String getVendor() {
        return _vendor;
    }

    public String getReason() {
        return _reason;
    }

    @Override
    public int compareTo(PasswordCachingConfig o) {
        // Orders by id only, so two configs with equal ids compare as 0 whatever their other
        // fields hold; a null id throws NullPointerException.
        return _id.compareTo(o._id);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }

    public static final String ENABLED_BY_SUFFIX = ".enabled-by";
    public static final String ENABLED_ON_SUFFIX = ".enabled-on";
    public static final String ENABLE_ID_AUTH_SUFFIX = ".enable-id-auth";

    public String getConfigPropertyName(final String configSuffix) {
        // Example: id "x" with ENABLED_BY_SUFFIX gives "password-caching.config.x.enabled-by".
        return "password-caching.config." + getId() + configSuffix;
    }
}
