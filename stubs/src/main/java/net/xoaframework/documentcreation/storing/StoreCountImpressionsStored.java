// Stand-in for the device platform's net.xoaframework.documentcreation.storing.StoreCountImpressionsStored, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.documentcreation.storing;

import net.xoaframework.dci.accountingbasics.CountableItem;

public class StoreCountImpressionsStored extends CountableItem {
}
