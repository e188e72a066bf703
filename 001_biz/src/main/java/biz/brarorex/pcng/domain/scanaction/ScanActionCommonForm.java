/*
 * Holds a scan action's file-name settings and configuration list for form editing, tagged with
 * the action type label the form represents. The constructor reads from a DTO.
 * populateValuesToScanActionDto writes configuration back only under matching conditions. The base
 * class writes no file-name values itself; subclasses add those.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ScanActionCommonForm {
    private String fileNameLabel;
    private String defaultFileName;
    private boolean editableFileName;
    private ScanActionTypeLabelEnum scanActionTypeLabel;
    /**
     * Starts empty so getConfiguration is not null when the DTO's configuration is skipped.
     */
    private List<ScanActionDto.ScanConfigurationItem> configuration = new ArrayList<>();


    public List<ScanActionDto.ScanConfigurationItem> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(final List<ScanActionDto.ScanConfigurationItem> configuration) {
        this.configuration = configuration;
    }

    public boolean isEditableFileName() {
        return editableFileName;
    }

    public void setEditableFileName(boolean editableFileName) {
        this.editableFileName = editableFileName;
    }

    public String getFileNameLabel() {
        return fileNameLabel;
    }

    public void setFileNameLabel(String fileNameLabel) {
        this.fileNameLabel = fileNameLabel;
    }

    public String getDefaultFileName() {
        return defaultFileName;
    }

    public void setDefaultFileName(String defaultFileName) {
        this.defaultFileName = defaultFileName;
    }

    /**
     * The file-name values are always read. Configuration is taken only when the DTO's label is
     * the same enum constant as this form's and its list is non-null; otherwise the empty list
     * remains.
     */
    public ScanActionCommonForm(@NotNull ScanActionDto scanActionDto, ScanActionTypeLabelEnum scanActionTypeLabel) {
        this.setFileNameLabel(scanActionDto.getFileNameLabel());
        this.setDefaultFileName(scanActionDto.getDefaultFileName());
        this.setEditableFileName(scanActionDto.isEditableFileName());
        this.setScanActionTypeLabel(scanActionTypeLabel);
        if (scanActionDto.getScanActionTypeLabel() == scanActionTypeLabel &&
            scanActionDto.getConfiguration() != null) {
            this.setConfiguration(scanActionDto.getConfiguration());
        }
    }

    /**
     * Both conditions must hold. For example, with DTO label CLOUD, form label CLOUD and
     * useConfiguration false, the DTO's configuration is left untouched.
     */
    public void populateValuesToScanActionDto(@NotNull ScanActionDto scanActionDto) {
        if (scanActionDto.isUseConfiguration() &&
            scanActionDto.getScanActionTypeLabel() == this.getScanActionTypeLabel()) {
            scanActionDto.setConfiguration(this.getConfiguration());
        }
    }

    public ScanActionTypeLabelEnum getScanActionTypeLabel() {
        return scanActionTypeLabel;
    }

    public void setScanActionTypeLabel(ScanActionTypeLabelEnum scanActionTypeLabel) {
        this.scanActionTypeLabel = scanActionTypeLabel;
    }
}
