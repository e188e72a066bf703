// Stand-in for the device platform's net.xoaframework.ui.local.definition.templatemanager.PortalRegister, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.templatemanager;

public interface PortalRegister {
}
