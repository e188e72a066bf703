package biz.brarorex.ricohmfd.device.v4;

import jp.co.velralio.dsdk.auth.external.ColorModeName;
import jp.co.velralio.dsdk.auth.external.DuplexModeName;

import org.apache.log4j.Logger;

/**
 * Utility for detection events.
 */
public final class DetectionEventUtils {
  /** DetectionEventUtils instance Logger */
  private static final Logger logger = Logger.getLogger(DetectionEventUtils.class);
  
  /** Private it's a utility class. */
  private DetectionEventUtils() {
    // Do nothing.
  }

  /**
   * Get the paper name corresponding to the supplied device paper size. If the device
   * paper size has no known name then @code{defaultPaperName} is returned.
   * 
   * @param paperSize the device defined paper size.
   * @param defaultPaperName the value to return if there is no known name.
   * 
   * @return the paper name or @code{defaultPaperName}
   */
  public static String getPaperName(int paperSize, String defaultPaperName) {
    // Sizes of 128 and above are the portrait variants.
    if (paperSize >= 128) {
      // A value of 128 or more has 128 taken off once, so both orientations share one name, e.g.
      // 133 becomes 5 and gives "A4".
      logger.debug("Got portait paper size: " + paperSize);
      paperSize = paperSize - 128;
    }

    // Several codes share a name (36 and 39 give "LEGAL", 37 and 40 "FOLIO", 45 and 81
    // "EXECUTIVE"), so a name cannot be mapped back to a single code. After the subtraction, 261
    // becomes 133 and still gives "A4".
    switch (paperSize) {
    case 1:
    case 129:
           return "A0";
    case 2:
    case 130:
           return "A1";
    case 3:
    case 131:
           return "A2";
    case 4:
    case 132:
           return "A3";
    case 5:
    case 133:
           return "A4";
    case 6:
    case 134:
           return "A5";
    case 7:
    case 135:
           return "A6";
    case 8:
    case 136:
           return "A7";
    case 9:
    case 137:
           return "B0";
    case 10:
    case 138:
           return "B1";
    case 11:
    case 139:
           return "B2";
    case 12:
    case 140:
           return "B3";
    case 13:
    case 141:
           return "B4";
    case 14:
    case 142:
           return "B5";
    case 15:
    case 143:
           return "B6";
    case 16:
    case 144:
           return "B7";
    case 26:
    case 154:
           return "SRA3";
    case 27:
    case 155:
           return "SRA4";
    case 32:
    case 160:
           return "11X17";
    case 33:
    case 161:
           return "11X14";
    case 34:
    case 162:
           return "10X15";
    case 35:
    case 163:
           return "10X14";
    case 36:
    case 164:
           return "LEGAL";
    case 37:
    case 165:
           return "FOLIO";
    case 38:
    case 166:
           return "LETTER";
    case 39:
    case 167:
           return "LEGAL";
    case 40:
    case 168:
           return "FOLIO";
    case 41:
    case 169:
           return "8X13";
    case 42:
    case 170:
           return "8X10.5";
    case 43:
    case 171:
           return "QUARTO";
    case 44:
    case 172:
           return "STATEMENT";
    case 45:
    case 173:
           return "EXECUTIVE";
    case 46:
    case 174:
           return "ANSI_C";
    case 47:
    case 175:
           return "12X18";
    case 48:
    case 176:
           return "12X14.5";
    case 49:
    case 177:
           return "15X11";
    case 50:
    case 178:
           return "9.5X11";
    case 51:
    case 179:
           return "RA4";
    case 52:
    case 180:
           return "13X19";
    case 53:
    case 181:
           return "13X19.2";
    case 54:
    case 182:
           return "13X18";
    case 56:
    case 184:
           return "24X36";
    case 66:
    case 194:
           return "8K";
    case 67:
    case 195:
           return "16K";
    case 81:
    case 209:
           return "EXECUTIVE";
    case 83:
    case 211:
           return "C5";
    case 84:
    case 212:
           return "C6";
    case 85:
    case 213:
           return "ENVELOPE_DL";
    default:
           // Negative values and gaps such as 17 to 25 land here; defaultPaperName is returned as
           // given, even if null.
           logger.debug("Unknown paper kind: " + paperSize + ". Using: " + defaultPaperName);
           return defaultPaperName;
    }
  }

  /**
   * Determines if a print job is grayscale or not.
   * 
   * @param colorMode The detection event color mode.
   * 
   * @return @code{true} if the job is printed in black only.
   */
  public static boolean isGrayscale(ColorModeName colorMode) {
    // equals is called on colorMode, so a null argument throws NullPointerException.
    return colorMode.equals(ColorModeName.CHARGE_BLACK);
  }

  /**
   * Determines the given color mode.
   * 
   * @param colorMode The detection event color mode.
   * 
   * @return the printer job color mode as a string.
   */
  public static String getColorModeName(ColorModeName colorMode) {
    // Returns the mode without the CHARGE_ prefix, e.g. CHARGE_FULL_COLOR gives "FULL_COLOR"; any
    // other mode gives "Unknown". A null argument throws NullPointerException.
    if (colorMode.equals(ColorModeName.CHARGE_BLACK)) {
      return "BLACK";
    } else if (colorMode.equals(ColorModeName.CHARGE_FULL_COLOR)) {
      return "FULL_COLOR";
    } else if (colorMode.equals(ColorModeName.CHARGE_MONO_COLOR)) {
      return "MONO_COLOR";
    } else if (colorMode.equals(ColorModeName.CHARGE_TWIN_COLOR)) {
      return "TWIN_COLOR";
    }
    return "Unknown";
  }
  
  /**
   * Determine the number of copy sides.
   * 
   * @param duplexMode The detection event duplex mode.
   * 
   * @return 2 for two-sided copies, otherwise 1.
   */
  public static int getCopySide(DuplexModeName duplexMode) {
    // Only CHARGE_FACE_2 counts as two sides; every other mode, including unknown ones, counts as
    // one.
    return duplexMode.equals(DuplexModeName.CHARGE_FACE_2) ? 2 : 1;
  }

  /**
   * Determines the given duplex mode.
   * 
   * @param duplexMode The detection event duplex mode.
   * 
   * @return the printer job duplex mode as a string.
   */
  public static String getDuplexModeName(DuplexModeName duplexMode) {
    // Unlike getColorModeName, this returns the full constant name, prefix included.
    if (duplexMode.equals(DuplexModeName.CHARGE_FACE_1)) {
      return "CHARGE_FACE_1";
    }
    else if (duplexMode.equals(DuplexModeName.CHARGE_FACE_2)) {
      return "CHARGE_FACE_2";
    }
    
    return "Unknown";
  }  
}
