// Stand-in for the device platform's net.xoaframework.dci.accountingbasics.CountableItemCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.accountingbasics;

import java.util.List;

public class CountableItemCapability {
    public final List<CountableItemCapabilityBase> allowedValues;

    public CountableItemCapability(List<CountableItemCapabilityBase> allowedValues) {
        this.allowedValues = allowedValues;
    }
}
