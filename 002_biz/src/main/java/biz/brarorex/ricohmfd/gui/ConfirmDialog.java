/*
 * Builds a yes/no confirmation entirely in the constructor. The message is followed by a localized
 * "are you sure" line in a multi-line area, with Yes on the left and No on the right below it.
 * Each button disposes the dialog first, then calls the caller's optional listener. Any Throwable
 * from either step goes to the controller's restartDueToError. The hardware Enter key acts as Yes,
 * and the modal flag is passed straight to the base dialog.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

public class ConfirmDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ConfirmDialog.class);

    public ConfirmDialog(final Window parent, final String title, 
                         final String message, final ActionListener yesListener,
                         final ActionListener noListener, boolean modal)
    {
        super(parent, modal);

        // The guard skips building the concatenated string when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug("Confirm dialog: " + title + " - " + message + " - " + toString());
        }

        ActionListener yesButtonListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    reportActivity("button: yes");
                    // The dialog is disposed before the caller's listener runs, so that listener
                    // starts with this dialog already gone.
                    RicohUtils.dispose(ConfirmDialog.this);

                    if (yesListener != null)
                    {
                        yesListener.actionPerformed(e);
                    }
                }
                catch (final Throwable t)
                {
                    // Catching Throwable means errors raised inside the caller's listener also
                    // lead to a restart, not only failures of the dialog itself.
                    getController().restartDueToError(
                            "Error occurred pressing Yes in confirm dialog: " +
                            t.getMessage(), t);
                }
            }
        };

        ActionListener noButtonListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    reportActivity("button: no");
                    RicohUtils.dispose(ConfirmDialog.this);

                    if (noListener != null)
                    {
                        noListener.actionPerformed(e);
                    }
                }
                catch (final Throwable t)
                {
                    getController().restartDueToError(
                            "Error occurred pressing No in confirm dialog. " +
                            t.getMessage(), t);
                }
            }
        };

        // Enter triggers the same path as the Yes button, including dispose and restart-on-error.
        addHardKeyEnterListener(yesButtonListener);

        // Add window titlebar.
        addTitleBar(title);
        addFooterBar();

        final int width = getWidth();
        final int height = getHeight();
        int borderSpace = getBorderSpace();
        int currentY = getTitleBarHeight() + borderSpace;

        final boolean isSmallPanel = ClientConfig.getInstance()
                                     .isDevicePanelSmall();

        // Display message text.
        final String labelText = message + (isSmallPanel ? "\n" : "\n\n") +
                                 ClientConfig.getString("are-you-sure");

        // Small panels put one line break between the message and the question, others two. The
        // text is split to fit the width inside both borders.
        String[] lines = splitTextForWidth(width - 2 * borderSpace, labelText);
        final LabelArea longTextLabel = newLabelArea(null);

        // The height is the larger of 22 px per line or a third of the space left below, minus 16.
        // With 3 lines, a height of 480 and Y 60, that is max(66, 134) = 134.
        longTextLabel.setBounds(borderSpace, currentY, width - 2 * borderSpace,
                                Math.max(lines.length * 22, 
                                (height - currentY - 16) / 3));
        add(longTextLabel);

        addTextToLabelArea(longTextLabel, lines);

        // Adjust start Y for buttons.
        currentY += longTextLabel.getHeight() + getSpace();

        // Add Yes/No.
        final int indentX = isSmallPanel ? 20 : 100;
        // Small panels use a 20 px indent and 150 px buttons, larger ones 100 px and 200 px.
        final int buttonWidth = isSmallPanel ? 150 : 200;
        final int buttonHeight = getButtonHeight();
        final PanelButton yesButton = newPrimaryButton(ClientConfig.getString("yes"));
        yesButton.setBounds(borderSpace + indentX, currentY, buttonWidth,
                            buttonHeight);
        yesButton.addActionListener(yesButtonListener);
        add(yesButton);

        final PanelButton noButton = newNegativeButton(ClientConfig.getString("no"));
        // No mirrors Yes from the right edge, with the same indent and width.
        noButton.setBounds(width - buttonWidth - (borderSpace + indentX),
                           currentY, buttonWidth, buttonHeight);
        noButton.addActionListener(noButtonListener);
        add(noButton);
    }

    public boolean showAndStart()
    {
        // Layout already happened in the constructor, so this only displays the dialog.
        show();
        return true;
    }
}
