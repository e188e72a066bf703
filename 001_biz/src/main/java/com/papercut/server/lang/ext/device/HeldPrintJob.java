package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.ext.device.release.AccountInfo;
import com.papercut.server.lang.ext.device.release.Cost;
import com.papercut.server.lang.ext.device.release.PrintSettings;
import com.papercut.server.lang.ext.device.release.PrintSettingsEditable;
import com.papercut.server.lang.ext.device.release.PrintedTime;
import com.papercut.server.lang.ext.device.release.SharedAccountInfo;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A held print job as shown at a device. When the user changed the job's settings, the modified settings and cost
 * are the active ones.
 */
public final class HeldPrintJob {
    private final String _jobEventId;
    private final String _documentName;
    private final String _description;
    private final String _clientMachine;
    private final String _printedByUser;
    private final int _totalPages;
    private final String _printerName;
    private final PrintedTime _printedTime;
    private final PrintSettings _originalSettings;
    private final Cost _originalCost;
    private final PrintSettingsEditable _settingsEditable;
    @Nullable
    private final PrintSettings _modifiedSettings;
    @Nullable
    private final Cost _modifiedCost;

    public HeldPrintJob(String jobEventId, String documentName, String description, String clientMachine,
            String printedByUser, int totalPages, String printerName, PrintedTime printedTime,
            PrintSettings originalSettings, Cost originalCost, PrintSettingsEditable settingsEditable,
            @Nullable PrintSettings modifiedSettings, @Nullable Cost modifiedCost) {
        _jobEventId = jobEventId;
        _documentName = documentName;
        _description = description;
        _clientMachine = clientMachine;
        _printedByUser = printedByUser;
        _totalPages = totalPages;
        _printerName = printerName;
        _printedTime = printedTime;
        _originalSettings = originalSettings;
        _originalCost = originalCost;
        _settingsEditable = settingsEditable;
        _modifiedSettings = modifiedSettings;
        _modifiedCost = modifiedCost;
    }

    public String getJobEventId() {
        return _jobEventId;
    }

    public String getDocumentName() {
        return _documentName;
    }

    public String getDescription() {
        return _description;
    }

    /**
     * @return the machine (or other job source) the job was printed from.
     */
    public String getClientMachine() {
        return _clientMachine;
    }

    public String getPrintedByUser() {
        return _printedByUser;
    }

    public int getTotalPages() {
        return _totalPages;
    }

    /**
     * @return server and printer name, separated by a backslash.
     */
    public String getPrinterName() {
        return _printerName;
    }

    public Date getTime() {
        return _printedTime.getTime();
    }

    /**
     * @return the print time relative to now.
     */
    public String getFormattedTime() {
        return _printedTime.getRelative();
    }

    public PrintSettingsEditable getSettingsEditable() {
        return _settingsEditable;
    }

    public PrintSettings getOriginalSettings() {
        return _originalSettings;
    }

    public Optional<PrintSettings> getModifiedSettings() {
        return Optional.ofNullable(_modifiedSettings);
    }

    /**
     * @return the modified settings if there are any, else the original settings.
     */
    public PrintSettings activePrintSettings() {
        return _modifiedSettings != null ? _modifiedSettings : _originalSettings;
    }

    private Cost activeCost() {
        return _modifiedCost != null ? _modifiedCost : _originalCost;
    }

    public double getJobCost() {
        return activeCost().getCost();
    }

    public String getFormattedJobCost() {
        return activeCost().getFormatted();
    }

    /**
     * @return the account the job is charged to, or empty if no account is assigned.
     */
    public Optional<AccountInfo> getAccountInfo() {
        return activePrintSettings().getAccountInfo();
    }

    public Optional<SharedAccountInfo> getSharedAccountInfo() {
        return getAccountInfo().flatMap(AccountInfo::sharedAccount);
    }
}
