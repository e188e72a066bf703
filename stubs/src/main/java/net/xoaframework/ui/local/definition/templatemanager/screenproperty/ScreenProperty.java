// Stand-in for the device platform's net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.templatemanager.screenproperty;

public class ScreenProperty {
    public Object getScreenHeight() { return null; }
    public Object getScreenWidth() { return null; }
    public Object getStatusHeight() { return null; }
    public Object getUIType() { return null; }
}
