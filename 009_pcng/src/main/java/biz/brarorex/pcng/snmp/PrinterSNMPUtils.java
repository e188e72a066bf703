/*
 * Reads a printer's description, serial number and toner levels over SNMP, using Printer MIB
 * tables plus vendor-specific serial OIDs. getDeviceType and getDeviceSerialNo try a fixed order
 * of OIDs and return the first non-blank text, or an empty string. retrieveTonerInformation
 * fetches the supplies table once, keeps the supply indexes whose type is toner-like, maps each to
 * a TonerColor through the colorant table or, failing that, the supply descriptions, and turns
 * level and capacity into fractions. All methods are static and go through SNMPUtils; when data is
 * missing the toner path returns a TonerInformation without levels instead of throwing.
 */
package biz.brarorex.pcng.snmp;

import biz.brarorex.pcng.domain.TonerInformation;
import biz.brarorex.pcng.domain.TonerInformation.TonerColor;
import biz.brarorex.pcng.util.LocaleUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPException;
import snmp.SNMPGetException;
import snmp.SNMPObject;
import snmp.SNMPOctetString;
import snmp.SNMPv1CommunicationInterface;

/**
 * Printer SNMP Utils.
 */
public class PrinterSNMPUtils
{
  // Printer MIB OID definitions.

  // prtMarkerSuppliesEntry
  // The information regarding a single supply for a printer.
  private static final String SUPPLY_PREFIX = "1.3.6.1.2.1.43.11.1.1";

  // prtMarkerSuppliesColorantIndex
  // The value of prtMarkerColorantIndex for the colorant utilized by
  // this supply.
  private static final String SUPPLY_COLORANT_INDEX_PREFIX = "1.3.6.1.2.1.43.11.1.1.3.1";

  // prtMarkerSuppliesType
  private static final String SUPPLY_TYPE_PREFIX = "1.3.6.1.2.1.43.11.1.1.5.1";

  // prtMarkerSuppliesDescription
  private static final String SUPPLY_DESC_PREFIX = "1.3.6.1.2.1.43.11.1.1.6.1";

  // prtMarkerSuppliesMaxCapacity
  // The maximum capacity of the printer supply unit. Negative values
  // are special values rather than a capacity.
  private static final String SUPPLY_MAX_LEVEL_INDEX_PREFIX = "1.3.6.1.2.1.43.11.1.1.8.1";

  // prtMarkerSuppliesLevel
  // The current level of the printer supply unit. Negative values are
  // special values: -1 (other), -2 (unknown), -3 (some supply).
  private static final String SUPPLY_LEVEL_INDEX_PREFIX = "1.3.6.1.2.1.43.11.1.1.9.1";

  // prtMarkerColorantEntry
  // The information about a single marking colorant for a particular marker.
  private static final String COLORANT_PREFIX = "1.3.6.1.2.1.43.12.1.1";

  // prtMarkerColorantValue
  private static final String COLORANT_COLOR_PREFIX = "1.3.6.1.2.1.43.12.1.1.4.1";

  /**
   * getDeviceSerialNo queries these in the order standard, HP, Epson, Ricoh, Canon, OKI, stopping
   * at the first one that yields a serial.
   */
  public static final String SNMP_SERIAL_NUMBER_OID = "1.3.6.1.2.1.43.5.1.1.17.1";
  public static final String SNMP_SERIAL_NUMBER_OID_HP_PRIV = "1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.3.0";
  public static final String SNMP_SERIAL_NUMBER_OID_EPSON = "1.3.6.1.4.1.1248.1.2.2.1.1.1.5.1";
  public static final String SNMP_SERIAL_NUMBER_OID_RICOH = "1.3.6.1.4.1.367.3.2.1.2.1.4.0"; // Ricoh
                                                                                            // Enterprise
                                                                                            // Number:
                                                                                            // 367
  public static final String SNMP_SERIAL_NUMBER_OID_CANON = "1.3.6.1.4.1.1602.1.2.1.4.0"; // Canon
                                                                                          // Enterprise
                                                                                          // Number:
                                                                                          // 1602
  public static final String SNMP_SERIAL_NUMBER_OID_OKI = "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.45.0"; // OKI
                                                                                                   // Enterprise
                                                                                                   // Number:
                                                                                                   // 2001

