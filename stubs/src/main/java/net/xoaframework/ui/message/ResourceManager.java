// Stand-in for the device platform's net.xoaframework.ui.message.ResourceManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.message;

public interface ResourceManager {
    String getDefaultSiteLanguage();
}
