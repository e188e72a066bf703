/*
 * Builds a startup status screen in its constructor: a title bar, a multi-line status area, and a
 * 200-pixel button that starts hidden and disabled. Callers replace the status text with
 * updateStatusText, attach a label and listener with setButtonAction, and reveal the button with
 * setButtonEnabled.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionListener;

/**
 * Dialog window for drawing a title bar, status text, and an action button
 */
public class StartupDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;

    private LabelArea _statusLabel;
    private PanelButton _button;
    private ActionListener _buttonListener = null;


    /**
     * Create a new, but not displayed, dialog.
     *
     * @param parent  parent window
     */
    public StartupDialog(Window parent)
    {
        super(parent, false);

        // Sizes come from the parent window, not from this dialog.
        int width = parent.getWidth();
        int height = parent.getHeight();

        int yPos;
        addTitleBar(ClientConfig.getString("StartupDialog.starting"));
        addFooterBar(true);

        yPos = getTitleBarHeight() + getBorderSpace();
        _statusLabel = newLabelArea(null);
        // The status area's height leaves room below it for one space, the button row and the
        // bottom border.
        _statusLabel.setBounds(getBorderSpace(), yPos,
            width - 2 * getBorderSpace(),
            height - yPos - getSpace() - getButtonHeight() - getBorderSpace());
        add(_statusLabel);

        yPos += _statusLabel.getHeight() + getSpace();
        _button = newButton("");
        // The button is anchored to the bottom border, whatever the status area's height.
        _button.setBounds(getBorderSpace(), height - getBorderSpace() - getButtonHeight(),
            200, getButtonHeight());
        _button.setEnabled(false);
        _button.setVisible(false);
        add(_button);
    }


    public boolean showAndStart()
    {
        this.show();
        return true;
    }


    public boolean isButtonEnabled()
    {
        return _button.isEnabled();
    }


    /**
     * Visibility and enabled state change together, so isButtonEnabled also tells whether the
     * button is shown.
     */
    public void setButtonEnabled(boolean enabled)
    {
        _button.setVisible(enabled);
        _button.setEnabled(enabled);
        repaint();
    }


    /**
     * The previous listener is removed first, so only one action is attached at a time.
     */
    public void setButtonAction(String label, ActionListener listener)
    {
        if (_buttonListener != null) {
            _button.removeActionListener(_buttonListener);
        }
        _button.setLabel(label);
        _button.addActionListener(listener);
        _buttonListener = listener;
    }


    public void updateStatusText(String txt)
    {
        if (_statusLabel != null) {
            if (txt == null) {
                txt = "";
            } 
            // The row count is taken before the loop; each removal of row 0 empties the area one
            // row at a time before the new text is split into rows.
            int rows = _statusLabel.getRows();
            for (int i = 0; i < rows; i++) {
                _statusLabel.removeText(0);
            }
            splitAndAddTextToLabelArea(_statusLabel, txt);
            repaint();
        }
    }
}
