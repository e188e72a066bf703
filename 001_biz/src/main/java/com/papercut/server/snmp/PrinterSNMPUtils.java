/*
 * Reads printer details over an SNMP4JConnection that the caller opens and owns. Device type and
 * serial number come from single OIDs tried in a fixed fallback order. Toner levels come either
 * from the standard Printer MIB or from the Ricoh private toner table, and
 * retrieveTonerInfoPublicPrivate decides which to read first and when to read the other. Each path
 * fetches a whole table once into a map keyed by full OID and then builds keys as prefix + "." +
 * index. The only shared state is the logger.
 */
package com.papercut.server.snmp;

import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.TonerInformation.TonerColor;
import com.papercut.server.lang.TonerLevel;
import com.papercut.server.lang.TonerLevel.TonerLevelError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Reads a printer's type, serial number and toner levels over SNMP: the toner levels from the
 * standard Printer MIB (public) or from a vendor's private MIB.
 */
public final class PrinterSNMPUtils {

    /**
     * Used only for debug output; failures that are handled here are logged at debug level and
     * otherwise swallowed.
     */
    private static final Logger logger = LoggerFactory.getLogger(PrinterSNMPUtils.class);

    // prtMarkerSuppliesEntry (Printer MIB, hrDeviceIndex 1).
    private static final String SUPPLY_PREFIX = "1.3.6.1.2.1.43.11.1.1";
    // prtMarkerSuppliesColorantIndex
    private static final String SUPPLY_COLORANT_INDEX_PREFIX = "1.3.6.1.2.1.43.11.1.1.3.1";
    // prtMarkerSuppliesType
    private static final String SUPPLY_TYPE_PREFIX = "1.3.6.1.2.1.43.11.1.1.5.1";
    // prtMarkerSuppliesDescription
    private static final String SUPPLY_DESC_PREFIX = "1.3.6.1.2.1.43.11.1.1.6.1";
    // prtMarkerSuppliesMaxCapacity; negative values are special values rather than a capacity.
    private static final String SUPPLY_MAX_LEVEL_INDEX_PREFIX = "1.3.6.1.2.1.43.11.1.1.8.1";
    // prtMarkerSuppliesLevel; -1 other, -2 unknown, -3 some supply remains.
    private static final String SUPPLY_LEVEL_INDEX_PREFIX = "1.3.6.1.2.1.43.11.1.1.9.1";
    // prtMarkerColorantValue
    private static final String COLORANT_COLOR_PREFIX = "1.3.6.1.2.1.43.12.1.1.4.1";

    // Ricoh private MIB toner table (ricohEngTonerEntry): name column and level column (percent).
    private static final String RICOH_TONER_PREFIX = "1.3.6.1.4.1.367.3.2.1.2.24.1.1";
    /**
     * Name column: keys look like RICOH_TONER_PREFIX + ".2." + index.
     */
    private static final String RICOH_TONER_NAME_PREFIX = RICOH_TONER_PREFIX + ".2";
    /**
     * Level column in percent: keys look like RICOH_TONER_PREFIX + ".5." + index; its indexes
     * drive the Ricoh read.
     */
    private static final String RICOH_TONER_LEVEL_PREFIX = RICOH_TONER_PREFIX + ".5";
    /**
     * Matched as substrings of the upper-cased printer type; for example "Savin MP C3003" contains
     * SAVIN and counts as Ricoh.
     */
    private static final String[] RICOH_TYPES = {"RICOH", "SAVIN", "LANIER", "GESTETNER"};

    /**
     * hrDeviceDescr for device index 1.
     */
    private static final String DEVICE_DESCR_OID = "1.3.6.1.2.1.25.3.2.1.3.1";
    /**
     * sysDescr.0, used only as a fallback for the device type.
     */
    private static final String SYSTEM_DESCR_OID = "1.3.6.1.2.1.1.1.0";

    /**
     * Standard prtGeneralSerialNumber, tried first; the vendor OIDs below are tried in declaration
     * order after it.
     */
    public static final String SNMP_SERIAL_NUMBER_OID = "1.3.6.1.2.1.43.5.1.1.17.1";
    public static final String SNMP_SERIAL_NUMBER_OID_HP_PRIV = "1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.3.0";
    public static final String SNMP_SERIAL_NUMBER_OID_EPSON = "1.3.6.1.4.1.1248.1.2.2.1.1.1.5.1";
    public static final String SNMP_SERIAL_NUMBER_OID_RICOH = "1.3.6.1.4.1.367.3.2.1.2.1.4.0";
    public static final String SNMP_SERIAL_NUMBER_OID_CANON = "1.3.6.1.4.1.1602.1.2.1.4.0";
    public static final String SNMP_SERIAL_NUMBER_OID_OKI = "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.45.0";

