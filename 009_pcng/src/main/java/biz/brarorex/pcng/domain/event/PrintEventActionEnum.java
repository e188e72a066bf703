package biz.brarorex.pcng.domain.event;

import java.util.Iterator;
import java.util.List;

/**
 * Commons Lang enum: each constant registers its name when constructed, and getEnum, getEnumList
 * and iterator read that per-class registry, so names must be unique.
 */
public class PrintEventActionEnum extends org.apache.commons.lang.enums.Enum {

	/** Job was printed. */
	public static final PrintEventActionEnum PRINT = new PrintEventActionEnum("PRINT");
	/** Job was stored for holding. */
	public static final PrintEventActionEnum HOLD = new PrintEventActionEnum("HOLD");
	/** Job was cancelled. */
	public static final PrintEventActionEnum CANCEL = new PrintEventActionEnum("CANCEL");
	/** Job was redirected. */
	public static final PrintEventActionEnum REDIRECT = new PrintEventActionEnum("REDIRECT");
	/** Job was denied. */
	public static final PrintEventActionEnum DENIED = new PrintEventActionEnum("DENIED");
	/** Error occurred with job. */
	public static final PrintEventActionEnum ERROR = new PrintEventActionEnum("ERROR");

	/**
	 * Protected Constructor
	 * @param printEventAction
	 *            the job action name
	 */
	protected PrintEventActionEnum(String printEventAction) {
		super(printEventAction);
	}

	/**
	 * Factory method to look up an Enum object from a string. If
	 * 'printEventAction' is not known, then null is returned.
	 * 
	 * @param printEventAction the action name
	 */
	public static PrintEventActionEnum getEnum(String printEventAction) {
		// Exact-name lookup; "print" does not match PRINT and gives null.
		return (PrintEventActionEnum) getEnum(PrintEventActionEnum.class, printEventAction);
	}

	/**
	 * Retrieves the full list of Enumeration types
	 */
	public static List<PrintEventActionEnum> getEnumList() {
		return getEnumList(PrintEventActionEnum.class);
	}

	/**
	 * Retrieves an iterator over the list of Enumeration types
	 */
	public static Iterator<PrintEventActionEnum> iterator() {
		return iterator(PrintEventActionEnum.class);
	}
	
	/**
	 * Is the job held or cancelled?
	 */
	public boolean isHoldOrCancel() {
		// Identity comparison against the two constants; every other action gives false.
		return this == PrintEventActionEnum.HOLD
				|| this == PrintEventActionEnum.CANCEL;
	}
	
	@Override
	public String toString() {
		// Returns the bare name, such as "HOLD", instead of the library's default format.
		return getName();
	}
}
