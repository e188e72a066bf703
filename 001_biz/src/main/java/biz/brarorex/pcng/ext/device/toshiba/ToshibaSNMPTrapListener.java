/*
 * Receives SNMPv1 traps and keeps only the enterprise-specific ones (generic trap 6) whose
 * enterprise OID equals ENTERPRISE_OID. It turns their variable bindings into a ToshibaSNMPTrap
 * and passes it to the ToshibaTrapHandler given at construction. processv1Trap filters the trap
 * and catches errors, then parseTrap walks each OID/value binding: identity OIDs set the model and
 * serial number, and job OIDs are routed by their last arc to setters, to the enum fromInt
 * decoders or to the print-count block. parsePrintCountValue folds a block of 72 arcs into up to
 * 12 TrapPrintInfo records, which are attached to the trap only after every binding has been read.
 * The handler is the listener's only instance state.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.util.ObjectUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.SNMPInteger;
import snmp.SNMPObject;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPOctetString;
import snmp.SNMPSequence;
import snmp.SNMPTrapReceiverInterface;
import snmp.SNMPv1TrapListener;
import snmp.SNMPv1TrapPDU;

/**
 * A basic listener and parser for Toshiba SNMP Trap information. The listener can only process traps that originate
 * from a MIB with enterprise id {@value #ENTERPRISE_OID}. Other traps are simply ignored and a debug message is logged.
 */
public class ToshibaSNMPTrapListener implements SNMPv1TrapListener
{
    /**
     * Shared by the listener and by every nested enum's fromInt, which log unknown codes at debug
     * level and fall back to Unknown instead of throwing.
     */
    private static final Logger logger = LoggerFactory.getLogger(ToshibaSNMPTrapListener.class);

    /**
     * This is the enterprise id that MUST be set on all traps to be processed by this listener.
     */
    public static final String ENTERPRISE_OID = "1.3.6.1.4.1.1129";

    /**
     * The only generic trap which is of interest to us.
     */
    private static final int GENERIC_TRAP_ENTERPRISE_SPECIFIC = 6;

    /**
     * The start of the OID for all callback data
     */
    private static final String OID_START = ENTERPRISE_OID + ".2.3.50.1.3.32";

    /**
     * Interesting OID indices 
     */
    private static final int OID_INDEX_LOG_ID = 2;
    /**
     * Last OID arcs under OID_START that parseTrap maps straight onto single trap fields. They
     * must stay distinct from each other, since duplicate case labels do not compile. An arc
     * placed inside the print-count range 53..124 would be caught by its case and never reach the
     * range branch.
     */
    private static final int OID_INDEX_JOB_ID = 3;
    private static final int OID_INDEX_USERNAME = 4;
    private static final int OID_INDEX_START_TIME = 5;
    private static final int OID_INDEX_END_TIME = 6;
    private static final int OID_INDEX_JOB_TYPE = 7;
    private static final int OID_INDEX_JOB_SUB_TYPE = 8;
    private static final int OID_INDEX_OPERATE_APPLICATION = 10;
    private static final int OID_INDEX_RESULT_STATUS = 11;
    private static final int OID_INDEX_FROM_IP_ADDRESS = 13;
    private static final int OID_INDEX_ORIGINAL_PAGES = 17;
    private static final int OID_INDEX_ORIGINAL_PAPER_SIZE = 18;
    private static final int OID_INDEX_ORIGINAL_COLOR_MODE = 19;
    private static final int OID_INDEX_FAX_SCAN_DEST = 28;
    private static final int OID_INDEX_FAX_RESULT_STATUS = 35;
    
    /**
     * Number of pages of the final copy
     */
    private static final int OID_INDEX_OUTPUT_PAGES = 142;
    
    /**
     * Number of pages (including blank) of original
     */
    private static final int OID_INDEX_ORIG_PAGES_WITH_BLANK = 145;

    /**
     * Number of max print count OID records (ie Max 12 records of number of print pages).
     */
    private static final int MAX_PRINT_COUNT_RECORDS = 12;

    /**
     * Inclusive range of last arcs in the print-count block: 124 - 53 + 1 = 72 arcs, which is the
     * 12 records of MAX_PRINT_COUNT_RECORDS times six field kinds. So (arc - 53) % 12 stays within
     * 0..11 and (arc - 53) / 12 within 0..5.
     */
    private static final int OIDINDEX_PRINT_COUNT_PAGES_START = 53;
    /**
     * Raising this end to 125 or beyond would give (125 - 53) / 12 = 6, which reaches the default
     * branch of parsePrintCountValue and is only logged.
     */
    private static final int OIDINDEX_PRINT_COUNT_PAGES_END = 124;
    /**
     * These are some OID indices that we cannot handle, we use it just to suppress the debug messages
     */
    private static final int[] OID_INDEX_IGNORED = new int[]
    {
            9, 12, 14, 15, 16, 20, 21, 22, 23, 24, 25, 26, 27, 29, 
            30, 31, 32, 33, 34, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
            46, 47, 48, 49, 50, 51, 52
    };
    /**
     * Arrays.binarySearch in parseTrap needs ascending order. This static block comes after the
     * array's initializer in the source, so it runs after it, and the search sees a sorted array
     * even if new entries are added out of order.
     */
    static
    {
        Arrays.sort(OID_INDEX_IGNORED);
    }
    /**
     * Any last arc at or above this value that no case label matches is dropped without a log
     * message. 142 and 145 are still handled, because their case labels are tried before the
     * default branch.
     */
    private static final int OID_INDEX_IGNORED_ABOVE = 125;

