/*
 * Maps a compression setting of low, medium or high, in any letter case, to a constant carrying a
 * quality factor (LOW 50, MEDIUM 75, HIGH 90), inverting the scale so that more compression gives
 * lower quality.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import java.util.Arrays;

public enum ToshibaScanCompressionQuality {
    LOW(50),
    MEDIUM(75),
    HIGH(90);

    private final int value;
    private static final String COMPRESSION_LOW_CONFIG_STR = "low";
    private static final String COMPRESSION_MEDIUM_CONFIG_STR = "medium";
    private static final String COMPRESSION_HIGH_CONFIG_STR = "high";

    private ToshibaScanCompressionQuality(final int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Case-insensitive match against the three names; compression must not be null because it is
     * the receiver of equalsIgnoreCase.
     */
    public static boolean validCompressionStr(String compression) {
      String[] compressValues = {
          COMPRESSION_LOW_CONFIG_STR,
          COMPRESSION_MEDIUM_CONFIG_STR,
          COMPRESSION_HIGH_CONFIG_STR
      };

      return Arrays.stream(compressValues).anyMatch(compression::equalsIgnoreCase);
    }

    /*
      Higher compression maps to a lower quality factor:
      high = 50, medium = 75, low = 90
    */
    public static ToshibaScanCompressionQuality compressionStrToQualityFactor(String compression) {
      ToshibaScanCompressionQuality quality;
      // Lowercasing makes "High" match high and yield LOW, quality 50; any other string, such as
      // "maximum", gets ToshibaScanConfig's default constant instead of an error.
      switch (compression.toLowerCase()) {
        case COMPRESSION_HIGH_CONFIG_STR:
          quality = LOW;
          break;
        case COMPRESSION_MEDIUM_CONFIG_STR:
          quality = MEDIUM;
          break;
        case COMPRESSION_LOW_CONFIG_STR:
          quality = HIGH;
          break;
        default:
          quality = ToshibaScanConfig.DEFAULT_COMPRESSION_QUALITY_FACTOR;
          break;
      }
      return quality;
    }
  }
