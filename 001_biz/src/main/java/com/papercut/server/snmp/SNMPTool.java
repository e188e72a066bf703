package com.papercut.server.snmp;

import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.TonerInformation.TonerColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Variable;

/**
 * Command-line tool ("snmp-tool"): dumps all SNMP values of a device, or shows its type, serial
 * number and toner levels. Uses SNMPv1 with the "public" community.
 */
public class SNMPTool {

    private static final Logger logger = LoggerFactory.getLogger(SNMPTool.class);

    public static void main(final String[] args) {
        if (args.length == 0) {
            usage();
            System.exit(1);
            return;
        }

        // The mode defaults to dump when no second argument is given; arguments after the second
        // are ignored.
        final String address = args[0];
        // Lower-casing and trimming means "TONER " selects toner mode.
        final String mode = args.length > 1 ? args[1].toLowerCase().trim() : "dump";

        // Constructor failures, such as an unresolvable address, land in the same catch as
        // failures during the run.
        try (SNMP4JConnection conn = new SNMP4JConnection(address, new SNMPConfiguration(1, 20000L, 0, "public"))) {
            if ("dump".equals(mode)) {
                dumpAll(address, conn);
            } else if ("toner".equals(mode)) {
                dumpTonerInfo(address, conn);
            } else {
                System.out.println("Unknown mode: " + mode);
                usage();
                System.exit(1);
            }
        } catch (final Exception e) {
            logger.error("Error running SNMPTool. {}", e.getMessage(), e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * A failure to read the type or serial is logged and does not stop the run; toner errors do.
     */
    private static void dumpTonerInfo(final String address, final SNMP4JConnection conn) throws SNMP4JException {
        logger.info("Getting SNMP toner information for: {}", address);

        // printerType stays null when the type lookup fails, and that null is then handed to the
        // toner lookup.
        String printerType = null;
        try {
            printerType = PrinterSNMPUtils.getDeviceType(conn);
            System.out.println("Printer type: " + printerType);
        } catch (final Exception e) {
            logger.error("Unable to retrieve printer type: {}", e.getMessage(), e);
        }

        try {
            System.out.println("Printer serial: " + PrinterSNMPUtils.getDeviceSerialNo(conn));
        } catch (final Exception e) {
            logger.error("Unable to retrieve printer serial: {}", e.getMessage(), e);
        }

        final TonerInformation ti = PrinterSNMPUtils.retrieveTonerInfoPublicPrivate(conn, printerType, false);
        if (ti.hasTonerInfo()) {
            final List<String> levels = new ArrayList<>();
            // Levels print in the key order of getTonerLevels, joined by commas, each rendered by
            // getTonerLevelText with a null first argument.
            for (TonerColor color : ti.getTonerLevels().keySet()) {
                levels.add(ti.getTonerLevelText(null, color));
            }
            System.out.println("Toner Info:   " + StringUtils.join(levels, ", "));
        } else {
            System.out.println("Unable to determine toner information.");
        }

        logger.info("Finished getting SNMP toner information for: {}", address);
    }

    /**
     * Prints "oid = Type: value" for every value under 1.3.6.1.
     */
    private static void dumpAll(final String address, final SNMP4JConnection conn) throws SNMP4JException {
        logger.info("Dumping all SNMP data for: {}", address);

        // fetchSNMPTable leaves out null and Null values, so getValue below is never null.
        final Map<String, Variable> results = conn.fetchSNMPTable("1.3.6.1");
        for (final Map.Entry<String, Variable> e : results.entrySet()) {
            System.out.println(e.getKey() + " = " + e.getValue().getSyntaxString() + ": " + e.getValue());
        }

        logger.info("Finished dumping all SNMP data for: {}. Result count: {}", address, results.size());
    }

    private static void usage() {
        System.out.println("Usage: SNMPTool device-address [mode]");
        System.out.println("   - mode can be 'dump' or 'toner' (defaults to 'dump')");
    }
}
