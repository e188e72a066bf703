// Stand-in for the device platform's net.xoaframework.dci.fax.faxsending.FaxSendAttribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.fax.faxsending;

import net.xoaframework.types.support.ValueTag;

public class FaxSendAttribute extends ValueTag<String, Object> {
    public static final FaxSendAttribute FAX_SEND_RECIPIENT_ATTR = new FaxSendAttribute("FAX_SEND_RECIPIENT_ATTR");

    private final String name;

    private FaxSendAttribute(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
