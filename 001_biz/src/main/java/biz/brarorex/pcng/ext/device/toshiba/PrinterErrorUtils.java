/*
 * Reads a Toshiba printer's SNMP error bit field and turns the set bits into PrinterErrorEnum
 * values. getSNMPPrinterError opens one connection, fetches the error octet string and hands its
 * bytes to decodeErrorData. When tray checking is requested, it first reads the tray tables
 * through fetchTrayData and getHavePaperMap to decide whether the no-paper bit should be dropped.
 * Failures of the fetch or the decode are rethrown as ApplicationException. A main method prints
 * the same tray data for manual inspection.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.snmp.SNMP4JConnection;
import com.papercut.server.snmp.SNMP4JException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Utility to get SNMP printer error messages. - Translate bit field of printer errors into
 * PrinterErrorEnums.
 */
public final class PrinterErrorUtils {

    private static final Logger logger = LoggerFactory.getLogger(PrinterErrorUtils.class);

    /**
     * All five positions are below 8, so only data[0] is ever read; a second byte is accepted but
     * not examined.
     */
    private static final int BIT_NO_PAPER = 1;
    private static final int BIT_NO_TONER = 3;
    private static final int BIT_DOOR_OPEN = 4;
    private static final int BIT_JAMMED = 5;
    private static final int BIT_SERVICE_REQUESTED = 7;

    /**
     * Tests one bit of the field; the caller must keep pos / 8 below data.length, or the array
     * access throws.
     */
    private static boolean testBit(final byte[] data, final int pos) {
        final int posByte = pos / 8;
        final int posBit = pos % 8;
        final byte valByte = data[posByte];
        // Shift binds looser than minus and & looser than shift, so this is (valByte >> (7 -
        // posBit)) & 1; pos 1 shifts by 6 and tests 0x40, pos 7 shifts by 0 and tests 0x01, and
        // the & 1 discards sign-extension bits from a negative byte.
        final int valInt = valByte >> 8 - (posBit + 1) & 1;
        return valInt == 1;
    }

    /**
     * SNMP printer error data is a bit field. Bit positions are counted from the most significant
     * bit of the first byte: 1: No paper, 3: No toner, 4: Door open, 5: Jammed, 7: Service
     * requested.
     */
    private static List<PrinterErrorEnum> decodeErrorData(
            final byte[] data, final boolean ignorePaper) {
        // Inside getSNMPPrinterError this ApplicationException is caught and rewrapped with the
        // generic SNMP message.
        if (data.length == 0 || data.length > 2) throw new ApplicationException("Bad SNMP printer error string");

        // Errors come out in ascending bit order.
        final List<PrinterErrorEnum> errors = new ArrayList<>();

        // ignorePaper suppresses only NO_PAPER. For example, data {0x48} sets bits 1 and 4 and
        // gives [NO_PAPER, DOOR_OPEN], or just [DOOR_OPEN] when ignorePaper is true.
        if (!ignorePaper && testBit(data, BIT_NO_PAPER)) {
            errors.add(PrinterErrorEnum.NO_PAPER);
        }
        if (testBit(data, BIT_NO_TONER)) {
            errors.add(PrinterErrorEnum.NO_TONER);
        }
        if (testBit(data, BIT_DOOR_OPEN)) {
            errors.add(PrinterErrorEnum.DOOR_OPEN);
        }
        if (testBit(data, BIT_JAMMED)) {
            errors.add(PrinterErrorEnum.JAMMED);
        }
        if (testBit(data, BIT_SERVICE_REQUESTED)) {
            errors.add(PrinterErrorEnum.SERVICE_REQUESTED);
        }

        return errors;
    }

    /**
     * Mutable holder for one tray row; both fields stay 0 until set, so a tray with no
     * percent-full row counts as empty.
     */
    public static class Tray {
        private int _paperSize;
        private int _percentFull;

        public int getPaperSize() {
            return _paperSize;
        }

        public void setPaperSize(int paperSize) {
            _paperSize = paperSize;
        }

        public int getPercentFull() {
            return _percentFull;
        }

        public void setPercentFull(int percentFull) {
            _percentFull = percentFull;
        }
    }

