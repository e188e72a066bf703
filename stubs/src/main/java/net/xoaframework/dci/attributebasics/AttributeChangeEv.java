// Stand-in for the device platform's net.xoaframework.dci.attributebasics.AttributeChangeEv, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.attributebasics;

import net.xoaframework.dci.events.Event;
import net.xoaframework.types.support.ValueMap;

public class AttributeChangeEv extends Event {
    public ChangedAttributes changedAttributes;

    public static class ChangedAttributes extends ValueMap {
        public boolean containsTag(Object tag) {
            return get(tag) != null;
        }
    }
}
