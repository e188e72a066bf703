/*
 * Turns the message dialog into an HTML form dialog. Once the base panel is built, automatic form
 * submission is switched off. Each dialog button press or window close sends an
 * HTMLFormDialogResponse through the server connection, keyed by the job id and the request's
 * unique id. The response pairs the button label with the values gathered by collectFormData,
 * which walks every element of the displayed document and reads the Swing model behind each named
 * form control.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.client.dialogrequest.HTMLFormDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.HTMLFormDialogResponse;

import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.Option;

import org.apache.commons.lang.StringUtils;

/**
 * Shows a script-supplied HTML form in the message area. The reply carries the pressed button and
 * the form's field values by field name.
 */
public class CustomHTMLFormPrintDialog extends CustomMessagePrintDialog {

    public static CustomMessagePrintDialog construct(JFrame owner, HTMLFormDialogRequest request,
                                                     ClientPrintJob job, ServerConnection conn, UserClientConfig config) {
        // Construction and initialization are separate steps; construct runs both, so callers use
        // it rather than the constructor.
        CustomHTMLFormPrintDialog d = new CustomHTMLFormPrintDialog(owner, request, job, conn, config);
        d.initializeMessageDialog();
        return d;
    }

    protected CustomHTMLFormPrintDialog(JFrame owner, HTMLFormDialogRequest request, ClientPrintJob job,
                                        ServerConnection conn, UserClientConfig config) {
        super(owner, request, job, conn, config);
    }

    @Override
    protected JPanel constructMainPanel() {
        // The kit is changed on the panel the base class built; a kit that is not an HTMLEditorKit
        // is left as it is.
        JPanel p = super.constructMainPanel();
        // The form is answered with the dialog buttons; a submit inside the form must not load a page.
        if (_message.getEditorKit() instanceof HTMLEditorKit kit) {
            kit.setAutoFormSubmission(false);
        }
        return p;
    }

    @Override
    protected boolean handleButtonPress(String button) {
        // The button string is sent unchanged together with the current form values.
        _conn.setClientDialogResponse(_job.getJobId(), _request.getUniqueID(),
                new HTMLFormDialogResponse(button, collectFormData()));
        return true;
    }

    /**
     * Closing the window counts as CANCEL.
     */
    @Override
    protected boolean handleWindowClosing(WindowEvent e) {
        // Values entered before closing are still collected and sent with CANCEL.
        _conn.setClientDialogResponse(_job.getJobId(), _request.getUniqueID(),
                new HTMLFormDialogResponse("CANCEL", collectFormData()));
        return true;
    }

    /**
     * Reads every named form control of the displayed document: text fields and text areas give
     * their text, checked boxes and radio buttons their value ("on" without one), selects their
     * selected option values (comma-separated for multiple selects) and hidden inputs their value.
     */
    private Map<String, String> collectFormData() {
        // LinkedHashMap keeps document order. A later control with the same name overwrites the
        // value but not the position, so two checked boxes named "opt" leave the second one's
        // value.
        Map<String, String> data = new LinkedHashMap<>();
        ElementIterator it = new ElementIterator(_message.getDocument());
        Element element;
        while ((element = it.next()) != null) {
            AttributeSet attrs = element.getAttributes();
            String name = (String) attrs.getAttribute(HTML.Attribute.NAME);
            if (StringUtils.isBlank(name)) {
                continue;
            }
            String value = (String) attrs.getAttribute(HTML.Attribute.VALUE);
            Object model = attrs.getAttribute(StyleConstants.ModelAttribute);
            // Elements with no Swing model are recorded only when they are hidden inputs; a hidden
            // input without a value gives an empty string.
            if (model == null) {
                if ("hidden".equalsIgnoreCase((String) attrs.getAttribute(HTML.Attribute.TYPE))) {
                    data.put(name, StringUtils.defaultString(value));
                }
            } else if (model instanceof Document doc) {
                try {
                    data.put(name, doc.getText(0, doc.getLength()));
                } catch (BadLocationException e) {
                    data.put(name, "");
                }
            } else if (model instanceof ButtonModel button) {
                // Unchecked boxes and unselected radio buttons add nothing, so among radio buttons
                // sharing a name only the selected one's value is kept.
                if (button.isSelected()) {
                    data.put(name, value != null ? value : "on");
                }
            } else if (model instanceof ComboBoxModel<?> combo) {
                // ComboBoxModel extends ListModel, so the single-select branch must come before
                // the list branch; with no Option selected, nothing is added.
                if (combo.getSelectedItem() instanceof Option option) {
                    data.put(name, option.getValue());
                }
            } else if (model instanceof ListModel<?> list && model instanceof ListSelectionModel selection) {
                List<String> selected = new ArrayList<>();
                for (int i = 0; i < list.getSize(); i++) {
                    if (selection.isSelectedIndex(i) && list.getElementAt(i) instanceof Option option) {
                        selected.add(option.getValue());
                    }
                }
                data.put(name, StringUtils.join(selected, ','));
            }
        }
        return data;
    }
}