  private static final Log logger = LogFactory
      .getLog(PrinterSNMPUtils.class);

  public static String getDeviceType(SNMPv1CommunicationInterface conn)
      throws IOException, SNMPException, SNMPBadValueException
  {
    // Empty-string default so callers get "" rather than null when neither OID yields text.
    String deviceType = "";

    try
    {
      // A failed get here is only logged, so the system-description fallback below still runs.
      SNMPObject obj = SNMPUtils.fetchSNMPValue(conn,
          "1.3.6.1.2.1.25.3.2.1.3.1");
      // A value that is not an octet string is ignored and leaves the empty default.
      if (obj instanceof SNMPOctetString)
      {
        deviceType = StringUtils.trimToEmpty(obj.toString());
      }
    }
    catch (SNMPGetException e)
    {
      logger.debug("Unable to retrieve SNMP deviceDescription. "
          + e.getMessage());
    }

    // Also taken when the first OID returned only whitespace; this fetch is not wrapped, so an
    // SNMPGetException here reaches the caller.
    if (StringUtils.isBlank(deviceType))
    {
      // Fall back to the system description.
      SNMPObject obj = SNMPUtils.fetchSNMPValue(conn,
          "1.3.6.1.2.1.1.1.0");
      if (obj instanceof SNMPOctetString)
      {
        deviceType = StringUtils.trimToEmpty(obj.toString());
      }
    }

    return deviceType;
  }

  public static String getDeviceSerialNo(SNMPv1CommunicationInterface conn)
      throws IOException, SNMPException, SNMPBadValueException
  {
    // Standard Printer MIB serial number (prtGeneralSerialNumber).
    String serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID,
        "std serial");
    // Each later OID is queried only if every earlier one gave null or blank text.
    if (StringUtils.isNotBlank(serial))
      return serial;

    // Device specific serial numbers.

