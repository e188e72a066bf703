// Stand-in for the device platform's net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.templatemanager.screenproperty;

public interface ScreenProperty {
    UIType getUIType();

    int getScreenWidth();

    int getScreenHeight();

    int getStatusHeight();
}
