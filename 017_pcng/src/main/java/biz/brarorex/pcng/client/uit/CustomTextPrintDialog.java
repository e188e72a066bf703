/*
 * Shows a print-job dialog that adds a single-line text field, masked when the request asks for
 * it, under the inherited message panel and sends the entered text back to the server connection.
 * Setup runs through construct, which builds the dialog and then fills and focuses the field with
 * the request's default text. Closing the window sends a CANCEL response. A button press sends the
 * button's name with the text, except that a non-cancel button with blank text shows a prompt and
 * sends nothing.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.client.dialogrequest.TextDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.TextDialogResponse;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

public class CustomTextPrintDialog extends CustomMessagePrintDialog {

    private final JTextField _textField;

    /**
     * Use this factory instead of the constructor, because the field's default text, focus and
     * selection are applied only by initializeTextDialog after construction.
     */
    public static CustomMessagePrintDialog construct(JFrame owner, TextDialogRequest request,
                                                     ClientPrintJob job, ServerConnection conn, UserClientConfig config) {
        CustomTextPrintDialog d =
                new CustomTextPrintDialog(owner, request, job, conn, config);
        d.initializeTextDialog();
        return d;
    }

    protected CustomTextPrintDialog(JFrame owner, TextDialogRequest request, ClientPrintJob job,
                                    ServerConnection conn, UserClientConfig config) {
        super(owner, request, job, conn, config);
        // A masked request gets a JPasswordField so typed characters are hidden.
        _textField = request.isMasked() ? new JPasswordField() : new JTextField();
    }

    protected JPanel constructMainPanel() {
        JPanel messagePanel = super.constructMainPanel();
        TextDialogRequest request = (TextDialogRequest) _request;
        String textLabel = request.getFieldLabel();
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
        // The label is added only when it is not blank.
        if (StringUtils.isNotBlank(textLabel)) {
            textPanel.add(new JLabel(textLabel), BorderLayout.WEST);
        }

        JPanel fieldPanel = new JPanel(new BorderLayout());
        // The 10-pixel left gap is applied only when a label is present, so a lone field is not
        // indented.
        if (StringUtils.isNotBlank(textLabel)) {
            fieldPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        }
        fieldPanel.add(_textField, BorderLayout.CENTER);
        textPanel.add(fieldPanel, BorderLayout.CENTER);

        JPanel p = new JPanel(new BorderLayout());
        p.add(messagePanel, BorderLayout.CENTER);
        p.add(textPanel, BorderLayout.SOUTH);

        return p;
    }

    public void initializeTextDialog() {
        // The base dialog is initialized before the default text is set and focus is requested on
        // the field.
        initializeMessageDialog();
        String defaultText = ((TextDialogRequest) _request).getDefaultText();
        _textField.setText(defaultText);
        _textField.requestFocus();
        // Selecting the whole default text, such as 0 to 3 for "abc", lets the first keystroke
        // replace it.
        if (defaultText.length() > 0) {
            _textField.setSelectionStart(0);
            _textField.setSelectionEnd(defaultText.length());
        }
    }

    protected boolean handleWindowClosing(WindowEvent e) {
        // The text typed so far is sent with the CANCEL response.
        _conn.setClientDialogResponse(_job.getJobId(), _request.getUniqueID(),
                new TextDialogResponse("CANCEL", _textField.getText()));
        return true;
    }

    protected boolean handleButtonPress(String button) {
        String text = _textField.getText();
        // Any button other than CANCEL, checked without regard to case, needs non-blank text; "OK"
        // with only spaces shows the prompt and returns false without sending a response.
        if (!"CANCEL".equalsIgnoreCase(button) && StringUtils.isBlank(text)) {
            DialogUtils.showInformationMessageDialog(CustomTextPrintDialog.this,
                    Messages.getString(getClass(), "SelectAccount.error"),
                    Messages.getString(getClass(), "CustomTextPrintDialog.enter-text"));
            return false;
        } else {
            _conn.setClientDialogResponse(_job.getJobId(), _request.getUniqueID(),
                    new TextDialogResponse(button, _textField.getText()));
            return true;
        }
    }

}
