// Stand-in for the device platform's net.xoaframework.ui.local.plugin.LUI, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.plugin;

public interface LUI {
}
