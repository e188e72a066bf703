/*
 * Carries the email-specific settings of a scan action between a ScanActionDto and a form. The
 * constructor lets ScanActionCommonForm read the shared settings under the EMAIL label, then
 * copies the target, sender, subject and capture-field values. populateValuesToScanActionDto
 * reverses the flow after the superclass has written its part. Capture fields travel in both
 * directions as new lists built from Field.copy, so adding or removing entries on one side does
 * not change the other side's list.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;

import com.papercut.server.lang.scan.template.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ScanActionEmailForm extends ScanActionCommonForm {

    private String selectedTarget;
    private String inputTarget;

    private String selectedMailFrom;
    private String mailFromOverride;
    private String defaultSubject;
    private boolean editableSubject;

    /**
     * Starts empty rather than null, but the setter accepts any list, including null, which is why
     * the write-back checks for null.
     */
    private List<Field> captureFields = new ArrayList<>();

    public List<Field> getCaptureFields() {
        return captureFields;
    }

    public void setCaptureFields(List<Field> captureFields) {
        this.captureFields = captureFields;
    }

    public boolean isEditableSubject() {
        return editableSubject;
    }

    public void setEditableSubject(boolean editableSubject) {
        this.editableSubject = editableSubject;
    }

    public String getInputTarget() {
        return inputTarget;
    }

    public void setInputTarget(String inputTarget) {
        this.inputTarget = inputTarget;
    }

    public String getMailFromOverride() {
        return mailFromOverride;
    }

    public void setMailFromOverride(String mailFromOverride) {
        this.mailFromOverride = mailFromOverride;
    }

    public String getDefaultSubject() {
        return defaultSubject;
    }

    public void setDefaultSubject(String defaultSubject) {
        this.defaultSubject = defaultSubject;
    }

    public String getSelectedTarget() {
        return selectedTarget;
    }

    public void setSelectedTarget(String selectedTarget) {
        this.selectedTarget = selectedTarget;
    }

    public String getSelectedMailFrom() {
        return selectedMailFrom;
    }

    public void setSelectedMailFrom(String selectedMailFrom) {
        this.selectedMailFrom = selectedMailFrom;
    }

    public ScanActionEmailForm(@NotNull ScanActionDto scanActionDto) {
        super(scanActionDto, ScanActionTypeLabelEnum.EMAIL);
        setSelectedTarget(scanActionDto.getSelectedTarget());
        setInputTarget(scanActionDto.getInputTarget());
        setSelectedMailFrom(scanActionDto.getSelectedMailFrom());
        setDefaultSubject(scanActionDto.getDefaultSubject());
        setMailFromOverride(scanActionDto.getMailFromOverride());
        setEditableSubject(scanActionDto.isEditableSubject());
        // Each captured field is rebuilt with copy(value, placeholder) into a fresh list, so this
        // form never holds the DTO's own list object.
        setCaptureFields(scanActionDto.getInteractiveCapturedFields().stream()
                .map(item -> item.copy(item.getValue(), item.getPlaceholder()))
                .collect(Collectors.toList()));
    }

    @Override
    public void populateValuesToScanActionDto(@NotNull ScanActionDto scanActionDto) {
        super.populateValuesToScanActionDto(scanActionDto);
        scanActionDto.setSelectedTarget(getSelectedTarget());
        scanActionDto.setInputTarget(getInputTarget());
        scanActionDto.setSelectedMailFrom(getSelectedMailFrom());
        scanActionDto.setDefaultSubject(getDefaultSubject());
        scanActionDto.setMailFromOverride(getMailFromOverride());
        // The file-name label, default name and editable flag come from the common form's getters
        // and are written here alongside the email values.
        scanActionDto.setFileNameLabel(getFileNameLabel());
        scanActionDto.setDefaultFileName(getDefaultFileName());
        scanActionDto.setEditableSubject(isEditableSubject());
        scanActionDto.setEditableFileName(isEditableFileName());
        // Capture fields are written only for an INTERACTIVE action with a non-null list. In any
        // other mode, or when the list was set to null, the DTO keeps whatever capture fields it
        // already had.
        if (scanActionDto.getScanActionMode().equals(ScanActionModeEnum.INTERACTIVE) && getCaptureFields() != null) {
            scanActionDto.setCaptureFields(getCaptureFields().stream()
                    .map(item -> item.copy(item.getValue(), item.getPlaceholder()))
                    .collect(Collectors.toList()));
        }
    }
}
