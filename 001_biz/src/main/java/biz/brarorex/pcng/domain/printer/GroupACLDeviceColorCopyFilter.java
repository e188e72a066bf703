package biz.brarorex.pcng.domain.printer;

/**
 * Device filter that allows color copying at the device only for members of the listed groups.
 */
public class GroupACLDeviceColorCopyFilter extends GroupACLDeviceEventFilter {

    private static final String ATTR_PREFIX = ATTR_FILTER_PREFIX + "allowed-color-copy-groups.";

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }
}
