/*
 * A shared username and password logon screen for the device panel, holding a user field, a masked
 * password field and a right-aligned logon button below them. Subclasses supply the title, the
 * cancel action and the actual logon through logon(), which returns null on success or an error
 * message to display. The logon button and the Enter hard key both run logonPressed(). That method
 * trims the username, rejects a blank one with a message dialog and otherwise hands both values to
 * logon(). Subclasses bracket a slow logon with logonInProgress() and cancelLogonInProgress(),
 * which toggle a flag that makes repeated presses return early.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This panel may be displayed in a number of flows, which each require the
 * username and password to be handled differently.
 */
abstract class AbstractUsernamePasswordDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(AbstractUsernamePasswordDialog.class);
    
    private TextField _userNameField;
    private TextField _passwordField;
    private PanelButton _logonButton;
    /**
     * Set only by logonInProgress() and cleared only by cancelLogonInProgress(); logonPressed()
     * checks it, so the guard against repeat presses works only if a subclass calls those methods.
     */
    private boolean _logonInProgress;
    
    public AbstractUsernamePasswordDialog(Window parent)
    {
        super(parent, false);
        int width = getWidth();
        
        // One listener is shared by the Enter hard key and the logon button, so both paths behave
        // the same. Any Throwable from the logon flow is turned into a controller restart whose
        // message joins the localized text and the exception message.
        ActionListener loginListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                try
                {
                    logonPressed();
                }
                catch (Throwable e)
                {
                    getController().restartDueToError(ClientConfig.getString("AuthUsernamePasswordDialog.error-processing-login")+" "+e.getMessage(), e);
                }
            }
        };
        
        addHardKeyEnterListener(loginListener);
        
        addTitleBar(getTitleText());
        
        addFooterBar();
        addExitButton(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        }, null);
        setExitButtonText(ClientConfig.getString("cancel"));
        
        int space = getSpace();
        int borderSpace = getBorderSpace();
        int fieldWidth = width - borderSpace * 2;
        int buttonHeight = getButtonHeight();
        // Rows stack from just under the title bar; each field takes buttonHeight plus space, so
        // with buttonHeight 50 and space 10 the password row starts 60 pixels below the user row.
        int currentY = getTitleBarHeight() + borderSpace;
        
        _userNameField = newTextField(ClientConfig.getString("AuthUsernamePasswordDialog.user"));
        _userNameField.layout(this, borderSpace, currentY, fieldWidth, buttonHeight);
        _userNameField.acceptInputFromHardKeys();
        currentY += buttonHeight + space;
        
        _passwordField = newMaskedTextField(ClientConfig.getString("AuthUsernamePasswordDialog.pwd"));
        _passwordField.layout(this, borderSpace, currentY, fieldWidth, buttonHeight);
        currentY += buttonHeight + space;
        
        // The Reset hard key clears both fields but leaves the logon-in-progress flag and the
        // button label unchanged.
        addHardKeyResetListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _userNameField.setText(StringUtils.EMPTY);
                _passwordField.setText(StringUtils.EMPTY);
            }
        });

        // The logon button sits on its own line below the password field.
        int buttonWidth = 200;
        _logonButton = newPrimaryButton(ClientConfig.getString("login"));
        // Right-aligned against the border: with a width of 600 and a borderSpace of 10, the
        // 200-pixel button starts at x = 390.
        _logonButton.setBounds(width - buttonWidth - borderSpace, currentY, buttonWidth, buttonHeight);
        _logonButton.addActionListener(loginListener);
        add(_logonButton);
    }
    
    void logonPressed()
    {
        if (_logonInProgress)
        {
            logger.warn("logon pressed but logon already in progress");
            return;
        }
        
        reportActivity("button: login");

        // Only the username is trimmed, so an all-space name counts as blank, while the password
        // is passed exactly as typed, including spaces or an empty string.
        String userName = StringUtils.trimToEmpty(_userNameField.getText());
        String password = _passwordField.getText();
        
        if (StringUtils.isBlank(userName))
        {
            MessageDialog md = new MessageDialog(this);
            md.showMessage(ClientConfig.getString("FirstStartConfigDialog.info-required"), ClientConfig.getString("AuthUsernamePasswordDialog.user-required"));
        }
        else
        {
            // A null result means success and shows nothing; any other string is appended below
            // the localized failure text in a message dialog.
            String logonResult = logon(userName, password);
            
            if (logonResult != null)
            {
                MessageDialog md = new MessageDialog(this);
                md.showMessage(ClientConfig.getString("AuthIDAndPinDialog.login-failed"), ClientConfig.getString("AuthIDAndPinDialog.login-unable")+"\n\n"+logonResult);
            }
        }
    }
    
    /**
     * @return the error message to display if there is an error logging in,
     *         otherwise null.
     */
    abstract String logon(String userName, String password);
    
    abstract void cancel();
    
    abstract String getTitleText();
    
    public boolean showAndStart()
    {
        logger.debug("Showing the username/password authentication dialog");
        show();
        // The device status update is made only after the dialog is shown, and the method always
        // reports that it was displayed by returning true.
        getController().updateDeviceStatusSafe(false, false, "Awaiting user login.");
        return true;
    }
    
    // disable the logon button to
    // avoid allowing the user to press it again
    protected void logonInProgress()
    {
        // Setting the flag before changing the button makes an Enter key press that arrives during
        // authentication hit the early return in logonPressed().
        _logonInProgress = true;
        logger.debug("setting label to 'authenticating'");
        _logonButton.setLabel(ClientConfig.getString("authenticating"));
        _logonButton.setEnabled(false);
        _logonButton.repaint();
    }
    
    protected void cancelLogonInProgress()
    {
        // Restores the label and enabled state that logonInProgress() changed, so the user can try
        // again after a failed or cancelled logon.
        _logonInProgress = false;
        _logonButton.setLabel(ClientConfig.getString("login"));
        _logonButton.setEnabled(true);
        _logonButton.repaint();
    }
}
