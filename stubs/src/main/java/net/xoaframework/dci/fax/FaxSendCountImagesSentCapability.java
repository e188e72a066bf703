// Stand-in for the device platform's net.xoaframework.dci.fax.FaxSendCountImagesSentCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.fax;

public class FaxSendCountImagesSentCapability {
}
