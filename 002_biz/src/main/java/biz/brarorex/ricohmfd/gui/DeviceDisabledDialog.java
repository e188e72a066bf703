/*
 * Fills the window below an empty title bar with the localized "disabled by admin" message, split
 * into lines that fit between the borders. All layout is added in showAndStart.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;

public class DeviceDisabledDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;

    public DeviceDisabledDialog(Window window)
    {
        super(window);
    }

    public boolean showAndStart()
    {
        addTitleBar("");
        addFooterBar(true);
        addDisabledMessage();

        return true;
    }

    private void addDisabledMessage()
    {
        int borderSpace = getBorderSpace();
        int y = getTitleBarHeight() + getSpace();
        int width = getWidth() - borderSpace * 2;
        // The message area reaches down to 16 px above the window's bottom edge.
        int height = getHeight() - y - 16;

        String[] splitMessage = splitTextForWidth(width, 
                ClientConfig.getString("Device.disabled-by-admin"));
        LabelArea disabledMessage = newLabelArea(splitMessage);

        disabledMessage.setBounds(borderSpace, y, width, height);
        add(disabledMessage);
    }
}
