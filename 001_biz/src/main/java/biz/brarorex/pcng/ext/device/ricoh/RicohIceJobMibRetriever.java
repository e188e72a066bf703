/*
 * Reads a device's job table over SNMP. It first fetches the row count, then the whole table under
 * one entry OID, and checks that the number of cells equals rows times 12 before parsing. Rows are
 * read by index from the individual column OIDs, and rows with a missing or empty ID are skipped.
 * The ID and page cells are parsed as key=value tokens separated by commas or spaces. The jobs are
 * returned sorted by the job type's natural order. main runs a one-off fetch against a fixed host
 * name and prints each job.
 */
package biz.brarorex.pcng.ext.device.ricoh;

import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.collect.Lists;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.snmp.SNMP4JConnection;
import com.papercut.server.snmp.SNMP4JException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class RicohIceJobMibRetriever {
    private static final Logger logger = LoggerFactory.getLogger(RicohIceJobMibRetriever.class);

    private static final String ricohQueJobPrtTableSize_OID = "1.3.6.1.4.1.367.3.2.1.3.2.1.3.0";
    private static final String ricohQueJobPrtEntry_OID = "1.3.6.1.4.1.367.3.2.1.3.2.1.1.1";
    private static final String ricohQueJobPrtName_OID = "1.3.6.1.4.1.367.3.2.1.3.2.1.1.1.4";
    private static final String ricohQueJobPrtPage_OID = "1.3.6.1.4.1.367.3.2.1.3.2.1.1.1.6";
    private static final String ricohQueJobPrtID_OID = "1.3.6.1.4.1.367.3.2.1.3.2.1.1.1.7";
    private static final String ricohQueJobPrtStatusString_OID = "1.3.6.1.4.1.367.3.2.1.3.2.1.1.1.10";
    private static final String ricohQueJobPrtStatus_OID = "1.3.6.1.4.1.367.3.2.1.3.2.1.1.1.11";

    /**
     * The connection is closed by try-with-resources even when parsing throws. For example, a
     * count of 3 rows expects 36 cells. A table of 35 cells throws ApplicationException rather
     * than being partly parsed.
     */
    public static List<RicohIcePrintJobInfo> getJobStatus(String networkAddress, SNMPConfiguration snmpConfig) throws IOException, SNMP4JException {
        try (SNMP4JConnection conn = new SNMP4JConnection(networkAddress, snmpConfig)) {
            int tableSize = getPrintTableSize(conn);
            final int expectedTableSize = tableSize * 12; // Each job row is expected to have 12 columns

            logger.debug("Try fetch ICE print jobs. Expecting {} entries", expectedTableSize);
            Map<String, Variable> printJobEnties = conn.fetchSNMPTable(ricohQueJobPrtEntry_OID);

            if (printJobEnties.size() != expectedTableSize) {
                throw new ApplicationException("Unable to download Ricoh ICE jobs. Job log table unexpected size: " + printJobEnties.size() + ". Expected: " + expectedTableSize);
            }

            return parsePrintJobEntries(printJobEnties, tableSize);
        }
    }

    @Nullable
    private static String getValue(String str, String key) {
        StringTokenizer stn = new StringTokenizer(str, ", ");
        while (stn.hasMoreTokens()) {
            String token = stn.nextToken();
            if (token.startsWith(key + "=")) {
                return token.substring(token.indexOf("=") + 1);
            }
        }
        return null;
    }

    private static List<RicohIcePrintJobInfo> parsePrintJobEntries(Map<String, Variable> printJobEntries, int tableSize) {
        List<RicohIcePrintJobInfo> result = Lists.newArrayListWithCapacity(tableSize);

        // Row indices are 1-based and are appended to each column OID.
        for (int i = 1; i <= tableSize; i++) {
            OctetString id = (OctetString) printJobEntries.get(ricohQueJobPrtID_OID + "." + i);
            if (id == null || id.toString().isEmpty()) {
                continue;
            }

            OctetString docName = (OctetString) printJobEntries.get(ricohQueJobPrtName_OID + "." + i);
            int printID = Integer.parseInt(getValue(id.toString(), "pid"));

            OctetString status = (OctetString) printJobEntries.get(ricohQueJobPrtStatusString_OID + "." + i);
            Integer32 statusCode = (Integer32) printJobEntries.get(ricohQueJobPrtStatus_OID + "." + i);

            OctetString pageInfo = (OctetString) printJobEntries.get(ricohQueJobPrtPage_OID + "." + i);
            int printedPages = Integer.parseInt(getValue(pageInfo.toString(), "prt"));

            RicohIcePrintJobInfo rj = RicohIcePrintJobInfo.parseFromSnmpData(
                    docName.toString(), printID, printedPages, status.toString(), statusCode.toInt());

            // parseFromSnmpData may return null, and such rows are left out of the result.
            if (rj != null) {
                result.add(rj);
            }
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Any value that is not an Integer32, including null, raises IllegalStateException.
     */
    private static int getPrintTableSize(SNMP4JConnection conn) throws IOException, SNMP4JException {
        Variable var = conn.fetchSNMPValue(ricohQueJobPrtTableSize_OID);
        if (var instanceof Integer32) {
            int size = var.toInt();
            logger.debug("Print log table size: {}", size);
            return size;
        }
        throw new IllegalStateException("Unable to obtain Ricoh ICE print job table. Unexpected table result: " + var);
    }

    public static void main(String[] args) throws Exception {
        List<RicohIcePrintJobInfo> jobs = getJobStatus(
                "ricoh",
                new SNMPConfiguration(4, 5000L, 0, "public"));

        for (RicohIcePrintJobInfo pj : jobs) {
            System.out.println(pj);
        }
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private RicohIceJobMibRetriever() {
    }
}
