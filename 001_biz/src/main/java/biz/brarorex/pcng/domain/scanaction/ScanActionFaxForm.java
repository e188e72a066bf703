/*
 * Moves fax-specific scan-action settings between a ScanActionDto and a form. The constructor lets
 * ScanActionCommonForm read the shared values under the FAX label, then copies the selected fax
 * target plus a preset value and an editable flag for each of number, recipient and company.
 * populateValuesToScanActionDto calls the superclass first, then writes the same seven values
 * back, together with the file-name settings taken from the common form.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;

import org.jetbrains.annotations.NotNull;

public class ScanActionFaxForm extends ScanActionCommonForm {

    private String selectedFaxTarget;
    private String presetFaxNumber;
    private String presetFaxRecipient;
    private String presetFaxCompany;
    /**
     * Each editable flag pairs with the preset of the same name above, and both are copied
     * verbatim in each direction with no check between them.
     */
    private boolean editableFaxNumber;
    private boolean editableFaxRecipient;
    private boolean editableFaxCompany;

    public String getSelectedFaxTarget() {
        return selectedFaxTarget;
    }

    public void setSelectedFaxTarget(String selectedFaxTarget) {
        this.selectedFaxTarget = selectedFaxTarget;
    }

    public String getPresetFaxNumber() {
        return presetFaxNumber;
    }

    public void setPresetFaxNumber(String presetFaxNumber) {
        this.presetFaxNumber = presetFaxNumber;
    }

    public String getPresetFaxRecipient() {
        return presetFaxRecipient;
    }

    public void setPresetFaxRecipient(String presetFaxRecipient) {
        this.presetFaxRecipient = presetFaxRecipient;
    }

    public String getPresetFaxCompany() {
        return presetFaxCompany;
    }

    public void setPresetFaxCompany(String presetFaxCompany) {
        this.presetFaxCompany = presetFaxCompany;
    }

    public boolean isEditableFaxNumber() {
        return editableFaxNumber;
    }

    public void setEditableFaxNumber(boolean editableFaxNumber) {
        this.editableFaxNumber = editableFaxNumber;
    }

    public boolean isEditableFaxRecipient() {
        return editableFaxRecipient;
    }

    public void setEditableFaxRecipient(boolean editableFaxRecipient) {
        this.editableFaxRecipient = editableFaxRecipient;
    }

    public boolean isEditableFaxCompany() {
        return editableFaxCompany;
    }

    public void setEditableFaxCompany(boolean editableFaxCompany) {
        this.editableFaxCompany = editableFaxCompany;
    }

    /**
     * Copies values one by one with no defaults, so a null preset on the DTO stays null here.
     */
    public ScanActionFaxForm(@NotNull ScanActionDto scanActionDto) {
        super(scanActionDto, ScanActionTypeLabelEnum.FAX);
        setEditableFaxCompany(scanActionDto.isEditableFaxCompany());
        setPresetFaxCompany(scanActionDto.getPresetFaxCompany());
        setPresetFaxNumber(scanActionDto.getPresetFaxNumber());
        setEditableFaxNumber(scanActionDto.isEditableFaxNumber());
        setEditableFaxRecipient(scanActionDto.isEditableFaxRecipient());
        setSelectedFaxTarget(scanActionDto.getSelectedFaxTarget());
        setPresetFaxRecipient(scanActionDto.getPresetFaxRecipient());
    }

    @Override
    public void populateValuesToScanActionDto(@NotNull ScanActionDto scanActionDto) {
        // The superclass runs first, so the fax values set afterwards win if it writes any of the
        // same DTO properties. The last three lines write the file-name label, default name and
        // editable flag held by the common form.
        super.populateValuesToScanActionDto(scanActionDto);
        scanActionDto.setEditableFaxCompany(isEditableFaxCompany());
        scanActionDto.setPresetFaxCompany(getPresetFaxCompany());
        scanActionDto.setPresetFaxNumber(getPresetFaxNumber());
        scanActionDto.setEditableFaxNumber(isEditableFaxNumber());
        scanActionDto.setEditableFaxRecipient(isEditableFaxRecipient());
        scanActionDto.setSelectedFaxTarget(getSelectedFaxTarget());
        scanActionDto.setPresetFaxRecipient(getPresetFaxRecipient());
        scanActionDto.setEditableFileName(isEditableFileName());
        scanActionDto.setDefaultFileName(getDefaultFileName());
        scanActionDto.setFileNameLabel(getFileNameLabel());
    }
}
