package biz.brarorex.pcng.domain;

/**
 * A PrintQueue is a thin wrapper around a `Printer` which exposes a minimal
 * subset of its functionality.
 */
public class PrintQueue {

	/**
	 * Every method except unwrap calls through to this printer. If it is null, those calls throw
	 * NullPointerException.
	 */
	private final Printer printer;

	public PrintQueue(Printer printer) {
		this.printer = printer;
	}

	public long getId() {
		return printer.getId();
	}

	public String getName() {
		return printer.getPrinterName();
	}

	/**
	 * Both the normalised and unnormalised names come straight from the printer, with nothing
	 * changed here.
	 */
	public String getNameUnnormalised() {
		return printer.getPrinterNameUnnormalised();
	}

	public String getServer() {
		return printer.getServerName();
	}

	public String getServerUnnormalised() {
		return printer.getServerNameUnnormalised();
	}

	public String getDisplayName() {
		return printer.getDisplayName();
	}

	/**
	 * Get the underlying printer object.
	 *
	 * @return Underlying printer object
	 */
	public Printer unwrap() {
		return this.printer;
	}

	/**
	 * @return The parent printer
	 */
	public Printer getParentPrinter() {
		return printer.getParentPrinter();
	}

	/**
	 * @return `true` if the associated printer is virtual.
	 */
	public boolean isVirtual() {
		return printer.isVirtual();
	}

}
