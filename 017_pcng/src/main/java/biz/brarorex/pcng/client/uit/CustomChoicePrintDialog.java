/*
 * Shows a message dialog with an added combo box of choices from the request, and sends the
 * pressed button and the selected choice to the server for the print job. The static construct
 * method builds the dialog and then calls initializeChoiceDialog, which runs the inherited
 * initializeMessageDialog before filling the combo box. constructMainPanel puts a label-and-combo
 * row below the parent's message panel. A press of any button other than CANCEL is refused while
 * the selection is blank. Closing the window sends a CANCEL response with whatever is currently
 * selected.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.client.dialogrequest.ChoiceDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ChoiceDialogResponse;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class CustomChoicePrintDialog extends CustomMessagePrintDialog
{
    /**
     * Built in the constructor on top of _model, so items added to the model appear here; it is a
     * raw JComboBox, so getSelectedItem results are cast to String.
     */
    private final JComboBox _comboBox;
    private final DefaultComboBoxModel<String> _model = new DefaultComboBoxModel<>();

    /**
     * Construction is split into two steps so that the constructor has finished, and _comboBox is
     * assigned, before initializeChoiceDialog populates and selects from it.
     */
    public static CustomMessagePrintDialog construct(
            JFrame parent,
            ChoiceDialogRequest request,
            ClientPrintJob job,
            ServerConnection conn,
            UserClientConfig config)
    {
        CustomChoicePrintDialog d = new CustomChoicePrintDialog(parent, request, job, conn, config);
        d.initializeChoiceDialog();
        return d;
    }

    protected CustomChoicePrintDialog(
            JFrame parent,
            ChoiceDialogRequest request,
            ClientPrintJob job,
            ServerConnection conn,
            UserClientConfig config)
    {
        super(parent, request, job, conn, config);
        _comboBox = new JComboBox<>(_model);
    }

    @Override
    protected JPanel constructMainPanel()
    {
        // The parent's message panel goes in CENTER, and the optional label plus combo box form a
        // row in SOUTH.
        JPanel messagePanel = super.constructMainPanel();
        ChoiceDialogRequest request = (ChoiceDialogRequest)_request;

        String textLabel = request.getFieldLabel();

        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
        if (StringUtils.isNotBlank(textLabel))
        {
            textPanel.add(new JLabel(textLabel), BorderLayout.WEST);
        }

        JPanel fieldPanel = new JPanel(new BorderLayout());
        // The 10-pixel left gap separates the field from its label; with no label the combo box
        // starts at the row's inner edge.
        if (StringUtils.isNotBlank(textLabel))
        {
            fieldPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        }
        fieldPanel.add(_comboBox, BorderLayout.CENTER);

        textPanel.add(fieldPanel, BorderLayout.CENTER);

        JPanel p = new JPanel(new BorderLayout());
        p.add(messagePanel, BorderLayout.CENTER);
        p.add(textPanel, BorderLayout.SOUTH);

        return p;
    }

    public void initializeChoiceDialog()
    {
        initializeMessageDialog();

        // Populate combo box
        ChoiceDialogRequest req = (ChoiceDialogRequest)_request;
        String defaultChoice = req.getDefaultChoice();
        Vector<String> choices = req.getChoices();
        for (String choice : choices) {
            _model.addElement(choice);
        }

        _comboBox.requestFocus();
        // The default is preselected only if it is non-empty and is one of the choices. Otherwise
        // a blank entry is inserted at index 0 and selected, so handleButtonPress rejects every
        // button except CANCEL until the user picks a real item. For example, with choices [A, B]
        // and default "C", the model becomes ["", A, B] with index 0 selected.
        if (defaultChoice.length() > 0 && choices.contains(defaultChoice)) {
            _comboBox.setSelectedItem(defaultChoice);
        }
        else {
            _model.insertElementAt("", 0);
            _comboBox.setSelectedIndex(0);
        }
    }

    @Override
    protected boolean handleWindowClosing(WindowEvent e) {
        // The response reports CANCEL even though the user closed the window, and the current
        // selection is passed along even when it is the blank entry.
        _conn.setClientDialogResponse(
                _job.getJobId(),
                _request.getUniqueID(),
                new ChoiceDialogResponse("CANCEL", (String)_comboBox.getSelectedItem())
        );
        return true;
    }

    @Override
    protected boolean handleButtonPress(String button)
    {
        String text = (String)_comboBox.getSelectedItem();

        // The button name is compared without regard to case. A blank selection means either the
        // inserted "" entry or null. For any button other than CANCEL it shows a message and
        // returns false without sending a response.
        if (!"CANCEL".equalsIgnoreCase(button) && StringUtils.isBlank(text))
        {
            DialogUtils.showInformationMessageDialog(this,
                    Messages.getString(getClass(), "SelectAccount.error"),
                    Messages.getString(getClass(), "CustomChoicePrintDialog.select-item"));
            return false;
        }

        _conn.setClientDialogResponse(
                _job.getJobId(),
                _request.getUniqueID(),
                new ChoiceDialogResponse(button, (String)_comboBox.getSelectedItem())
        );
        return true;
    }

}