    /**
     * Returns true only when tray data was fetched and every counted paper size has a tray with
     * paper; any exception while fetching gives false, and an empty map gives true because the
     * loop finds nothing false. When checkTrayData is set, this result becomes ignorePaper, so
     * true drops the no-paper bit.
     */
    private static boolean isTraysOfPaperSize(final SNMP4JConnection conn) {

        logger.debug("Checking last tray of papersize");

        Map<Integer, Tray> trayData;
        try {
            trayData = fetchTrayData(conn);
        } catch (Exception e) {
            logger.debug(
                    "Fetching tray data failed (maybe not supported) and so assume there is no tray of a given papersize: {}",
                    e.getMessage());
            return false;
        }
        Map<Integer, Boolean> havePaperMap = getHavePaperMap(trayData);
        for (Map.Entry<Integer, Boolean> e : havePaperMap.entrySet()) {
            boolean havePaper = e.getValue();
            if (!havePaper) {
                logger.debug("No paper for size: {}", e.getKey());
                return false;
            }
        }
        // Every papersize has at least one tray with some paper
        logger.debug("Every papersize has at least one tray with some paper");
        return true;
    }

    /**
     * Maps each normalized paper size to whether any tray of that size has paper. True is only
     * ever written as true and false only for a new key, so the result does not depend on
     * iteration order: a size 5 tray at 0% and a size 6 tray at 40% give {5=true}.
     */
    private static Map<Integer, Boolean> getHavePaperMap(Map<Integer, Tray> trayData) {

        // Has some paper for the given papersize
        Map<Integer, Boolean> havePaperMap = new HashMap<>();

        for (Map.Entry<Integer, Tray> e : trayData.entrySet()) {
            Tray tray = e.getValue();

            int paperSize = tray.getPaperSize();
            if (paperSize == 6 || paperSize == 11 || paperSize == 15 || paperSize == 22) {
                // these sizes are counted as the size one below
                paperSize--;
            }

            // Sizes 24 and 2 are not counted
            if (paperSize != 24 && paperSize != 2) {
                // Tray has some paper
                if (tray.getPercentFull() > 0) {
                    havePaperMap.put(paperSize, true);

                } else if (!havePaperMap.containsKey(paperSize)) {
                    havePaperMap.put(paperSize, false);
                }
            }
        }

        return havePaperMap;
    }

    /**
     * Parses the text after the last dot as an int, e.g. "...1.1.1.3" gives 3, which becomes the
     * tray key. No dot or a blank suffix throws ApplicationException, and a non-numeric suffix
     * throws NumberFormatException from parseInt.
     */
    private static int getLastComponentOID(final String oid) {
        final int i = oid.lastIndexOf('.');
        if (i >= 0) {
            final String suffix = oid.substring(i + 1);
            if (StringUtils.isNotBlank(suffix)) {
                return Integer.parseInt(suffix);
            }
        }
        throw new ApplicationException("Unable to get last component oid: " + oid);
    }

    /**
     * Reads two SNMP tables that share row indexes and joins them on the last OID component: each
     * paper-size row creates a Tray, then the percent-full rows fill in the matching trays. SNMP
     * errors and null tables become ApplicationException.
     */
    private static Map<Integer, Tray> fetchTrayData(final SNMP4JConnection conn) {

        final String ttecInputMediaPaperSizeOID = "1.3.6.1.4.1.1129.2.3.50.1.3.5.1.1.1";
        final String ttecInputPercentFullOID = "1.3.6.1.4.1.1129.2.3.50.1.3.5.1.1.5";

        final Map<Integer, Tray> trayData = new HashMap<>();

        // Fetch paper size and percent full values for each tray
        final Map<String, Variable> paperSizesTable;
        final Map<String, Variable> percentFullTable;
        try {
            paperSizesTable = conn.fetchSNMPTable(ttecInputMediaPaperSizeOID);
            percentFullTable = conn.fetchSNMPTable(ttecInputPercentFullOID);
        } catch (SNMP4JException e) {
            throw new ApplicationException("SNMP error. Unable to get tray data: " + e.getMessage());
        }

        if (paperSizesTable == null || percentFullTable == null) {
            throw new ApplicationException("Unable to get tray data");
        }

        // Icky! handle indexed snmp dataset returned. Init trays only
        for (Map.Entry<String, Variable> e : paperSizesTable.entrySet()) {
            final int paperSize = e.getValue().toInt();
            final String oid = e.getKey();
            final int index = getLastComponentOID(oid);
            final Tray tray = new Tray();
            tray.setPaperSize(paperSize);
            trayData.put(index, tray);
        }

        // Now loop thru percent full
        for (Map.Entry<String, Variable> e : percentFullTable.entrySet()) {
            final int percentFull = e.getValue().toInt();
            final String oid = e.getKey();
            final int index = getLastComponentOID(oid);
            // Percent-full rows with no matching paper-size row are dropped, so the map's keys
            // come only from the first table.
            if (trayData.containsKey(index)) {
                final Tray tray = trayData.get(index);
                tray.setPercentFull(percentFull);
                logger.debug(
                        "Tray[{}]: size={}, %full={}",
                        index, tray.getPaperSize(), tray.getPercentFull());
            }
        }

        return trayData;
    }