    /**
     * Non-callback trap data (ie this contains the serial no and model name of the device)
     */
    private static final String OID_IDENT_START = ENTERPRISE_OID + ".2.3.50.1.2";
    /**
     * Exact OIDs for the model name and serial number. Any other OID under OID_IDENT_START is
     * skipped without a log message.
     */
    private static final String OID_IDENT_MODEL = OID_IDENT_START + ".3.1.3";
    private static final String OID_IDENT_SERIAL = OID_IDENT_START + ".4.1.28";

    /**
     * Set once in the constructor and never null; called once for each trap that passes the filter
     * and parses without an exception.
     */
    private final ToshibaTrapHandler _handler;

    /**
     * Rejects null up front so processv1Trap can call the handler without checking it.
     */
    public ToshibaSNMPTrapListener(ToshibaTrapHandler handler)
    {
        if (handler == null)
        {
            throw new IllegalArgumentException("trap handler cannot be null");
        }
        _handler = handler;
    }

    @Override
    public void processv1Trap(SNMPv1TrapPDU trapPDU, String communityName)
    {
        // Both tests must pass: generic trap 6 marks an enterprise-specific trap, and the
        // enterprise OID is compared as an exact string. A longer OID that merely starts with
        // ENTERPRISE_OID is therefore filtered out too.
        if (trapPDU.getGenericTrap() == GENERIC_TRAP_ENTERPRISE_SPECIFIC &&
            ENTERPRISE_OID.equals(trapPDU.getEnterpriseOID().toString()))
        {
            // Any exception from parsing or from the handler is caught here. For example, a
            // binding whose value has a different SNMP type than its case casts to throws a
            // ClassCastException. The whole trap is then dropped and nothing propagates to the
            // receiver.
            try
            {
                ToshibaSNMPTrap t = parseTrap(trapPDU);
                if (t != null)
                {
                    _handler.handleTrap(t);
                }
            }
            catch (Exception e)
            {
                // The exception is passed as the last argument with no placeholder of its own, so
                // SLF4J logs it as the throwable with its stack trace.
                logger.error("Unexpected error processing Toshiba trap: {}", trapPDU, e);
            }
        }
        else
        {
            // Filtered traps are logged only with the agent address and the two fields that were
            // tested.
            logger.debug("Ignoring non-toshiba SNMP trap from: {}. Generic trap: {}, Enterprise OID: {}",
                         trapPDU.getAgentAddress(), trapPDU.getGenericTrap(), trapPDU.getEnterpriseOID());
        }
    }

