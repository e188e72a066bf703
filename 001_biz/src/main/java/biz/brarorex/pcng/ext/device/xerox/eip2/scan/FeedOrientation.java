package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.scan.OrientationEnum;

import java.util.Map;

/**
 * The edge of the document that is fed into the ADF first.
 */
public enum FeedOrientation {

  LongEdgeFirst, ShortEdgeFirst;

  /**
   * Portrait pages go long edge first, landscape pages short edge first.
   */
  private static final Map<OrientationEnum, FeedOrientation> MAP = ImmutableMap.of(
      OrientationEnum.PORTRAIT, LongEdgeFirst,
      OrientationEnum.LANDSCAPE, ShortEdgeFirst
  );

  /**
   * Any other value, including null, yields null.
   */
  public static FeedOrientation byOrientationEnum(final OrientationEnum orientationEnum) {
    return MAP.get(orientationEnum);
  }
}
