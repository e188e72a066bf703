/*
 * Maps printers to simple records holding server name, printer name, location and an alternate
 * code for the mobile release API. fromCollection turns a whole collection into a list of such
 * records.
 */
package biz.brarorex.pcng.webservices.rest.mobilerelease;

import biz.brarorex.pcng.domain.Printer;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;

public class PrinterViewModel {
	private final String printerName;
	private final String serverName;
	private final String location;
	private final String code;

	public PrinterViewModel(Printer printer) {
		// The split display name is read as a two-element array, with the server first and the
		// printer second. Both indexes are read, so the split must return at least two entries.
		final String[] serverAndPrinterName = Printer.getServerAndPrinterNameFromDisplayName(printer.getDisplayName());
		this.serverName = serverAndPrinterName[0];
		this.printerName = serverAndPrinterName[1];
		this.location = printer.getLocation();
		// A printer without an "alternate-id" attribute gets an empty code rather than null.
		this.code = printer.getAttributes().getString("alternate-id", "");
	}

	public static Collection<PrinterViewModel> fromCollection(Collection<Printer> printers) {
		// The transformed view is copied into a new list, so each PrinterViewModel is built once,
		// here.
		return Lists.newArrayList(Collections2.transform(printers, new Function<Printer, PrinterViewModel>() {
			@Override
			public PrinterViewModel apply(Printer input) {
				return new PrinterViewModel(input);
			}
		}));
	}

	public String getLocation() {
		return location;
	}

	public String getCode() {
		return code;
	}

	public String getPrinterName() {
		return printerName;
	}

	public String getServerName() {
		return serverName;
	}
}
