/*
 * Asks whether an unrecognized card should be associated with an account, with Next and Cancel
 * buttons. Next, also reached by the hard Enter key, opens the username and password association
 * dialog for the same card number. Cancel asks the controller to exit. showAndStart starts an
 * inactivity timer that takes the Cancel path if no button is pressed in time. The button handlers
 * and dispose cancel the timer so it cannot fire once the user has acted or the dialog is gone.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Dialog for associating a card number with a user account. 
 * This Dialog should be shown when a card has been swiped that is not recognised 
 * by the Papercut Server. The user is then asked if they want to associate the card number.
 * 
 */
public class CardAssociationYesNoDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    static final Logger logger = Logger.getLogger(CardAssociationYesNoDialog.class);

    private String _cardNumber = "";

    private LabelArea _longTextLabel;

    /**
     * The timer is created with the dialog and scheduled in showAndStart. Once cancelled it cannot
     * be scheduled again, because Timer.schedule then throws IllegalStateException.
     */
    private final Timer _inactivityTimer = new Timer();

    public CardAssociationYesNoDialog(Window parentWindow, String cardNumber) {
        super(parentWindow, false);
        _cardNumber = cardNumber;

        int w = getWidth(); // screen width
        int h = getHeight(); // screen height

        ActionListener yesHandler = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    yesPressed();
                } catch (Throwable t) {
                    getController().restartDueToError(
                            "Error occurred processing card assocation. " + t.getMessage(), t);
                }
            }
        };

        ActionListener noHandler = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    noPressed();
                } catch (Throwable t) {
                    getController().restartDueToError(
                            "Error occurred processing card assocation. " + t.getMessage(), t);
                }
            }
        };

        addHardKeyEnterListener(yesHandler);
        // button title bar
        addTitleBar(ClientConfig.getString("CardAssociationYesNoDialog.unknown-card"));

        // footer bar
        addFooterBar();

        // add components

        ClientConfig config = ClientConfig.getInstance();

        int y = getTitleBarHeight() + getBorderSpace();

        // card reader text
        String cardReadText = ClientConfig.getString("CardAssociationYesNoDialog.unknown-card-msg")
                + (config.isDevicePanelSmall() ? "\n" : "\n\n") +
                ClientConfig.getString("CardAssociationYesNoDialog.next-to-associate");

        String[] cardReadTextLines = splitTextForWidth(w - 2 * getBorderSpace(), cardReadText);

        _longTextLabel = newLabelArea(null);
        // The height is the larger of 22 per wrapped line and a third of the height below y, less
        // 16. For example, 5 lines give 110, while a height of 480 with y at 60 gives (480 - 60 -
        // 16) / 3 = 134, so 134 is used.
        _longTextLabel.setBounds(
                getBorderSpace(),
                y,
                w - 2 * getBorderSpace(),
                Math.max(cardReadTextLines.length * 22, (h - y - 16) / 3));
        add(_longTextLabel);

        addTextToLabelArea(_longTextLabel, cardReadTextLines);

        y += _longTextLabel.getHeight() + getSpace();

        // Buttons are inset 20 from each side on small panels and 100 otherwise, and are 150 or
        // 200 wide. With a width of 800, a border of 10 and a large panel, Next starts at 110 and
        // Cancel at 800 - 200 - 100 - 10 = 490.
        int smallScreenInsetNoPercent = config.isDevicePanelSmall() ? 20 : 100;

        int buttonWidth = config.isDevicePanelSmall() ? 150 : 200;

        // yes button on the bottom of the dialog
        PanelButton yesButton = newPrimaryButton(ClientConfig.getString("CardAssociationYesNoDialog.next"));
        yesButton.setBounds(
                smallScreenInsetNoPercent + getBorderSpace(),
                y,
                buttonWidth,
                getButtonHeight());
        yesButton.addActionListener(yesHandler);
        add(yesButton);

        PanelButton noButton = newNegativeButton(ClientConfig.getString("cancel"));
        noButton.setBounds(
                w - buttonWidth - smallScreenInsetNoPercent - getBorderSpace(),
                y,
                buttonWidth,
                getButtonHeight());
        noButton.addActionListener(noHandler);
        add(noButton);
    }

    @Override
    public void dispose() {
        // Stops a pending timeout so noPressed cannot run after the dialog is disposed.
        _inactivityTimer.cancel();
        super.dispose();
    }

    protected void yesPressed() {
        // Cancels the timeout first so it cannot also take the Cancel path while the next dialog
        // is open. This dialog becomes that dialog's parent.
        _inactivityTimer.cancel();

        reportActivity("button: yes");

        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to associate card with a user login");
        }

        CardAssociationUsernamePasswordDialog d = new CardAssociationUsernamePasswordDialog(this,
                _cardNumber);
        d.showAndStart();
    }

    protected void noPressed() {
        // Timer.cancel may be called from inside the timer's own task, so this is also fine when
        // the timeout itself calls noPressed.
        _inactivityTimer.cancel();

        reportActivity("button: no");

        if (logger.isDebugEnabled()) {
            logger.debug("Decided not associate card with a user login");
        }

        getController().userRequestedExit();
    }

    @Override
    public boolean showAndStart() {
        logger.debug("Showing the username/password authentication dialog");
        show();
        getController().updateDeviceStatusSafe(false, false,
                "Awaiting user to select card association.");

        // The timeout comes from configuration in milliseconds. When it elapses, noPressed runs on
        // the timer's background thread, not on the panel's event thread.
        final long timeout = ClientConfig.getInstance().getInactivityTimeMillis();
        _inactivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.debug("Dialog timed out after " + timeout + " ms.");
                noPressed();
            }
        }, timeout);

        return true;
    }

}
