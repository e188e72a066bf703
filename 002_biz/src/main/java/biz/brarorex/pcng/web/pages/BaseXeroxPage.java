/*
 * Abstract base for the Xerox device web pages. Subclasses supply the Xerox manager, the web
 * content helper and the login session accessors. The shared logo helpers check for an optional
 * custom logo file under the web directory and give its relative web path.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.xerox.XeroxManager;

import com.papercut.device.web.pages.BaseDevicePage;
import com.papercut.server.lang.helper.WebContentUtil;

public abstract class BaseXeroxPage extends BaseDevicePage {

    protected static final String CUSTOM_XEROX_LOGO = "device/xerox/logo.png";

    public abstract XeroxManager getXeroxManager();

    public abstract WebContentUtil getWebContentUtil();

    public abstract XeroxManager.XeroxLoginSession getLoginSession();

    public abstract void setLoginSession(XeroxManager.XeroxLoginSession session);

    public boolean hasCustomLogo() {
        return getWebContentUtil().fileExistsInWebDir(CUSTOM_XEROX_LOGO);
    }

    public String getCustomLogoPath() {
        return getWebContentUtil().getRelativeWebPath(CUSTOM_XEROX_LOGO);
    }
}