    /**
     * Parses the given trap
     * @param pdu a trap PDU
     * @return object of trap data parsed from the PDU
     */
    private ToshibaSNMPTrap parseTrap(SNMPv1TrapPDU pdu)
    {
        // first get our enterprise specific data
        ToshibaSNMPTrap trap = new ToshibaSNMPTrap(pdu.getAgentAddress().toString());
        // Allocated lazily on the first print-count binding, so a trap without one keeps this null
        // and skips the merge loop after the bindings are read.
        TrapPrintInfo[] printInfo = null;

        // Each element is expected to be a two-item sequence of OID and value. Any other shape is
        // logged at debug level and skipped instead of failing the trap.
        SNMPSequence vbl = pdu.getVarBindList();
        for (int i = 0; i < vbl.size(); i++)
        {
            final SNMPObject so = vbl.getSNMPObjectAt(i);
            if (so instanceof SNMPSequence)
            {
                final SNMPSequence seq = (SNMPSequence)so;
                if (seq.size() == 2 && seq.getSNMPObjectAt(0) instanceof SNMPObjectIdentifier)
                {
                    // The string form is used for the prefix tests and for logging; the arc array
                    // read below is used for the numeric dispatch.
                    final String oid = seq.getSNMPObjectAt(0).toString();
                    final SNMPObject val = seq.getSNMPObjectAt(1);
                    // The two prefixes are tested in turn, identity first. A binding under neither
                    // prefix falls through to the final debug log.
                    if (oid.startsWith(OID_IDENT_START))
                    {
                        if (oid.equals(OID_IDENT_MODEL))
                        {
                            trap.setModel(val.toString());
                        }
                        else if (oid.equals(OID_IDENT_SERIAL))
                        {
                            trap.setSerialNo(val.toString());
                        }
                    }
                    else if (oid.startsWith(OID_START))
                    {
                        // process oid that was used as index
                        
                        final long[] oidDigits = (long [])seq.getSNMPObjectAt(0).getValue();
                        // Only the final arc is examined; the arcs between OID_START and it are
                        // not checked. If two bindings end in the same arc, both reach the same
                        // case and the later one overwrites the earlier.
                        int lastOidDigit = (int)oidDigits[oidDigits.length - 1];
                        
                // oid values listed above
                        switch (lastOidDigit)
                        {
                            case OID_INDEX_LOG_ID:
                                // The log ID arrives as an octet string and is read as an unsigned
                                // big-endian number. The other numeric cases expect a value whose
                                // getValue is a BigInteger, and intValue keeps only its low 32
                                // bits.
                                trap.setLogID(convertOctetStringToLong((SNMPOctetString)val));
                                break;
                            case OID_INDEX_JOB_ID:
                                trap.setJobID(((BigInteger)val.getValue()).intValue());
                                break;
                            case OID_INDEX_USERNAME:
                                
                                // The raw bytes are decoded as US-ASCII, so any byte above 0x7F
                                // becomes the replacement character rather than causing an error.
                                byte[] b = (byte[]) val.getValue();
                                String tempName = new String(b, StandardCharsets.US_ASCII);
                                trap.setUserName(tempName);
                                break;
                            case OID_INDEX_FROM_IP_ADDRESS:
                                
                                // The address is stored as the text that was sent; it is neither
                                // parsed nor validated here.
                                b = (byte[]) val.getValue();
                                String tempIPV4 = new String(b, StandardCharsets.US_ASCII);
                                trap.setFromIPAddress(tempIPV4);
                                break;
                            case OID_INDEX_START_TIME:
                                // Start and end times arrive as integer seconds and are shifted by
                                // the JVM default zone in convertToUTCTimeMillis.
                                trap.setStartTime(convertToUTCTimeMillis((SNMPInteger)val));
                                break;
                            case OID_INDEX_END_TIME:
                                trap.setEndTime(convertToUTCTimeMillis((SNMPInteger)val));
                                break;
                            case OID_INDEX_JOB_TYPE:
                                // fromInt turns codes it does not know into Unknown and logs them,
                                // so an unrecognised job type never aborts the trap.
                                trap.setJobType(TrapJobType.fromInt(((BigInteger)val.getValue()).intValue()));
                                break;
                            case OID_INDEX_ORIGINAL_PAGES:
                                trap.setOriginalPages(((BigInteger)val.getValue()).intValue());
                                break;
                            case OID_INDEX_ORIGINAL_PAPER_SIZE:
                                trap.setOriginalPaperSize(TrapPaperSize.fromInt(
                                        ((BigInteger)val.getValue()).intValue()));
                                break;
                            case OID_INDEX_ORIGINAL_COLOR_MODE:
                                trap.setOriginalColorMode(TrapColorMode.fromInt(
                                        ((BigInteger)val.getValue()).intValue()));
                                break;
                            case OID_INDEX_ORIG_PAGES_WITH_BLANK:
                                trap.setOriginalPagesWithBlank(((BigInteger)val.getValue()).intValue());
                                break;
                            case OID_INDEX_JOB_SUB_TYPE:
                                trap.setJobSubType(TrapJobSubType.fromInt(
                                        ((BigInteger)val.getValue()).intValue()));
                                break;
                            case OID_INDEX_OPERATE_APPLICATION:
                                trap.setApplication(TrapApplication.fromInt(
                                        ((BigInteger)val.getValue()).intValue()));
                                break;
                            case OID_INDEX_RESULT_STATUS:
                                // Stored raw; ToshibaSNMPTrap.isResultSuccess treats only 0 as
                                // success.
                                trap.setResultStatus(((BigInteger)val.getValue()).intValue());
                                break;
                            case OID_INDEX_FAX_SCAN_DEST:
                                b = (byte[]) val.getValue();
                                String tempFaxDest = new String(b, StandardCharsets.US_ASCII);
                                trap.setFaxScanDestination(tempFaxDest);
                                break;
                            case OID_INDEX_OUTPUT_PAGES:
                                trap.setOutputPages(((BigInteger)val.getValue()).intValue());
                                break;
                            case OID_INDEX_FAX_RESULT_STATUS:
                                trap.setFaxResultStatus(((BigInteger)val.getValue()).intValue());
                                break;
                            default:
                                // The print-count block covers arcs 53..124. For example, arc 53
                                // is the page count of record 0 and arc 124 is the duplex mode of
                                // record 11.
                                if (lastOidDigit >= OIDINDEX_PRINT_COUNT_PAGES_START &&
                                    lastOidDigit <= OIDINDEX_PRINT_COUNT_PAGES_END)
                                {
                                    // The same array is passed to parsePrintCountValue, which
                                    // creates and fills the record slots in place for this one
                                    // trap.
                                    if (printInfo == null)
                                    {
                                        // maximum groups of OIDs is 12
                                        printInfo = new TrapPrintInfo[MAX_PRINT_COUNT_RECORDS];
                                    }
                                    parsePrintCountValue(printInfo, (SNMPObjectIdentifier)seq.getSNMPObjectAt(0),
                                                         oid, val);
                                }
                                else if (lastOidDigit >= OID_INDEX_IGNORED_ABOVE ||
                                         Arrays.binarySearch(OID_INDEX_IGNORED, lastOidDigit) >= 0)
                                {
                                    // just ignore as we cannot handle it anyway.
                                }
                                else
                                {
                                    logger.debug("unhandled trap value: {} = {}", oid, val);
                                }
                                break;
                        }
                    }
                    else
                    {
                        // OIDs outside both prefixes are logged at debug level and have no effect
                        // on the trap.
                        logger.debug("Ignoring oid: {} = {}", oid, val);
                    }
                }
                else
                {
                    logger.debug("Unexpected SNMP value, ignoring: {}", so);
                }
            }
            else
            {
                logger.debug("Unexpected SNMP value, ignoring: {}", so);
            }
        }
        

        // Records are merged in slot order 0..11. A slot is kept only if its page count was set to
        // a positive number. So a record that received only its paper size or color mode (pages
        // still -1), or a page count of 0, is left out.
        if (printInfo != null)
        {
            for (TrapPrintInfo info : printInfo)
            {
                // only populate fields with valid info
                if (info != null && info.getPages() > 0)
                {
                    trap.addPrintInfo(info);
                }
            }
        }
        // The trap is returned even when no binding matched; it then carries only the agent
        // address and the defaults from ToshibaSNMPTrap.
        logger.debug("Received trap: {}", trap);
        return trap;
    }