    /**
     * Returns the decoded error list for one host. The connection is closed by try-with-resources,
     * and because && short-circuits, tray data is fetched over the same connection only when
     * checkTrayData is true.
     */
    public static List<PrinterErrorEnum> getSNMPPrinterError(
            final SNMPConfiguration snmpConfig,
            final String hostName,
            final boolean checkTrayData) {

        logger.debug("Fetch the printer error for host: {}", hostName);

        try (final SNMP4JConnection conn = new SNMP4JConnection(hostName, snmpConfig)) {

            final String printerErrorOID = "1.3.6.1.2.1.25.3.5.1.2.1";

            final Variable value = conn.fetchSNMPValue(printerErrorOID);

            // Anything other than an OctetString, including null, is rejected, since instanceof is
            // false for null.
            if (!(value instanceof OctetString octetString)) {
                throw new ApplicationException(
                        "Device did not return valid printer error at SNMP location: "
                                + printerErrorOID);
            }

            final byte[] data = octetString.getValue();
            logger.debug("Error data: {}", octetString.toHexString());

            return decodeErrorData(data, checkTrayData && isTraysOfPaperSize(conn));

        } catch (final SocketTimeoutException ste) {
            throw new ApplicationException(
                    "Time-out occurred retrieving printer error from device: "
                            + hostName
                            + ". Check that the SNMP and the SNMP 'public' community is enabled. Also check that the network allows SNMP UDP connections.");

        } catch (IOException | SNMP4JException | ApplicationException e) {
            throw new ApplicationException(
                    "Unable to retrieve printer error from SNMP: " + e.getMessage(), e);
        }
    }

    /**
     * Manual diagnostic that connects to each listed host with a fixed SNMPConfiguration and
     * prints every tray's size and percent full, then the per-size have-paper map. Only
     * IOException is caught, so an ApplicationException from fetchTrayData leaves main.
     */
    public static void main(final String[] args) {
        final String[] hostNameList = new String[] {"printer1.example"};

        for (final String hostName : hostNameList) {
            final SNMPConfiguration config = new SNMPConfiguration(4, 5000L /*ms*/, 0, "public");

            try (final SNMP4JConnection conn = new SNMP4JConnection(hostName, config)) {
                System.out.println("Prints out size/%full for each tray:");
                Map<Integer, Tray> trayData = fetchTrayData(conn);
                for (Map.Entry<Integer, Tray> e : trayData.entrySet()) {
                    Tray tray = e.getValue();
                    System.out.println(
                            e.getKey()
                                    + ": tray: size="
                                    + tray.getPaperSize()
                                    + " full="
                                    + tray.getPercentFull());
                }

                System.out.println("Whether papersize has some paper in a tray or not:");
                Map<Integer, Boolean> havePaperMap = getHavePaperMap(trayData);
                // To be able to read each papersize has some tray with some paper
                for (Map.Entry<Integer, Boolean> e : havePaperMap.entrySet()) {
                    boolean havePaper = e.getValue();
                    int paperSize = e.getKey();
                    System.out.println(paperSize + " --> " + havePaper);
                }

            } catch (IOException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }
}
