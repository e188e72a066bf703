// Stand-in for the device platform's net.xoaframework.dci.attributebasics.AttributeChangeEv, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.attributebasics;

public class AttributeChangeEv {
    public static final AttributeChangeEv changedAttributes = new AttributeChangeEv();
    public boolean containsTag(net.xoaframework.dci.fax.faxsending.FaxSendAttribute p0) { return false; }
    public boolean containsTag(net.xoaframework.dci.jobs.attributes.JobletAttribute p0) { return false; }
    public boolean containsTag(net.xoaframework.ext.composer.CommonComposerAttribute p0) { return false; }
}
