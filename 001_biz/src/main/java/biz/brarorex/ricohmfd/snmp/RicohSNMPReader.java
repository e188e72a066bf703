/*
 * Reads device status, error bits and page counters over SNMPv1 through a single communication
 * interface to one resolved address. Every query goes through getStringMIBEntry or getIntMIBEntry,
 * which do one GET and wrap any failure in ClientException. The higher-level checks either catch
 * that and return a fallback (-1, false or null) or let it propagate. Counter OIDs come from the
 * installed RicohMIBConfig, which starts empty. determineMIBConfig discovers a config by walking a
 * table but does not install it, so callers must pass its result to setMibConfig before counters
 * return real values.
 */
package biz.brarorex.ricohmfd.snmp;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ToStringBuilder;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import snmp.SNMPInteger;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;
import snmp.SNMPv1CommunicationInterface;

/**
 * Provides various service routines for getting MIB information from SNMP
 */
public class RicohSNMPReader {

    private static final Logger logger = Logger.getLogger(RicohSNMPReader.class);

    /**
     * Resolved once in the constructor and reused when setCommunity builds a replacement
     * connection.
     */
    private InetAddress _address = null;
    private String _community = null;
    /**
     * Swapped by setCommunity; every MIB query reads this field.
     */
    private SNMPv1CommunicationInterface _connection;

    /**
     * Base of the counter table; a column number and a row index are appended, as in prefix + "9."
     * + index.
     */
    private static final String MIB_COUNTER_PREFIX = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.";

    /**
     * Starts with all four OIDs null, so each count getter returns -1 until setMibConfig installs
     * a populated config.
     */
    private RicohMIBConfig _mibConfig = new RicohMIBConfig();

