/*
 * Pairs the device feed-orientation strings with server orientations: LongEdgeFirst with PORTRAIT
 * and ShortEdgeFirst with LANDSCAPE. This is the reverse direction of FeedOrientation's map.
 * orientationOf returns the constant whose string equals the input exactly, and null otherwise.
 * mappedEnum returns the paired server value.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.OrientationEnum;

import javax.annotation.Nullable;

public enum STFeedOrientation
{
	LONG_EDGE_FIRST("LongEdgeFirst", OrientationEnum.PORTRAIT),
	SHORT_EDGE_FIRST("ShortEdgeFirst", OrientationEnum.LANDSCAPE);

	private final String orientationValue;
	private final OrientationEnum orientationEnum;

	STFeedOrientation(String orientationValue, OrientationEnum orientationEnum) {
		this.orientationValue = orientationValue;
		this.orientationEnum = orientationEnum;
	}

	@Nullable
	static STFeedOrientation orientationOf(String input) {
		for (STFeedOrientation orientation : STFeedOrientation.values()) {
			if (orientation.orientationValue.equals(input)) {
				return orientation;
			}
		}
		return null;
	}

	OrientationEnum mappedEnum() {
		return orientationEnum;
	}
}
