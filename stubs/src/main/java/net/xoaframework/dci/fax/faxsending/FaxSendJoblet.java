// Stand-in for the device platform's net.xoaframework.dci.fax.faxsending.FaxSendJoblet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.fax.faxsending;

public class FaxSendJoblet {
    public void objAttributes() {}
}