    /**
     * It seems the trap times are in the local time zone, so convert to UTC
     */
    private long convertToUTCTimeMillis(SNMPInteger val)
    {
        // Seconds become milliseconds in long arithmetic; longValue keeps only the low 64 bits of
        // the BigInteger.
        long localMillis = ((BigInteger)val.getValue()).longValue() * 1000;
        // The offset of the default zone is looked up at the local value read as a UTC instant,
        // then subtracted. Example: 3600 seconds in a zone at +01:00 gives 3600000 - 3600000 = 0,
        // midnight UTC. The result assumes the JVM's default zone matches the zone the times were
        // written in.
        return localMillis - TimeZone.getDefault().getOffset(localMillis);
    }
    
    /**
     * A special method for handling all those print counts
     * @param printInfos Variable by reference to receive the parsed print details
     * @param oid The parsed oid of the print counter data
     * @param oidStr The oid in string format
     * @param val The value object of the counter data oid
     */
    private void parsePrintCountValue(TrapPrintInfo[] printInfos, SNMPObjectIdentifier oid, String oidStr, SNMPObject val)
    {
        // The arc array is decoded again from the OID object; oidStr is only used in the log
        // message.
        final long[] oidDigits = (long [])oid.getValue();
        long lastOIDDigit = oidDigits[oidDigits.length - 1];
        // The remainder picks the record. For arc 67: 67 - 53 = 14 and 14 % 12 = 2, so the value
        // goes to record slot 2.
        int countIndex = ((int)lastOIDDigit - OIDINDEX_PRINT_COUNT_PAGES_START) % MAX_PRINT_COUNT_RECORDS;
        TrapPrintInfo info = printInfos[countIndex];
        // A record is created on its first arc, so the fields of one record may arrive in any
        // order.
        if (info == null)
        {
            info = new TrapPrintInfo();
            printInfos[countIndex] = info;
        }
        // The quotient picks the field: 14 / 12 = 1, so arc 67 sets the paper size of record 2.
        // Arcs 53..64 are page counts, 65..76 paper sizes, 77..100 are skipped, 101..112 are color
        // modes and 113..124 are duplex modes.
        int recordTypeIndex = ((int)lastOIDDigit - OIDINDEX_PRINT_COUNT_PAGES_START) / MAX_PRINT_COUNT_RECORDS;
        switch (recordTypeIndex)
        {
            case 0:   // number of pages
                info.setPages(((BigInteger)val.getValue()).intValue());
                break;
            case 1:   // paper size enum
                info.setPaperSize(TrapPaperSize.fromInt(((BigInteger)val.getValue()).intValue()));
                break;
            // Values in these two bands are not stored, yet the record slot they point to has
            // already been created.
            case 2:   // unknown
            case 3:   // not used
                break;
            case 4:   // color mode enum
                info.setColorMode(TrapColorMode.fromInt(((BigInteger)val.getValue()).intValue()));
                break;
            case 5:   // duplex mode enum
                info.setDuplexMode(TrapDuplexMode.fromInt(((BigInteger)val.getValue()).intValue()));
                break;
            default:  // we cannot handle the rest
                logger.debug("Unknown print value oid: {} = {}", oidStr, val);
                break;
        }
        
    }

