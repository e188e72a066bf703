// Stand-in for the device platform's net.xoaframework.dci.fax.faxsending.FaxSendAttribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.fax.faxsending;

public class FaxSendAttribute {
    public static final FaxSendAttribute FAX_SEND_RECIPIENT_ATTR = new FaxSendAttribute();
}
