/*
 * Lists device sides values with a flag saying whether scanning supports each one, plus the server
 * duplex mode. sidesOf matches the device string exactly and returns null when nothing matches.
 * mappedEnum returns the paired duplex mode.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.DuplexModeEnum;

import javax.annotation.Nullable;

public enum STSides
{
	ONE_SIDED("OneSided", true, DuplexModeEnum.DISABLED),
	TWO_SIDED_LONG_EDGE("TwoSidedLongEdge", false, DuplexModeEnum.ENABLED),
	TWO_SIDED_SHORT_EDGE("TwoSidedShortEdge", false, DuplexModeEnum.ENABLED),
	TWO_SIDED("TwoSided", true, DuplexModeEnum.ENABLED),
	SECOND_SIDE_ROTATION("SecondSideRotation", true, DuplexModeEnum.ENABLED),
	NOT_IMPLEMENTED("NotImplemented", false, DuplexModeEnum.DISABLED);

	final String sidesValue;
	/**
	 * False only for TwoSidedLongEdge, TwoSidedShortEdge and NotImplemented. The two-sided ones
	 * still map to ENABLED duplex, so the flag and the duplex mode are separate checks.
	 */
	final boolean supportedByScanning;
	private final DuplexModeEnum duplexModeEnum;

	STSides(String sidesValue, boolean supportedByScanning, DuplexModeEnum duplexModeEnum) {
		this.sidesValue = sidesValue;
		this.supportedByScanning = supportedByScanning;
		this.duplexModeEnum = duplexModeEnum;
	}

	@Nullable
	static STSides sidesOf(String input) {
		for (STSides sides : STSides.values()) {
			if (sides.sidesValue.equals(input)) {
				return sides;
			}
		}
		return null;
	}

	DuplexModeEnum mappedEnum() {
		return duplexModeEnum;
	}
}