    /**
     * Throws UnknownHostException if the name cannot be resolved, and SocketException if the
     * interface cannot be opened.
     */
    public RicohSNMPReader(
            String hostname,
            String community
    ) throws SocketException, UnknownHostException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating SNMP connection to: " + hostname);
        }
        _address = InetAddress.getByName(hostname);
        _community = community;

        _connection = newConnection(_address, _community);
    }

    /**
     * Shared by the constructor and setCommunity so both get the same 5000 ms receive timeout.
     */
    private static SNMPv1CommunicationInterface newConnection(InetAddress address, String community) throws SocketException {
        SNMPv1CommunicationInterface connection = new SNMPv1CommunicationInterface(0, address, community);
        connection.setSocketTimeout(5000);
        return connection;
    }

    public String getCommunity() {
        return _community;
    }

    /**
     * A null-safe equality check makes an unchanged community a no-op. The new interface is built
     * before the old one is closed. If creation fails, the old connection and community stay in
     * place and the failure is only logged.
     */
    public void setCommunity(String community) {
        if (StringUtils.equals(_community, community)) {
            return;
        }
        try {
            SNMPv1CommunicationInterface connection = newConnection(_address, community);
            this.close();
            _connection = connection;
            _community = community;
            logger.debug("SNMP community set to " + _community);
        } catch (SocketException se) {
            logger.debug("Failed to update SNMP community to " + community, se);
        }
    }

    /**
     * Returns the live interface; after setCommunity a previously returned reference points at the
     * closed one.
     */
    public SNMPv1CommunicationInterface getConnection() {
        return _connection;
    }

    /**
     * Each row of the type column names a counter kind, and the row's last OID digit is its index.
     * The counter value sits in column 9 at the same index. Example: row ...19.5.1.2.7 with value
     * 604 sets colorCopyCountMIB to "1.3.6.1.4.1.367.3.2.1.2.19.5.1.9.7". The result is returned,
     * not stored in _mibConfig.
     */
    public RicohMIBConfig determineMIBConfig() {
        RicohMIBConfig mc = new RicohMIBConfig();
        try {
            logger.debug("Determining SNMP MIB counters dynamically");
            SNMPVarBindList typeResult = _connection.retrieveMIBTable("1.3.6.1.4.1.367.3.2.1.2.19.5.1.2");

            // Loop through all counter items to determine counter name
            for (int i = 0; i < typeResult.size(); i++) {
                SNMPSequence pair = (SNMPSequence) typeResult.getSNMPObjectAt(i);
                SNMPObjectIdentifier oid = (SNMPObjectIdentifier) pair.getSNMPObjectAt(0);
                SNMPInteger value = (SNMPInteger) pair.getSNMPObjectAt(1);

                // Rows with an empty OID have no index to reuse and are skipped.
                long[] mibDigits = (long[]) oid.getValue();

                if (mibDigits.length == 0) {
                    continue;
                }

                long lastMIBDigit = mibDigits[mibDigits.length - 1];
                int typeValue = ((BigInteger) value.getValue()).intValue();

                // Unlisted type values are ignored. Both 201 and 605 fill the grayscale field, so
                // if both appear the later row wins, as with any repeated type.
                switch (typeValue) {
                    case (201): // grayscale copy
                    case (605):
                        String newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
                        logger.info("Found grayscale copy MIB: " + newMIB);
                        mc.grayScaleCopyCountMIB = newMIB;
                        break;
                    case (604): // color copy
                        newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
                        logger.info("Found color copy MIB: " + newMIB);
                        mc.colorCopyCountMIB = newMIB;
                        break;
                    case (701): // duplex
                        newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
                        logger.info("Found duplex MIB: " + newMIB);
                        mc.duplexCopyCountMIB = newMIB;
                        break;
                    case (700): // large paper
                        newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
                        logger.info("Found large paper MIB: " + newMIB);
                        mc.largePaperCountMIB = newMIB;
                        break;
                }

            }
        } catch (Throwable e) {
            // Any failure, including a cast on an unexpected row, ends the walk. Fields filled
            // before the failure are still returned.
            logger.warn(
                    "Unable to dynamically determine SNMP MIB counter values." +
                            " Address: " + _address + "  Error: " + e.getMessage(), e);
        }
        logger.debug("MIB config: " + mc);

        return mc;
    }

    /**
     * Each counter is read independently, so one failure does not stop the others. -1 marks both
     * an unset OID and a failed read.
     */
    public CopyCounts getCopyCounts() {
        CopyCounts counts = new CopyCounts();
        try {
            counts.color = getColorCopyCount();
        } catch (Throwable e) {
            counts.color = -1;
        }
        try {
            counts.grayScale = getGrayscaleCopyCount();
        } catch (Throwable e) {
            counts.grayScale = -1;
        }
        try {
            counts.duplex = getDuplexCount();
        } catch (Throwable e) {
            counts.duplex = -1;
        }
        try {
            counts.largePaper = getLargePaperCount();
        } catch (Throwable e) {
            counts.largePaper = -1;
        }
        return counts;
    }

    public boolean isPrinterRunning() {
        try {
            // Unlike the bit checks below, any error here is swallowed and reported as not
            // running.
            int v = getIntMIBEntry("1.3.6.1.2.1.25.3.5.1.1.1", "Printer Status");  // HOST-RESOURCES-MIB::hrPrinterStatus
            // Only an exact value of 4 counts as running; every other value yields false.
            return v == 4;
        } catch (Throwable e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Error getting printer status: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Bit 2 counted from the least significant end. A failed read throws ClientException rather
     * than returning false.
     */
    public boolean isCopierRunning() {
        return checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.22.0", 2, "Copier Status");
    }

    public boolean isScannerRunning() {
        return checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.18.0", 8, "Scanner Status");
    }

    public boolean isFaxRunning() {
        return checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.21.0", 2, "Fax Status");
    }

    /**
     * A blank OID short-circuits to -1 without a network call. The other three count getters
     * follow the same pattern.
     */
    public int getColorCopyCount() {
        if (StringUtils.isBlank(_mibConfig.colorCopyCountMIB)) {
            return -1;
        }

        return getIntMIBEntry(_mibConfig.colorCopyCountMIB, "Color Copy Count");
    }

    public int getGrayscaleCopyCount() {
        if (StringUtils.isBlank(_mibConfig.grayScaleCopyCountMIB)) {
            return -1;
        }

        return getIntMIBEntry(_mibConfig.grayScaleCopyCountMIB, "Grayscale Copy Count");
    }

    public int getDuplexCount() {
        if (StringUtils.isBlank(_mibConfig.duplexCopyCountMIB)) {
            return -1;
        }
        return getIntMIBEntry(_mibConfig.duplexCopyCountMIB, "Duplex Count");
    }

    public int getLargePaperCount() {
        if (StringUtils.isBlank(_mibConfig.largePaperCountMIB)) {
            return -1;
        }
        return getIntMIBEntry(_mibConfig.largePaperCountMIB, "Large Paper Count");
    }

    /**
     * Bits count from the least significant end. Example: bitNumber 2 gives mask 4, so a value of
     * 6 passes and 3 fails.
     */
    private boolean checkBitMIBField(String mib, int bitNumber, String fieldDesc) {
        int value = getIntMIBEntry(mib, fieldDesc);
        return ((value & (1 << bitNumber)) == (1 << bitNumber));
    }

    /**
     * Checks whether the given bit number is true for the given char byte
     *
     * @param bitNumber the bit number, from the left
     * @param value     the byte value to check in
     * @return true or false
     */
    private boolean checkCharBit(int bitNumber, char value) {
        // Maps a left-based index onto an 8-bit value. Example: bitNumber 5 gives mask 1 << 2 = 4,
        // so ch = 0x04 matches.
        int mask = (1 << (7 - bitNumber));
        return ((value & mask) == mask);
    }

    /**
     * The first octet is checked before the second. Within each octet, the first matching bit in
     * the listed order wins and later bits are not reported. Returns null for no match, for a
     * value shorter than two octets with no first-octet match, and for any read error.
     */
    public String getPrinterErrorState() {
        try {
            String printerError = getStringMIBEntry("1.3.6.1.2.1.25.3.5.1.2.1", "device status");

            // Parse the status bits of the returned value
            if (printerError.length() >= 1) {
                char ch = printerError.charAt(0);
                logger.debug("Printer Error Status (1): " + (int) ch);

                if (checkCharBit(5, ch)) {
                    return "jammed";
                } else if (checkCharBit(4, ch)) {
                    return "doorOpen";
                } else if (checkCharBit(3, ch)) {
                    return "noToner";
                } else if (checkCharBit(1, ch)) {
                    return "noPaper";
                }
            }

            // An empty value also reaches this point and returns null.
            if (printerError.length() < 2) {
                return null;
            }

            char ch = printerError.charAt(1);
            logger.debug("Printer Error Status (2): " + (int) ch);

            // Second-octet checks run only when no first-octet bit matched.
            if (checkCharBit(0, ch)) {
                return "inputTrayMissing";
            } else if (checkCharBit(1, ch)) {
                return "outputTrayMissing";
            } else if (checkCharBit(5, ch)) {
                return "inputTrayEmpty";
            }

            return null;
        } catch (Throwable t) {
            logger.debug("Unable to obtain printer status: " + t.getMessage(), t);
            return null;
        }
    }

    /**
     * A byte-array value is decoded as ASCII, one char per byte, so the bit checks in
     * getPrinterErrorState see the raw octets. A null value yields an empty string. Other objects
     * use toString.
     */
    public String getStringMIBEntry(String mib, String fieldDesc) {
        try {
            SNMPVarBindList r = _connection.getMIBEntry(mib);
            Object obj = getValueFromResult(r);

            String s = "";
            if (obj instanceof byte[]) {
                s = new String((byte[]) obj, "ASCII");
            } else if (obj != null) {
                s = obj.toString();
            }

            if (logger.isTraceEnabled()) {
                logger.trace("SNMP: " + fieldDesc + ": " + s);
            }
            return s;

        } catch (Throwable e) {
            throw new ClientException("Error getting SNMP MIB: " + mib + " - " + e.getMessage(), e);
        }
    }

    /**
     * The value must be a BigInteger; any other type fails the cast and surfaces as
     * ClientException, carrying the OID in its message.
     */
    public int getIntMIBEntry(String mib, String desc) {
        try {
            SNMPVarBindList r = _connection.getMIBEntry(mib);
            BigInteger bi = (BigInteger) getValueFromResult(r);
            // intValue keeps only the low 32 bits, so values beyond int range wrap.
            int c = bi.intValue();
            if (logger.isTraceEnabled()) {
                logger.trace("SNMP: " + desc + ": " + c);
            }
            return c;

        } catch (Throwable e) {
            if (logger.isTraceEnabled()) {
                logger.trace("SNMP: Error getting " + desc + ": " + e.getMessage());
            }
            throw new ClientException("Error getting SNMP MIB: " + mib + " - " + e.getMessage(), e);
        }
    }

    /**
     * Reads only the first variable binding. Element 0 of the pair is the OID and element 1 is the
     * value.
     */
    private Object getValueFromResult(SNMPVarBindList r) {
        SNMPSequence pair = (SNMPSequence) r.getSNMPObjectAt(0);

        return pair.getSNMPObjectAt(1).getValue();
    }

    /**
     * Also called by setCommunity on the outgoing interface. Close errors are discarded so callers
     * never see them.
     */
    public void close() {
        try {
            _connection.closeConnection();
        } catch (Throwable hide) {
            // not an issue if we can't close socket down cleanly
        }
    }

    /**
     * Holds full OID strings for each counter. A null or blank entry means that counter is
     * unavailable and its getter returns -1.
     */
    public static class RicohMIBConfig {
        public String colorCopyCountMIB;
        public String grayScaleCopyCountMIB;
        public String largePaperCountMIB;
        public String duplexCopyCountMIB;

        public String toString() {
            return new ToStringBuilder("MIBConfig")
                    .append("colorCopyCountMIB", colorCopyCountMIB)
                    .append("grayScaleCopyCountMIB", grayScaleCopyCountMIB)
                    .append("largePaperCountMIB", largePaperCountMIB)
                    .append("duplexCopyCountMIB", duplexCopyCountMIB)
                    .toString();
        }

    }


    public final synchronized RicohMIBConfig getMibConfig() {
        return _mibConfig;
    }

    /**
     * Installing a new config is how discovered OIDs take effect. Count getters read the installed
     * instance on their next call.
     */
    public final synchronized void setMibConfig(RicohMIBConfig mibConfig) {
        _mibConfig = mibConfig;
    }

}
