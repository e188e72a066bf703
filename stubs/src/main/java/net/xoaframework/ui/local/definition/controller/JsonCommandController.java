// Stand-in for the device platform's net.xoaframework.ui.local.definition.controller.JsonCommandController, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.controller;

public class JsonCommandController {
    public Object getValueContainer() { return null; }

    public static class JSONObject {
        public JSONObject(java.lang.String p0) {}
        public JSONObject() {}
        public Object getString(java.lang.String p0) { return null; }
        public Object get(java.lang.String p0) { return null; }
        public void has(java.lang.String p0) {}
        public void keys() {}
        public int length() { return 0; }
        public void put(java.lang.String p0, java.lang.String p1) {}
        public void remove(java.lang.String p0) {}
    }
}
