package biz.brarorex.pcng.domain.printer;

/**
 * Device filter that allows logging in at the device only for members of the listed groups.
 */
public class GroupACLDeviceLoginFilter extends GroupACLDeviceEventFilter {

    private static final String ATTR_PREFIX = ATTR_FILTER_PREFIX + "allowed-login-groups.";

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }
}
