/*
 * Pairs each screen constant with a native screen name string, returned by getNativeScreenName.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3;

public enum ToshibaScreenConfig {

	MENU("Menu"),
	/**
	 * Shares MENU's native name.
	 */
	HOME("Menu"),

	COPY("Copy"),
	SCAN("Scan"),
	FAX("Fax"),
	PRINT("Print"),

	EFILING("eFiling");

	private final String nativeScreenName;

	ToshibaScreenConfig(String nativeScreenName) {
		this.nativeScreenName = nativeScreenName;
	}

	public String getNativeScreenName() {
		return nativeScreenName;
	}
}
