package com.papercut.device.web.pages;

import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.apache.tapestry.event.PageEvent;

/**
 * The base of the pages a device's own browser opens in the Tapestry web UI: the project's base page
 * (title, the messages kept on the session's Visit, formatting in the page's locale), without the
 * checks of the administrator's pages (the device's browser has no administrator login), and
 * balances formatted by the device API.
 */
public abstract class BaseDevicePage extends BasePaperCutPage {

    public abstract ExtDeviceAPI getExtDeviceAPI();

    @Override
    public void pageValidate(final PageEvent event) {
    }

    /**
     * @param value The balance to format.
     * @return The balance formatted as a String in the page's locale.
     */
    @Override
    public String formatBalance(final double value) {
        return getExtDeviceAPI().formatBalance(value, getLocale());
    }
}
