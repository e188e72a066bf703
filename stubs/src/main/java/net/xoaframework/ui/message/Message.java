// Stand-in for the device platform's net.xoaframework.ui.message.Message, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.message;

public class Message {
    /**
     * The resource manager of the named message bundle, or null when the platform has none.
     */
    public static ResourceManager getResourceManager(String bundleName) {
        return null;
    }
}
