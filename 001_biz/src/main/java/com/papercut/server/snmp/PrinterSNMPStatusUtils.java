package com.papercut.server.snmp;

import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.SNMPConfiguration;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Reads a printer's error state (hrPrinterDetectedErrorState) and paper tray state (Printer MIB
 * input table) over SNMP.
 */
public final class PrinterSNMPStatusUtils {

    private static final Logger logger = LoggerFactory.getLogger(PrinterSNMPStatusUtils.class);

    // hrPrinterDetectedErrorState column of hrPrinterTable.
    private static final String DETECTED_ERROR_STATE_OID = "1.3.6.1.2.1.25.3.5.1.2";
    // prtInputEntry columns (hrDeviceIndex 1).
    private static final String INPUT_TYPE_OID = "1.3.6.1.2.1.43.8.2.1.2.1";
    private static final String INPUT_DIM_FEED_OID = "1.3.6.1.2.1.43.8.2.1.4.1";
    private static final String INPUT_DIM_XFEED_OID = "1.3.6.1.2.1.43.8.2.1.5.1";
    private static final String INPUT_CURRENT_LEVEL_OID = "1.3.6.1.2.1.43.8.2.1.10.1";
    // prtInputType sheetFeedManual: a bypass tray, usually empty, so not counted.
    private static final int INPUT_TYPE_MANUAL = 4;

    /**
     * The hrPrinterDetectedErrorState bits, in bit order (bit 0 is the most significant bit of the
     * first octet).
     */
    public enum PrinterErrorState {
        lowPaper, noPaper, lowToner, noToner, doorOpen, jammed, offline, serviceRequested,
        inputTrayMissing, outputTrayMissing, markerSupplyMissing, outputNearFull, outputFull,
        inputTrayEmpty, overduePreventMaint
    }

    /**
     * How a printer orders the octets of its error state.
     */
    public enum SnmpStatusByteOrder {
        /** As the MIB says: the first octet holds bits 0-7. */
        DEFAULT,
        /** The octets come in reverse order: the last octet holds bits 0-7. */
        REVERSED
    }

    /**
     * Whether a printer's "no paper" state is taken from its trays instead of its error state.
     */
    public enum PrinterNoPaperTrays {
        /** Use the error state. */
        DEFAULT,
        /** Use the error state. */
        NO,
        /** No paper when any tray is empty. */
        ANY,
        /** No paper when all trays are empty. */
        ALL,
        /** No paper when all trays of one paper size are empty. */
        ALL_SIZE
    }

    /**
     * One status reading. The error state set may be changed by the reader.
     */
    public static final class PrinterSNMPStatus {
        public final Set<PrinterErrorState> printerErrorState;
        public final PrinterTrays printerAlertTrays;

        PrinterSNMPStatus(Set<PrinterErrorState> printerErrorState, PrinterTrays printerAlertTrays) {
            this.printerErrorState = printerErrorState;
            this.printerAlertTrays = printerAlertTrays;
        }

        @Override
        public String toString() {
            return "PrinterSNMPStatus[errors=" + printerErrorState + ", trays=" + printerAlertTrays + "]";
        }
    }

    /**
     * The paper trays of a printer: each with its paper size and whether it is empty. No trays
     * (e.g. the printer gave no tray data) count as none empty.
     */
    public static final class PrinterTrays {
        private final List<Tray> trays;

        PrinterTrays(List<Tray> trays) {
            this.trays = trays;
        }

        public boolean anyOutOfPaper() {
            return trays.stream().anyMatch(t -> t.empty);
        }

        public boolean allOutOfPaper() {
            return !trays.isEmpty() && trays.stream().allMatch(t -> t.empty);
        }

        /**
         * @return true if for some paper size every tray of that size is empty
         */
        public boolean allOfASizeOutOfPaper() {
            Map<String, Boolean> sizeHasPaper = new HashMap<>();
            for (Tray tray : trays) {
                sizeHasPaper.merge(tray.size, !tray.empty, Boolean::logicalOr);
            }
            return sizeHasPaper.containsValue(false);
        }

