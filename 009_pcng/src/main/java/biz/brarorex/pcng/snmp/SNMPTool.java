package biz.brarorex.pcng.snmp;

import biz.brarorex.pcng.domain.TonerInformation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPException;
import snmp.SNMPObject;
import snmp.SNMPv1CommunicationInterface;

public class SNMPTool
{
  private static final Log logger = LogFactory.getLog(SNMPTool.class);

  public static void main(final String[] args)
  {
    // Without a device address there is nothing to query, so usage is printed and the exit status
    // is 1.
    if (args.length == 0)
    {
      usage();
      System.exit(1);
      return;
    }

    final String address = args[0];

    String mode = "dump";
    if (args.length > 1)
    {
      // The mode is trimmed and lower-cased, so "TONER " selects toner mode.
      mode = args[1].toLowerCase().trim();
    }

    try
    {
      OutputStream os = System.out;

      if ("dump".equals(mode))
      {
        dumpAll(address, os);
      }
      else if ("toner".equals(mode))
      {
        dumpTonerInfo(address, os);
      }
      else
      {
        System.out.println("Unknown mode: " + mode);
        usage();
        System.exit(1);
        return;
      }
    }
    catch (final Exception e)
    {
      // Any failure in either mode is logged, its stack trace printed, and the process exits with
      // status 1.
      logger.error("Error running SNMPTool. " + e.getMessage(), e);

      e.printStackTrace();
      System.exit(1);
      return;
    }
  }

  private static void dumpTonerInfo(final String address, final OutputStream os)
      throws IOException, SNMPException, SNMPBadValueException
  {
    logger.info("Getting SNMP toner information for: " + address);

    SNMPv1CommunicationInterface conn;

    // A "dumpfile:" address reads the SNMP data from a dump file instead.
    if (StringUtils.isNotBlank(address) && address.startsWith("dumpfile:"))
    {
      conn = new FakeSNMPCommunicationInterface(
          address.substring("dumpfile:".length()));
    }
    else
    {
      conn = SNMPUtils.openConnection(address, 20000);
    }

    final PrintStream ps = getPrintStream(os);

    // Failures reading type or serial are only logged, so the toner section still runs.
    try
    {
      ps.println("Printer type: " + PrinterSNMPUtils.getDeviceType(conn));
    }
    catch (final Exception e)
    {
      logger.error("Unable to retrieve printer type: "
          + e.getMessage(), e);
    }

    try
    {
      ps.println("Printer serial: " + PrinterSNMPUtils.getDeviceSerialNo(conn));
    }
    catch (final Exception e)
    {
      logger.error("Unable to retrieve printer serial: "
          + e.getMessage(), e);
    }

    try
    {
      final TonerInformation ti = PrinterSNMPUtils.retrieveTonerInformation(conn);
      if (ti.hasTonerInfo())
      {
        ps.println("Toner Info:   "
            + ti.getTonerLevelText(null));
      }
      else
      {
        ps.println("Unable to determine toner information.");
      }
    }
    finally
    {
      // The connection is closed whether or not toner retrieval throws.
      SNMPUtils.closeQuietly(conn);
    }

    logger.info("Finished getting SNMP toner information for: " + address);
  }

  private static void dumpAll(final String address, final OutputStream os)
      throws IOException, SNMPException, SNMPBadValueException
  {
    logger.info("Dumping all SNMP data for: " + address);

    // Always opens a live connection; the "dumpfile:" form is handled only in toner mode.
    final SNMPv1CommunicationInterface conn = SNMPUtils.openConnection(
        address, 20000);
    final PrintStream ps = getPrintStream(os);

    final Map<String, SNMPObject> results;
    try
    {
      results = SNMPUtils.fetchSNMPTable(conn, "1.3.6.1");

      for (final Map.Entry<String, SNMPObject> e : results.entrySet())
      {
        // The type label is the value's class name without a leading "SNMP", e.g. SNMPOctetString
        // prints as "OctetString", the form FakeSNMPCommunicationInterface parses back after
        // lower-casing.
        String type = e.getValue().getClass().getSimpleName();
        if (type.startsWith("SNMP"))
        {
          type = type.substring(4);
        }

        ps.println(e.getKey() + " = " + type + ": " + e.getValue());
      }
    }
    finally
    {
      SNMPUtils.closeQuietly(conn);
    }

    logger.info("Finished dumping all SNMP data for: "
        + address + ". Result count: " + results.size());
  }

  /**
   * Null falls back to System.out, an existing PrintStream is reused, and any other stream is
   * wrapped; callers shown here never close the result.
   */
  private static PrintStream getPrintStream(final OutputStream os)
  {
    if (os == null)
    {
      return System.out;
    }
    else
    {
      PrintStream ps = null;
      if (os instanceof PrintStream)
      {
        ps = (PrintStream) os;
      }
      else
      {
        ps = new PrintStream(os);
      }

      return ps;
    }
  }

  private static void usage()
  {
    System.out.println("Usage: SNMPTool device-address [mode]");
    System.out.println("   - mode can be 'dump' or 'toner'"
        + " (defaults to 'dump')");
  }
}
