/*
 * Maps a folder scan action's selected and typed-in target between a ScanActionDto and a form,
 * with ScanActionCommonForm handling the shared settings under the FOLDER label.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;

import org.jetbrains.annotations.NotNull;

public class ScanActionFolderForm extends ScanActionCommonForm {

    private String selectedTarget;
    private String inputTarget;


    public String getSelectedTarget() {
        return selectedTarget;
    }

    public void setSelectedTarget(String selectedTarget) {
        this.selectedTarget = selectedTarget;
    }

    public String getInputTarget() {
        return inputTarget;
    }

    public void setInputTarget(String inputTarget) {
        this.inputTarget = inputTarget;
    }

    public ScanActionFolderForm(@NotNull ScanActionDto scanActionDto) {
        super(scanActionDto, ScanActionTypeLabelEnum.FOLDER);
        setSelectedTarget(scanActionDto.getSelectedTarget());
        setInputTarget(scanActionDto.getInputTarget());
    }

    @Override
    public void populateValuesToScanActionDto(@NotNull ScanActionDto scanActionDto) {
        super.populateValuesToScanActionDto(scanActionDto);

        // With configuration in use, the typed-in target is replaced by the value of the first
        // configuration item keyed folder, or by an empty string if there is none, and this also
        // changes the form's own field. For items folder=/a and folder=/b, the DTO gets /a.
        if (scanActionDto.isUseConfiguration()) {
            setInputTarget(getConfiguration().stream()
                    .filter(i -> i.getKey().equals("folder"))
                    .findFirst()
                    .map(ScanActionDto.ScanConfigurationItem::getValue)
                    .orElse(""));
        }

        scanActionDto.setSelectedTarget(getSelectedTarget());
        scanActionDto.setInputTarget(getInputTarget());
        scanActionDto.setFileNameLabel(getFileNameLabel());
        scanActionDto.setDefaultFileName(getDefaultFileName());
        scanActionDto.setEditableFileName(isEditableFileName());
    }
}