    /**
     * hrDeviceDescr, else the system description; "" if neither is a non-blank string.
     */
    public static String getDeviceType(SNMP4JConnection conn) throws IOException, SNMP4JException {
        // Starting with "" lets an SNMP4JException on the first OID fall through to the system
        // description.
        String deviceType = "";
        try {
            // getString gives "" for a missing or non-string value, so that case also falls back.
            deviceType = getString(conn.fetchSNMPValue(DEVICE_DESCR_OID));
        } catch (SNMP4JException e) {
            logger.debug("Unable to retrieve SNMP deviceDescription. {}", e.getMessage());
        }
        if (StringUtils.isBlank(deviceType)) {
            // Exceptions from this second fetch are not caught and go to the caller.
            deviceType = getString(conn.fetchSNMPValue(SYSTEM_DESCR_OID));
        }
        return deviceType;
    }

    /**
     * The standard Printer MIB serial number, else the first vendor OID giving one; "" if none.
     */
    public static String getDeviceSerialNo(SNMP4JConnection conn) throws IOException {
        // Order matters because the first non-blank serial wins; the second element of each pair
        // is used only in the debug log.
        String[][] oids = {
            {SNMP_SERIAL_NUMBER_OID, "std serial"},
            {SNMP_SERIAL_NUMBER_OID_HP_PRIV, "HP"},
            {SNMP_SERIAL_NUMBER_OID_EPSON, "Epson"},
            {SNMP_SERIAL_NUMBER_OID_RICOH, "Ricoh"},
            {SNMP_SERIAL_NUMBER_OID_CANON, "Canon"},
            {SNMP_SERIAL_NUMBER_OID_OKI, "OKI"},
        };
        for (String[] oid : oids) {
            try {
                // Upper-cased with Locale.US so the result does not depend on the JVM's default
                // locale; for example "cnb1234xyz" becomes "CNB1234XYZ". An IOException is not
                // caught and ends the whole loop.
                String serial = getString(conn.fetchSNMPValue(oid[0])).toUpperCase(Locale.US);
                if (StringUtils.isNotBlank(serial)) {
                    return serial;
                }
            } catch (SNMP4JException e) {
                logger.debug("Unable to retrieve device serial number through SNMP ({}). OID: {} - {}",
                        oid[1], oid[0], e.getMessage());
            }
        }
        // Reached when every OID failed or gave a blank value.
        return "";
    }

    /**
     * Toner levels from the standard Printer MIB and from the private MIB of the printer's vendor
     * (known from the printer type). The private MIB is read first unless doPublicFirst; the
     * other is read only when the first gives no percentages.
     */
    public static TonerInformation retrieveTonerInfoPublicPrivate(SNMP4JConnection conn, @Nullable String printerType,
                                                                  boolean doPublicFirst) throws SNMP4JException {
        // Only Ricoh-family printer types have a private table to try; for any other type the
        // public MIB is the only source.
        final boolean hasPrivate = isRicoh(printerType);
        // Non-Ricoh, or Ricoh with doPublicFirst: read the public MIB first. A non-Ricoh result is
        // always returned as is.
        if (doPublicFirst || !hasPrivate) {
            TonerInformation ti = retrieveTonerInformation(conn);
            // Ricoh and public first: keep the public result if it has percentages. Otherwise use
            // the private result if it has any toner info, else fall back to the public one.
            if (ti.hasTonerLevelPercentages() || !hasPrivate) {
                return ti;
            }
            TonerInformation privateTi = retrieveRicohTonerInformation(conn);
            return privateTi.hasTonerInfo() ? privateTi : ti;
        }
        // Ricoh and private first: keep the private result if it has percentages, otherwise read
        // the public MIB.
        TonerInformation ti = retrieveRicohTonerInformation(conn);
        if (ti.hasTonerLevelPercentages()) {
            return ti;
        }
        TonerInformation publicTi = retrieveTonerInformation(conn);
        // The public result wins if it has info, or if the private one has none. For example, if
        // the private table gives only "some toner" errors and the public MIB gives nothing, the
        // private result is returned. If both are empty, the public one is returned.
        return publicTi.hasTonerInfo() || !ti.hasTonerInfo() ? publicTi : ti;
    }