    /**
     * Converts a given Octet string value into a long value
     * @param val octet string value
     * @return calculated long value
     */
    private long convertOctetStringToLong(SNMPOctetString val)
    {
        // Big-endian accumulation: each byte shifts the total left by 8 and is added unsigned.
        // Example: {0x01, 0xFF} gives (1 << 8) + 255 = 511. An empty array gives 0. With more than
        // eight bytes the leading ones are shifted out, and an eight-byte value whose top bit is
        // set comes out negative.
        byte[] data = (byte[])val.getValue();
        int length = data.length;
        long v = 0l;
        for (int j = 0; j < length; j++)
        {
            v <<= 8;
            // The mask stops sign extension; without it byte 0xFF would add -1 instead of 255.
            v += (data[j] & 0xff);
        }
        return v;
    }

    @Override
    public String toString()
    {
        return  ObjectUtils.createToStringBuilder(this).toString();
    }

    /**
     * Callback that receives each parsed trap. Any exception it throws is caught and logged by
     * processv1Trap. Being a functional interface, it can be given as a lambda, as main does.
     */
    @FunctionalInterface
    public interface ToshibaTrapHandler
    {
        void handleTrap(ToshibaSNMPTrap trap);
    }

    /**
     * Mutable result of one trap, filled setter by setter by parseTrap before it is handed to the
     * handler. Fields whose binding did not arrive keep their defaults: -1 for IDs and counts,
     * Unknown for enums, empty model and serial, null strings and 0 times.
     */
    public static class ToshibaSNMPTrap
    {
        /**
         * The agent address from the PDU, fixed at construction. The private constructor means
         * only the enclosing listener can create traps.
         */
        private final String _ipAddress;
        private String _model = "";
        private String _serialNo = "";
        /**
         * Starts at -1, a value the unsigned decoding of up to seven bytes cannot produce, so -1
         * shows that no log-ID binding arrived.
         */
        private long _logID = -1l;
        private int _jobID = -1;
        private String _userName;
        
        private TrapJobType _jobType = TrapJobType.Unknown;
        private TrapJobSubType _jobSubType = TrapJobSubType.Unknown;
        private TrapApplication _application = TrapApplication.Unknown;
        /**
         * Defaults to 2, so isResultSuccess stays false unless the trap carried a result status of
         * 0.
         */
        private int _resultStatus = 0x02; // 0 = success
        private int _originalPages = -1;
        private int _originalPagesWithBlank = -1;
        private TrapPaperSize _originalPaperSize = TrapPaperSize.Unknown;
        private TrapColorMode _originalColorMode = TrapColorMode.Unknown;
        private int _outputPages = -1;
        private String _fromIPAddress = null;
        
        private String _faxScanDestination;
        /**
         * Defaults to 2, like the job result status, until a fax result binding arrives.
         */
        private int _faxResultStatus = 2;
        /**
         * Null until the first addPrintInfo; getPrintInfos hides this by returning an empty list.
         */
        private List<TrapPrintInfo> _printInfos;

        /**
         * Epoch milliseconds in UTC, as produced by convertToUTCTimeMillis; 0 when the matching
         * time binding was absent.
         */
        private long _startTime;
        private long _endTime;

        private ToshibaSNMPTrap(String ipAddress)
        {
            _ipAddress = ipAddress;
        }

        public synchronized String getModel()
        {
            return _model;
        }

        public synchronized void setModel(String model)
        {
            _model = model;
        }

        public synchronized String getSerialNo()
        {
            return _serialNo;
        }

        public synchronized void setSerialNo(String serialNo)
        {
            _serialNo = serialNo;
        }

        public synchronized String getUserName() {
            return _userName;
        }

        public synchronized void setUserName(String userName) {
            this._userName = userName;
        }
        
        public synchronized String getFromIPAddress() {
            return _fromIPAddress;
        }

        public synchronized void setFromIPAddress(String fromIPAddress) {
            this._fromIPAddress = fromIPAddress;
        }
       
        public synchronized long getLogID()
        {
            return _logID;
        }

        public synchronized void setLogID(long logID)
        {
            _logID = logID;
        }

        public synchronized int getJobID()
        {
            return _jobID;
        }

        public synchronized void setJobID(int jobID)
        {
            _jobID = jobID;
        }

        public synchronized TrapApplication getApplication()
        {
            return _application;
        }

        public synchronized void setApplication(TrapApplication application)
        {
            _application = application;
        }
        
        public synchronized TrapJobType getJobType()
        {
            return _jobType;
        }

        public synchronized void setJobType(TrapJobType jobType)
        {
            _jobType = jobType;
        }

        public synchronized TrapJobSubType getJobSubType()
        {
            return _jobSubType;
        }

        public synchronized void setJobSubType(TrapJobSubType jobSubType)
        {
            _jobSubType = jobSubType;
        }

        public synchronized int getResultStatus()
        {
            return _resultStatus;
        }

        public synchronized void setResultStatus(int resultStatus)
        {
            _resultStatus = resultStatus;
        }

