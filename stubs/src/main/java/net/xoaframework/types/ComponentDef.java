// Stand-in for the device platform's net.xoaframework.types.ComponentDef, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

import java.util.Map;

public interface ComponentDef {
    String getComponentName();

    Map<String, String> getComponentAttributes();
}