        @Override
        public String toString() {
            return trays.toString();
        }
    }

    private record Tray(int index, String size, boolean empty) {
    }

    /**
     * Fetches the printer's status, waiting at most the timeout for each request.
     *
     * @throws ApplicationException if the printer could not be reached or gave no error state
     */
    public static PrinterSNMPStatus getSNMPPrinterStatus(String networkAddress, Duration timeout,
                                                         SnmpStatusByteOrder byteOrder, SNMPConfiguration config) {
        final SNMPConfiguration statusConfig = new SNMPConfiguration(0, timeout.toMillis(), config.getVersion(),
                config.getCommunity(), config.getContextName(), config.getAuthUsername(), config.getAuthPassword(),
                config.getAuthProtocol().name(), config.getPrivacyPassword(), config.getPrivacyProtocol().name());

        try (SNMP4JConnection conn = new SNMP4JConnection(networkAddress, statusConfig)) {
            final Map<String, Variable> errorStates = conn.fetchSNMPTable(DETECTED_ERROR_STATE_OID);
            final Variable errorState = errorStates.values().stream().findFirst().orElse(null);
            if (!(errorState instanceof OctetString octetString)) {
                throw new ApplicationException("Printer " + networkAddress + " gave no error state: " + errorState);
            }
            return new PrinterSNMPStatus(decodeErrorState(octetString.getValue(), byteOrder), fetchTrays(conn));
        } catch (IOException | SNMP4JException e) {
            throw new ApplicationException("Unable to get SNMP status from printer " + networkAddress + ": "
                    + e.getMessage(), e);
        }
    }

    private static Set<PrinterErrorState> decodeErrorState(byte[] data, SnmpStatusByteOrder byteOrder) {
        final Set<PrinterErrorState> states = EnumSet.noneOf(PrinterErrorState.class);
        for (PrinterErrorState state : PrinterErrorState.values()) {
            int octet = state.ordinal() / 8;
            if (byteOrder == SnmpStatusByteOrder.REVERSED) {
                octet = data.length - 1 - octet;
            }
            if (octet >= 0 && octet < data.length && (data[octet] & (0x80 >> state.ordinal() % 8)) != 0) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * The automatic-feed trays; a tray with a current level of 0 is empty. Tray data the printer
     * does not give is logged and gives no trays.
     */
    private static PrinterTrays fetchTrays(SNMP4JConnection conn) {
        final List<Tray> trays = new ArrayList<>();
        try {
            final Map<String, Variable> levels = conn.fetchSNMPTable(INPUT_CURRENT_LEVEL_OID);
            final Map<String, Variable> types = conn.fetchSNMPTable(INPUT_TYPE_OID);
            final Map<String, Variable> feedDims = conn.fetchSNMPTable(INPUT_DIM_FEED_OID);
            final Map<String, Variable> xfeedDims = conn.fetchSNMPTable(INPUT_DIM_XFEED_OID);
            for (Map.Entry<String, Variable> e : levels.entrySet()) {
                final String index = e.getKey().substring(INPUT_CURRENT_LEVEL_OID.length() + 1);
                final Variable type = types.get(INPUT_TYPE_OID + "." + index);
                if (type != null && type.toInt() == INPUT_TYPE_MANUAL) {
                    continue;
                }
                final String size = feedDims.get(INPUT_DIM_FEED_OID + "." + index) + "x"
                        + xfeedDims.get(INPUT_DIM_XFEED_OID + "." + index);
                trays.add(new Tray(Integer.parseInt(index), size, e.getValue().toInt() == 0));
            }
        } catch (SNMP4JException | RuntimeException e) {
            logger.debug("Unable to get tray data: {}", e.getMessage());
        }
        return new PrinterTrays(trays);
    }

    private PrinterSNMPStatusUtils() {
    }
}
