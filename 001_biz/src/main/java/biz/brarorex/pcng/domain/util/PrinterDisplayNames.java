/*
 * Splits a display name of the form "server\printer" at its first backslash into server and
 * printer parts, and caches the recombined full name. It also derives localized and shortened
 * forms, where direct printers (device types with queues) show only the printer name. All fields
 * are final and set in the constructor.
 */
package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.util.Messages;

import com.papercut.server.lang.DeviceType;

import java.util.Locale;
import java.util.Objects;

/**
 * Encapsulates the name of a printer (as presented by a printer protocol) and
 * some of the logic around what it means to have a short name or longer name
 * etc.
 */
public class PrinterDisplayNames {
	private final String printerName;
	private final String serverName;
	private final DeviceType deviceType;
	private final String fullName;

    public PrinterDisplayNames(String displayName, DeviceType deviceType) {
        super();

        this.deviceType = deviceType;

        // A backslash at index 0 is not treated as a separator: "\p1" becomes printer "\p1" with
        // an empty server, while "srv\p1" gives server "srv" and printer "p1".
        int slashIndex = displayName.indexOf('\\');

        if (slashIndex > 0) {
            this.printerName = displayName.substring(slashIndex + 1);
            this.serverName = displayName.substring(0, slashIndex);
        } else {
            this.printerName = displayName;
            this.serverName = "";
        }

        // This must come after both name fields are assigned, because calculateFullName reads
        // them.
        this.fullName = calculateFullName();
    }

	public String getFullName() {
		return fullName;
	}

	private String calculateFullName() {
		if (Objects.equals(serverName, "")) {
			return printerName;
		} else {
			return serverName + '\\' + printerName;
		}
    }

    @Override
	public String toString() {
		return getFullName();
	}
	

	/**
	 * The template flag wins over the direct-printer check, so a template printer always gets the
	 * localized template label.
	 */
	public String getLocalizedFullName(Locale locale, boolean isTemplatePrinter) {
		if (isTemplatePrinter) {
			return Messages.getString(Printer.class, locale, "Printer.template-printer");
		} else if (isDirectPrinter()) {
			return getPrinterName();
		} else {
			return getFullName();
		}
	}

	private boolean isDirectPrinter() {
        return getDeviceType().isPrinterWithQueues() || getDeviceType().isVirtualPrinterWithQueues();
	}

	public String getPrinterName() {
	    return printerName;
	}

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Each dot-separated server part is reduced to its first letter, so server "a1.corp.local"
     * with printer "p1" gives "a.c.l\p1". A server without a dot contributes nothing, which gives
     * "\p1".
     */
    public String getShortenedFullName() {
        if (isDirectPrinter()) {
            return getPrinterName();
        }

        StringBuilder shortenedName = new StringBuilder();
        String serverName = getServerName();

        String[] serverNameParts = serverName.split("\\.");
        if (serverNameParts.length > 1) {
            for (int i = 0; i < serverNameParts.length; i++) {
                char firstChar = serverNameParts[i].charAt(0);
                if (i < serverNameParts.length - 1) {
                    shortenedName.append(firstChar).append(".");
                } else {
                    shortenedName.append(firstChar);
                }
            }
        }

        shortenedName.append('\\');
        shortenedName.append(getPrinterName());
        return shortenedName.toString();
    }
}
