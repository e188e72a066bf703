package biz.brarorex.pcng.domain.printer;

/**
 * Device filter that allows admin access at the device only for members of the listed groups.
 */
public class GroupACLDeviceAdminAccessFilter extends GroupACLDeviceEventFilter {

    private static final String ATTR_PREFIX = ATTR_FILTER_PREFIX + "allowed-admin-access-groups.";

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }
}
