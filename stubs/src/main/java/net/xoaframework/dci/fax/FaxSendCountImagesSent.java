// Stand-in for the device platform's net.xoaframework.dci.fax.FaxSendCountImagesSent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.fax;

import net.xoaframework.dci.accountingbasics.CountableItem;

public class FaxSendCountImagesSent extends CountableItem {
}
