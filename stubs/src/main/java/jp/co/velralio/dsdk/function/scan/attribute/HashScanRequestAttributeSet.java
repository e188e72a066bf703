// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.HashScanRequestAttributeSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.dsdk.function.Attribute;

/** Holds attributes keyed by their class; adding an attribute replaces one of the same class. */
public class HashScanRequestAttributeSet {
    private final Map<Class<?>, Attribute> attributes = new HashMap<>();

    public void add(Attribute attribute) { attributes.put(attribute.getClass(), attribute); }

    public Attribute get(Class<?> category) { return attributes.get(category); }
}
