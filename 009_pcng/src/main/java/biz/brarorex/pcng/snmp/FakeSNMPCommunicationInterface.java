/*
 * Loads a text dump of SNMP data into memory and answers SNMP lookups from it, so the printer code
 * can run against a saved device. The constructor parses each line of the form "OID = Type: value"
 * into an OID/value pair and keeps the pairs in file order. retrieveMIBTable and getMIBEntry then
 * filter that list by OID text. The expected line format is the one SNMPTool's dump mode prints,
 * so its output can be read back here.
 */
package biz.brarorex.pcng.snmp;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPCounter32;
import snmp.SNMPGetException;
import snmp.SNMPIPAddress;
import snmp.SNMPInteger;
import snmp.SNMPObject;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPOctetString;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;
import snmp.SNMPv1CommunicationInterface;

public class FakeSNMPCommunicationInterface extends SNMPv1CommunicationInterface
{
  private static final Log logger = LogFactory
      .getLog(FakeSNMPCommunicationInterface.class);

  /**
   * Parsed entries in file order, filled only by the constructor; each is a two-element sequence
   * whose index 0 is the OID and index 1 is the value, which the lookups below rely on.
   */
  private List<SNMPSequence> _lines = new ArrayList<SNMPSequence>();

  public FakeSNMPCommunicationInterface(String snmpDumpFile)
      throws SocketException, UnknownHostException
  {
    // The superclass constructor takes a version, a host and a community; fixed loopback values
    // are passed, and the two lookup methods below are answered from the parsed lines.
    super(0, InetAddress.getByName("127.0.0.1"), "public");

    FileReader reader = null;

    try
    {
      reader = new FileReader(snmpDumpFile);
      BufferedReader bufferedReader = new BufferedReader(reader);
      String line;

      while ((line = bufferedReader.readLine()) != null)
      {
        // trimToNull turns blank or whitespace-only lines into null, so they and any line not
        // starting with "1." (such as headers) are skipped.
        line = StringUtils.trimToNull(line);
        if (line == null || !line.startsWith("1."))
        {
          continue;
        }

        // The limit of 2 splits only on the first '=', so a value containing '=' stays whole; e.g.
        // "1.3.6.1.2.1.1.1.0 = OctetString: a=b" gives the OID and "OctetString: a=b".
        String[] oidAndValue = line.split("\\s*=\\s*", 2);
        if (oidAndValue.length != 2)
        {
          continue;
        }

        try
        {
          SNMPObjectIdentifier oid = new SNMPObjectIdentifier(
              oidAndValue[0]);

          // Also limited to the first colon, so values that contain colons keep them.
          String[] typeAndValue = oidAndValue[1].split("\\s*\\:\\s*", 2);
          if (typeAndValue.length != 2)
          {
            continue;
          }

          // Lower-casing lets the class-derived names SNMPTool writes, such as "Counter32" or
          // "IPAddress", match the lower-case names below.
          String type = typeAndValue[0].toLowerCase();
          String valStr = typeAndValue[1];

          Object value;

          if (type.equals("integer"))
          {
            // A non-numeric value makes Long.parseLong throw NumberFormatException, which the
            // SNMPBadValueException handler below does not catch, so it leaves the constructor.
            value = new SNMPInteger(Long.parseLong(valStr));
          }
          else if (type.equals("octetstring"))
          {
            value = new SNMPOctetString(valStr);
          }
          else if (type.equals("counter32") || type.equals("counter64")
              || type.equals("gauge32") || type.equals("timeticks"))
          {
            // Counter64, gauge and timeticks values are all stored as SNMPCounter32.
            value = new SNMPCounter32(Long.parseLong(valStr));
          }
          else if (type.equals("objectidentifier"))
          {
            value = new SNMPObjectIdentifier(valStr);
          }
          else if (type.equals("ipaddress"))
          {
            value = new SNMPIPAddress(valStr);
          }
          else
          {
            logger.info("Unsupported type: " + line);
            continue;
          }

          SNMPSequence pair = new SNMPSequence();
          pair.addSNMPObject(oid);
          pair.addSNMPObject((SNMPObject) value);

          _lines.add(pair);
        }
        catch (SNMPBadValueException bv)
        {
          // Only the rejected line is dropped; parsing continues with the next line.
          logger.error(bv.getMessage() + " Line: " + line, bv);
        }
      }
    }
    catch (IOException e)
    {
      // Read failures leave the constructor as the unchecked ApplicationException, keeping the
      // IOException as cause.
      throw new ApplicationException(e.getMessage(), e);
    }
    finally
    {
      // Closing the FileReader releases the file that the BufferedReader wraps, on success or
      // failure.
      IOUtils.closeQuietly(reader);
    }
  }

  @Override
  public SNMPVarBindList retrieveMIBTable(String oidPrefix)
      throws IOException, SNMPBadValueException, SNMPGetException
  {
    SNMPVarBindList vbl = new SNMPVarBindList();
    for (SNMPSequence seq : _lines)
    {
      // Plain string prefix test over every entry, in file order; e.g. prefix "1.3.6.1.2.1.43"
      // matches "1.3.6.1.2.1.43.11.1.1.9.1.1". No match gives an empty list.
      if (seq.getSNMPObjectAt(0).toString().startsWith(oidPrefix))
      {
        vbl.addSNMPObject(seq);
      }
    }
    return vbl;
  }

  @Override
  public SNMPVarBindList getMIBEntry(String oid) throws IOException,
      SNMPBadValueException, SNMPGetException
  {
    SNMPVarBindList vbl = new SNMPVarBindList();

    for (SNMPSequence seq : _lines)
    {
      // Exact OID text match; duplicate lines for the same OID are all returned, and no match
      // gives an empty list rather than an exception.
      if (seq.getSNMPObjectAt(0).toString().equals(oid))
      {
        vbl.addSNMPObject(seq);
      }
    }

    return vbl;
  }
}
