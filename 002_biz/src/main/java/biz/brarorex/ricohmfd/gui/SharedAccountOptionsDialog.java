package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Simple dialog used to collect additional optional data from the user after they select
 * or enter a shared account id. That is, if the system is configured to require
 * a comment to be entered by the user, or if the user is allowed to select whether the
 * departmental transaction shows on invoices etc.
 */
public class SharedAccountOptionsDialog extends BaseDialog
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(SharedAccountOptionsDialog.class);

    private boolean _promptForComment;
    private boolean _isCommentRequired;
    private boolean _promptForInvoicing;

    private TextField _commentField;
    private ToggleButton _invoiceToggle;


    /**
     * Create a new, but not displayed, dialog.
     *
     * @param parent              parent window
     * @param promptForComment    prompt for a comment
     * @param isCommentRequired   comment is required
     * @param promptForInvoicing  prompt for invoicing
     * @param invoicingDefault    default invoicing state
     */
    public SharedAccountOptionsDialog(Window parent,
            boolean promptForComment,
            boolean isCommentRequired,
            boolean promptForInvoicing,
            boolean invoicingDefault)
    {
        // Fields are stacked under the title bar, and each shown row moves currentY down by one
        // button height plus spacing.
        super(parent, false);

        _promptForComment = promptForComment;
        _isCommentRequired = isCommentRequired;
        _promptForInvoicing = promptForInvoicing;

        addTitleBar(getClassMessage("title"));
        addFooterBar();

        // Build the exit button for this window
        PanelButton backButton = newButton(ClientConfig.getString("back"));
        backButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                backPressed();
            }
        });
        addExitButton(backButton);

        int space = BaseDialog.getSpace();
        int width = this.getWidth();
        int borderSpace = BaseDialog.getBorderSpace();
        int buttonWidth = width - borderSpace * 2;
        int buttonHeight = BaseDialog.getButtonHeight();
        // This is 2/5 of the dialog width, for example 800 gives 320. The fields use the larger of
        // this and a third of their own width.
        int minLabelWidth = width * 2 / 5;
        int currentY = BaseDialog.getTitleBarHeight() + borderSpace;
        if (_promptForComment) {
            _commentField = newLocalizedTextField(getClassMessage("comment"));
            _commentField.layout(this, borderSpace, currentY, minLabelWidth, buttonWidth,
                buttonHeight);
            _commentField.acceptInputFromHardKeys();
            currentY += buttonHeight + space;
            // The reset hard key is only hooked up when the comment field exists, because
            // resetPressed uses _commentField.
            addHardKeyResetListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    resetPressed();
                }
            });
        }

        if (_promptForInvoicing) {
            String message = getClassMessage("show-on-invoice");
            _invoiceToggle = new ToggleButton(this, message, invoicingDefault);
            _invoiceToggle.layout(borderSpace, currentY, minLabelWidth, buttonWidth,
                buttonHeight);
            currentY += buttonHeight + space;
        }

        // Position the OK button at the right, below the fields
        int okButtonWidth = 200;
        PanelButton okButton = newPrimaryButton(ClientConfig.getString("ok"));
        okButton.setBounds(width - okButtonWidth - borderSpace, currentY, okButtonWidth,
            buttonHeight);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okPressed();
            }
        });
        add(okButton);
    }


    /**
     * Always returns true.
     */
    public boolean showAndStart()
    {
        logger.debug("Showing the shared account options dialog");
        this.show();
        return true;
    }


    // Helper to get a properly the class specific localized message
    private static String getClassMessage(String key)
    {
        return (ClientConfig.getString("SharedAccountOptionsDialog." + key));
    }


    /**
     * Returns to account selection without storing the comment or the invoicing choice.
     */
    private void backPressed()
    {
        reportActivity("button: back");
        getController().accessDeviceFunctionViaAccountSelection();
    }


    /**
     * The current global values are the starting point, and only the prompted fields overwrite
     * them. A blank or whitespace-only required comment shows a message and returns without
     * storing anything or granting access, leaving the dialog open.
     */
    private void okPressed()
    {
        reportActivity("button: ok");
        ClientGlobal global = getClientGlobal();

        // Defaults
        String comment = global.getComment();
        Boolean invoiced = global.getInvoiced();

        boolean valid = true;
        if (_promptForComment) {
            comment = _commentField.getText();
            if (_isCommentRequired) {
                if (StringUtils.isBlank(comment)) {
                    MessageDialog md = new MessageDialog(this);
                    md.showMessage(getClassMessage("comment-required-title"),
                        getClassMessage("comment-required-message"));
                    valid = false;
                }
            }
        }
        if (_promptForInvoicing) {
            // Wrapped in a Boolean because the global holds the invoicing flag as a Boolean.
            invoiced = new Boolean(_invoiceToggle.getState());
        }

        if (valid) {
            global.setComment(comment);
            global.setInvoiced(invoiced);
            getController().grantAccessToDeviceFunction();
        }
    }


    private void resetPressed()
    {
        reportActivity("button: reset");
        _commentField.setText("");
    }
}
