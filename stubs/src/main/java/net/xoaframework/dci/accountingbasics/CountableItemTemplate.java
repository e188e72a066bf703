// Stand-in for the device platform's net.xoaframework.dci.accountingbasics.CountableItemTemplate, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.accountingbasics;

public class CountableItemTemplate {
    public final CountableItemCapability capability;

    public CountableItemTemplate(CountableItemCapability capability) {
        this.capability = capability;
    }
}
