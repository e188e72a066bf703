// Stand-in for the device platform's net.xoaframework.ui.local.definition.controller.PageDisplayController, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.controller;

public class PageDisplayController {
    public Object getValueContainer() { return null; }

    public static class JSONObject {
        public Object getString(java.lang.String p0) { return null; }
        public void has(java.lang.String p0) {}
        public void optString(java.lang.String p0, Object p1) {}
    }

    public static class OsgiResource {
    }

    public static class Resources {
        public void release() {}
    }
}