        /**
         * @return <code>true</code> if the result of the job was successful (result status code equals 0x0)
         */
        public synchronized boolean isResultSuccess()
        {
            // Only exactly 0 counts as success; the default of 2 and every other code count as
            // failure.
            return _resultStatus == 0x0;
        }

        public synchronized String getIpAddress()
        {
            return _ipAddress;
        }

        public synchronized long getStartTime()
        {
            return _startTime;
        }

        public synchronized void setStartTime(long startTime)
        {
            _startTime = startTime;
        }

        public synchronized long getEndTime()
        {
            return _endTime;
        }

        public synchronized void setEndTime(long endTime)
        {
            _endTime = endTime;
        }

        public synchronized String getFaxScanDestination() {
            return _faxScanDestination;
        }

        public synchronized void setFaxScanDestination(String faxScanDestination) {
            this._faxScanDestination = faxScanDestination;
        }

        public synchronized int getFaxResultStatus() {
            return _faxResultStatus;
        }

        public synchronized int getOriginalPagesWithBlank() {
            return _originalPagesWithBlank;
        }

        public synchronized void setOriginalPagesWithBlank(int originalPagesWithBlank) {
            this._originalPagesWithBlank = originalPagesWithBlank;
        }

        public synchronized int getOutputPages() {
            return _outputPages;
        }

        public synchronized void setOutputPages(int outputPages) {
            this._outputPages = outputPages;
        }
        
        public synchronized void setFaxResultStatus(int faxResultStatus) {
            this._faxResultStatus = faxResultStatus;
        }

        /**
         * @return {@link List} of {@link TrapPrintInfo}s associated with this trap
         */
        public synchronized List<TrapPrintInfo> getPrintInfos()
        {
            // Returns the stored list itself when one exists, so later addPrintInfo calls show
            // through. Otherwise it returns the shared immutable empty list, which cannot be added
            // to.
            return Objects.requireNonNullElse(_printInfos, Collections.emptyList());
        }

        /**
         * Add a given {@link TrapPrintInfo} to the {@link List} of print info objects
         * @param info The object to add to the list
         */
        public synchronized void addPrintInfo(TrapPrintInfo info)
        {
            // Null is rejected; parseTrap only passes records whose page count is positive.
            if (info == null)
            {
                throw new IllegalArgumentException("Print count cannot be null");
            }
            if (_printInfos == null)
            {
                // Created on first use so traps without print counts carry no list.
                _printInfos = new ArrayList<TrapPrintInfo>();
            }
            _printInfos.add(info);
        }

        @Override
        public String toString()
        {
            // Lists every field by reflection, including the print-info list, whose elements use
            // their own toString; parseTrap's debug log uses this.
            return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
        }

        /**
         * @return Number of pages in the printed job
         */
        public final int getOriginalPages()
        {
            return _originalPages;
        }

        /**
         * @param originalPages Number of pages in the printed job
         */
        public final void setOriginalPages(int originalPages)
        {
            _originalPages = originalPages;
        }

        /**
         * @return Printed job paper size or {@link TrapPaperSize#Unknown} if not specified
         */
        public final TrapPaperSize getOriginalPaperSize()
        {
            return _originalPaperSize;
        }

        /**
         * @param originalPaperSize Printed job paper size or {@link TrapPaperSize#Unknown} if not specified
         */
        public final void setOriginalPaperSize(TrapPaperSize originalPaperSize)
        {
            _originalPaperSize = originalPaperSize;
        }

        /**
         * @return Printed job color mode or {@link TrapColorMode#Unknown} if not specified
         */
        public synchronized TrapColorMode getOriginalColorMode()
        {
            return _originalColorMode;
        }

        /**
         * @param originalColorMode Printed job color mode or {@link TrapColorMode#Unknown} if not specified
         */
        public synchronized void setOriginalColorMode(TrapColorMode originalColorMode)
        {
            _originalColorMode = originalColorMode;
        }
    }

    /**
     * One of up to 12 print-count records assembled by parsePrintCountValue. A page count of -1
     * means the page-count arc for this slot never arrived, and parseTrap then leaves the record
     * out.
     */
    public static class TrapPrintInfo
    {
        private int _pages = -1;
        private TrapPaperSize _paperSize = TrapPaperSize.Unknown;
        private TrapColorMode _colorMode = TrapColorMode.Unknown;
        private TrapDuplexMode _duplexMode = TrapDuplexMode.Unknown;

        public synchronized int getPages()
        {
            return _pages;
        }

        public synchronized void setPages(int pages)
        {
            _pages = pages;
        }
        
        public synchronized TrapPaperSize getPaperSize()
        {
            return _paperSize;
        }
        
        public synchronized void setPaperSize(TrapPaperSize paperSize)
        {
            _paperSize = paperSize;
        }
        
        public synchronized TrapColorMode getColorMode()
        {
            return _colorMode;
        }
        
        public synchronized void setColorMode(TrapColorMode colorMode)
        {
            _colorMode = colorMode;
        }
        
        public synchronized TrapDuplexMode getDuplexMode()
        {
            return _duplexMode;
        }
        
