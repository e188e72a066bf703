// Stand-in for the device platform's net.xoaframework.ui.local.plugin.LUI, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.plugin;

import java.net.URL;

import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;

public interface LUI {
    String getName();

    String getVersion();

    String getUrl();

    String getDisabledImage();

    String getNormalImage();

    String getPressedImage();

    URL getSmallImage();

    URL getLargeImage();

    LUIStatusType getStatus();

    ScreenProperty getScreenProperty();

    void setScreenProperty(ScreenProperty property);
}
