/*
 * Lays out the fields of a scan action as a vertical stack on a dialog, and later copies edited
 * values back into the action. Editable fields become text fields of button height, while
 * read-only fields become label/value rows. A wrap limit for the read-only rows is chosen up front
 * so the whole stack fits below y. layout must run before updateScanActionWithUIValues, because
 * only layout fills the id-to-text-field map.
 */
package biz.brarorex.ricohmfd.gui.scan.details;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.extdevice.client.scan.ScanActionField;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.TextField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Display all the fields for a scan action.
 */
public class ScanActionFieldsComponent {

    /**
     * Passed as the wrap limit to mean no restriction, and returned when the read-only fields
     * already fit.
     */
    private static final int NO_MAX_LINES = 0;
    private static final int TEXT_FIELD_MAX_LENGTH_CHARS = 300;

    private final ScanAction scanAction;
    /**
     * Maps a field id to the TextField built for it; if an id repeats, only the last field is
     * kept.
     */
    private final Map fieldIdToTextField;
    private final BaseDialog dialog;
    private final int editableFieldHeight;
    private final int spaceBetweenFields;

    public ScanActionFieldsComponent(BaseDialog dialog, ScanAction scanAction) {
        this.dialog = dialog;
        this.scanAction = scanAction;
        fieldIdToTextField = new HashMap();
        editableFieldHeight = BaseDialog.getButtonHeight();
        spaceBetweenFields = BaseDialog.getSpace();
    }

    public void layout(int x, int y, int width) {
        List fields = scanAction.getFields();

        // Limit the lines of read only fields so that all fields fit on the dialog
        int maxReadOnlyFieldLines = calcMaxLinesPerReadOnlyField(fields, y, width);

        int currentY = y;

        // Each field moves currentY down by its own height plus one gap, including after the last
        // field.
        for (int i = 0; i < fields.size(); i++) {
            ScanActionField scanActionField = (ScanActionField) fields.get(i);

            if (scanActionField.isEditable()) {

                addEditableField(x, currentY, width, scanActionField);
                currentY += editableFieldHeight;
            } else {
                ReadOnlyFieldComponent rofc = new ReadOnlyFieldComponent(dialog, scanActionField, width, maxReadOnlyFieldLines);
                rofc.layout(x, currentY);
                currentY += rofc.getHeight();
            }

            currentY += spaceBetweenFields;
        }
    }

    public void updateScanActionWithUIValues() {
        Iterator it = fieldIdToTextField.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String fieldId = (String) entry.getKey();
            TextField textField = (TextField) entry.getValue();
            scanAction.updateField(fieldId, textField.getText());
        }
    }

    private int calcMaxLinesPerReadOnlyField(List fields, int y, int width) {

        int numberOfReadOnlyFields = 0;
        int actualReadOnlyHeight = 0;
        int heightOfEditableFields = 0;

        // Total up the fields requiring vertical space
        for (int i = 0; i < fields.size(); i++) {
            ScanActionField scanActionField = (ScanActionField) fields.get(i);

            if (scanActionField.isEditable()) {
                heightOfEditableFields += editableFieldHeight;
            } else {
                numberOfReadOnlyFields++;

                // Built only to measure the unwrapped height; layout is never called on it, so
                // nothing is added to the dialog.
                ReadOnlyFieldComponent rofc = new ReadOnlyFieldComponent(dialog, scanActionField, width, NO_MAX_LINES);
                actualReadOnlyHeight += rofc.getHeight();
            }
        }

        // Figure out if we need to restrict the number of read only lines
        int availableReadOnlyHeight = calcAvailableHeightForReadOnlyFields(fields, heightOfEditableFields, y);

        if (numberOfReadOnlyFields > 0 && actualReadOnlyHeight > availableReadOnlyHeight) {
            // Shares the free space evenly and rounds down to whole lines, never below one. For
            // example, with 200 px free, 3 read-only fields and a line height of 20, 200 / 3 = 66
            // and 66 / 20 = 3 lines each.
            return Math.max(1, availableReadOnlyHeight / numberOfReadOnlyFields / ReadOnlyFieldComponent.LINE_HEIGHT);
        }

        return NO_MAX_LINES;
    }

    private int calcAvailableHeightForReadOnlyFields(List fields, int heightOfEditableFields, int y) {
        // Space from y down to the bottom of the dialog, less a fixed margin of 16.
        int availableHeight = dialog.getHeight() - y - 16;

        // Counts one gap between each pair of adjacent fields.
        int totalSpaceBetweenFields = (fields.size() - 1) * spaceBetweenFields;
        return availableHeight - heightOfEditableFields - totalSpaceBetweenFields;
    }

    private void addEditableField(int x, int y, int width, ScanActionField scanActionField) {
        TextField editableField = dialog.newTextField(scanActionField.getLabel());
        editableField.layout(dialog, x, y, width, editableFieldHeight);
        editableField.setText(scanActionField.getValue());
        editableField.setMaxLength(TEXT_FIELD_MAX_LENGTH_CHARS);

        // Registered so that updateScanActionWithUIValues can write the edited text back under
        // this id.
        fieldIdToTextField.put(scanActionField.getId(), editableField);
    }
}