        public synchronized void setDuplexMode(TrapDuplexMode duplexMode)
        {
            _duplexMode = duplexMode;
        }

        @Override
        public String toString()
        {
            return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
        }
    }

    /**
     * For codes 0..8, fromInt returns the constant whose ordinal equals the code. Any other code
     * is logged and gives Unknown.
     */
    public static enum TrapJobType
    {
        Unknown,
        Copy,
        Print,
        Scan,
        Box,
        FaxTX,
        FaxRX,
        IFaxTX,
        Operation;

        public static TrapJobType fromInt(int i)
        {
            TrapJobType type;
            switch (i)
            {
                case 0x0:
                    type = Unknown;
                    break;
                case 0x1:
                    type = Copy;
                    break;
                case 0x2:
                    type = Print;
                    break;
                case 0x3:
                    type = Scan;
                    break;
                case 0x4:
                    type = Box;
                    break;
                case 0x5:
                    type = FaxTX;
                    break;
                case 0x6:
                    type = FaxRX;
                    break;
                case 0x7:
                    type = IFaxTX;
                    break;
                case 0x8:
                    type = Operation;
                    break;
                default:
                    logger.debug("Unexpected trap job type: {}", i);
                    type = Unknown;
                    break;
            }
            return type;
        }
    }

    /**
     * Codes 0x0..0x10 follow declaration order up to Polling. A second band, 0x64..0x70
     * (100..112), maps Other through ExportDownload. Ordinals no longer match codes in that band:
     * Other is code 100 but ordinal 17. Codes 0x11..0x63 and any others are logged and give
     * Unknown.
     */
    public static enum TrapJobSubType
    {
        Unknown,
        Copy,
        Print,
        File,
        Box,
        Email,
        IFaxTX,
        IFaxRX,
        FaxTX,
        FaxRX,
        Report,
        List,
        RIP,
        Remote,
        BoxEmail,
        BoxPrint,
        Polling,
        Other,
        Login,
        Logout,
        Backup,
        Restore,
        Import,
        Export,
        Edit,
        Delete,
        GetLog,
        BackupDownload,
        RestoreUpload,
        ExportDownload;

        public static TrapJobSubType fromInt(int i)
        {
            TrapJobSubType type;
            switch (i)
            {
                case 0x0:
                    type = Unknown;
                    break;
                case 0x1:
                    type = Copy;
                    break;
                case 0x2:
                    type = Print;
                    break;
                case 0x3:
                    type = File;
                    break;
                case 0x4:
                    type = Box;
                    break;
                case 0x5:
                    type = Email;
                    break;
                case 0x6:
                    type = IFaxTX;
                    break;
                case 0x7:
                    type = IFaxRX;
                    break;
                case 0x8:
                    type = FaxTX;
                    break;
                case 0x9:
                    type = FaxRX;
                    break;
                case 0xA:
                    type = Report;
                    break;
                case 0xB:
                    type = List;
                    break;
                case 0xC:
                    type = RIP;
                    break;
                case 0xD:
                    type = Remote;
                    break;
                case 0xE:
                    type = BoxEmail;
                    break;
                case 0xF:
                    type = BoxPrint;
                    break;
                case 0x10:
                    type = Polling;
                    break;
                case 0x64:
                    type = Other;
                    break;
                case 0x65:
                    type = Login;
                    break;
                case 0x66:
                    type = Logout;
                    break;
                case 0x67:
                    type = Backup;
                    break;
                case 0x68:
                    type = Restore;
                    break;
                case 0x69:
                    type = Import;
                    break;
                case 0x6A:
                    type = Export;
                    break;
                case 0x6B:
                    type = Edit;
                    break;
                case 0x6C:
                    type = Delete;
                    break;
                case 0x6D:
                    type = GetLog;
                    break;
                case 0x6E:
                    type = BackupDownload;
                    break;
                case 0x6F:
                    type = RestoreUpload;
                    break;
                case 0x70:
                    type = ExportDownload;
                    break;
                default:
                    logger.debug("Unexpected trap job sub type: {}", i);
                    type = Unknown;
                    break;
            }
            return type;
        }
    }

    /**
     * Ordinals run one below the codes: Panel is code 1 but ordinal 0. Code 8 gives Unknown
     * quietly, while every unmapped code, including 0, is logged and also gives Unknown.
     */
    public static enum TrapApplication
    {
        Panel,                 // 0x1
        TopAccess,             // 0x2
        SoapXML,               // 0x3
        AddressBookViewer,     // 0x4
        Application,           // 0x5
        ApplicationCloning,    // 0x6 
        Other,                 // 0x7 
        Unknown;               // 0x8
        
