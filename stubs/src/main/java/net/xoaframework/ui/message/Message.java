// Stand-in for the device platform's net.xoaframework.ui.message.Message, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.message;

public class Message {
    public static Object getResourceManager(java.lang.String p0) { return null; }
}