    private static boolean isRicoh(@Nullable String printerType) {
        // trimToEmpty turns a null type into "", which matches no name.
        String type = StringUtils.trimToEmpty(printerType).toUpperCase(Locale.US);
        for (String name : RICOH_TYPES) {
            if (type.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Toner levels from the standard Printer MIB. A single toner supply is taken as black;
     * otherwise colours come from the colorant table, else from the supply descriptions.
     */
    private static TonerInformation retrieveTonerInformation(SNMP4JConnection conn) throws SNMP4JException {
        // Timestamped at read time; an empty instance is returned on every early exit, so callers
        // never get null.
        final TonerInformation ti = new TonerInformation(new Date());

        // Fetches the whole prtMarkerSuppliesEntry subtree in one request; types, colorant
        // indexes, descriptions, capacities and levels are all looked up in this one map.
        Map<String, Variable> markerSupplies = conn.fetchSNMPTable(SUPPLY_PREFIX);
        if (markerSupplies.isEmpty()) {
            logger.debug("No standard printer SNMP toner/ink data. Unable to retrieve SNMP toner levels.");
            return ti;
        }

        // Only supplies typed as toner or ink are kept, so other supplies such as waste containers
        // never get a colour.
        List<Integer> tonerIndexes = findTonerIndexes(markerSupplies);
        if (tonerIndexes.isEmpty()) {
            logger.debug("Unable to find SNMP toner values in supply data: {}", markerSupplies);
            return ti;
        }

        Map<TonerColor, Integer> colorIndexes;
        // With exactly one toner supply it is taken as black, whatever its colorant data says.
        if (tonerIndexes.size() == 1) {
            // Probably monochrome.
            colorIndexes = new EnumMap<>(TonerColor.class);
            colorIndexes.put(TonerColor.Black, tonerIndexes.get(0));
        } else {
            // The colorant table is fetched in a second request, and only when there are several
            // toners.
            colorIndexes = findColorIndexes(markerSupplies, conn.fetchSNMPTable(COLORANT_COLOR_PREFIX), tonerIndexes);
            if (colorIndexes.isEmpty()) {
                // Descriptions are read from the same supplies map, so this fallback needs no
                // further request.
                colorIndexes = findColorIndexesFromDescriptions(markerSupplies, SUPPLY_DESC_PREFIX, tonerIndexes);
            }
            if (colorIndexes.isEmpty()) {
                logger.debug("Unable to find SNMP color information. Supply data: {}", markerSupplies);
                return ti;
            }
        }

        // EnumMap iterates in TonerColor declaration order.
        for (Map.Entry<TonerColor, Integer> e : colorIndexes.entrySet()) {
            Variable max = markerSupplies.get(SUPPLY_MAX_LEVEL_INDEX_PREFIX + "." + e.getValue());
            Variable level = markerSupplies.get(SUPPLY_LEVEL_INDEX_PREFIX + "." + e.getValue());
            // A colour without both capacity and level is skipped and stays unset in the result.
            if (max == null || level == null) {
                continue;
            }
            // For example, level 45 with max 90 gives 0.5.
            TonerLevel tonerLevel = toTonerLevel(level.toInt(), max.toInt());
            logger.debug("Color: {} level: {}, max: {}, toner level: {}", e.getKey(), level, max, tonerLevel);
            ti.setTonerLevel(e.getKey(), tonerLevel);
        }
        logger.debug("Retrieved toner info: {}", ti);
        return ti;
    }

    /**
     * Toner levels from the Ricoh private toner table: percentages, with -2 unknown and -3 (or
     * other negative values) meaning some toner remains.
     */
    private static TonerInformation retrieveRicohTonerInformation(SNMP4JConnection conn) throws SNMP4JException {
        final TonerInformation ti = new TonerInformation(new Date());
        // One request returns both the name and the level columns.
        Map<String, Variable> toners = conn.fetchSNMPTable(RICOH_TONER_PREFIX);

        List<Integer> indexes = new ArrayList<>();
        // substringAfterLast takes the last arc as the index; for example RICOH_TONER_LEVEL_PREFIX
        // + ".3" gives 3.
        for (String oid : toners.keySet()) {
            if (oid.startsWith(RICOH_TONER_LEVEL_PREFIX + ".")) {
                indexes.add(Integer.parseInt(StringUtils.substringAfterLast(oid, ".")));
            }
        }
        // A single level entry is black. Otherwise colours come from the name column, and an empty
        // index list gives an empty map, so the result has no levels.
        Map<TonerColor, Integer> colorIndexes = indexes.size() == 1
                ? new EnumMap<>(Map.of(TonerColor.Black, indexes.get(0)))
                : findColorIndexesFromDescriptions(toners, RICOH_TONER_NAME_PREFIX, indexes);

        for (Map.Entry<TonerColor, Integer> e : colorIndexes.entrySet()) {
            // The level key exists because every index was taken from a level key.
            int level = toners.get(RICOH_TONER_LEVEL_PREFIX + "." + e.getValue()).toInt();
            // The percentage becomes a fraction, for example 80 gives 0.8. -2 is unknown, and
            // every other negative is taken as some toner remaining.
            ti.setTonerLevel(e.getKey(), level >= 0 ? new TonerLevel(level / 100.0)
                    : new TonerLevel(level == -2 ? TonerLevelError.LEVEL_UNKNOWN : TonerLevelError.LEVEL_SOME_TONER));
        }
        logger.debug("Retrieved private MIB toner info: {}", ti);
        return ti;
    }

    /**
     * A level of 0 is empty whatever the capacity; a negative level or capacity is an error.
     */
    private static TonerLevel toTonerLevel(int level, int maxValue) {
        // Zero is checked before the capacity, so a level of 0 with an unknown capacity still
        // counts as empty.
        if (level == 0) {
            return new TonerLevel(0.0);
        } else if (level == -3) {
            return new TonerLevel(TonerLevelError.LEVEL_SOME_TONER);
        } else if (level < 0) {
            return new TonerLevel(TonerLevelError.LEVEL_UNKNOWN);
        } else if (maxValue <= 0) {
            return new TonerLevel(TonerLevelError.CAPACITY_UNKNOWN);
        }
        // For example, 250 with max 1000 gives 0.25.
        return new TonerLevel((double) level / maxValue);
    }

    /**
     * Supply indexes whose prtMarkerSuppliesType holds toner, ink or wax: toner(3), ink(5),
     * inkCartridge(6), solidWax(12), tonerCartridge(21).
     */
    private static List<Integer> findTonerIndexes(Map<String, Variable> markerSupplies) {
        List<Integer> indexes = new ArrayList<>();
        for (Map.Entry<String, Variable> e : markerSupplies.entrySet()) {
            // Only keys in the type column are looked at; the trailing dot keeps neighbouring
            // columns out.
            if (e.getKey().startsWith(SUPPLY_TYPE_PREFIX + ".")) {
                String indexStr = e.getKey().substring(SUPPLY_TYPE_PREFIX.length() + 1);
                // The suffix must be a single all-digit arc; this skips longer suffixes and guards
                // the parseInt below.
                if (!indexStr.matches("\\d+")) {
                    continue;
                }
                int supplyType = e.getValue().toInt();
                if (supplyType == 3 || supplyType == 5 || supplyType == 6 || supplyType == 12 || supplyType == 21) {
                    indexes.add(Integer.parseInt(indexStr));
                }
            }
        }
        return indexes;
    }

    /**
     * Supply index → colorant index → colorant name, matched to {@link TonerColor#getSnmpColorName()}.
     */
    private static Map<TonerColor, Integer> findColorIndexes(Map<String, Variable> markerSupplies,
                                                             Map<String, Variable> markerColorants,
                                                             List<Integer> tonerIndexes) {
        Map<TonerColor, Integer> result = new EnumMap<>(TonerColor.class);
        for (Integer index : tonerIndexes) {
            // The supply's colorant index is read from the supplies map and then used as the key
            // into the colorant table.
            Variable colorantIndex = markerSupplies.get(SUPPLY_COLORANT_INDEX_PREFIX + "." + index);
            if (colorantIndex == null) {
                continue;
            }
            Variable colorant = markerColorants.get(COLORANT_COLOR_PREFIX + "." + colorantIndex.toInt());
            if (colorant == null) {
                continue;
            }
            // Lower-cased and trimmed before an exact match; for example "Black " becomes "black".
            String colorStr = getString(colorant).toLowerCase(Locale.US).trim();
            for (TonerColor color : TonerColor.values()) {
                if (color.getSnmpColorName().equals(colorStr)) {
                    // If two toners map to the same colour, put keeps the later index.
                    result.put(color, index);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The first colour named as a whole word in each index's description.
     */
    private static Map<TonerColor, Integer> findColorIndexesFromDescriptions(Map<String, Variable> values,
                                                                             String descPrefix,
                                                                             List<Integer> indexes) {
        Map<TonerColor, Integer> colorIndexes = new EnumMap<>(TonerColor.class);
        for (Integer index : indexes) {
            Variable value = values.get(descPrefix + "." + index);
            if (value == null) {
                continue;
            }
            String desc = getString(value).toLowerCase(Locale.US);
            for (TonerColor color : TonerColor.values()) {
                // Word boundaries require a whole-word match: "black toner" matches a colour named
                // "black", but "blackish" does not.
                if (Pattern.compile("\\b" + color.getSnmpColorName() + "\\b").matcher(desc).find()) {
                    colorIndexes.put(color, index);
                    // The first colour in TonerColor order that appears in a description wins for
                    // that index.
                    break;
                }
            }
        }
        return colorIndexes;
    }

    /**
     * An octet string as trimmed text (NUL padding removed); "" for null or other types.
     */
    private static String getString(@Nullable Variable value) {
        // Decoded as UTF-8, NUL bytes become spaces and then the ends are trimmed, so "ABC\0\0"
        // gives "ABC" while interior NULs stay as spaces.
        return value instanceof OctetString octetString
                ? StringUtils.trimToEmpty(new String(octetString.getValue(), StandardCharsets.UTF_8).replace('\0', ' '))
                : "";
    }

    /**
     * No instances; every member is static.
     */
    private PrinterSNMPUtils() {
    }
}