        public static TrapApplication fromInt(int i)
        {
            TrapApplication application;
            switch (i)
            {
                case 0x1:
                    application = Panel;
                    break;
                case 0x2:
                    application = TopAccess;
                    break;
                case 0x3:
                    application = SoapXML;
                    break;
                case 0x4:
                    application = AddressBookViewer;
                    break;
                case 0x5:
                    application = Application;
                    break;
                case 0x6:
                    application = ApplicationCloning;
                    break;
                case 0x7:
                    application = Other;
                    break;
                case 0x8:
                    application = Unknown;
                    break;
                default:
                    logger.debug("Unexpected trap application type: {}", i);
                    application = Unknown;
                    break;
            }
            return application;
        }
    }
    /**
     * Codes 1..10 map in declaration order from A3 to Statement, and 0x0C and 0x15..0x18 map the
     * remaining named sizes. 0x21 and 0x2F are accepted as Unknown without logging; any other
     * code, for example 0x0B, is logged and also gives Unknown.
     */
    public static enum TrapPaperSize
    {
        A3, A4, A5, A6, B4, B5, Letter, Ledger, Legal, Statement, Folio, DL, C4, C5, C6, Unknown;

        public static TrapPaperSize fromInt(int i)
        {
            TrapPaperSize size;
            switch (i)
            {
                case 0x01:
                    size = A3;
                    break;
                case 0x02:
                    size = A4;
                    break;
                case 0x03:
                    size = A5;
                    break;
                case 0x04:
                    size = A6;
                    break;
                case 0x05:
                    size = B4;
                    break;
                case 0x06:
                    size = B5;
                    break;
                case 0x07:
                    size = Letter;
                    break;
                case 0x08:
                    size = Ledger;
                    break;
                case 0x09:
                    size = Legal;
                    break;
                case 0x0A:
                    size = Statement;
                    break;
                case 0x0C:
                    size = Folio;
                    break;
                case 0x15:
                    size = DL;
                    break;
                case 0x16:
                    size = C4;
                    break;
                case 0x17:
                    size = C5;
                    break;
                case 0x18:
                    size = C6;
                    break;
                case 0x21:
                    size = Unknown;
                    break;
                case 0x2F:
                    size = Unknown;
                    break;
                default:
                    logger.debug("Unexpected trap paper type: {}", i);
                    size = Unknown;
                    break;
            }
            return size;
        }
    }

    public static enum TrapColorMode
    {
        /**
         * Each constant carries whether it counts as color, so isColor is true only for FullColor,
         * TwinColor and MonoColor. Unknown, and any unmapped code, counts as not color.
         */
        Black(false), Gray(false), FullColor(true), TwinColor(true), ACS(false), Unknown(false), MonoColor(true);
        
        private final boolean _color;

        private TrapColorMode(boolean color)
        {
            _color = color;
        }
        
        public final boolean isColor()
        {
            return _color;
        }
        
        /**
         * The codes are sparse (0, 1, 2, 7, 8, 13, 15), so ordinals do not match them. 0x0D gives
         * Unknown without logging; codes not listed are logged and give Unknown.
         */
        public static TrapColorMode fromInt(int i)
        {
            TrapColorMode mode;
            switch (i)
            {
                case 0x00:
                    mode = Black;
                    break;
                case 0x01:
                    mode = Gray;
                    break;
                case 0x02:
                    mode = FullColor;
                    break;
                case 0x07:
                    mode = TwinColor;
                    break;
                case 0x08:
                    mode = ACS;
                    break;
                case 0x0D:  // undetermined
                    mode = Unknown;
                    break;
                case 0x0F:
                    mode = MonoColor;
                    break;
                default:
                    logger.debug("Unexpected color mode: {}", i);
                    mode = Unknown;
                    break;
            }
            return mode;
        }
    }

    public static enum TrapDuplexMode
    {
        Unknown, Simplex, Duplex;

        /**
         * The code equals the ordinal: 0 is Unknown, 1 Simplex, 2 Duplex. Other codes are logged
         * and give Unknown. Used only for the duplex field of print records.
         */
        public static TrapDuplexMode fromInt(int i)
        {
            TrapDuplexMode mode;
            switch (i)
            {
                case 0x0:
                    mode = Unknown;
                    break;
                case 0x1:
                    mode = Simplex;
                    break;
                case 0x2:
                    mode = Duplex;
                    break;
                default:
                    logger.debug("Unexpected duplex mode: {}", i);
                    mode = Unknown;
                    break;
            }
            return mode;
        }
    }

    /**
     * A test program to demonstrate the listener
     */
    static void main(String[] args) throws Exception
    {
        // Wires a receiver to this listener for a manual run; the demo handler only logs what it
        // gets.
        SNMPTrapReceiverInterface receiver = new SNMPTrapReceiverInterface();
        receiver.setReceiveBufferSize(1024);
        logger.info("Starting SNMP trap receive");
        // The lambda serves as the ToshibaTrapHandler and logs the job type and sub type of each
        // accepted trap.
        ToshibaSNMPTrapListener listener = new ToshibaSNMPTrapListener(trap -> logger.debug(
                "Got trap job type: {}/{}", trap.getJobType(), trap.getJobSubType()));
        // The listener is registered before run is called, so it is in place from the start of the
        // run.
        receiver.addv1TrapListener(listener);
        receiver.run();
    }
}
