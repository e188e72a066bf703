/*
 * Is the cloud variant of the common scan action form, fixed to the CLOUD label. On write-back it
 * lets the parent handle configuration, then copies the three file-name settings to the DTO.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;

import org.jetbrains.annotations.NotNull;

public class ScanActionCloudForm extends ScanActionCommonForm {

    public ScanActionCloudForm(@NotNull ScanActionDto scanActionDto) {
        super(scanActionDto, ScanActionTypeLabelEnum.CLOUD);
    }

    /**
     * The file-name values are written unconditionally, unlike configuration, which the parent
     * writes only when its conditions hold.
     */
    @Override
    public void populateValuesToScanActionDto(@NotNull ScanActionDto scanActionDto) {
        super.populateValuesToScanActionDto(scanActionDto);
        scanActionDto.setFileNameLabel(this.getFileNameLabel());
        scanActionDto.setDefaultFileName(this.getDefaultFileName());
        scanActionDto.setEditableFileName(this.isEditableFileName());
    }
}
