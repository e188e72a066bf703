/*
 * Collects the device name, server host and server port, checks them, and writes them into the
 * shared ClientConfig. The constructor only stores the listeners; all layout happens in
 * showAndStart, which also assigns the text fields that validateAndSave reads, so it must run
 * first. Pressing Save runs validateAndSave. Only when that returns true does
 * Controller.checkServerConnection receive the completed listener. A Cancel button exists only
 * when a cancel listener is supplied.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ConfigDialog.class);

    private final ActionListener _completedListener;
    private final ActionListener _cancelListener;

    /**
     * These fields are assigned in showAndStart and read in validateAndSave.
     */
    TextField _uniqueNameField;
    TextField _serverNameField;
    TextField _binaryPortField;

    public ConfigDialog(Window parent, ActionListener completedListener,
            ActionListener cancelListener)
    {
        super(parent);
        _completedListener = completedListener;
        _cancelListener = cancelListener;
    }

    public boolean showAndStart()
    {
        logger.info("Displaying configuration dialog");

        // Window title.
        addTitleBar(ClientConfig.getString("FirstStartConfigDialog.config"));

        // Buttons.
        addFooterBar();

        // Handle cancel.
        if (_cancelListener != null)
        {
            // Without a cancel listener no exit button is added, so Save is the only way forward.
            addExitButton(_cancelListener, null);
            setExitButtonText(ClientConfig.getString("cancel"));
        }

        int borderSpace = getBorderSpace();
        int currentY = getTitleBarHeight() + borderSpace;

        ClientConfig conf = ClientConfig.getInstance();

        // The default name is "ricoh-" plus the device serial number. A stored unique name
        // replaces it unless that name is blank.
        String uniqueName = "ricoh-" + conf.getDeviceSerialNo();
        if (StringUtils.isNotBlank(conf.getDeviceUniqueName()))
        {
            uniqueName = conf.getDeviceUniqueName();
        }

        String nameLabel = ClientConfig.getString("FirstStartConfigDialog.device-name");
        String serverLabel = ClientConfig.getString("FirstStartConfigDialog.server-name");
        String portLabel = ClientConfig.getString("FirstStartConfigDialog.binary-port");

        // Takes the widest of the three labels and adds 2 display units before converting to
        // pixels, so all three inputs start at the same x.
        int maxLabelLen = Math.max(Math.max(getDisplayWidth(nameLabel),
                                            getDisplayWidth(serverLabel)),
                                   getDisplayWidth(portLabel));
        int minLabelWidth = calcWidthInPixels(maxLabelLen + 2);

        // The fields span the dialog width minus the border on both sides.
        int fieldWidth = getWidth() - 2 * borderSpace;
        int buttonHeight = getButtonHeight();
        int space = getSpace();

        _uniqueNameField = newTextField(nameLabel);
        _uniqueNameField.layout(this, borderSpace, currentY, minLabelWidth,
                                fieldWidth, buttonHeight);
        _uniqueNameField.setText(uniqueName);

        // Each row moves down by one button height plus the standard spacing.
        currentY += buttonHeight + space;
        _serverNameField = newTextField(serverLabel);
        _serverNameField.layout(this, borderSpace, currentY, minLabelWidth,
                                fieldWidth, buttonHeight);
        _serverNameField.setText(conf.getServerHostname());

        currentY += buttonHeight + space;
        _binaryPortField = newTextField(portLabel);
        _binaryPortField.layout(this, borderSpace, currentY, minLabelWidth,
                                fieldWidth, buttonHeight);
        // The stored port is shown as decimal text for editing.
        _binaryPortField.setText(String.valueOf(conf.getServerPort()));

        currentY += buttonHeight + space;

        // The Save button is 200 px wide and right-aligned against the border, below the last
        // field.
        int buttonWidth = 200;
        PanelButton b = newPrimaryButton(ClientConfig.getString("FirstStartConfigDialog.save"));
        b.setBounds(getWidth() - borderSpace - buttonWidth, currentY,
                buttonWidth, buttonHeight);
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reportActivity("button: save");

                // The connection check runs only after the values were validated and the save
                // reported no error.
                if (validateAndSave())
                {
                    Controller.checkServerConnection(ConfigDialog.this, _completedListener);
                }
            }
        });

        add(b);

        show();

        return true;
    }

    /**
     * Checks the server name, then the port, then the device name. The first failure shows a
     * message and returns false before any config value changes.
     */
    protected boolean validateAndSave()
    {
        String serverName = StringUtils.trimToEmpty(_serverNameField.getText());
        if (StringUtils.isBlank(serverName))
        {
            MessageDialog md = new MessageDialog(this);
            md.showMessage(ClientConfig.getString("FirstStartConfigDialog.info-required"),
                           ClientConfig.getString("FirstStartConfigDialog.server-required"));
            return false;
        }

        String serverPortText = StringUtils.trimToEmpty(_binaryPortField.getText());
        int port = 0;

        if (StringUtils.isBlank(serverPortText))
        {
            MessageDialog md = new MessageDialog(this);
            md.showMessage(ClientConfig.getString("FirstStartConfigDialog.info-required"),
                           ClientConfig.getString("FirstStartConfigDialog.port-required"));

            return false;
        }

        // Only that the text parses as an int is checked here.
        try
        {
            port = Integer.parseInt(serverPortText);
        }
        catch (NumberFormatException nfe)
        {
            MessageDialog md = new MessageDialog(this);
            md.showMessage(ClientConfig.getString("FirstStartConfigDialog.config-error-title"),
                           ClientConfig.getString("FirstStartConfigDialog.port-numeric"));
            return false;
        }

        String uniqueName = StringUtils.trimToEmpty(_uniqueNameField.getText());
        if (StringUtils.isBlank(uniqueName))
        {
            MessageDialog md = new MessageDialog(this);
            md.showMessage(ClientConfig.getString("FirstStartConfigDialog.info-required"),
                           ClientConfig.getString("FirstStartConfigDialog.name-required"));

            return false;
        }

        // The shared in-memory config is updated before persisting, and these values stay set even
        // when saveRuntimeConfig reports an error.
        ClientConfig conf = ClientConfig.getInstance();

        conf.setDeviceUniqueName(uniqueName);
        conf.setServerPort(port);
        conf.setServerHostname(serverName);

        // A non-blank return string means the save failed. It is logged and false is returned, so
        // no connection check follows.
        String error = Controller.saveRuntimeConfig(conf, this);
        if (StringUtils.isNotBlank(error))
        {
            logger.error(error);
            return false;
        }

        return true;
    }
}