    // HP: 1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.3.0
    serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_HP_PRIV,
        "HP");
    if (StringUtils.isNotBlank(serial))
      return serial;

    // Epson: 1.3.6.1.4.1.1248.1.2.2.1.1.1.5.1
    serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_EPSON,
        "Epson");
    if (StringUtils.isNotBlank(serial))
      return serial;

    // Ricoh: 1.3.6.1.4.1.367.3.2.1.2.1.4.0
    serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_RICOH,
        "Ricoh");
    if (StringUtils.isNotBlank(serial))
      return serial;

    // Canon: 1.3.6.1.4.1.1602.1.2.1.4.0
    serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_CANON,
        "Canon");
    if (StringUtils.isNotBlank(serial))
      return serial;

    // OKI: 1.3.6.1.4.1.2001.1.1.1.1.11.1.10.45.0
    serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_OKI, "OKI");
    if (StringUtils.isNotBlank(serial))
      return serial;

    return "";
  }

  /**
   * Returns the trimmed, upper-cased serial, or null when the value is missing, not text, blank or
   * the get fails; null tells getDeviceSerialNo to try the next OID.
   */
  private static String getDeviceSerialInternal(
      SNMPv1CommunicationInterface conn, String oid, String debugDesc)
      throws IOException, SNMPException, SNMPBadValueException
  {
    try
    {
      SNMPObject obj = SNMPUtils.fetchSNMPValue(conn, oid);

      if (!(obj instanceof SNMPOctetString))
      {
        return null;
      }

      String serial = LocaleUtils.upperCaseUSLocale(
          StringUtils.trimToEmpty(obj.toString()));

      if (!StringUtils.isNotBlank(serial))
      {
        return null;
      }

      return serial;
    }
    catch (SNMPGetException ge)
    {
      // A failed get for one OID is not fatal; it is logged at debug level and null lets the next
      // OID be tried.
      if (logger.isDebugEnabled())
      {
        logger.debug("Unable to retrieve device serial number through SNMP"
            + " (" + debugDesc + "). OID: " + oid + " - " + ge.getMessage());
      }

      return null;
    }
    catch (ArrayIndexOutOfBoundsException aioob)
    {

      // An ArrayIndexOutOfBoundsException from the fetch is handled like a failed get: debug log,
      // then null.
      if (logger.isDebugEnabled())
      {
        logger.debug(
            "Unable to retrieve device serial number through SNMP"
                + " (" + debugDesc + "). OID: " + oid + " - "
                + aioob.getMessage(),
            aioob);
      }
      return null;
    }
  }

  public static TonerInformation retrieveTonerInformation(
      final SNMPv1CommunicationInterface conn)
      throws IOException, SNMPException, SNMPBadValueException
  {
    // Created first, stamped with the current time, so every early return still yields a non-null
    // object, just without toner levels.
    final TonerInformation ti = new TonerInformation(new Date());

    // One fetch of the whole supplies entry; every later column lookup (type, colorant index,
    // description, capacity, level) is a map lookup by OID string in this result.
    Map<String, SNMPObject> markerSupplies = SNMPUtils.fetchSNMPTable(conn,
        SUPPLY_PREFIX);

    if (markerSupplies.size() == 0)
    {
      logger.debug("No standard printer SNMP toner/ink data."
          + " Unable to retrieve SNMP toner levels.");
      return ti;
    }

    List<Integer> tonerIndexes = findTonerIndexes(markerSupplies);
    if (tonerIndexes.size() == 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Unable to find SNMP toner values in supply data: "
            + markerSupplies);
      }
      return ti;
    }

    Map<TonerColor, Integer> colorIndexes;

    // With exactly one toner-like supply the colorant lookup is skipped and that index is assigned
    // to Black.
    if (tonerIndexes.size() == 1)
    {
      // Probably monochrome.
      colorIndexes = new EnumMap<TonerColor, Integer>(TonerColor.class);
      colorIndexes.put(TonerColor.Black, tonerIndexes.get(0));
    }
    else
    {
      // Color printer with toner data. Not all the color data may be
      // available, so work out as much as possible from what is there.

      colorIndexes = findColorIndexesForStandardMIB(conn, markerSupplies,
          tonerIndexes);

      if (colorIndexes.size() == 0)
      {
        // No color indexes found from the colorant data, so fall back to
        // looking up the color in the supply descriptions.

        colorIndexes = findColorIndexesFromDescriptions(markerSupplies,
            tonerIndexes);

        if (colorIndexes.size() == 0)
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("Unable to find SNMP color information"
                + " from descriptions: " + markerSupplies);
          }
          return ti;
        }
      }
    }

    // Only colors with a usable level and capacity come back, so a partial map is possible.
    Map<TonerColor, Double> tonerLevels = getTonerPercentValues(
        markerSupplies, colorIndexes);

    if (tonerLevels.size() == 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Unable to determine toner color information."
            + " Color Indexes: " + colorIndexes
            + ", Toner data:" + markerSupplies);
      }
      return ti;
    }

    for (Map.Entry<TonerColor, Double> e : tonerLevels.entrySet())
    {
      ti.setTonerPercent(e.getKey(), e.getValue());
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Retrieved toner info: " + ti);
    }

    return ti;
  }

  private static Map<TonerColor, Integer> findColorIndexesForStandardMIB(
      SNMPv1CommunicationInterface conn, Map<String, SNMPObject> markerSupplies,
      List<Integer> tonerIndexes) throws IOException, SNMPException,
      SNMPBadValueException
  {
    // Fetches only the colorant value column, keyed "1.3.6.1.2.1.43.12.1.1.4.1.<colorant index>",
    // which findColorIndexes looks up.
    Map<String, SNMPObject> markerColorants = SNMPUtils.fetchSNMPTable(
        conn, COLORANT_COLOR_PREFIX);

    if (markerColorants.size() == 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("No standard printer SNMP toner color data."
            + " Unable to retrieve SNMP toner levels."
            + " Toner Indexes: " + tonerIndexes
            + ", Toner data:" + markerSupplies);
      }

      // An empty map tells retrieveTonerInformation to fall back to the descriptions.
      return Collections.emptyMap();
    }

    Map<TonerColor, Integer> colorIndexes = findColorIndexes(
        markerSupplies, markerColorants, tonerIndexes);

    if (colorIndexes.size() == 0)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Unable to determine toner color information."
            + " Toner Indexes: " + tonerIndexes
            + ", Color data:" + markerColorants);
      }

      return Collections.emptyMap();
    }

    return colorIndexes;
  }

  /**
   * For each toner index reads description column 6 and assigns the first TonerColor whose
   * lower-cased enum name appears as a whole word; e.g. "black toner cartridge" maps Black to that
   * index. A later index matching the same color replaces the earlier one.
   */
  private static Map<TonerColor, Integer> findColorIndexesFromDescriptions(
      Map<String, SNMPObject> markerSupplies, List<Integer> tonerIndexes)
  {
    Map<TonerColor, Integer> colorIndexes = new EnumMap<TonerColor, Integer>(
        TonerColor.class);

    for (Integer index : tonerIndexes)
    {
      String key = SUPPLY_DESC_PREFIX + "." + index;

      SNMPObject value = markerSupplies.get(key);
      if (value == null)
      {
        continue;
      }

      String desc = value.toString().toLowerCase().trim();

      if (desc.length() > 0)
      {
        // Colors are tried in enum declaration order, and the break keeps only the first match
        // when a description names several.
        for (TonerColor color : TonerColor.values())
        {
          // Match whole words only, so a color name inside another word
          // is not taken as a match.
          Pattern regex = Pattern
              .compile("\\b" + color.name().toLowerCase() + "\\b");
          if (regex.matcher(desc).find())
          {
            colorIndexes.put(color, index);
            break;
          }
        }
      }
    }

    return colorIndexes;
  }

  private static List<Integer> findTonerIndexes(
      Map<String, SNMPObject> markerSupplies)
  {
    List<Integer> indexes = new ArrayList<Integer>();

    for (Map.Entry<String, SNMPObject> e : markerSupplies.entrySet())
    {
      // Only type-column keys count; e.g. "1.3.6.1.2.1.43.11.1.1.5.1.3" skips the prefix and its
      // dot, leaving "3" as the index.
      if (e.getKey().startsWith(SUPPLY_TYPE_PREFIX))
      {
        // Get index (any text after the prefix)
        String indexStr = e.getKey().substring(
            SUPPLY_TYPE_PREFIX.length() + 1);
        // Anything other than plain digits after the prefix is logged and skipped rather than
        // parsed.
        if (!indexStr.matches("\\d+"))
        {
          logger.debug("Unexpected supply type index: "
              + indexStr + " OID: " + e.getKey());
          continue;
        }
        int index = Integer.parseInt(indexStr);

        // The type value is cast to Number, so it must be a numeric SNMP type.
        int supplyType = ((Number) e.getValue().getValue()).intValue();

        // Only supply types that hold toner, ink or wax.
        if (supplyType == 3 || supplyType == 21
            || supplyType == 5 || supplyType == 6
            || supplyType == 12)
        {
          indexes.add(index);
        }
      }
    }

    return indexes;
  }

  /**
   * Joins two tables: the supply's colorant index from column 3, then that colorant's value
   * string, compared to each TonerColor's getSnmpColorName. E.g. supply 2 with colorant index 4
   * and "1.3.6.1.2.1.43.12.1.1.4.1.4" = "cyan" maps whichever color has SNMP name "cyan" to 2.
   */
  private static Map<TonerColor, Integer> findColorIndexes(
      Map<String, SNMPObject> markerSupplies,
      Map<String, SNMPObject> markerColorants,
      List<Integer> tonerIndexes)
  {
    Map<TonerColor, Integer> result = new EnumMap<TonerColor, Integer>(
        TonerColor.class);

    nextIndex:
    for (Integer index : tonerIndexes)
    {
      String key = SUPPLY_COLORANT_INDEX_PREFIX + "." + index;
      SNMPObject value = markerSupplies.get(key);
      if (value == null)
      {
        // Could not determine colorant index.. ignore.
        continue;
      }

      int colorantIndex = ((Number) value.getValue()).intValue();

      key = COLORANT_COLOR_PREFIX + "." + colorantIndex;
      value = markerColorants.get(key);
      if (value == null)
      {
        // Could not determine color for this colorant index.. ignore.
        continue;
      }

      // Lower-cased and trimmed before the exact comparison, so case and surrounding spaces in the
      // device text do not matter.
      String colorStr = value.toString().toLowerCase().trim();

      for (TonerColor color : TonerColor.values())
      {
        if (color.getSnmpColorName().equals(colorStr))
        {
          result.put(color, index);
          // The labelled continue moves to the next toner index after a match, so the
          // unknown-color log below is reached only when no color matched.
          continue nextIndex;
        }
      }

      if (logger.isDebugEnabled())
      {
        logger.debug("Unknown SNMP color value: " + colorStr);
      }
    }

    return result;
  }

  /**
   * For each color reads capacity (column 8) and level (column 9) at its supply index and stores
   * level divided by capacity as a fraction from 0 to 1.
   */
  private static Map<TonerColor, Double> getTonerPercentValues(
      Map<String, SNMPObject> markerSupplies,
      Map<TonerColor, Integer> colorIndexes)
  {
    Map<TonerColor, Double> percentages = new EnumMap<TonerColor, Double>(
        TonerColor.class);

    for (Map.Entry<TonerColor, Integer> e : colorIndexes.entrySet())
    {
      TonerColor color = e.getKey();
      Integer index = e.getValue();

      String key = SUPPLY_MAX_LEVEL_INDEX_PREFIX + "." + index;
      SNMPObject value = markerSupplies.get(key);
      if (value == null)
      {
        // Could not determine max level. ignore
        continue;
      }

      int maxValue = ((Number) value.getValue()).intValue();

      key = SUPPLY_LEVEL_INDEX_PREFIX + "." + index;
      value = markerSupplies.get(key);
      if (value == null)
      {
        // Could not determine level. ignore
        continue;
      }

      int level = ((Number) value.getValue()).intValue();

      double pct;
      // Checked before any capacity test, so a level of 0 gives 0.0 even when the capacity is a
      // negative special value such as -2.
      if (level == 0)
      {
        // A level of 0 is treated as empty, even when the max value is
        // not a valid capacity.
        if (maxValue <= 0)
        {
          logger.debug("Toner level is zero for color: "
              + color.name() + " ignoring the maxValue of " + maxValue);
        }
        pct = Double.valueOf(0.0D);
      }
      else if (level < 0 || level > maxValue)
      {
        logger.debug("Unknown toner level for color: " + color.name()
            + ", Val: " + getTonerLevelErrorDesc(level));

        // No data - ignore
        continue;
      }
      else if (maxValue <= 0)
      {
        logger.debug("Unknown max toner level for color: "
            + color.name() + ", MaxVal: " + maxValue
            + " " + getTonerLevelErrorDesc(maxValue)
            + ", Level: " + level
            + " " + getTonerLevelErrorDesc(level));

        // No meaningful data - ignore
        continue;
      }
      else
      {
        // A fraction, not a percentage: level 750 with capacity 1000 gives 0.75, logged below as
        // "75.0%".
        pct = (double) level / (double) maxValue;
      }

      percentages.put(color, pct);

      if (logger.isDebugEnabled())
      {
        // The debug text is formatted with the default locale's number format and always shows one
        // decimal digit.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        logger.debug("Color: " + color.name() + " level: "
            + level
            + ", max: " + maxValue
            + ", " + nf.format(pct * 100D) + "%");
      }
    }

    return percentages;
  }

  /**
   * Maps the negative special values described on the level field to text for log messages; any
   * other value gives "", so the log shows only the number.
   */
  private static String getTonerLevelErrorDesc(int level)
  {
    if (level == -1)
    {
      return "(other)";
    }
    else if (level == -2)
    {
      return "(unknown)";
    }
    else if (level == -3)
    {
      return "(some supply)";
    }
    else
    {
      return "";
    }
  }

  /**
   * Private constructor: the class has only static members and is never instantiated.
   */
  private PrinterSNMPUtils()
  {
    // Intentionally left blank.
  }
}
