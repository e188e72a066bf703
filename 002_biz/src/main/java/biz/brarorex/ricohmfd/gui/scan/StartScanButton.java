/*
 * Wraps a primary Scan button whose listener is also registered by add() as the dialog's hard
 * start key listener, so pressing either one runs the same action. add() places the button 200
 * pixels wide at the bottom right. getX and getWidth expose its bounds.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.PanelButton;

import java.io.Serializable;

import jp.co.velralio.dsdk.panel.event.ActionListener;

public class StartScanButton implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BaseDialog dialog;
    private final ActionListener actionListener;
    private final PanelButton button;

    public StartScanButton(BaseDialog dialog, ActionListener actionListener) {
        this.dialog = dialog;
        this.actionListener = actionListener;
        this.button = BaseDialog.newPrimaryButton(ClientConfig.getString("scan"));
        this.button.addActionListener(this.actionListener);
    }

    public void add() {
        int width = 200;
        int buttonHeight = BaseDialog.getButtonHeight();
        int x = dialog.getWidth() - BaseDialog.getBorderSpace() - width;
        final int BOTTOM_BORDER_SPACE = 16;
        // The 16-pixel extra lowers the button below the border line. For example, height 480,
        // button 60 and border 20 give y=416.
        int y = dialog.getHeight() - buttonHeight - BaseDialog.getBorderSpace() + BOTTOM_BORDER_SPACE;

        button.setBounds(x, y, width, buttonHeight);
        dialog.add(button);
        dialog.addHardKeyStartListener(actionListener);
    }

    public int getX() {
        return button.getX();
    }

    public int getWidth() {
        return button.getWidth();
    }
}
