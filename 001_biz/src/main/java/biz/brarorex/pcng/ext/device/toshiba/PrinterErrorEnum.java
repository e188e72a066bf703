/*
 * Gives each printer error state a localized message: states paired with a JobReleasePrinterStatus
 * reuse that status's message, and the unpaired state looks up its own text. isMappedTo lets
 * callers match a state against a status.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.util.Messages;

import com.papercut.server.lang.Localized;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;

import java.util.Locale;

import javax.annotation.Nullable;

/** Represents PCNG printer error states mapped from Toshiba SNMP printer errors. */
public enum PrinterErrorEnum implements Localized {
    NO_PAPER(JobReleasePrinterStatus.PAPER_OUT),
    NO_TONER(JobReleasePrinterStatus.NO_TONER),
    DOOR_OPEN(JobReleasePrinterStatus.DOOR_OPEN),
    JAMMED(JobReleasePrinterStatus.PAPER_JAM),
    /**
     * With no paired status, this state's message comes from the Messages lookup, and
     * isMappedTo(null) is true only for it.
     */
    SERVICE_REQUESTED(null);

    @Nullable private final JobReleasePrinterStatus mappedPrinterStatus;

    PrinterErrorEnum(@Nullable final JobReleasePrinterStatus mappedPrinterStatus) {
        this.mappedPrinterStatus = mappedPrinterStatus;
    }

    @Override
    public String getLocalizedMessage(@Nullable final Locale locale) {
        if (mappedPrinterStatus != null) {
            return mappedPrinterStatus.getLocalizedMessage(locale);
        } // else
        // The key is the simple class name and the constant name joined by a dot, e.g.
        // "PrinterErrorEnum.SERVICE_REQUESTED".
        return Messages.getString(
                getClass(), locale, getClass().getSimpleName() + "." + this.name());
    }

    public boolean isMappedTo(final JobReleasePrinterStatus printerStatus) {
        // Reference comparison; enum constants are singletons, so this is the same as equality.
        return mappedPrinterStatus == printerStatus;
    }
}
