/*
 * Maps the server's OrientationEnum to a feed direction: PORTRAIT gives LongEdgeFirst and
 * LANDSCAPE gives ShortEdgeFirst. byOrientationEnum returns null for any other value, because the
 * map has no other keys.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.scan.OrientationEnum;

import java.util.Map;

public enum FeedOrientation
{
	LongEdgeFirst, ShortEdgeFirst;

	private static final Map<OrientationEnum, FeedOrientation> MAP;

	static {
		MAP = ImmutableMap.of(
				OrientationEnum.PORTRAIT, LongEdgeFirst,
				OrientationEnum.LANDSCAPE, ShortEdgeFirst);
	}

	public static FeedOrientation byOrientationEnum(OrientationEnum orientationEnum) {
		return MAP.get(orientationEnum);
	}
}
